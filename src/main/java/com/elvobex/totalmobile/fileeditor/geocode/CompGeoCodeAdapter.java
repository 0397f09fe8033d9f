/*
 * Builds the map-pin geocode for one comparable by reading its address and coordinate fields from
 * the TotalXML comps, and writes accepted geocodes back into those fields. The constructor first
 * gives the base class a geocode read from the separate city, state and zip fields. It then
 * rebuilds that geocode either from those fields or by parsing the combined second address line,
 * and throws IncompleteAddress when neither gives a usable address. A later setGeoCode call with a
 * matched result stores the address parts and coordinates back into the comp and refreshes the
 * distance to the subject in PROX1. The label, full address and street line depend on the form
 * type and the unit number held in the comp.
 */
package com.elvobex.totalmobile.fileeditor.geocode;

import com.elvobex.model.Comps;
import com.elvobex.model.TotalXML;
import com.elvobex.util.LangUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.webservice.GeoLocation;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One comp is chosen by compIndex and formType inside xml, and subjectAddress supplies the point
 * that distances are measured from.
 */
public class CompGeoCodeAdapter extends CompGeoCodeBase {

    private TotalXML xml;
    private Comps.CompFormType formType;
    private int compIndex;
    private SubjectGeoCodeAdapter subjectAddress;
    /**
     * True when the comp keeps city, state and zip in DB_CITY, DB_STATE and DB_ZIPCODE. It is set
     * once in the constructor and decides which fields setGeoCode writes back.
     */
    private boolean separateCityFields;

    /**
     * Reads the street, the separate city, state and zip fields and the stored coordinates,
     * without parsing the combined second line. A comp with coordinates gets match type "1", the
     * same value setGeoCode requires before it accepts a geocode.
     */
    public static GeoCode toGeoCode(TotalXML xml, int compIndex, Comps.CompFormType formType) {
        GeoCode geoCode = new GeoCode();
        geoCode.street = xml.getComps(formType).getCompFieldValue(compIndex, "AD_ADDR1");
        geoCode.city = xml.getComps(formType).getCompFieldValue(compIndex, "DB_CITY");
        geoCode.state = xml.getComps(formType).getCompFieldValue(compIndex, "DB_STATE");
        geoCode.zip = xml.getComps(formType).getCompFieldValue(compIndex, "DB_ZIPCODE");
        geoCode.latitude = xml.getComps(formType).getCompFieldValue(compIndex, "LATITUDE");
        geoCode.longitude = xml.getComps(formType).getCompFieldValue(compIndex, "LONGITUDE");
        if (geoCode.hasCoordinates()) {
            geoCode.geocodeMatchType = "1";
        }
        return geoCode;
    }


    public CompGeoCodeAdapter(TotalXML xml, int compIndex,
                              Comps.CompFormType formType,
                              com.google.android.gms.maps.model.BitmapDescriptor circle,
                              SubjectGeoCodeAdapter subjectAddress) throws IncompleteAddress {

        // The base class first gets the geocode from the separate fields, so the geoCode field is
        // set for the layout check below; it is replaced at the end of this constructor.
        super(
                CompGeoCodeAdapter.toGeoCode(xml, compIndex, formType),
                "Comparable " + compIndex,
                xml.getComps(formType).getCompFieldValue(compIndex, "AD_ADDR1"),
                xml.getForms().getPhoto(compIndex, formType.getPhotoFormType()),
                circle
        );
        this.xml = xml;
        this.compIndex = compIndex;
        this.formType = formType;
        this.subjectAddress = subjectAddress;

        GeoCode tmpGeocode = new GeoCode();
        // UAD and 1004DM2 comps keep city, state and zip in separate fields
        String layoutType = xml.getLayout().getFormCode();
        // Separate fields are used only for a UAD form code or a 1004DM2 major form, and only if
        // they hold city plus state, or a zip. A null form code always falls back to parsing
        // AD_ADDR2, even for 1004DM2. Example: a UAD layout with empty DB_CITY and DB_STATE but a
        // set DB_ZIPCODE still uses the separate fields.
        if (layoutType != null &&
                (layoutType.toLowerCase().contains("uad") ||
                 LangUtils.stringsEqual(xml.getMajorForm(), "1004DM2"))) {
            if ((!LangUtils.isEmpty(geoCode.city) && !LangUtils.isEmpty(geoCode.state)) ||
                !LangUtils.isEmpty(geoCode.zip)) {
                separateCityFields = true;
                validateAddress(xml, compIndex, tmpGeocode);
            } else {
                separateCityFields = false;
                parseCityStateZip(xml, compIndex, tmpGeocode);
            }
        } else {
            separateCityFields = false;
            parseCityStateZip(xml, compIndex, tmpGeocode);
        }

        // Coordinates are read again because the address helpers fill only street, city, state and
        // zip.
        tmpGeocode.latitude = xml.getComps(this.formType).getCompFieldValue(compIndex, "LATITUDE");
        tmpGeocode.longitude = xml.getComps(this.formType).getCompFieldValue(compIndex, "LONGITUDE");
        // Stored coordinates mark the geocode as matched
        if( tmpGeocode.hasCoordinates() ) {
            tmpGeocode.geocodeMatchType = "1";
        }

        // Calls the base setter rather than the override, so construction does not require match
        // type 1, writes nothing back into the comps and computes no distance.
        super.setGeoCode(tmpGeocode);
    }

