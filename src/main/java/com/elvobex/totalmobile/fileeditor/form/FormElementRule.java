/*
 * Treats a form element as a yes/no cell bound to one field key, with its key and help text taken
 * from the element's checkedKey field. loadFrom reads the stored text and marks the cell checked
 * when it is non-empty; saveTo writes "X" or an empty string back. Both read or write a data group
 * row or a sales, rental or listing comp row, chosen by form type and addressed by the cell index,
 * and use the plain report field for any other type. Cells count as the same when key (ignoring
 * case), index and form type all match.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.Comps;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.TotalXML;
import com.elvobex.util.LangUtils;

public class FormElementRule extends FormCellData {
    /**
     * In-memory state only; it reaches the report only through saveTo, and it is replaced by
     * loadFrom.
     */
    private boolean checked = false;
    private String key;
    private String helpText;

    public FormElementRule(ElementDefinition field, FormElementType.FormType type) {
        this(field, ElementDefinition.valueKey, type);
    }

    public FormElementRule(ElementDefinition field, String caption, FormElementType.FormType type) {
        super(field, type);

        // Both the storage key and the help text come from the element's checkedKey field, so they
        // are fixed when the cell is built.
        ElementDefinition.ElementField valueField = field.findField(ElementDefinition.checkedKey);
        this.key = valueField.getValue();
        this.helpText = valueField.getCaption();
    }

    /**
     * The key compares case-insensitively, but index and form type must match exactly. So a rule
     * on comp 2 is never the same as that key on comp 3.
     */
    public boolean isSameRule(FormElementRule o) {
        return LangUtils.stringsEqualIgnoreCase(key, o.key) &&
                o.getIndex() == getIndex() &&
                o.getFormType() == getFormType();
    }

    public boolean isChecked() {
        return checked;
    }

    public String getKey() {
        return key;
    }

    public void setChecked(boolean v) {
        this.checked = v;
    }

    public void toggleChecked() {
        this.checked = !this.checked;
    }

    @Override
    public void reset(TotalXML xml) {
        // Unchecking alone would change only memory; saving right after writes the empty string,
        // so the stored field reads as empty too.
        setChecked(false);
        saveTo(xml);
    }

    @Override
    public FormCellData clone() {
        // The copy is built from the same element and form type and starts unchecked, whatever
        // this cell's state is.
        return new FormElementRule(element, getFormType());
    }

    @Override
    public boolean isSameAs(FormCellData d) {
        if (!(d instanceof FormElementRule)) {
            return false;
        }
        return isSameRule((FormElementRule) d);
    }

    @Override
    public String getHelpText() {
        return helpText;
    }

    @Override
    public boolean hasValue(TotalXML facts) {
        // Stored text that is null or empty counts as no value; anything else counts as a value.
        return !isEmpty(facts);
    }

    @Override
    public boolean isEmpty(TotalXML facts) {
        return LangUtils.isEmpty(storedValue(facts));
    }

    /**
     * The value stored for this cell: data groups are read per group and the comp form types per
     * comp row, as in saveTo.
     */
    private String storedValue(TotalXML facts) {
        switch (getFormType()) {
            case FORMTYPE_DATAGROUPS:
                return facts.getGroups().getRoomFieldValue(getIndex(), getKey());
            case FORMTYPE_SALESCOMP:
                return facts.getComps(Comps.CompFormType.Sales).getCompFieldValue(getIndex(), getKey());
            case FORMTYPE_RENTALCOMP:
                return facts.getComps(Comps.CompFormType.Rentals).getCompFieldValue(getIndex(), getKey());
            case FORMTYPE_LISTINGCOMP:
                return facts.getComps(Comps.CompFormType.Listings).getCompFieldValue(getIndex(), getKey());
            default:
                return facts.getFieldValue(getKey());
        }
    }

    @Override
    public String toString() {
        return checked ? "Yes" : "No";
    }

    @Override
    public void loadFrom(TotalXML facts) {
        // Null or "" leaves the cell unchecked. Any other text, such as "X" or even "No", checks
        // it, because only the length is tested.
        String s = storedValue(facts);

        if (s != null) {
            if (s.length() > 0) {
                setChecked(true);
            } else {
                setChecked(false);
            }
        } else {
            setChecked(false);
        }
    }

    @Override
    public boolean saveTo(TotalXML facts) {
        boolean result = false;

        // "X" is the marker that loadFrom reads back as checked; the empty string reads back as
        // unchecked, so a save then load round trip keeps the state.
        String s = isChecked() ? "X" : "";
        switch (getFormType()) {
            case FORMTYPE_DATAGROUPS:
                result = facts.getGroups().setField(getIndex(), getKey(), s);
                break;
            case FORMTYPE_SALESCOMP:
                result = facts.getComps(Comps.CompFormType.Sales).setCompField(getIndex(), getKey(), s);
                break;
            case FORMTYPE_RENTALCOMP:
                result = facts.getComps(Comps.CompFormType.Rentals).setCompField(getIndex(), getKey(), s);
                break;
            case FORMTYPE_LISTINGCOMP:
                result = facts.getComps(Comps.CompFormType.Listings).setCompField(getIndex(), getKey(), s);
                break;
            default:
                // The value comes first and the key second here, unlike the group and comp
                // setters.
                result = facts.setValue(s, getKey());
                break;
        }

        return result;
    }
}
