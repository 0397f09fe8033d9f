package com.elvobex.totalmobile.fileeditor.formcell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.view.QuickListView;

import java.lang.ref.WeakReference;

/**
 * Base for one form row. It holds the row view, a focus background and a weakly held
 * FormCellListener, and sends model binding on to subclasses.
 */
public abstract class BaseFormCell extends AbstractExpandableItemViewHolder implements QuickListView.QuickListSource {

    public View cellView;
    private Drawable focusBackground;

    private WeakReference<FormCellListener> listenerRef;

    /**
     * bindViews runs at the end of this constructor, before the subclass constructor body and
     * field initialisers have run. So subclass constructor arguments are not yet stored when it is
     * called.
     */
    public BaseFormCell(View cellView, FormCellListener listener) {
        super(cellView);

        // get the Drawable for a type selection background
        this.cellView = cellView;
        this.focusBackground = cellView.getResources().getDrawable(R.drawable.davinci_formcell_focus_background);

        // Held weakly so the cell does not keep the listener alive. Every use must allow get() to
        // return null.
        this.listenerRef = new WeakReference<FormCellListener>(listener);

        bindViews(this.cellView);
    }

    public interface FormCellListener {

        public void onCellClicked(BaseFormCell cell);

        public void onCellResized(BaseFormCell cell);

        public int getExpandedHeight(BaseFormCell cell, boolean willExpand);

        public void onExpandChanged(BaseFormCell cell, boolean expanded);

        public void onFocusChanged(BaseFormCell cell, boolean selected);

        public void onCellRemoved(BaseFormCell cell);

        public void onCellMoved(BaseFormCell cell);
    }

    /**
     * Returns null when no listener was given or when it has been collected.
     */
    public FormCellListener getListener() {
        FormCellListener listener = null;
        if (this.listenerRef != null) {
            listener = this.listenerRef.get();
        }
        return listener;
    }

    public abstract FormCellData getModel();

    /*
        INIT
     */
    /*
        Binds the cell's child views; called from the constructor.
     */
    protected abstract void bindViews(View cellView);

    /*
        Populates the cell with a model.
     */
    public void bind (FormCellData model) {
        // A null model is ignored and leaves the cell as it was.
        if (model == null) { return; }

        // reset the background on our cell
        this.cellView.setBackgroundDrawable(null);
        // The background is cleared first so a reused row does not keep an old focus highlight. A
        // different model (by isSameAs) gets a full refresh; the same model only refreshes its
        // content.
        if (getModel() == null  ||  !model.isSameAs(getModel())) {
            setModel(model);
            refresh();
        } else {
            refreshContent();
        }
    }

    /*
        Should refresh just the cell's content such as labels, data fields, etc.
         Used when the model is the same as the current one.
         */
    protected abstract void refreshContent();

    /*
        Should refresh the entire cell after a new model has been set.
     */
    protected abstract void refresh();

    public abstract void setModel(FormCellData model);

    public boolean isCollapsible () {
        return false;
    }

    /*
        State Events
     */

    /*
        This sets the cell's selection highlight and calls the FormCellListener's onExpandChanged event
     */
    protected void setSelected (boolean selected) {

        // set a background for high-light of a type-selection
        setFocusHighlight(selected);

        if (this.listenerRef != null  &&  this.listenerRef.get() != null) {
            this.listenerRef.get().onExpandChanged(this, selected);
        }
    }

    protected void setFocusHighlight (boolean highlight) {
        if (highlight) {
            this.cellView.setBackgroundDrawable(this.focusBackground);
        } else {
            this.cellView.setBackgroundDrawable(null);
        }
    }

    public void onEditStart() {
        // nothing at this level
    }

    public void onEditEnd() {
        // nothing at this level...
    }

    public void insertText (String text) {

    }

    public void applyText (String text) {

    }


    /*
        MISC
     */
    protected void setLinkedIndent (boolean indent) {
        if (this.cellView == null) { return; }
        // The cast requires the cell view to sit in a RecyclerView. Layout params of any other
        // kind throw ClassCastException.
        RecyclerView.LayoutParams params =
                (RecyclerView.LayoutParams)this.cellView.getLayoutParams();
        if (indent) {
            // indent from the parent grid view
            params.leftMargin = this.cellView.getContext().getResources().getDimensionPixelSize(R.dimen.davinci_group_linkedindent);
        } else {
            params.leftMargin = 0;
        }
        // The params are set back so the new margin takes effect.
        this.cellView.setLayoutParams(params);
    }

    @Override
    public View getView() {
        return this.cellView;
    }

    @Override
    public int getSize() {
        // Pixels from the right edge of the form_cell_text child to the cell's right edge. For
        // example, a cell right of 1080 and a text right of 900 give 180. The layout must contain
        // that child.
        return this.cellView.getRight() - this.cellView.findViewById(R.id.form_cell_text).getRight();
    }

    @Override
    public int[] getLocationOnScreen(Context context) {
        return null;
    }

    @Override
    public int getSourceHeight() {
        return 0;
    }

    public IBinder getWindowToken() {
        return null;
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isVisibleNow() {
        return false;
    }

    @Override
    public boolean isEnabledNow() {
        return false;
    }

}
