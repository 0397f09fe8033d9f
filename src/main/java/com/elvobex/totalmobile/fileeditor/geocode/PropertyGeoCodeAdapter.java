/*
 * Maps the subject details node to a GeoCode by reading its address, latitude and longitude
 * values. A node with coordinates is marked with match type "1". setGeoCode accepts only results
 * with match type code 1, and then writes address, county and coordinates back into that same
 * node.
 */
package com.elvobex.totalmobile.fileeditor.geocode;

import com.elvobex.model.ModelNode;
import com.elvobex.webservice.GeoCode;

/**
 * Geocode adapter backed by the subject details node of the groups.
 */
public class PropertyGeoCodeAdapter extends CompGeoCodeBase {
    private ModelNode property;

    public PropertyGeoCodeAdapter(ModelNode xmlProperty, com.google.android.gms.maps.model.BitmapDescriptor circle) {
        super(toGeoCode(xmlProperty), "Property", xmlProperty.findXmlValue("SUBPROPADDRESS"), circle);

        this.property = xmlProperty;
    }

    public static GeoCode toGeoCode(ModelNode xmlProperty) {
        GeoCode geocode = new GeoCode();
        if (xmlProperty == null) {
            return geocode;
        }

        geocode.street = xmlProperty.findXmlValue("SUBPROPADDRESS");
        geocode.city = xmlProperty.findXmlValue("SUBCITY");
        geocode.state = xmlProperty.findXmlValue("SUBSTATE");
        geocode.zip = xmlProperty.findXmlValue("SUBZIP");
        geocode.latitude = xmlProperty.findXmlValue("LATITUDE");
        geocode.longitude = xmlProperty.findXmlValue("LONGITUDE");
        if (geocode.hasCoordinates()) {
            geocode.geocodeMatchType = "1";
        }
        return geocode;
    }

    @Override
    public void setGeoCode(GeoCode geoCode) {
        // Any other match type leaves both the stored geocode and the node unchanged, so a weaker
        // result never overwrites entered data.
        if (geoCode.getMatchTypeCode() == 1) {
            super.setGeoCode(geoCode);
            property.setXmlValue("SUBPROPADDRESS", geoCode.street);
            property.setXmlValue("SUBCITY", geoCode.city);
            property.setXmlValue("SUBCOUNTY", geoCode.county);
            property.setXmlValue("SUBSTATE", geoCode.state);
            property.setXmlValue("SUBZIP", geoCode.zip);
            property.setXmlValue("LATITUDE", geoCode.latitude);
            property.setXmlValue("LONGITUDE", geoCode.longitude);
        }
    }
}