    /**
     * Splits AD_ADDR2 into city, state and postal code, trying a Canadian postal code first and
     * then a US ZIP or ZIP+4. Throws IncompleteAddress if AD_ADDR1 or AD_ADDR2 is null or empty,
     * or if neither pattern matches the whole trimmed line.
     */
    private void parseCityStateZip(TotalXML xml, int compIndex, GeoCode tmpGeocode) throws IncompleteAddress {

        tmpGeocode.street = xml.getComps(this.formType).getCompFieldValue(compIndex, "AD_ADDR1");
        String addr2 = xml.getComps(this.formType).getCompFieldValue(compIndex, "AD_ADDR2");
        if (tmpGeocode.street == null || tmpGeocode.street.length() == 0 ||
                addr2 == null || addr2.length() == 0) {
            throw new IncompleteAddress();
        }
        if (addr2 != null) {
            String cityStateZip = addr2.trim();
            // Example: "Toronto, ON M5V 2T6" gives group 1 "Toronto,", state "ON" and postal code
            // "M5V 2T6". The postal code must have exactly one whitespace character in the middle,
            // and a state written as "ON." keeps its period.
            Pattern pattern = Pattern.compile("(\\D*)[\\s,]\\s*([a-zA-Z]{2}\\.?)\\s+([a-zA-Z]\\d[a-zA-Z]\\s\\d[a-zA-Z]\\d)");
            Matcher matcher = pattern.matcher(cityStateZip);
            if( matcher.matches() ) { // Canada
                tmpGeocode.city = matcher.group(1);
                if( tmpGeocode.city != null ) {
                    tmpGeocode.city = tmpGeocode.city.trim();
                    // Group 1 can end with the separating comma because \D* is greedy, so commas
                    // are stripped after trimming.
                    tmpGeocode.city = tmpGeocode.city.replace(",", "");
                }
                tmpGeocode.state = matcher.group(2);
                tmpGeocode.zip = matcher.group(3);
            } else {
                // Example: "Springfield, IL 62704-1234" yields city "Springfield", state "IL" and
                // zip "62704-1234". A city containing digits never matches because group 1 is \D*.
                pattern = Pattern.compile("(\\D*)[\\s,]\\s*([a-zA-Z]{2}\\.?)\\s+(\\d{5}-\\d{4}|\\d{5})");
                matcher = pattern.matcher(cityStateZip);
                if( matcher.matches() ) {
                    tmpGeocode.city = matcher.group(1);
                    if( tmpGeocode.city != null ) {
                        tmpGeocode.city = tmpGeocode.city.trim();
                        tmpGeocode.city = tmpGeocode.city.replace(",", "");
                    }
                    tmpGeocode.state = matcher.group(2);
                    tmpGeocode.zip = matcher.group(3);
                } else {
                    throw new IncompleteAddress();
                }
            }
        }
    }

    /**
     * Accepts the separate fields when the street is present together with either both city and
     * state, or a zip; otherwise it throws IncompleteAddress. Example: street plus zip passes,
     * while city and state without a street fails. The fields are copied into tmpGeocode even when
     * the check then fails.
     */
    private void validateAddress(TotalXML xml, int compIndex, GeoCode tmpGeocode) throws IncompleteAddress {
        boolean isIncomplete = true;
        tmpGeocode.street = xml.getComps(this.formType).getCompFieldValue(compIndex, "AD_ADDR1");
        tmpGeocode.city = xml.getComps(this.formType).getCompFieldValue(compIndex, "DB_CITY");
        tmpGeocode.state = xml.getComps(this.formType).getCompFieldValue(compIndex, "DB_STATE");
        tmpGeocode.zip = xml.getComps(this.formType).getCompFieldValue(compIndex, "DB_ZIPCODE");
        if (!LangUtils.isEmpty(tmpGeocode.street)) {
            if (!LangUtils.isEmpty(tmpGeocode.city) && !LangUtils.isEmpty(tmpGeocode.state)) {
                isIncomplete = false;
            }
            if (!LangUtils.isEmpty(tmpGeocode.zip)) {
                isIncomplete = false;
            }
        }
        if (isIncomplete) {
            throw new IncompleteAddress();
        }
    }

    @Override
    public String getFullAddress() {
        if (geoCode == null) {
            return null;
        }
        // The unit number is read from the comp on each call rather than kept in the geocode.
        // Example: street "12 Oak St" with unit "4" gives "12 Oak St #4", then a newline and
        // "City, ST zip".
        String unitNo = xml.getComps(this.formType).getCompFieldValue(compIndex, "DB_UNITNO");
        if (!LangUtils.isEmpty(unitNo)) {
            return geoCode.street + " #" + unitNo +
                    "\n" + geoCode.city + ", " + geoCode.state + " " + geoCode.zip;
        } else {
            return geoCode.street + "\n" + geoCode.city + ", " + geoCode.state + " " + geoCode.zip;
        }
    }

