/*
 * Form cell with two independent checkboxes, each stored as "X" or "" under its own key and
 * labelled by its field caption, plus the value key handled by EditableFormField. loadFrom reads
 * both boxes from the store picked by form type and then lets the superclass load the value.
 * saveTo writes both boxes and then the superclass value. Data-group rooms and the three comp
 * lists are addressed by getIndex(), and all other form types by plain field key. toString joins
 * the checked labels and the summary for display.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.Comps;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.TotalXML;
import com.elvobex.util.LangUtils;

public class DualFormCellData extends EditableFormField {

    /**
     * Storage keys for the two boxes, taken in the constructor from the values of the element's
     * checked2 and checked1 field definitions.
     */
    private String secondaryKey;
    private String primaryKey;

    /**
     * Display names for the boxes, taken from the captions of the same field definitions; toString
     * joins them.
     */
    private String primaryLabel;
    private String secondaryLabel;

    /**
     * Both start false and are set from stored text by loadFrom.
     */
    private boolean primaryChecked;
    private boolean secondaryChecked;


    public DualFormCellData(ElementDefinition element, FormElementType.FormType formType) {
        super(element, ElementDefinition.valueKey, formType);
        // Each key and its label come from the same field definition: the definition's value is
        // the storage key and its caption is the label.
        primaryKey = element.findField(ElementDefinition.checked1Key).getValue();
        secondaryKey= element.findField(ElementDefinition.checked2Key).getValue();

        primaryLabel = element.findField(ElementDefinition.checked1Key).getCaption();
        secondaryLabel= element.findField(ElementDefinition.checked2Key).getCaption();
    }


    public boolean sameValueAs(DualFormCellData other) {
        // Matches on the value key and both box keys ignoring case, plus index and form type.
        // Checked states and stored text are not compared.
        return LangUtils.stringsEqualIgnoreCase(getKey(), other.getKey())
                && LangUtils.stringsEqualIgnoreCase(primaryKey, other.primaryKey)
                && LangUtils.stringsEqualIgnoreCase(secondaryKey, other.secondaryKey)
                && other.getIndex() == getIndex()
                && other.getFormType() ==getFormType();

    }


    public void reset(TotalXML xml) {
        // Clears the value through applyValue, then both boxes, and then saveTo writes "" under
        // both box keys along with the superclass value, so the stored data is emptied as well as
        // the cell.
        applyValue( null);
        setPrimaryChecked(false);
        setSecondaryChecked(false);
        saveTo(xml);
    }

    public String getPrimaryLabel(){
        return primaryLabel;
    }


    public String  getSecondaryLabel()  {
        return  secondaryLabel;
    }


    public boolean isPrimaryChecked(){
        return primaryChecked;
    }

    public boolean    isSameAs(FormCellData inMaybe) {
        if( inMaybe instanceof DualFormCellData){
            return sameValueAs((DualFormCellData)inMaybe);
        }
        return false;

    }

    public boolean isSecondaryChecked(){
        return secondaryChecked;
    }

    public String  getPrimaryKey()  {
        return primaryKey;
    }

    public String getSecondaryKey(){
        return secondaryKey;
    }

    public void onToggle( boolean checked) {

    }

    public void setPrimaryChecked(boolean checked){
        primaryChecked = checked;
    }

    public void setSecondaryChecked(boolean checked){
        secondaryChecked = checked;
    }

    public boolean hasValue(TotalXML inMainObj) {
          switch ( getFormType()){
            case FORMTYPE_DATAGROUPS:
                // All three keys must be set for a value here, so a cell with one box stored and
                // the other keys missing counts as having no value.
                return    inMainObj.hasRoomField(getIndex(), getKey())
                        && inMainObj.hasRoomField(getIndex(), primaryKey)
                        && inMainObj.hasRoomField(getIndex(), secondaryKey);

            default:
                return  inMainObj.isFieldSet(getKey()) && inMainObj.isFieldSet(primaryKey) && inMainObj.isFieldSet(secondaryKey);

        }
    }

    public boolean isEmpty(TotalXML inMainObj) {
        switch ( getFormType()){
            case FORMTYPE_DATAGROUPS:
                // True only when the value field and both box fields are all empty for this index.
                return  LangUtils.isEmpty(inMainObj.getGroups().getRoomFieldValue(getIndex(), getKey()))
                        && LangUtils.isEmpty(inMainObj.getGroups().getRoomFieldValue(getIndex(), primaryKey))
                        && LangUtils.isEmpty(inMainObj.getGroups().getRoomFieldValue(getIndex(), secondaryKey));

            default:
                return  LangUtils.isEmpty(inMainObj.getFieldValue(getKey())) && LangUtils.isEmpty(inMainObj.getFieldValue(primaryKey))&& LangUtils.isEmpty(inMainObj.getFieldValue(secondaryKey));

        }

    }


    public String toString(){
        // Example: with primary "Left" and secondary "Right" both checked and summary "cracked",
        // the result is "Left, Right, cracked". With only secondary checked and no summary it is
        // "Right", and with nothing checked and no summary it is "".
        String checkString = "";
        if ( primaryChecked){
            checkString+= primaryLabel;
        }
        if ( secondaryChecked ){
            // The separator is added only after existing text, so no leading ", " appears when the
            // primary box is unchecked.
            if ( checkString.length()>0){
                checkString +=", ";
            }
            checkString+= secondaryLabel;
        }

        String summary = getSummary();
        if( summary!=null && summary.length()>0   ){
            if ( checkString.length()>0){
                checkString +=", ";
            }
            checkString += summary;
        }

        return checkString;
    }



    public void loadFrom(TotalXML inFileObj){


        String primaryValue;

        String secondaryValue;

        // Both box values come from the same store, chosen by form type; getIndex() selects the
        // room or comp row.
        switch ( getFormType()){
            case FORMTYPE_DATAGROUPS:
                primaryValue  = inFileObj.getGroups().getRoomFieldValue(getIndex() ,getPrimaryKey() );
                secondaryValue  = inFileObj.getGroups().getRoomFieldValue(getIndex() ,getSecondaryKey());
                break;
            case FORMTYPE_SALESCOMP:
                primaryValue  = inFileObj.getComps(Comps.CompFormType.Sales).getCompFieldValue(getIndex() ,getPrimaryKey());
                secondaryValue  = inFileObj.getComps(Comps.CompFormType.Sales).getCompFieldValue(getIndex() ,getSecondaryKey());
                break;
            case FORMTYPE_RENTALCOMP:
                primaryValue  = inFileObj.getComps(Comps.CompFormType.Rentals).getCompFieldValue(getIndex() ,getPrimaryKey());
                secondaryValue  = inFileObj.getComps(Comps.CompFormType.Rentals).getCompFieldValue(getIndex() ,getSecondaryKey());
                break;
            case FORMTYPE_LISTINGCOMP:
                primaryValue  = inFileObj.getComps(Comps.CompFormType.Listings).getCompFieldValue(getIndex() ,getPrimaryKey());
                secondaryValue  = inFileObj.getComps(Comps.CompFormType.Listings).getCompFieldValue(getIndex() ,getSecondaryKey());
                break;
            default:
                primaryValue =inFileObj.getFieldValue(getPrimaryKey());
                secondaryValue=inFileObj.getFieldValue(getSecondaryKey());
        }

        // Any non-empty stored text checks a box, so "X" or any other text reads as checked, while
        // null or "" reads as unchecked.
        if( LangUtils.isEmpty(primaryValue)) {
            setPrimaryChecked(false);
        } else{
            setPrimaryChecked(true);
        }

        if( LangUtils.isEmpty(secondaryValue)) {
            setSecondaryChecked(false);
        } else{
            setSecondaryChecked(true);
        }

        // Runs after both boxes are set, so the superclass loads the value key last.
        super.loadFrom(inFileObj);


    }

    public boolean saveTo(TotalXML inObject) {
        // convert square dual to round hole

        boolean primaryChanged=false;
        boolean secondaryChanged =false;

        // Uses the same "X" or "" encoding that loadFrom reads back.
        String primaryString = isPrimaryChecked() ? "X" : "";
        String secondaryString = isSecondaryChecked() ? "X" : "";
        switch ( getFormType()){
            case FORMTYPE_DATAGROUPS:
                primaryChanged   =  inObject.getGroups().setField(getIndex(), getPrimaryKey(), primaryString);
                secondaryChanged   =  inObject.getGroups().setField(getIndex(), getSecondaryKey(), secondaryString);
                break;

            case FORMTYPE_SALESCOMP:
                primaryChanged  = inObject.getComps(Comps.CompFormType.Sales).setCompField(this.getIndex() ,getPrimaryKey(), primaryString );
                secondaryChanged  = inObject.getComps(Comps.CompFormType.Sales).setCompField(this.getIndex() ,getSecondaryKey(), secondaryString );
                break;

            case FORMTYPE_RENTALCOMP:
                primaryChanged = inObject.getComps(Comps.CompFormType.Rentals).setCompField(this.getIndex() ,getPrimaryKey(), primaryString  );
                secondaryChanged = inObject.getComps(Comps.CompFormType.Rentals).setCompField(this.getIndex() ,getSecondaryKey(), secondaryString  );
                break;

            case FORMTYPE_LISTINGCOMP:
                primaryChanged = inObject.getComps(Comps.CompFormType.Listings).setCompField(this.getIndex() ,getPrimaryKey(), primaryString );
                secondaryChanged = inObject.getComps(Comps.CompFormType.Listings).setCompField(this.getIndex() ,getSecondaryKey(), secondaryString );
                break;

            default:
                primaryChanged  =  inObject.setValue(primaryString, getPrimaryKey());
                secondaryChanged  =  inObject.setValue(secondaryString, getSecondaryKey());
                break;
        }
        // True if either box write changed the store; this is combined with the superclass result
        // below.
        boolean changedA = primaryChanged | secondaryChanged  ;

        // The superclass writes the value key after the boxes, and the cell reports a change if
        // any of the three writes did.
        return super.saveTo(inObject) | changedA   ;
    }
}
