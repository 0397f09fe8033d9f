/*
 * Base for form cells: it reads the label, description, read-only and required flags and the
 * show-script from an element definition. It also keeps the cell's row index, its form type and a
 * weak link to its section. matchesFilter evaluates the parsed show rule against the file object,
 * clears a hidden cell through reset, and then narrows visibility by the view filter using the
 * hooks isEmpty, hasValue and hasError. isShown combines that visibility with whether the section
 * is active. The load, save, value and display hooks do nothing here, for subclasses to override.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerView;
import com.elvobex.util.LangUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public abstract class FormCellData   {
    private static final TaggedLogger LOG = TaggedLogger.forTag("FormCellData");

    /**
     * Stays -1 until setLastUpdate is called.
     */
    private long     lastUpdate = -1;

    /**
     * Show-rule text from the element; empty means the cell is always visible.
     */
    private String   script = null;

    protected ElementDefinition   element;



    private String   label;
    private String   description;
    /**
     * Held weakly so a cell does not keep its section from being garbage collected; getListener
     * returns null once the section has been collected.
     */
    private WeakReference<FormSection>   listener;
    private boolean  visible = true;
    private boolean  required=false;
    private boolean  readOnly;
    /**
     * Stays -1 until setIndex assigns the row; matcher.test and the subclasses' per-index lookups
     * use it.
     */
    private int index=-1;

    /**
     * Parsed once from the script in the constructor and reused by each matchesFilter call.
     */
    private RuleParser.Rule matcher;

    private FormElementType.FormType formType;

    protected FormCellData(){


    }
    public void  setIndex(int inIndex){
        index=inIndex;
    }


    public void onDateChanged(Calendar calendar) {
        // noop here, but needed for dates...


    }

    public void onVisibilityChanged(boolean visibility){

    }


    public void setListener(FormSection inListener) {
        if( inListener==null){
            listener=null;
        } else{
            this.listener = new WeakReference<>(inListener);
        }
    }

    public void applyValue(String value) {

    }

    /**
     * Delegates to applyValue, so subclasses override applyValue to change how a value is taken.
     */
    public void setValue(String value) {
         applyValue(value);
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void reset(TotalXML xml) {

    }


    public abstract FormCellData clone() ;

    public boolean isSameAs(FormCellData formCellData) {
        return false;
    }

    public FormCellData(ElementDefinition inElement, FormElementType.FormType formType) {
        this.formType=formType;
        this.element=inElement;
        // The label is the element's group id value and the description is its name; read-only
        // follows isCritical.
        this.label= inElement.getValue(ElementDefinition.groupIdKey);
        this.description=inElement.getName();

        this.readOnly = inElement.isCritical();

        this.script = inElement.getValue(ElementDefinition.showKey);
        this.required  = inElement.getBoolean(ElementDefinition.requiredKey);

        // Parsed once here; matchesFilter calls the rule only when the script is non-empty.
        matcher = RuleParser.parse(this.script);
    }

    public boolean matchesFilter(TotalXML inMainObj,
                                 DataFormRecyclerView.FilterType filterType) {

        // Kept so the method can report whether this call changed visibility.
        boolean prevValue = this.visible;
        try {
            if (LangUtils.isEmpty(this.script)) {
                this.visible = true;

            } else {


                visible = matcher.test(inMainObj, getIndex());

            }

            if( !visible){
                // Hiding a cell resets it, and the subclass resets write the cleared state to
                // inMainObj, so data in a cell hidden by its rule is erased.
                reset(inMainObj);
            }

            // With no filter, or with TYPE_ALL, the rule result stands. A filter can only hide a
            // cell the rule shows, never show one the rule hides.
            if (this.visible && filterType !=null &&  filterType !=DataFormRecyclerView.FilterType.TYPE_ALL){
                // TYPE_EMPTY keeps cells whose isEmpty is true. The subclasses return true there
                // when their stored fields are empty.
                if ( filterType == DataFormRecyclerView.FilterType.TYPE_EMPTY){
                    this.visible = isEmpty(inMainObj);
                } else if ( filterType== DataFormRecyclerView.FilterType.TYPE_UNTOUCHED){
                    // The base hooks return false, so a cell without overrides shows under
                    // TYPE_UNTOUCHED and hides under TYPE_EMPTY and TYPE_ERROR.
                    this.visible = !hasValue(inMainObj);
                }else if ( filterType== DataFormRecyclerView.FilterType.TYPE_ERROR){
                    this.visible = hasError();
                }
            }


        } catch (Throwable e) {
            LOG.warn("doEval exception: " + "script: " + this.script);
            LOG.warn("doEval exception: " + e);
            // Any failure in the rule or in the filter hooks leaves the cell visible, after the
            // script and the exception are logged.
            this.visible = true;
        }

        // Example: a cell that was shown and whose rule now evaluates false returns true, so the
        // caller knows its visibility changed; an unchanged cell returns false.
        return prevValue != this.visible;

    }




    public String   getDescription(){
        return    this.description ;
    }

    public ElementDefinition   getElement(){
        return    this.element ;
    }

    public String   getHelpText(){
        return    null;
    }

    public FormElementType.FormType   getFormType(){
        return    formType;
    }

    public String   getHint(){
        return    null;
    }

    public String getDisplayValue(TotalXML inXML){
        return null;
    }


    public FormElementType.QuicklistType   getQuicklistType(){
        return    FormElementType.QuicklistType.QUICKLISTTYPE_NONE;
    }

    public String   getLabel(){
        return    this.label;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public int getIndex(){
        return index;
    }

    public FormSection   getListener(){
        return  listener==null?null: listener.get();
    }

    public String getSummary() {
        return null;
    }

    public boolean hasValue(TotalXML inMainObj) {
        // has a value of some kind entered. For validity and filter purposes this is not the same as 'hasFilled and empty field is empty unless it has been touched (and now cleared)
        return false;
    }

    public boolean isEmpty(TotalXML mainObj) {
        return false;
    }

    public boolean isReadOnly(){
        return    this.readOnly;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isShown() {
        // Without a live section the cell's own visibility decides; with one, the section must
        // also be active.
        if (listener == null || listener.get()==null) {
            return visible;
        } else {
            return visible && this.listener.get().isActive();
        }
    }

    public void setReadOnly(boolean b) {
        this.readOnly = b;
    }

    public void setLastUpdate(long inLastUpdate) {
        this.lastUpdate = inLastUpdate;
    }

    public boolean hasError() {
        return false;
    }

    public String toString(){
        return null;
    }

    public void loadFrom(TotalXML inFileObj){
        // Individual cells may want the option of a full load to fill values...
    }


    public boolean saveTo( TotalXML inFileObj) {
        // Individual cells implement thie way they know best.
        return false;
    }
}