    @Override
    public String getLabel() {
        // Form types other than Sales, Rentals and Listings fall back to the "Comparable N" label
        // set by the constructor.
        if (formType == Comps.CompFormType.Sales) {
            return "Comparable " + compIndex;
        } else if (formType == Comps.CompFormType.Rentals) {
            return "Rental " + compIndex;
        } else if (formType == Comps.CompFormType.Listings) {
            return "Listing " + compIndex;
        } else {
            return super.getLabel();
        }
    }

    @Override
    public void calculateDistance() {
        // Needs both this comp's geocode and the subject's; without either, nothing is computed or
        // written.
        if (subjectAddress == null || subjectAddress.getGeoCode() == null || geoCode == null) {
            return;
        }
        float miles = GeoLocation.distanceInMiles(geoCode.toGeoLocation(),
                                subjectAddress.getGeoCode().toGeoLocation());
        // Uses two decimals in the device locale, so the separator may be a comma; 0.8512 miles
        // becomes "0.85".
        String compDistance = String.format(Locale.getDefault(), "%1$.2f", miles);
        // The bearing runs from the subject to the comp, so the direction tells where the comp
        // lies relative to the subject.
        int dir = GeoLocation.getBearing(subjectAddress.getGeoCode().toGeoLocation(), geoCode.toGeoLocation());
        String compassDir = GeoLocation.getCompassDirection(dir);
        geoCode.distanceToSubjectInMiles = compDistance + " miles " + compassDir;

        // The text stays on the geocode even when the comps section is missing; only the PROX1
        // write is skipped.
        Comps comps = xml.getComps(this.formType);
        if (comps == null) {
            return;
        }
        comps.setCompField(compIndex, "PROX1", geoCode.distanceToSubjectInMiles);
    }

    @Override
    public void setGeoCode(GeoCode geoCode) {
        // Only results with match type 1 are accepted; any other code leaves the current geocode
        // and the comp fields unchanged.
        if( geoCode.getMatchTypeCode() == 1) {
            // The geocode is stored before the comps check. The base setter keeps this same
            // object, so values filled in from the comp below also update the stored geocode.
            super.setGeoCode(geoCode);
            Comps comps = xml.getComps(this.formType);
            if (comps == null) {
                return;
            }
            // Each address part follows one rule: a non-empty value from the geocode overwrites
            // the comp field, and an empty one is filled from the comp so the geocode stays
            // complete for display.
            if (!LangUtils.isEmpty(geoCode.street)) {
                comps.setCompField(compIndex, "AD_ADDR1", geoCode.street);
            } else {
                geoCode.street = comps.getCompFieldValue(compIndex, "AD_ADDR1");
            }
            // In the combined layout, AD_ADDR2 is rewritten only when city, state and zip are all
            // present, in the "City, ST zip" form that parseCityStateZip can read back. Otherwise
            // AD_ADDR2 is left as it is and nothing is copied into the geocode.
            if (!separateCityFields) {
                if (!LangUtils.isEmpty(geoCode.city) && !LangUtils.isEmpty(geoCode.state) &&
                        !LangUtils.isEmpty(geoCode.zip)) {
                    comps.setCompField(compIndex, "AD_ADDR2",
                            geoCode.city + ", " + geoCode.state + " " + geoCode.zip);
                }
            } else {
                if (!LangUtils.isEmpty(geoCode.city)) {
                    comps.setCompField(compIndex, "DB_CITY", geoCode.city);
                } else {
                    geoCode.city = comps.getCompFieldValue(compIndex, "DB_CITY");
                }
                if (!LangUtils.isEmpty(geoCode.state)) {
                    comps.setCompField(compIndex, "DB_STATE", geoCode.state);
                } else {
                    geoCode.state = comps.getCompFieldValue(compIndex, "DB_STATE");
                }
                if (!LangUtils.isEmpty(geoCode.zip)) {
                    comps.setCompField(compIndex, "DB_ZIPCODE", geoCode.zip);
                } else {
                    geoCode.zip = comps.getCompFieldValue(compIndex, "DB_ZIPCODE");
                }
            }
            // Coordinates are written unconditionally, then the distance is recomputed from the
            // new position and stored in PROX1.
            comps.setCompField(compIndex, "LATITUDE", geoCode.latitude);
            comps.setCompField(compIndex, "LONGITUDE", geoCode.longitude);
            calculateDistance();
        }
    }

    @Override
    public String getStreetLine() {
        if (geoCode == null) {
            return "";
        }

        String unitNo = xml.getComps(formType).getCompFieldValue(compIndex,
                "DB_UNITNO");
        if (!LangUtils.isEmpty(unitNo)) {
            return geoCode.getStreet() + " #" + unitNo;
        } else {
            return geoCode.getStreet();
        }
    }

    /**
     * Checked exception thrown by the constructor when neither the separate fields nor AD_ADDR2
     * give a usable address.
     */
    public static class IncompleteAddress extends Exception {}

    public Comps.CompFormType getFormType() {
        return formType;
    }

    public int getCompIndex() {
        return compIndex;
    }

}
