/*
 * Holds one editable form value bound to a template field. The constructor reads keyboard,
 * capitalization, hint, validation pattern, value rule and colors from the element definition, and
 * the rest of the class works from those. Values arrive through setValue, onDateChanged or
 * loadFrom, and all of them pass through applyValue, which stores the text and rechecks the input
 * pattern. loadFrom and saveTo send the value to top-level fields, data groups or one of the comp
 * lists, chosen by form type and index. hasError combines the pattern result, the value rule
 * result that matchesFilter computes and the required check, so the rule only counts after
 * matchesFilter has run.
 */
package com.elvobex.totalmobile.fileeditor.form;

import android.text.InputType;
import android.widget.EditText;

import com.elvobex.model.Comps;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell.EditListener;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerView;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.XmlUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditableFormField extends FormCellData {
    /**
     * Current text, returned by getSummary and written by saveTo; null until a value is applied.
     */
    private String value = null;
    /**
     * Regular expression that the whole value must match; when it is null or empty, no pattern
     * check is done.
     */
    private String inputPattern = null;

    private String validationMessage = null; // Validation text
    private String validationLabelColor = null; // Validation Text Color
    private String validationBarColor = null;
    /**
     * Parsed form of conditionExpression, evaluated only in matchesFilter.
     */
    private RuleParser.Rule listenerCondition; // Value validation rule
    private String conditionExpression; // Value validation rule text
    /**
     * Result of the last rule evaluation in matchesFilter; stays false until that runs.
     */
    private boolean conditionFailed = false;
    private boolean invalid = false; // Failed to match the pattern
    /**
     * True for droplist elements, which isEnabled treats as not typable unless the element carries
     * an explicit allowMultiMaterialKey value.
     */
    private boolean droplist = false;
    private boolean multiLine = false;
    private boolean calendar = false;
    /**
     * XML key taken from the template field's value, used for every load, save and comparison.
     */
    private String key;
    /**
     * Name used to find the field in the element definition, kept so setAutocapitalization and
     * clone can look it up again.
     */
    private String fieldKey;
    private String defaultValue = null;
    private boolean autoCorrection = false;
    private FormElementType.KeyboardType keyboardType = FormElementType.KeyboardType.KEYBOARDTYPE_ALPHABET;
    private FormElementType.AutocapitalizationType autocapitalization = FormElementType.AutocapitalizationType.AUTOCAPTYPE_NONE;
    private String title;
    /**
     * SimpleDateFormat pattern for calendar entries; the element's format value replaces it.
     */
    private String dateFormat = "MM/dd/yyyy";
    /**
     * Optional hint text; getHint falls back to key when it is empty.
     */
    private String displayName = null;
    private FormElementType.QuicklistType quicklistType = FormElementType.QuicklistType.QUICKLISTTYPE_NONE;
    /**
     * Weak, so this field does not keep the listener alive; see getEditListener.
     */
    private WeakReference<EditListener> editListener;

    public EditableFormField(ElementDefinition element, String field, FormElementType.FormType formtype) {
        super(element, formtype);
        this.fieldKey = field;

        // Droplist status comes from the element type, though setDroplist can change it later.
        droplist = element.getElementType() == FormElementType.ElementType.ELEMENTTYPE_DROPLIST;

        // A non-empty format on the element replaces the default month/day/year pattern for both
        // quick phrases and picked dates.
        final String format = element.getValue(ElementDefinition.formatKey);
        if (!LangUtils.isEmpty(format)) {
            dateFormat = format;
        }
        // Handle the case of autoCapitalization or keyboard type missing from the template
        final ElementDefinition.ElementField ef = element.findField(field);
        // If the field is missing from the template, the defaults apply and key, pattern,
        // validation message and rule stay null. So getKey returns null, applyValue never flags a
        // mismatch, and matchesFilter never sets conditionFailed.
        if (ef == null) {
            keyboardType = ElementDefinition.defaultKeyboardType;
            autocapitalization = ElementDefinition.defaultAutocapitalizationType;
            autoCorrection = ElementDefinition.defaultAutoCorrection;
            displayName = null;
            quicklistType = ElementDefinition.defaultQuickListType;
            title = null;
            multiLine = false;
        } else {
            keyboardType = ef.getKeyboardType();
            autocapitalization = ef.getAutocapitalizationType();
            autoCorrection = ef.isAutoCorrection();
            displayName = ef.getAttribute(ElementDefinition.quickListFieldKey);
            quicklistType = ef.getQuickListType();
            title = ef.getCaption();
            multiLine = ef.isAttributeTrue(ElementDefinition.multiLineKey);
            // The input hint attribute also serves as the default value.
            defaultValue = ef.getAttribute(ElementDefinition.inputHintKey);
            key = ef.getValue();
            inputPattern = ef.getAttribute(ElementDefinition.validationKey);
            validationMessage = ef.getAttribute(ElementDefinition.validationMessageKey);
            calendar = ef.getQuickListType() == FormElementType.QuicklistType.QUICKLISTTYPE_CALENDAR;
            conditionExpression = ef.getAttribute(ElementDefinition.valueValidationKey);
            listenerCondition = RuleParser.parse(conditionExpression);
            validationLabelColor = ef.getAttribute(ElementDefinition.validationLabelColorKey);
            validationBarColor = ef.getAttribute(ElementDefinition.validationBarColorKey);

            // Colors without a leading '#' are normalized: a value containing the transparentColor
            // text (compared in lower case) becomes clearColor, and anything else gets a '#'
            // prefix, so "FF0000" becomes "#FF0000". Empty values and values already starting with
            // '#' are kept as they are.
            if (!LangUtils.isEmpty(validationLabelColor) && !validationLabelColor.startsWith("#")) {
                if (validationLabelColor.toLowerCase().contains(ElementDefinition.transparentColor)) {
                    validationLabelColor = ElementDefinition.clearColor;
                } else {
                    validationLabelColor = "#" + validationLabelColor;
                }
            }

            // Same normalization as the label color, applied to the bar color.
            if (!LangUtils.isEmpty(validationBarColor) && !validationBarColor.startsWith("#")) {
                if (validationBarColor.toLowerCase().contains(ElementDefinition.transparentColor)) {
                    validationBarColor = ElementDefinition.clearColor;
                } else {
                    validationBarColor = "#" + validationBarColor;
                }
            }
        }
    }

    /**
     * Maps an English day name, ignoring case, to its Calendar constant (Sunday 1 through Saturday
     * 7), or -1 when the name is not a day; the relative-date parsing in setValue relies on that
     * -1.
     */
    private int dayOfWeekFromName(String name) {
        if ("sunday".equalsIgnoreCase(name)) {
            return Calendar.SUNDAY;
        } else if ("monday".equalsIgnoreCase(name)) {
            return Calendar.MONDAY;
        } else if ("tuesday".equalsIgnoreCase(name)) {
            return Calendar.TUESDAY;
        } else if ("wednesday".equalsIgnoreCase(name)) {
            return Calendar.WEDNESDAY;
        } else if ("thursday".equalsIgnoreCase(name)) {
            return Calendar.THURSDAY;
        } else if ("friday".equalsIgnoreCase(name)) {
            return Calendar.FRIDAY;
        } else if ("saturday".equalsIgnoreCase(name)) {
            return Calendar.SATURDAY;
        } else {
            return -1;
        }
    }

    @Override
    public void setValue(String value) {
        // Only calendar quicklist fields interpret shortcut phrases; any other field stores the
        // text as typed.
        if (getQuicklistType() != FormElementType.QuicklistType.QUICKLISTTYPE_CALENDAR) {
            applyValue(value);
        } else {
            // Quick entry of various dates.
            if (LangUtils.isEmpty(value)) {
                // An empty entry clears the value and its pattern error.
                applyValue(null);
            } else if (value.equalsIgnoreCase("today")) {
                // Today and tomorrow are turned into formatted dates through onDateChanged rather
                // than stored as words.
                onDateChanged(Calendar.getInstance());
            } else if (value.equalsIgnoreCase("tomorrow")) {
                final Calendar newDate = Calendar.getInstance();
                newDate.add(Calendar.DAY_OF_MONTH, 1);
                onDateChanged(newDate);
            } else if (value.charAt(0) == '+' || value.charAt(0) == '-') {
                int offset = XmlUtil.parseInt(value.substring(1), 0);
                if (value.charAt(0) == '-') {
                    offset = -offset;
                }
                if (offset != 0) {
                    final Calendar newDate = Calendar.getInstance();
                    newDate.add(Calendar.DAY_OF_MONTH, offset);
                    onDateChanged(newDate);
                }
            } else {
                // Relative phrases such as a day name, "next friday", "next week" or "plus 3"
                int days;
                final String[] parts = value.split(" ");
                // A single word or "this <day>" picks the next occurrence of that day, and today's
                // own day counts as a week away. With Calendar numbering, on a Wednesday (4)
                // "friday" (6) is 2 days ahead, "monday" (2) is 7 - (4 - 2) = 5 days ahead, and
                // "wednesday" is 7 days ahead. A word that is not a day name leaves the value
                // unchanged.
                if (parts.length == 1 || parts[0].equalsIgnoreCase("this")) {
                    days = dayOfWeekFromName(parts[parts.length - 1]);
                    if (days > -1) {
                        final Calendar newDate = Calendar.getInstance();
                        final int currentDay = newDate.get(Calendar.DAY_OF_WEEK);
                        if (days > currentDay) {
                            newDate.add(Calendar.DAY_OF_MONTH, days - currentDay);
                            onDateChanged(newDate);
                        } else if (currentDay >= days) {
                            final int daysAway = 7 - (currentDay - days);
                            if (daysAway != 0) {
                                newDate.add(Calendar.DAY_OF_MONTH, daysAway);
                                onDateChanged(newDate);
                            }
                        } else {
                            days = days - currentDay;
                            if (days > 0) {
                                newDate.add(Calendar.DAY_OF_MONTH, days);
                                onDateChanged(newDate);
                            }
                        }
                    }
                } else if (parts.length > 1) {
                    // Plus and minus take a positive count as the second word; a count of zero or
                    // less leaves the value unchanged.
                    if (parts[0].equalsIgnoreCase("plus")) {
                        days = XmlUtil.parseInt(parts[1], 0);
                        if (days > 0) {
                            final Calendar newDate = Calendar.getInstance();
                            newDate.add(Calendar.DAY_OF_MONTH, days);
                            onDateChanged(newDate);
                        }
                    } else if (parts[0].equalsIgnoreCase("minus")) {
                        days = XmlUtil.parseInt(parts[1], 0);
                        if (days > 0) {
                            final Calendar newDate = Calendar.getInstance();
                            newDate.add(Calendar.DAY_OF_MONTH, -days);
                            onDateChanged(newDate);
                        }
                    } else if (parts[0].equalsIgnoreCase("next")) {
                        // Next week is exactly seven days from today.
                        if (parts[1].equalsIgnoreCase("week")) {
                            final Calendar newDate = Calendar.getInstance();
                            newDate.add(Calendar.DAY_OF_MONTH, 7);
                            onDateChanged(newDate);
                        } else {
                            // Place the same day next week
                            final Calendar newDate = Calendar.getInstance();
                            final int currentDay = newDate.get(Calendar.DAY_OF_WEEK);
                            final int dayOfWeek = dayOfWeekFromName(parts[1]);
                            // Counting starts from the next occurrence of the day, and a day still
                            // ahead this week gets another seven: on a Wednesday (4), "next
                            // friday" (6) gives 2 + 7 = 9 days ahead, while "next monday" (2)
                            // gives 7 - (4 - 2) = 5 days ahead. An unknown day name leaves the
                            // value unchanged.
                            if (dayOfWeek >= 0) {
                                if (currentDay >= dayOfWeek) {
                                    days = 7 - (currentDay - dayOfWeek);
                                } else {
                                    days = dayOfWeek - currentDay;
                                }
                                if (dayOfWeek > currentDay) {
                                    days += 7;
                                }
                                if (days > 0) {
                                    newDate.add(Calendar.DAY_OF_MONTH, days);
                                    onDateChanged(newDate);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDateChanged(Calendar date) {
        // Builds a new SimpleDateFormat from dateFormat on each call, in the default locale, and
        // stores the text through applyValue, so the input pattern is checked as it would be for a
        // typed value.
        applyValue(new SimpleDateFormat(dateFormat).format(date.getTime()));
    }

    @Override
    public void applyValue(String value) {
        // Empty values clear the pattern error. Non-empty values must match inputPattern as a
        // whole string, because String.matches anchors at both ends. When there is no pattern,
        // invalid keeps its previous state.
        this.value = value;
        if (LangUtils.isEmpty(value)) {
            invalid = false;
        } else if (!LangUtils.isEmpty(inputPattern)) {
            invalid = !this.value.matches(inputPattern);
        }
    }

    public boolean isEnabled() {
        // An explicit allowMultiMaterialKey value on the element decides on its own; otherwise
        // droplists cannot be typed into and every other field is enabled.
        if (element.hasValue(ElementDefinition.allowMultiMaterialKey)) {
            return element.getBoolean(ElementDefinition.allowMultiMaterialKey);
        }
        return !droplist;
    }

    public boolean isSameField(EditableFormField field) {
        // Two fields match when their keys are equal ignoring case and they share index and form
        // type; field must not be null.
        return LangUtils.stringsEqualIgnoreCase(getKey(), field.getKey()) &&
                field.getIndex() == getIndex() &&
                field.getFormType() == getFormType();
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getValidationBarColor() {
        return validationBarColor;
    }

    public String getValidationLabelColor() {
        return validationLabelColor;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    @Override
    public String getHelpText() {
        return title;
    }

    @Override
    public String getHint() {
        if (!LangUtils.isEmpty(displayName)) {
            return displayName;
        }
        return getKey();
    }

    public boolean isCalendar() {
        return calendar;
    }

    public boolean isDroplist() {
        return droplist;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    @Override
    public FormElementType.QuicklistType getQuicklistType() {
        return quicklistType;
    }

    @Override
    public String getSummary() {
        return value;
    }

    public boolean hasQuicklist() {
        return quicklistType != FormElementType.QuicklistType.QUICKLISTTYPE_NONE;
    }

    @Override
    public boolean hasValue(TotalXML xml) {
        // Data groups look the key up in the group at this index; every other form type, comps
        // included, checks the top-level field.
        switch (getFormType()) {
            case FORMTYPE_DATAGROUPS:
                return xml.hasGroupValue(getIndex(), getKey());
            default:
                return xml.hasFieldValue(getKey());
        }
    }

    @Override
    public boolean isEmpty(TotalXML xml) {
        // Mirrors hasValue: only data groups are read per index, and other form types read the
        // top-level field.
        switch (getFormType()) {
            case FORMTYPE_DATAGROUPS:
                return LangUtils.isEmpty(xml.getGroups().getRoomFieldValue(getIndex(), getKey()));
            default:
                return LangUtils.isEmpty(xml.getFieldValue(getKey()));
        }
    }

    @Override
    public boolean hasError() {
        // A field is in error when the last rule evaluation failed, when the value misses the
        // pattern, or when the field is shown and required but has no text.
        return conditionFailed || invalid ||
                (isShown() && isRequired() && LangUtils.isEmpty(getSummary()));
    }

    @Override
    public void loadFrom(TotalXML xml) {
        String value;
        // Each form type reads from its own store: data groups and the three comp lists use index
        // to pick the entry, and everything else is a top-level field. The loaded text goes
        // through applyValue, so a stored value that breaks the pattern is flagged at once.
        switch (getFormType()) {
            case FORMTYPE_DATAGROUPS:
                value = xml.getGroups().getRoomFieldValue(getIndex(), getKey());
                break;
            case FORMTYPE_SALESCOMP:
                value = xml.getComps(Comps.CompFormType.Sales).getCompFieldValue(getIndex(), getKey());
                break;
            case FORMTYPE_RENTALCOMP:
                value = xml.getComps(Comps.CompFormType.Rentals).getCompFieldValue(getIndex(), getKey());
                break;
            case FORMTYPE_LISTINGCOMP:
                value = xml.getComps(Comps.CompFormType.Listings).getCompFieldValue(getIndex(), getKey());
                break;
            default:
                value = xml.getFieldValue(getKey());
                break;
        }
        applyValue(value);
    }

    @Override
    public boolean saveTo(TotalXML xml) {
        boolean result;
        // Writes to the same store that loadFrom reads and returns whatever the target setter
        // reports; a null summary is passed on unchanged.
        switch (getFormType()) {
            case FORMTYPE_DATAGROUPS:
                result = xml.getGroups().setField(getIndex(), getKey(), getSummary());
                break;
            case FORMTYPE_SALESCOMP:
                result = xml.getComps(Comps.CompFormType.Sales).setCompField(getIndex(), getKey(), getSummary());
                break;
            case FORMTYPE_RENTALCOMP:
                result = xml.getComps(Comps.CompFormType.Rentals).setCompField(getIndex(), getKey(), getSummary());
                break;
            case FORMTYPE_LISTINGCOMP:
                result = xml.getComps(Comps.CompFormType.Listings).setCompField(getIndex(), getKey(), getSummary());
                break;
            default:
                result = xml.setValue(getSummary(), getKey());
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        return getSummary();
    }

    public void setDroplist(boolean droplist) {
        this.droplist = droplist;
    }

    public void applyInputType(EditText editText) {
        final TOTALMobilePreferences preferences = TOTALMobilePreferences.getPreferences();
        int result;
        // Number and decimal pads both allow a decimal point; phone, email, URL, address and date
        // keyboards get their matching class and variation, and anything else is plain text.
        switch (keyboardType) {
            case KEYBOARDTYPE_NUMBERPAD:
            case KEYBOARDTYPE_DECIMALPAD:
                result = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case KEYBOARDTYPE_PHONEPAD:
            case KEYBOARDTYPE_NAMEPHONEPAD:
                result = InputType.TYPE_CLASS_PHONE;
                break;
            case KEYBOARDTYPE_EMAILADDRESS:
                result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case KEYBOARDTYPE_URL:
                result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case KEYBOARDTYPE_ADDRESS:
                result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                break;
            case KEYBOARDTYPE_DATE:
                result = InputType.TYPE_CLASS_DATETIME;
                break;
            default:
                result = InputType.TYPE_CLASS_TEXT;
        }
        // The all-caps preference overrides the template's capitalization; AUTOCAPTYPE_NONE adds
        // no flag, since the switch has no default.
        FormElementType.AutocapitalizationType autoType = preferences.isAllCaps() ?
                FormElementType.AutocapitalizationType.AUTOCAPTYPE_ALLCHARACTERS :
                autocapitalization;

        switch (autoType) {
            case AUTOCAPTYPE_WORDS:
                result |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case AUTOCAPTYPE_SENTENCES:
                result |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case AUTOCAPTYPE_ALLCHARACTERS:
                result |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
        }
        // Autocorrect is on if either the template or the user preference asks for it. For
        // example, an email field with all caps on ends up as TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_CAP_CHARACTERS.
        if (autoCorrection || preferences.isAutoCorrect()) {
            result |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }

        // Keep the multi-line flag if it is set
        if ((editText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) > 0) {
            result = result | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        // setInputType replaces all flags at once, which is why the existing multi-line bit is
        // carried over above.
        editText.setInputType(result);
    }

    public void setAutocapitalization(FormElementType.AutocapitalizationType autocapitalization) {
        this.autocapitalization = autocapitalization;

        // The new setting is also written to the template field's autocapitalization attribute,
        // which changes the shared element definition and not just this instance; nothing is
        // written when the field is missing from the template.
        final ElementDefinition.ElementField field = element.findField(fieldKey);
        if (field != null) {
            field.setAttribute(ElementDefinition.autoCapitalizationKey, autocapitalization.toString());
        }
    }

    public void setListener(EditListener listener) {
        editListener = new WeakReference<>(listener);
    }

    public EditListener getEditListener() {
        // Returns null when no listener was set or when it has already been garbage collected.
        return editListener == null ? null : editListener.get();
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    @Override
    public void reset(TotalXML xml) {
        // Clears the value first, so saveTo writes the empty state into the same store that
        // loadFrom reads.
        applyValue(null);
        saveTo(xml);
    }

    @Override
    public FormCellData clone() {
        // Builds a fresh field from the same element and field name, so the value, the listener,
        // the rule result and any setDroplist or setMultiLine changes are not copied.
        return new EditableFormField(element, fieldKey, getFormType());
    }

    @Override
    public boolean matchesFilter(TotalXML xml, DataFormRecyclerView.FilterType filter) {
        // Re-evaluates the value rule against the document at this index before filtering, so
        // hasError reflects the document as of the last filter pass; fields without a rule keep
        // conditionFailed false.
        if (listenerCondition != null) {
            conditionFailed = !listenerCondition.test(xml, getIndex());
        }
        return super.matchesFilter(xml, filter);
    }

    @Override
    public boolean isSameAs(FormCellData other) {
        // Only another EditableFormField can match, and then only through isSameField.
        if (other instanceof EditableFormField) {
            return isSameField((EditableFormField) other);
        }
        return false;
    }

}
