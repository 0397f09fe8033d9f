/*
 * Stores a latitude and longitude as doubles and provides static helpers for distance, bearing and
 * compass direction between two points, built on Android's Location class. The string constructor
 * routes through parseOrDefault, so missing or unparseable text becomes 0. getBearing yields a
 * whole-degree bearing from 0 to 359, which getCompassDirection maps to a one- or two-letter
 * direction.
 */
package com.elvobex.webservice;

import android.location.Location;

import java.io.Serializable;

public class GeoLocation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private double _latitude;
    private double _longitude;

    /**
     * Location.distanceBetween writes the distance into the first array element, so a one-element
     * buffer is enough.
     */
    public static float distanceInMeters(GeoLocation locationA, GeoLocation locationB) {
        float[] buffer = new float[1];
        Location.distanceBetween(locationA.getLatitude(), locationA.getLongitude(),
                locationB.getLatitude(), locationB.getLongitude(), buffer);
        return buffer[0];
    }

    public static float distanceInMiles(GeoLocation locationA, GeoLocation locationB) {
        float distanceInMeters = distanceInMeters(locationA, locationB);
        // Metres to kilometres, then 1.60934 km per mile: 1609.34 m gives 1.60934 km, which gives
        // 1.0 mile.
        return (distanceInMeters / 1000) / 1.60934f;
    }

    public static int getBearing(GeoLocation locationA, GeoLocation locationB) {
        // Provider-less Location objects exist only so bearingTo can be called.
        Location a = new Location((String) null);
        Location b = new Location((String) null);
        a.setLatitude(locationA.getLatitude());
        a.setLongitude(locationA.getLongitude());
        b.setLatitude(locationB.getLatitude());
        b.setLongitude(locationB.getLongitude());
        // bearingTo returns degrees from -180 to 180; the int cast truncates toward zero, so -0.7
        // becomes 0.
        int result = (int) a.bearingTo(b);
        // Negative bearings wrap into 181..359 (-180 becomes 180): -90 becomes 270.
        if (result < 0) result = 360 - Math.abs(result);
        return result;
    }

    /**
     * Null, empty or non-numeric text gives defaultValue; "abc" gives defaultValue, "41.5" gives
     * 41.5.
     */
    public static double parseOrDefault(String value, double defaultValue) {
        double result = 0;
        if (value == null || value.length() == 0) result = defaultValue;
        else {
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException error) {
                result = defaultValue;
            }
        }
        return result;
    }

    public GeoLocation(String latitude, String longitude) {
        // A missing or bad coordinate becomes 0.0 rather than failing construction.
        _latitude = parseOrDefault(latitude, 0);
        _longitude = parseOrDefault(longitude, 0);
    }

    public GeoLocation(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public static String getCompassDirection(int bearing) {
        String result;
        // Each cardinal direction owns a 20-degree window on its axis, with N covering 350..360
        // and 0..10; the gaps between are diagonals, so 45 gives "NE" and 95 gives "E", while
        // values below 0 or above 360 give "".
        if ((bearing >= 350 && bearing <= 360) || (bearing >= 0 && bearing <= 10)) result = "N";
        else if (bearing >= 80 && bearing <= 100) result = "E";
        else if (bearing >= 170 && bearing <= 190) result = "S";
        else if (bearing >= 260 && bearing <= 280) result = "W";
        else if (bearing > 10 && bearing < 80) result = "NE";
        else if (bearing > 100 && bearing < 170) result = "SE";
        else if (bearing > 190 && bearing < 260) result = "SW";
        else if (bearing > 280 && bearing < 350) result = "NW";
        else result = "";
        return result;
    }
}
