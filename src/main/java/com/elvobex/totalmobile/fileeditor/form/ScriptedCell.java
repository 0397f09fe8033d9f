/*
 * Editable form field that reports whether its element is scripted, meaning at least one sub-field
 * sets the group-name-field attribute. FormSection deduplicates these cells by key rather than by
 * description.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.Definition;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;

public class ScriptedCell extends EditableFormField {

    /**
     * Caches the scan result: -1 means not yet computed, 0 means no matching sub-field, 1 means at
     * least one.
     */
    private int scriptFlag = -1;

    public ScriptedCell(ElementDefinition element, String fieldName, FormElementType.FormType formType) {
        super(element, fieldName, formType);

    }

    public ScriptedCell(ElementDefinition element, FormElementType.FormType formType) {
        this(element, ElementDefinition.valueKey, formType);
    }

    public boolean isScripted() {
        // The element's fields are scanned only on the first call; later calls read the cached
        // flag.
        if(scriptFlag == -1) {
            scriptFlag = 0;
            for(ElementDefinition.ElementField subField : element.getFields()) {
                if(!subField.getBooleanAttribute(Definition.KEY_GROUP_NAME_FIELD, false)){
                    continue;
                }

                scriptFlag = 1;
            }
        }

        return scriptFlag == 1;
    }
}
