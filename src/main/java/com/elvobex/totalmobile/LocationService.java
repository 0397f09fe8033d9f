/*
 * Keeps the latest location fix in a static field while the service runs. Callers get either that
 * fix or the newest last-known fix of any enabled provider. onStartCommand registers the service
 * for updates once, onLocationChanged stores each fix, and onDestroy unregisters. The static
 * tracking flag, set by onStarting and onStopped from outside, decides whether the stored fix is
 * used.
 */
package com.elvobex.totalmobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Follows the device location while the file editor is in front, so the map screens can read the
 * latest fix without waiting for one of their own.
 */
public class LocationService extends Service implements LocationListener {

    private static Location lastLocation;
    private static boolean tracking;

    private LocationManager manager;

    public static void onStarting() {
        tracking = true;
    }

    public static void onStopped() {
        tracking = false;
    }

    /**
     * The fix this service received last while it runs; otherwise the newest one any enabled
     * provider still holds.
     */
    public static Location getLastLocation(Context context) {
        // The stored fix is used only while tracking is on; otherwise the providers are asked,
        // which may give an older fix or null.
        if (tracking && lastLocation != null)
            return lastLocation;
        return getLastKnownLocation(context);
    }

    public static Location getLastKnownLocation(Context context) {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp. Without permission the loop stops at
                // the exception and returns whatever it found before that.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e) {
            // no location permission: no location
        }
        return best;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // manager is set on the first start only, so repeated start commands do not register the
        // listener twice.
        if (manager == null) {
            manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // Each enabled provider reports at most every 10 s and 50 m. Callbacks arrive on
                // the main thread, where onStartCommand runs.
                for (String provider : manager.getProviders(true))
                    manager.requestLocationUpdates(provider, 10000, 50, this);
            } catch (SecurityException e) {
                // started without the location permission
            }
        }
        // The system restarts the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (manager != null)
            manager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
