/*
 * Holds one section header in an expandable form list: the section code and title, optional add
 * and delete buttons and a toggle icon, with clicks forwarded to a weakly held
 * SectionHeaderListener. createHolder chooses a layout by view type, and for sub-group headers it
 * turns off the toggle and header-click listeners. bindElement must run for each section shown. It
 * sets the margins, captions, button visibility and handlers, and hides the header when the parent
 * section is hidden.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.form.FormSection;
import com.elvobex.util.LangUtils;

import java.lang.ref.WeakReference;

public class SectionHeaderHolder extends AbstractExpandableItemViewHolder {
    static {
        TaggedLogger.forTag("FormCellSectionHolder");
    }

    /**
     * Declared in this class and assigned the same root view that is passed to super.
     */
    public View itemView; // whole
    public View headerView; // header layout

    // views
    public View toggleIndicator;
    public ImageView toggleIcon; // a ">" or "v" icon
    public TextView captionPrimary; // header code
    public TextView captionSecondary; // section title

    public View deleteButton; // option delete button
    public View addButton; // option add button

    /**
     * createHolder sets this to false for sub-group headers (view type 11), which stops
     * bindElement from attaching the toggle and header-click handlers and setting the toggle icon.
     */
    private boolean expanded = true; // whether expand/collapse toggling is enabled
    private FormSection element;

    // event listener
    public interface SectionHeaderListener {
        void onToggleExpanded(SectionHeaderHolder holder);

        void onDeleteClick(SectionHeaderHolder holder);
        void onAddClick(SectionHeaderHolder holder);

        void onHeaderClick(SectionHeaderHolder holder);
    }

    /**
     * Null until setListener is called; until then each click is ignored.
     */
    public WeakReference<SectionHeaderListener> listener = null;

    protected SectionHeaderHolder(View v) {
        super(v);

        itemView = v;
        headerView = v.findViewById(R.id.dataform_group_header);
        toggleIndicator = v.findViewById(R.id.group_toggle_indicator);
        toggleIcon = (ImageView) v.findViewById(R.id.group_toggle_icon);
        captionPrimary = (TextView) v.findViewById(R.id.dataform_group_header_caption1);
        captionSecondary = (TextView) v.findViewById(R.id.dataform_group_header_caption2);

        addButton = v.findViewById(R.id.add_button);
        deleteButton = v.findViewById(R.id.delete_button);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public FormSection getElement() { return this.element; }

    // STATIC FACTORY
    public static SectionHeaderHolder createHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // view type of a sub-group header
        if (viewType == 11) {
            SectionHeaderHolder sub = new SectionHeaderHolder(inflater.inflate(R.layout.dataform_group_header_sub, parent, false));
            sub.setExpanded(false);
            return sub;
        }

        return new SectionHeaderHolder(inflater.inflate(R.layout.dataform_group_header3, parent, false));
    }

    public void bindElement(FormSection section, int position) {
        this.element = section;

        // adjust vertical margin
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) headerView.getLayoutParams();
        if (position == 0) {
            lp.topMargin = 0;
        } else {
            lp.topMargin = headerView.getContext().getResources().getDimensionPixelSize(R.dimen.davinci_group_vertical_spacing);
        }
        // Child sections get the linked indent on the left.
        if (section.hasParent()) {

            lp.leftMargin = headerView.getContext().getResources().getDimensionPixelSize(R.dimen.davinci_group_linkedindent);
        }
        headerView.setLayoutParams(lp);

        // An empty code hides the code caption entirely instead of showing a blank line.
        if (LangUtils.isEmpty(section.getCode())) {
            // it shouldn't be shown
            captionPrimary.setVisibility(View.GONE);
        } else {
            captionPrimary.setText(section.getCode());
            captionPrimary.setVisibility(View.VISIBLE);
        }
        // section title
        captionSecondary.setText(section.getTitle(TotalXML.getActiveInstance()));

        if (addButton != null) {
            // Only sections with a group id get an add button. Otherwise the handler is also
            // cleared, so a reused view keeps no handler from an earlier section.
            if (section.hasGroupId()) {
                addButton.setVisibility(View.VISIBLE);

                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.get().onAddClick(SectionHeaderHolder.this);
                        }
                    }
                });
            } else {
                addButton.setVisibility(View.GONE);
                addButton.setOnClickListener(null);
            }

        }

        // "delete" button
        if (deleteButton != null) {
            // Only child sections can be deleted; top-level ones hide the button and drop its
            // handler.
            if (section.hasParent()) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.get().onDeleteClick(SectionHeaderHolder.this);
                        }
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
                deleteButton.setOnClickListener(null);
            }

        }

        // bind listener
        if (toggleIndicator != null && expanded) {
            if (toggleIcon != null) {
                // The icon shows collapse while the section is visible and expand while it is
                // hidden.
                toggleIcon.setImageDrawable((toggleIndicator.getContext().getResources().getDrawable(section.isVisible() ? R.drawable.ic_group_collapse : R.drawable.ic_group_expand)));
            }
            toggleIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.get().onToggleExpanded(SectionHeaderHolder.this);
                    }
                }
            });
        }

        if (expanded) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.get().onHeaderClick(SectionHeaderHolder.this);
                    }
                }
            });
        }


        // follow the parent section's visibility
        boolean parentHidden = section != null && !section.hasGroupId() && section.getParent() != null
                && !section.getParent().isVisible();
        // Hidden only when the section has no group id, has a parent, and that parent is not
        // visible. Sections with a group id stay shown here even under a hidden parent.
        headerView.setVisibility(parentHidden ? View.GONE : View.VISIBLE);
    }

    public void setListener(SectionHeaderListener listener) {
        this.listener = new WeakReference<SectionHeaderListener>(listener);
    }
}
