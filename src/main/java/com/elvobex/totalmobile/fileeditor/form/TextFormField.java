/*
 * Shows text read from the element's Text value and raises an error from its Error value, which
 * defaults to false; applyValue only swaps the text, and clone rereads the element, so applied
 * text is not carried over.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;

/**
 * A read-only text cell with an optional error flag
 */
public class TextFormField extends FormCellData {
    private String text = null;
    private boolean error = false;

    public TextFormField(ElementDefinition element, FormElementType.FormType formType) {
        super(element, formType);
        text = element.getValue("Text");
        error = element.getBooleanOrDefault("Error", false);
    }

    @Override
    public void applyValue(String value) {
        text = value;
    }

    @Override
    public FormCellData clone() {
        return new TextFormField(element, getFormType());
    }

    @Override
    public String getSummary() {
        return text;
    }

    @Override
    public boolean hasError() {
        // The error counts only while the cell is shown.
        return error && isShown();
    }
}
