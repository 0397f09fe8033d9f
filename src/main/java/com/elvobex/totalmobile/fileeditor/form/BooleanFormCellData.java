/*
 * Checkbox form cell that stores a single boolean as "X" or an empty string under checkedKey,
 * while EditableFormField handles the separate value key. loadFrom sets checked from the stored
 * string and then lets the superclass load the value. saveTo writes the box first, then the
 * superclass value, and reports a change if either write changed anything. The store is chosen by
 * form type: data-group rooms and the three comp lists are addressed by getIndex(), and every
 * other form type by plain field key.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.Comps;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.TotalXML;
import com.elvobex.util.LangUtils;

/**
 * Checkbox cell that stores its state under checkedKey (the checked field), alongside the value
 * key handled by EditableFormField.
 */
public class BooleanFormCellData extends EditableFormField {
    /**
     * Starts unchecked; it changes only through loadFrom, setChecked and setCheckedFromText.
     */
    private boolean checked = false;
    private String checkedKey;

    public BooleanFormCellData(ElementDefinition element, FormElementType.FormType formType) {
        super(element, ElementDefinition.valueKey, formType);
        // The box's storage key is the value of the element's checked field definition, so it
        // comes from the form definition and not from this class.
        checkedKey= element.findField(ElementDefinition.checkedKey).getValue();
    }

    @Override
    public FormCellData clone(  ) {
        // Builds a fresh cell from the same element and form type; the checked state starts false
        // and is not copied.
        return new BooleanFormCellData(this.element, this.getFormType());
    }

    public void applyValue(String value) {

        // Text can only clear the box here: "none" in any case, or "0", sets checked to false,
        // while any other text or null leaves it as it was.
        setCheckedFromText(value, false);

        super.applyValue(value );

    }

    public boolean sameValueAs(BooleanFormCellData other) {
        // Compares identity, not state: the keys ignoring case, plus index and form type. Two
        // cells for the same slot match even when their checked states differ.
        return LangUtils.stringsEqualIgnoreCase(checkedKey, other.checkedKey)
                && LangUtils.stringsEqualIgnoreCase(getKey(), other.getKey())
                && other.getIndex() == getIndex()
                && other.getFormType() ==getFormType();

    }


    /**
     * Order matters here. applyValue(null) leaves checked alone, so the box is cleared afterwards
     * and then written out as "" under checkedKey.
     */
    public void reset(TotalXML xml) {
        applyValue( null);
        setChecked(false);
        saveTo(xml);
    }

    public boolean isChecked(){
        return checked;
    }

    public String getCheckedKey(){
        return checkedKey;
    }

    public void setChecked(boolean inChecked){
        checked = inChecked;
    }

    public boolean    isSameAs(FormCellData inMaybe) {
        if( inMaybe instanceof BooleanFormCellData){
            return sameValueAs((BooleanFormCellData)inMaybe);
        }
        return false;

    }

    public void setCheckedFromText(String rawValue, boolean required){
        if ( rawValue!=null) {
            if (rawValue.equalsIgnoreCase("none") || rawValue.equals("0")) {
                checked = false;
            }

        }
    }

    public boolean hasValue(TotalXML inMainObj) {
        //  value of some kind entered. For validity and filter purposes this is not the same as 'hasFilled...
        switch ( getFormType()){
            case FORMTYPE_DATAGROUPS:
                // Either key being present counts, so a cell with only the value key filled still
                // has a value.
                return    inMainObj.hasRoomField(getIndex(),checkedKey) || inMainObj.hasRoomField(getIndex(), getKey());
            default:
                return  inMainObj.isFieldSet(checkedKey) || inMainObj.isFieldSet(getKey());
        }
    }

    /**
     * True when both checkedKey and the value key are empty. The TYPE_EMPTY filter uses this to
     * keep blank cells.
     */
    public boolean isEmpty(TotalXML inMainObj) {
        switch ( getFormType()){
            case FORMTYPE_DATAGROUPS:
                return  LangUtils.isEmpty(inMainObj.getGroups().getRoomFieldValue(getIndex(), checkedKey)) && LangUtils.isEmpty(inMainObj.getGroups().getRoomFieldValue(getIndex(), getKey()) );
            default:
                return  LangUtils.isEmpty(inMainObj.getFieldValue(checkedKey)) && LangUtils.isEmpty(inMainObj.getFieldValue(getKey()));
        }
    }

    public String toString(){
        // Example: checked with summary "Left" gives "Yes - Left"; unchecked with no summary gives
        // "No".
        String checkString = checked ? "Yes" : "No";

        String summary = getSummary();
        if( summary!=null && summary.length()>0   ){
            checkString += " - " + summary;
        }

        return checkString;
    }

    public void loadFrom(TotalXML inFileObj){
        String storedValue;

        switch ( getFormType()){
            case FORMTYPE_DATAGROUPS:
                storedValue = inFileObj.getGroups().getRoomFieldValue(getIndex(), getCheckedKey() );
                break;
            case FORMTYPE_SALESCOMP:
                storedValue  = inFileObj.getComps(Comps.CompFormType.Sales).getCompFieldValue(getIndex() ,getCheckedKey());
                break;
            case FORMTYPE_RENTALCOMP:
                storedValue  = inFileObj.getComps(Comps.CompFormType.Rentals).getCompFieldValue(getIndex() ,getCheckedKey());
                break;
            case FORMTYPE_LISTINGCOMP:
                storedValue  = inFileObj.getComps(Comps.CompFormType.Listings).getCompFieldValue(getIndex() ,getCheckedKey());
                break;
            default:
                storedValue = inFileObj.getFieldValue(getCheckedKey());
        }


        // Any non-empty stored string checks the box, including "0" or "none", and "X" reads as
        // checked; null or "" reads as unchecked.
        if ( storedValue!=null ) {
            if(storedValue.length()>0 ){
                setChecked(true);
            } else {
                setChecked(false);
            }

        }else {
            setChecked(false);
        }
        // Runs after the checked state is set, so the superclass loads the value key from the same
        // object last.
        super.loadFrom(inFileObj);

    }



    public boolean saveTo(TotalXML inObject) {
        boolean changed = false;
        // convert square peg to round hole

        String checkString = isChecked() ? "X" : "";
        // The state is stored as "X" or "", the same encoding loadFrom reads back as checked or
        // unchecked.
        switch ( getFormType()){
            case FORMTYPE_DATAGROUPS:
                changed  =  inObject.getGroups().setField(getIndex(), getCheckedKey(), checkString);
                break;

            case FORMTYPE_SALESCOMP:
                changed  = inObject.getComps(Comps.CompFormType.Sales).setCompField(this.getIndex() ,getCheckedKey(), checkString );
                break;

            case FORMTYPE_RENTALCOMP:
                changed  = inObject.getComps(Comps.CompFormType.Rentals).setCompField(this.getIndex() ,getCheckedKey(), checkString  );
                break;

            case FORMTYPE_LISTINGCOMP:
                changed  = inObject.getComps(Comps.CompFormType.Listings).setCompField(this.getIndex() ,getCheckedKey(), checkString );
                break;

            default:
                changed  =  inObject.setValue(checkString, getCheckedKey());
                break;
        }
        // The box is written before the superclass saves the value key, and the result is true if
        // either write reported a change.
        return super.saveTo(inObject) | changed   ;
    }
}
