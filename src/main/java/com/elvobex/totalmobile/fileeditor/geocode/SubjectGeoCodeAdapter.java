/*
 * Builds a GeoCode from the report's subject address, latitude and longitude fields. When
 * coordinates are present it is marked with match type "1", which lets GeocodeTask skip it in
 * validate mode. An accepted result is written back with setSubjectValue, which adds county, a
 * field never read into the GeoCode.
 */
package com.elvobex.totalmobile.fileeditor.geocode;

import com.elvobex.model.TotalXML;
import com.elvobex.webservice.GeoCode;

/**
 * Geocode adapter backed by the subject address fields of the report.
 */
public class SubjectGeoCodeAdapter extends CompGeoCodeBase {
    private TotalXML xml;

    public SubjectGeoCodeAdapter(TotalXML xml, com.google.android.gms.maps.model.BitmapDescriptor circle) {
        super(toGeoCode(xml), "Subject Property", xml.getFieldValue("SUBPROPADDRESS"), circle);
        this.xml = xml;
    }

    public static GeoCode toGeoCode(TotalXML xml) {
        GeoCode geocode = new GeoCode();
        // Unlike the property adapter, this expects a non-null report and reads its fields
        // directly.
        geocode.street = xml.getFieldValue("SUBPROPADDRESS");
        geocode.city = xml.getFieldValue("SUBCITY");
        geocode.state = xml.getFieldValue("SUBSTATE");
        geocode.zip = xml.getFieldValue("SUBZIP");
        geocode.latitude = xml.getFieldValue("LATITUDE");
        geocode.longitude = xml.getFieldValue("LONGITUDE");
        if (geocode.hasCoordinates()) {
            geocode.geocodeMatchType = "1";
        }
        return geocode;
    }

    @Override
    public void setGeoCode(GeoCode geoCode) {
        // Only match type code 1 is stored and written to the subject fields. Any other result
        // changes nothing.
        if (geoCode.getMatchTypeCode() == 1) {
            super.setGeoCode(geoCode);
            xml.setSubjectValue(geoCode.street, "SUBPROPADDRESS");
            xml.setSubjectValue(geoCode.city, "SUBCITY");
            xml.setSubjectValue(geoCode.county, "SUBCOUNTY");
            xml.setSubjectValue(geoCode.state, "SUBSTATE");
            xml.setSubjectValue(geoCode.zip, "SUBZIP");
            xml.setSubjectValue(geoCode.latitude, "LATITUDE");
            xml.setSubjectValue(geoCode.longitude, "LONGITUDE");
        }
    }
}
