/*
 * Editable text field that can collapse line breaks. Whether newlines are allowed comes from the
 * value field's line-return attribute, and it also tracks an edited flag for callers.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.util.LangUtils;

public class TextCell extends EditableFormField {
    private boolean edited = false;
    private boolean pending;
    private boolean allowNewlines = true;

    public TextCell(ElementDefinition element, FormElementType.FormType formType) {
        super(element, ElementDefinition.valueKey, formType);
        // The value field must exist on the element; an absent attribute leaves newlines allowed.
        allowNewlines = element.findField(ElementDefinition.valueKey).getBooleanAttribute(ElementDefinition.allowLineReturnsKey, true);
    }


    @Override
    public void applyValue(String summary) {
        if(!allowNewlines && !LangUtils.isEmpty(summary)) {
            // Each CR and LF becomes its own space, so "a\r\nb" turns into "a  b" with two spaces.
            summary = summary.replace('\r', ' ').replace('\n', ' ');
        }
        super.applyValue(summary);
    }

    public boolean allowsNewlines() {
        return allowNewlines;
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean isPending() {
        return pending;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }
}
