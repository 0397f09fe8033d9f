/*
 * Keeps one app-wide set of circular geofences around comparables and registers them with the
 * location services geofencing API through a GoogleApiClient built on first use. Adding a geofence
 * queues it and records its centre. Once the client is connected, startMonitoring submits the
 * whole queue in one request that delivers transitions to CompGeoFencingIntentService, and moves
 * the queued entries into the geofences map. A new geofence is dropped, and the nearby ones
 * removed, when its centre lies within the radius of a recorded centre. initialize must run before
 * getInstance returns a controller.
 */
package com.elvobex.totalmobile.fileeditor.geocode;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.TotalXML;
import com.elvobex.webservice.GeoLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompGeofencingController {

    private static final TaggedLogger logger = TaggedLogger.forTag("CompGeofencingController");

    private static CompGeofencingController instance;

    private Context context;
    private GoogleApiClient apiClient;
    /**
     * Geofences already submitted, keyed by request id; filled in buildGeofencingRequest and
     * emptied by the removal callbacks.
     */
    private Map<String, Geofence> geofences = new HashMap<>();
    /**
     * Centre of every geofence accepted by addGeofence, keyed by id, including ones still pending;
     * used only for the nearness check.
     */
    private Map<String, GeoLocation> geofenceLocations = new HashMap<>();
    /**
     * Geofences built but not yet submitted; emptied each time a request is built.
     */
    private List<Geofence> pendingGeofences = new ArrayList<>();

    /**
     * A completed connection submits whatever is pending; suspension is not handled.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            startMonitoring();
        }
        @Override
        public void onConnectionSuspended(int cause) {
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            logger.error("Registering geofence failed: " + result);
        }
    };

    /**
     * Instances come from initialize; getInstance never creates one and returns null until
     * initialize runs or after release.
     */
    protected CompGeofencingController(Context context) {
        this.context = context;
    }

    public static CompGeofencingController getInstance() {
        return instance;
    }

    public static final void initialize(Context context) {
        instance = new CompGeofencingController(context);
    }

    /**
     * @param connectionCallbacks  Connect callbacks
     */
    private void connectClient(GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        // The callbacks argument is used only when the client is first built. While a connection
        // is in progress nothing happens, since onConnected will submit the queue; if the client
        // is already connected, the queue is submitted at once.
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(connectionCallbacks);
            builder.addOnConnectionFailedListener(connectionFailedListener);
            apiClient = builder.build();
        }
        if (!apiClient.isConnecting()) {
            if( apiClient.isConnected() ) {
                startMonitoring();
            } else {
                apiClient.connect();
            }
        }
    }

    /**
     * Called from the stopMonitoring callback once the removal has been answered.
     */
    private void disconnectClient() {
        if( apiClient != null ) {
            if( apiClient.isConnected() ) {
                apiClient.disconnect();
            }
        }
    }

    /**
     * Should be called to clean up the CompGeofencingController
     * Stops any active geofence monitoring and closes the
     * API client. Finally, sets the instance to null.
     */
    public static void release() {
        if (instance != null) {
            instance.stopMonitoring();
        }
        // The instance is cleared at once, while removal and disconnection finish later in the
        // callback on the old object. A following initialize creates a fresh controller with empty
        // maps.
        instance = null;
    }

    private void putGeofences(List<Geofence> geofenceList) {
        if (geofenceList == null) {
            return;
        }
        for (Geofence geofence : geofenceList) {
            geofences.put(geofence.getRequestId(), geofence);
        }
    }

    /**
     * Moves the queue into the geofences map and clears it, so each queued geofence is sent in one
     * request only.
     */
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Notify immediately if the device is already in a geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(pendingGeofences);
        putGeofences(pendingGeofences);
        pendingGeofences.clear();
        return builder.build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for every request, so
     * all geofences report to the one service. It is mutable so location services can add the
     * event data that GeofencingEvent.fromIntent reads.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(context, CompGeoFencingIntentService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Does nothing when the client is missing or disconnected, or when no geofence has been
     * submitted. Removal uses the ids in the geofences map, so the pending queue and
     * geofenceLocations are left unchanged.
     */
    private void stopMonitoring() {
        if( apiClient == null || !apiClient.isConnected() ) {
            return;
        }
        if( geofences == null || geofences.isEmpty() ) {
            return;
        }
        List<String> geoids = new ArrayList<>();
        for (String id : geofences.keySet()) {
            geoids.add(id);
        }
        LocationServices.GeofencingApi.removeGeofences(apiClient, geoids
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        geofences.clear();
                    } else {
                        logger.error("stopMonitoring: failed to remove geofences");
                    }
                    // Disconnects whether or not the removal succeeded.
                    disconnectClient();
                }
        });
    }

   /**
    * With an empty queue there is nothing to submit, so a connection made without new geofences
    * has no effect.
    */
   private void startMonitoring() {
        if (pendingGeofences.isEmpty()) {
            return;
        }

        try {
            LocationServices.GeofencingApi.addGeofences(apiClient, buildGeofencingRequest(), getGeofencePendingIntent())
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            if (logger.isLoggable(Log.DEBUG)) {
                                logger.debug("Registering geofence success");
                            }
                        } else {
                            logger.error("Registering geofence failed: "
                                    + status.getStatusCode() + " : " + status.getStatusMessage());
                        }
                    }
                });
        } catch( SecurityException ex ) {
            // Without location permission, addGeofences throws SecurityException; it is logged as
            // a warning and nothing is registered.
            logger.warn("App does not have location permission: " + ex.getLocalizedMessage());
        }

    }

    public void addGeofenceForComp(TotalXML xml, Comps.CompFormType formType, int compIndex ) {
        if (xml == null || xml.getComps(formType) == null) {
            return;
        }
        // Gives an id of the form "index-TypeName", for example "2-Rentals", which
        // CompGeoFencingIntentService splits on the dash to recover the comp.
        String id = Integer.toString(compIndex) + "-" + formType.name();
        double latitude;
        double longitude;
        // Missing or non-numeric coordinates make parseDouble throw; the comp then gets no
        // geofence and the error is logged.
        try {
            latitude = Double.parseDouble(
                    xml.getComps(formType).getCompFieldValue(compIndex, "LATITUDE"));
            longitude = Double.parseDouble(
                    xml.getComps(formType).getCompFieldValue(compIndex, "LONGITUDE"));
        } catch( Throwable t ) {
            logger.errorWithThrowable("addGeoFenceForComp", t.getLocalizedMessage(), t);
            return;
        }
        // A fixed 200 m radius, which addGeofence also uses as the minimum spacing between comp
        // centres.
        float radius = 200.0f;
        addGeofence(id, latitude, longitude, radius);
    }


    /**
     * @param radius Radius in meters
     */
    public void addGeofence(String id, double latitude, double longitude, float radius) {

        // Check to see if this location is not too close to an existing geofence
        if( removeNearbyGeofences(latitude, longitude, radius) ) {
            // Example: with radius 200, a recorded centre 150 m away is removed and this geofence
            // is not added, while one 250 m away is kept and the new geofence is queued.
            return;
        }

        Geofence.Builder geofenceBuilder = new Geofence.Builder();
        geofenceBuilder.setRequestId(id);
        geofenceBuilder.setCircularRegion(latitude, longitude, radius);
        geofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL);
        // Dwell fires after 1000 ms inside the region.
        geofenceBuilder.setLoiteringDelay(1000);
        geofenceBuilder.setExpirationDuration(43200000L); // 12 hours
        pendingGeofences.add(geofenceBuilder.build());
        // Reusing an id replaces the earlier centre in this map, while the Geofence itself is
        // appended to the queue again.
        geofenceLocations.put(id, new GeoLocation(latitude, longitude));
        // Sends the queue either after connecting or straight away if the client is already
        // connected.
        connectClient(connectionCallbacks);
    }

    /**
     * Removes all geofences within the radius centered on the given location
     * @return True if there was a geofence that was removed, false otherwise
     */
    private boolean removeNearbyGeofences(double latitude, double longitude, float radius) {
        boolean removed = false;
        // Removing through the iterator lets entries leave geofenceLocations during the loop. The
        // distance must be strictly below the radius, so a centre exactly 200 m away is kept.
        for( Iterator<String> it = geofenceLocations.keySet().iterator(); it.hasNext(); ) {
            String id = it.next();
            GeoLocation geoLoc1 = geofenceLocations.get(id);
            GeoLocation geoLoc2 = new GeoLocation(latitude, longitude);
            float distance = GeoLocation.distanceInMeters(geoLoc1, geoLoc2);
            if( distance < radius ) {
                removed = true;
                // A geofence still in the queue has no entry in geofences, so null is passed here
                // and removeGeofence skips it.
                removeGeofence(geofences.get(id));
                it.remove();
            }
        }
        return removed;
    }


    /**
     * Asks location services to remove one geofence by request id and drops it from the geofences
     * map only when removal succeeds; a null argument is ignored.
     */
    public void removeGeofence(Geofence geofence) {
        if( geofence == null ) {
            return;
        }
        List<String> ids = new ArrayList<>();
        ids.add(geofence.getRequestId());
        LocationServices.GeofencingApi.removeGeofences(apiClient, ids)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            geofences.remove(geofence.getRequestId());
                        } else {
                            logger.error("removeGeofence: failed to remove geofence: id=" + geofence.getRequestId());
                        }
                    }
                });

    }

}
