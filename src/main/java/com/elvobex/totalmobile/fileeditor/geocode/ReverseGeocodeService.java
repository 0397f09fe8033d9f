/*
 * Bound and started service that connects to location services when it is created and requests
 * high-accuracy fused location updates, logging the accuracy of each fix it receives. Start
 * commands that carry a comp form type and a non-negative comp number add them to two parallel
 * lists. Location updates are removed and the client disconnected in onDestroy.
 */
package com.elvobex.totalmobile.fileeditor.geocode;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.totalmobile.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class ReverseGeocodeService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final TaggedLogger logger = TaggedLogger.forTag("ReverseGeocodeService");

    private GoogleApiClient apiClient;
    /**
     * Binding returns this binder, which declares no methods of its own.
     */
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
    }

    /**
     * compNumbers and compTypes are parallel lists: entry i in each comes from the same start
     * command.
     */
    private ArrayList<Integer> compNumbers = new ArrayList<>();
    private ArrayList<Comps.CompFormType> compTypes = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void connect() {
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("connect");
        }
        // A new client is built on each call; connect is called only from onCreate.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        // The connection completes asynchronously, and location updates start in onConnected.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    @Override
    public void onCreate() {
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("onCreate: " + this.getResources().getString(R.string.location_service_started));
        }
        connect();
    }

    @Override
    public void onDestroy() {
        // Updates are removed only while connected; disconnect runs in either case.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Both extras must be present: a missing type or a number below 0 (the default is -1)
        // records nothing. START_NOT_STICKY means the system does not restart the service after
        // killing it.
        Comps.CompFormType compType = (Comps.CompFormType) intent.getSerializableExtra("KEY_COMP_TYPE");
        int compNum = intent.getIntExtra("KEY_COMP_NUM", -1);
        if (compType != null && compNum > -1) {
            compTypes.add(compType);
            compNumbers.add(compNum);
        }
        return START_NOT_STICKY;
    }


    /**
     * Called by Location Services in response to connect
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("onConnected");
        }
        // The interval is in milliseconds, so 10000 asks for a fix about every 10 seconds.
        startLocationRequests(10000); // Default update interval
    }

    /**
     * Called by Location Services if the connection to the
     * location client drops.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private void startLocationRequests(long interval) {
        try {
            LocationRequest locationRequest = LocationRequest.create();
            // A fastest interval of 0 lets fixes requested by other apps arrive without waiting
            // for this request's interval.
            locationRequest.setFastestInterval(0);
            locationRequest.setInterval(interval);
            locationRequest.setSmallestDisplacement(50.0f); // 50 meters
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch( SecurityException ex ) {
            logger.warn("startLocationRequests: " + ex.getLocalizedMessage());
        } catch (Throwable t) {
            logger.errorWithThrowable("startLocationRequests", t.getLocalizedMessage(), t);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        attemptReverseGeocode(location);
    }

    private void attemptReverseGeocode(Location location) {
        // Null locations are ignored.
        if (location == null) {
            return;
        }
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("attemptReverseGeocode: accuracy=" +  location.getAccuracy());
        }
        location.getAccuracy();

    }

}
