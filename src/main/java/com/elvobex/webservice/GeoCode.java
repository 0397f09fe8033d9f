/*
 * Holds one geocoding result as plain string fields, filled from an XML reply under /PropertyInfo
 * and read through helpers that interpret the match type, coordinates and address parts. The
 * constructor starts the match type at "0", which getMatchTypeCode reads as 0, and fillFromXml
 * then overwrites every field from the reply. toGeoLocation hands the raw coordinate strings to
 * GeoLocation for parsing, and getFullAddress joins getStreet and getCityStateZip on a newline.
 */
package com.elvobex.webservice;

import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;

import java.io.Serializable;

public class GeoCode implements Serializable
{
    public GeoCode()
    {
        // "0" is also the value the geocode client writes back on failure, so an unfilled object
        // reads as no match.
        this.geocodeMatchType = "0";
    }

    /**
     * Assigns every field, including the match type and the distance, so any values item held
     * before are replaced; rootNode is dereferenced without a null check.
     */
    protected static void fillFromXml(GeoCode item, XMLNode rootNode) {

        item.latitude = rootNode.getValueAt("/PropertyInfo/Latitude", null);
        item.longitude = rootNode.getValueAt("/PropertyInfo/Longitude", null);
        item.geocodeMatchType = rootNode.getValueAt("/PropertyInfo/MatchType", null);
        item.stateCountyFIPS = rootNode.getValueAt("/PropertyInfo/StateCountyFIPS", null);
        item.logID = rootNode.getValueAt("/PropertyInfo/LogID", null);
        item.street = rootNode.getValueAt("/PropertyInfo/Address", null);
        item.city = rootNode.getValueAt("/PropertyInfo/City", null);
        item.state = rootNode.getValueAt("/PropertyInfo/State", null);
        item.zip = rootNode.getValueAt("/PropertyInfo/Zip", null);
        item.county = rootNode.getValueAt("/PropertyInfo/County", null);
        item.census = rootNode.getValueAt("/PropertyInfo/Census", null);
        item.msa = rootNode.getValueAt("/PropertyInfo/MSA", null);
        item.blockGroup = rootNode.getValueAt("/PropertyInfo/BlockGroup", null);
        // The reply carries no distance, so it is cleared here.
        item.distanceToSubjectInMiles = null;
    }

    private static final long serialVersionUID = 1L;

    public String latitude;
    public String longitude;
    public String geocodeMatchType;
    public String stateCountyFIPS;
    public String logID;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String county;
    public String census;
    public String msa;
    public String blockGroup;
    public String distanceToSubjectInMiles;

    public GeoLocation toGeoLocation() {
        return new GeoLocation(latitude, longitude);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both give 0: "1" gives 1, "abc" gives 0.
     */
    public int getMatchTypeCode() {
        try {
            return Integer.parseInt(geocodeMatchType);
        } catch (NumberFormatException error) { return 0; }
    }

    /**
     * Both strings must be non-empty and parse; the test is on their sum, so "0" and "0" give
     * false, as does a pair like "12.5" and "-12.5".
     */
    public boolean hasCoordinates() {
        if (LangUtils.isEmpty(latitude) || LangUtils.isEmpty(longitude)) return false;
        try {
            return Double.parseDouble(latitude) + Double.parseDouble(longitude) != 0;
        } catch (Throwable error) { return false; }
    }

    // true only when every address field is filled
    public boolean isAddressComplete() {
        // County is required here, while census, msa and blockGroup are not checked.
        boolean result = true;
        if (LangUtils.isEmpty(street)) result = false;
        if (LangUtils.isEmpty(city)) result = false;
        if (LangUtils.isEmpty(state)) result = false;
        if (LangUtils.isEmpty(zip)) result = false;
        if (LangUtils.isEmpty(county)) result = false;
        return result;
    }

    /**
     * Gives the street alone, the city line alone, or both joined by "\n", and "" when both are
     * empty; street "1 Main St", city "Springfield", state "IL", zip null gives "1 Main
     * St\nSpringfield, IL".
     */
    public String getFullAddress() {
        String result = getStreet();
        String cityStateZip = getCityStateZip();
        if (LangUtils.isEmpty(result)) result = cityStateZip;
        else if (!LangUtils.isEmpty(cityStateZip)) result += "\n" + cityStateZip;
        return result;
    }

    public String getStreet() {
        return street == null ? "" : street;
    }

    public String getCityStateZip() {
        String result = "";
        if (city != null) result += city;
        // The comma appears only after a non-empty city, so city null and state "IL" give "IL".
        if (state != null) result += (city != null && city.length() > 0 ? ", " : "") + state;
        // Zip gets a leading space only when text precedes it, so only zip "62701" gives "62701".
        if (zip != null) result += (result.length() > 0 ? " " : "") + zip;
        return result;
    }
}
