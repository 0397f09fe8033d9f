/*
 * Shows a TextFormField as a read-only row: its summary goes into a label, and an error indicator
 * appears when the model reports an error. It relies on the inherited bind flow, where setModel
 * and refresh are called for a new model and refreshContent alone for the same model.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.TextFormField;

public class InfoFormCell
    extends BaseFormCell {

    /**
     * Holds the model only when it is a TextFormField, because setModel ignores every other type.
     */
    private TextFormField model;
    private TextView labelView;
    private View errorIndicator;

    public InfoFormCell (View cellView, FormCellListener listener) {
        super(cellView, listener);

    }

    public static InfoFormCell createInfoCell(LayoutInflater inflater, ViewGroup parent,
                                              FormCellListener listener) {

        View cellView =
                inflater.inflate(R.layout.form_cell_info, parent, false);
        return new InfoFormCell(cellView, listener);
    }

    @Override
    public FormCellData getModel() {
        return this.model;
    }

    @Override
    protected void bindViews(View cellView) {
        this.labelView = (TextView)cellView.findViewById(R.id.form_cell_label);
        this.errorIndicator = cellView.findViewById(R.id.form_cell_error_indicator);
    }

    @Override
    protected void refreshContent() {
        // Expects a model to be set already. The indicator uses INVISIBLE rather than GONE, so the
        // row keeps its width whether or not an error is shown.
        this.labelView.setText(this.model.getSummary());
        this.errorIndicator.setVisibility(this.model.hasError() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void refresh() {
        // The cell holds no layout that depends on the model, so a full refresh does the same work
        // as a content refresh.
        refreshContent();
    }

    @Override
    public void setModel(FormCellData formCell) {
        // A model of any other type leaves the current model unchanged, and refresh then redraws
        // the old data.
        if (!(formCell instanceof TextFormField)) {
            return;
        }
        this.model = (TextFormField)formCell;
    }
}
