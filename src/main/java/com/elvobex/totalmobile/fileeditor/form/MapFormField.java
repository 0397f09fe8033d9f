/*
 * Groups the address and coordinate cells behind a map quicklist cell and keeps them in step.
 * Edits in the street, address, city, county, state and zip cells are forwarded to an optional
 * listener, and setIndex and setRequired are pushed down to the cells. buildGeoCode reads the
 * cells into a GeoCode and splits a combined address line when there is no city cell. applyGeoCode
 * and applyCoordinates write results back into the cells and the active document, then mark the
 * address as validated. loadFrom reads only the coordinates, while saveTo writes street, city,
 * state, zip and both coordinates.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.Comps;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell.EditListener;
import com.elvobex.util.LangUtils;
import com.elvobex.webservice.GeoCode;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapFormField extends FormCellData implements EditListener {
    /**
     * Address parts and coordinates stay null until a setter supplies them, so most uses check for
     * null first.
     */
    private ScriptedCell street = null;
    /**
     * Combined city, state and zip line, used in place of separate cells when no city cell is set.
     */
    private ScriptedCell address = null;
    private ScriptedCell city = null;
    private ScriptedCell county = null;
    private ScriptedCell state = null;
    private ScriptedCell zip = null;
    private ScriptedCell latitude = null;
    private ScriptedCell longitude = null;
    private ScriptedCell extraCell = null;
    private WeakReference<EditListener> editListener;

    public MapFormField() {
    }

    public MapFormField(ElementDefinition element, FormElementType.FormType formType) {
        super(element, formType);
    }

    /**
     * Null-tolerant read of a cell's text, so a missing cell becomes a null GeoCode part.
     */
    private String summaryOf(ScriptedCell cell) {
        if (cell == null) {
            return null;
        }
        return cell.getSummary();
    }

    private void markAddressValidated(Comps comps, int index) {
        // Marks the comp at index as validated with "2", both in the comp list and in a top-level
        // key built from the index, so index 3 writes "GC3_ADDRESSVALIDATED".
        comps.setCompField(index, "ADDRESSVALIDATED", "2");

        TotalXML instance = TotalXML.getActiveInstance();
        instance.setValue("2", "GC" + index + "_ADDRESSVALIDATED");
    }

    private void markAddressValidatedGlobal() {
        // The main subject is marked as validated under two top-level keys.
        TotalXML instance = TotalXML.getActiveInstance();
        instance.setValue("2", "ADDRESSVALIDATED");
        instance.setValue("2", "GSU_ADDRESSVALIDATED");
    }

    private void applyFieldValue(ScriptedCell cell, String value, Comps comps, int index) {
        if (cell != null) {
            // Null or empty input only clears the cell; nothing is written to the document.
            if (value == null || value.length() == 0) {
                cell.applyValue(null);
                return;
            }
            // Under the all-caps preference the cell shows upper case, but the document receives
            // the value as given. Writing happens only while an active document is open: an index
            // below 1 goes to the top-level key, and a positive index goes to the comp list when
            // one is passed.
            cell.applyValue(TOTALMobilePreferences.getPreferences().isAllCaps() ? value.toUpperCase() : value);
            TotalXML instance = TotalXML.getActiveInstance();
            if (instance != null && instance.isOpen()) {
                if (index < 1) {
                    instance.setValue(value, cell.getKey());
                } else if (comps != null) {
                    comps.setCompField(index, cell.getKey(), value);
                }
            }
        }
    }

    @Override
    public void setIndex(int index) {
        // The index is pushed to every cell that is present, so their loads and saves address the
        // same entry as this map.
        super.setIndex(index);
        if (street != null) {
            street.setIndex(index);
        }
        if (address != null) {
            address.setIndex(index);
        }
        if (city != null) {
            city.setIndex(index);
        }
        if (county != null) {
            county.setIndex(index);
        }
        if (state != null) {
            state.setIndex(index);
        }
        if (zip != null) {
            zip.setIndex(index);
        }
        if (latitude != null) {
            latitude.setIndex(index);
        }
        if (longitude != null) {
            longitude.setIndex(index);
        }
        if (extraCell != null) {
            extraCell.setIndex(index);
        }
    }

    @Override
    public void setRequired(boolean required) {
        // The coordinates become required only when both cells exist.
        if (getLongitude() != null && getLatitude() != null) {
            getLongitude().setRequired(required);
            getLatitude().setRequired(required);
        }
        super.setRequired(required);
    }

    public void clearAddress() {
        // Only the coordinates are cleared; a missing coordinate cell is skipped.
        if (latitude != null) {
            latitude.applyValue("");
        }
        if (longitude != null) {
            longitude.applyValue("");
        }
    }

    public boolean isSameMap(MapFormField map) {
        // Maps match when their street cells are equal by objectsEqual and their index and form
        // type agree.
        return map != null && LangUtils.objectsEqual(street, map.street) &&
                map.getIndex() == getIndex() &&
                map.getFormType() == getFormType();
    }

    public ScriptedCell getStreet() {
        return street;
    }

    public ScriptedCell getCity() {
        return city;
    }

    @Override
    public void onFieldEdited(ScriptedCell modifiedField) {
        // Forwards edits from the registered address cells; does nothing when no listener was set
        // or when it has been collected.
        if (editListener != null && editListener.get() != null) {
            editListener.get().onFieldEdited(modifiedField);
        }
    }

    public GeoCode buildGeoCode() {
        final GeoCode code = new GeoCode();
        code.street = summaryOf(street);

        final String addressLine = summaryOf(address);
        code.city = summaryOf(city);
        // When a city cell exists or the address line is empty, the separate cells supply state,
        // zip and county; otherwise the line is parsed. Only that first branch fills county.
        if (code.city == null && !LangUtils.isEmpty(addressLine)) {
            // No separate city cell: split the combined address line
            final String addr = addressLine.trim();
            // First tries a city, a two-letter region and a postal code shaped
            // letter-digit-letter, space, digit-letter-digit, such as "Town, AB A1B 2C3".
            final Pattern cityPattern = Pattern.compile("(\\D*),\\s*([a-zA-Z]{2}\\.?)\\s+([a-zA-Z]\\d[a-zA-Z]\\s\\d[a-zA-Z]\\d)");
            Matcher matcher = cityPattern.matcher(addr);
            if (matcher.matches()) {
                code.city = matcher.group(1);
                code.state = matcher.group(2);
                code.zip = matcher.group(3);
            } else {
                // Next tries a city, a two-letter state with an optional period and comma, and a
                // five-digit or ZIP+4 code; "Town, ST  12345" matches, since \s+ accepts the two
                // spaces.
                final Pattern usPattern = Pattern.compile("(\\D*),\\s*([a-zA-Z]{2})\\.?,?\\s+(\\d{5}-\\d{4}|\\d{5})");
                matcher = usPattern.matcher(addr);
                if (matcher.matches()) {
                    code.city = matcher.group(1);
                    code.state = matcher.group(2);
                    code.zip = matcher.group(3);
                } else {
                    // Last, tries a leading unit such as "#12" followed by city, state and zip;
                    // "#12 Town ST 12345" gives city "Town" and appends ", #12" to the street.
                    final Pattern usUntergroundPattern = Pattern.compile("(#\\d*)[\\s,]\\s*(\\D*)[\\s,]\\s*([a-zA-Z]{2}\\.?)\\s+(\\d{5}-\\d{4}|\\d{5})");
                    matcher = usUntergroundPattern.matcher(addr);
                    if (matcher.matches()) {
                        code.city = matcher.group(2);
                        if (code.city != null) {
                            code.city = code.city.trim().replace(",", "");
                        }
                        code.state = matcher.group(3);
                        code.zip = matcher.group(4);
                        code.street += ", " + matcher.group(1).replace(",", "");
                    } else {
                        // A line that matches none of the patterns leaves city, state and zip
                        // null.
                        code.state = null;
                        code.zip = null;
                    }
                }
            }
        } else {
            code.state = summaryOf(state);
            code.zip = summaryOf(zip);
            code.county = summaryOf(county);
        }
        // Coordinates are read in every case.
        code.latitude = summaryOf(latitude);
        code.longitude = summaryOf(longitude);
        return code;
    }

    public ScriptedCell getLatitude() {
        return latitude;
    }

    public ScriptedCell getLongitude() {
        return longitude;
    }

    public ScriptedCell getState() {
        return state;
    }

    public ScriptedCell getZip() {
        return zip;
    }

    public boolean hasCoordinates() {
        // Reads both coordinate cells directly, so they must be set before this is called.
        return !LangUtils.isEmpty(latitude.getSummary()) &&
                !LangUtils.isEmpty(longitude.getSummary());
    }

    public void setAddress(ScriptedCell address) {
        this.address = address;
        // Registering this map as the cell's listener is how edits reach onFieldEdited; address
        // must not be null.
        address.setListener(this);
    }

    public void setStreet(ScriptedCell street) {
        this.street = street;
        street.setListener(this);
    }

    /**
     * Weak reference, so the listener must be held elsewhere to keep receiving edits.
     */
    public void setListener(EditListener listener) {
        editListener = new WeakReference<>(listener);
    }

    public void setCity(ScriptedCell city) {
        this.city = city;
        city.setListener(this);
    }

    public void setCounty(ScriptedCell county) {
        this.county = county;
        county.setListener(this);
    }

    public void applyGeoCode(GeoCode geo, boolean overwrite, Comps comps, int index) {
        if (geo == null) {
            return;
        }

        // With overwrite, null GeoCode parts clear their cells; without it, only non-null parts
        // are applied.
        if (overwrite || geo.street != null) {
            applyFieldValue(street, geo.street, comps, index);
        }

        if (city == null) {
            // With no city cell, the parts are joined into one line for the address cell, which is
            // applied even without overwrite: city "Town", state "ST" and zip "12345" give "Town,
            // ST  12345", which buildGeoCode can parse back.
            String address = (geo.city == null ? "" : geo.city) +
                    (geo.city != null && geo.city.length() > 0 ? ", " : "") +
                    (geo.state == null ? "" : geo.state);
            address += (address.length() > 0 ? "  " : "") + (geo.zip != null ? geo.zip : "");
            applyFieldValue(this.address, address, comps, index);
        } else {
            if (overwrite || geo.city != null) {
                applyFieldValue(city, geo.city, comps, index);
            }
            if (overwrite || geo.state != null) {
                applyFieldValue(state, geo.state, comps, index);
            }
            if (overwrite || geo.zip != null) {
                applyFieldValue(zip, geo.zip, comps, index);
            }
        }
        if (overwrite || geo.county != null) {
            applyFieldValue(county, geo.county, comps, index);
        }
        if (overwrite || geo.latitude != null) {
            applyFieldValue(latitude, geo.latitude, comps, index);
        }
        if (overwrite || geo.longitude != null) {
            applyFieldValue(longitude, geo.longitude, comps, index);
        }
        // Validation is marked no matter which parts were applied; an index below 1 means the main
        // subject.
        if (index < 1) {
            markAddressValidatedGlobal();
        } else {
            markAddressValidated(comps, index);
        }
    }

    @Override
    public void reset(TotalXML xml) {
        // Only the coordinates are cleared, but saveTo then writes every present address cell with
        // its current text.
        clearAddress();

        saveTo(xml);
    }

    // Stores the given coordinates and marks the address as validated
    public void applyCoordinates(double latitude, double longitude, Comps comps, int index) {
        // Double.toString gives the stored text, so 45.5 becomes "45.5".
        applyFieldValue(this.latitude, Double.toString(latitude), comps, index);
        applyFieldValue(this.longitude, Double.toString(longitude), comps, index);
        if (index < 1) {
            markAddressValidatedGlobal();
        } else {
            markAddressValidated(comps, index);
        }
    }

    @Override
    public FormCellData clone() {
        // Returns an empty map with no element, form type or cells; nothing is copied.
        return new MapFormField();
    }

    public void setLatitude(ScriptedCell latitude) {
        // Unlike the address setters, the coordinate setters register no listener, so coordinate
        // edits are not forwarded.
        this.latitude = latitude;
    }

    public void setLongitude(ScriptedCell longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean isSameAs(FormCellData other) {
        if (other instanceof MapFormField) {
            return isSameMap((MapFormField) other);
        }
        return false;
    }

    public void setState(ScriptedCell state) {
        this.state = state;
        state.setListener(this);
    }

    public void setZip(ScriptedCell zip) {
        this.zip = zip;
        zip.setListener(this);
    }

    @Override
    public FormElementType.QuicklistType getQuicklistType() {
        // Always reports the map quicklist type, whatever the element says.
        return FormElementType.QuicklistType.QUICKLISTTYPE_MAP;
    }

    @Override
    public boolean hasError() {
        // When both coordinate cells are present, only their errors count.
        if (getLongitude() != null && getLatitude() != null) {
            return getLatitude().hasError() || getLongitude().hasError();
        }
        return super.hasError();
    }

    @Override
    public void loadFrom(TotalXML xml) {
        // Only the coordinates are reloaded; address cells keep their current values.
        if (getLatitude() != null) {
            getLatitude().loadFrom(xml);
        }
        if (getLongitude() != null) {
            getLongitude().loadFrom(xml);
        }
    }

    @Override
    public boolean saveTo(TotalXML xml) {
        // Returns true when any present cell's save reports true. County and the combined address
        // cell are not saved here, and with no cells the result is false.
        boolean result = false;
        if (getStreet() != null) {
            result |= getStreet().saveTo(xml);
        }
        if (getCity() != null) {
            result |= getCity().saveTo(xml);
        }
        if (getState() != null) {
            result |= getState().saveTo(xml);
        }
        if (getZip() != null) {
            result |= getZip().saveTo(xml);
        }
        if (getLatitude() != null) {
            result |= getLatitude().saveTo(xml);
        }
        if (getLongitude() != null) {
            result |= getLongitude().saveTo(xml);
        }
        return result;
    }
}
