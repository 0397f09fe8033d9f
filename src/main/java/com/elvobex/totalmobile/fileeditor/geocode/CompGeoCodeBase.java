/*
 * Holds the state every map pin shares: a geocode, a label, an optional photo item, the map marker
 * and its circle icon. Subclasses override calculateDistance, the address strings and the label,
 * while the base versions format the address straight from the geocode.
 */
package com.elvobex.totalmobile.fileeditor.geocode;

import com.elvobex.model.BasePhotoItem;
import com.elvobex.webservice.GeoCode;

public class CompGeoCodeBase {

    protected BasePhotoItem comp;
    protected GeoCode geoCode;
    protected com.google.android.gms.maps.model.Marker marker;
    protected com.google.android.gms.maps.model.BitmapDescriptor circle;
    protected String label;


    public CompGeoCodeBase(GeoCode geoCode, String labelPrefix, String address, BasePhotoItem comp,
                           com.google.android.gms.maps.model.BitmapDescriptor circle) {
        this.geoCode = geoCode;
        this.label = labelPrefix;
        this.comp = comp;
        this.circle = circle;
    }

    /**
     * Leaves comp null, so getComp returns null for pins built this way.
     */
    public CompGeoCodeBase(GeoCode geoCode, String labelPrefix, String address,
                           com.google.android.gms.maps.model.BitmapDescriptor circle) {
        this.geoCode = geoCode;
        this.label = labelPrefix;
        this.circle = circle;
    }

    /**
     * Does nothing here; pins that have a reference point override it.
     */
    public void calculateDistance() {
       // no-op
    }

    public com.google.android.gms.maps.model.BitmapDescriptor getCircle() {
        return circle;
    }

    public GeoCode getGeoCode() {
        return geoCode;
    }

    public com.google.android.gms.maps.model.Marker getMarker() {
        return marker;
    }

    public void setCircle(com.google.android.gms.maps.model.BitmapDescriptor circle) {
        this.circle = circle;
    }

    public void setGeoCode(GeoCode geoCode) {
        this.geoCode = geoCode;
    }

    public void setMarker(com.google.android.gms.maps.model.Marker marker) {
        this.marker = marker;
    }

    public String getFullAddress() {
        if( geoCode == null ) {
            return null;
        }
        return geoCode.street + "\n" + geoCode.city + ", " + geoCode.state + " " + geoCode.zip;
    }

    public String getStreetLine() {
        if( geoCode == null ) {
            return "";
        }
        return geoCode.getStreet();
    }

    public String getLabel() {
        return label;
    }

    /**
     * A pin can be placed only when there is a geocode with coordinates; an address alone is not
     * enough.
     */
    public boolean isGeoCodeValid() {
        return geoCode != null && geoCode.hasCoordinates();
    }

    public BasePhotoItem getComp() {
        return comp;
    }
}
