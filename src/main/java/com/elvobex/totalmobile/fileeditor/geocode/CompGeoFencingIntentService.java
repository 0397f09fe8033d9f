/*
 * Receives geofence transition intents from location services and turns each enter or dwell event
 * into an app broadcast naming the comparable whose geofence fired. The comp number and form type
 * come from the geofence request id, which has the form "index-TypeName" as built by
 * addGeofenceForComp. Error events, other transition types, and events with zero or several
 * triggering geofences produce no broadcast.
 */
package com.elvobex.totalmobile.fileeditor.geocode;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class CompGeoFencingIntentService extends IntentService {

    private static final TaggedLogger logger = TaggedLogger.forTag("CompGeoFencingIntentService");

    public CompGeoFencingIntentService() {
        super("CompGeoFencingIntentService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if( logger.isLoggable(Log.DEBUG) ) {
            logger.debug("onHandleIntent");
        }

        GeofencingEvent geoFencingEvent = GeofencingEvent.fromIntent(intent);
        if (geoFencingEvent.hasError()) {
            if (logger.isLoggable(Log.DEBUG)) {
                logger.debug("onHandleIntent: errorCode=" + geoFencingEvent.getErrorCode());
            }
            return;
        }
        int transitionType = geoFencingEvent.getGeofenceTransition();
        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ||
            transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {
            List<Geofence> triggerList = geoFencingEvent.getTriggeringGeofences();
            // Only a single triggering geofence is handled, because one broadcast carries one comp
            // number and one type.
            if (triggerList == null || triggerList.size() != 1) {
                return;
            }
            Geofence geofence = triggerList.get(0);
            try {
                // Example: request id "3-Sales" gives comp number 3 and the token "Sales" for
                // fromName. An id with no dash, or with a non-numeric first part, throws here; the
                // catch below prints it and no broadcast is sent.
                String[] tokens = geofence.getRequestId().split("-");
                int num = Integer.parseInt(tokens[0]);
                Comps.CompFormType type = Comps.CompFormType.fromName(tokens[1]);

                Intent broadcast = null;
                if( transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ) {
                      broadcast = new Intent("com.elvobex.totalmobile.geofence_comp_enter");
                } else if( transitionType == Geofence.GEOFENCE_TRANSITION_DWELL ) {
                      broadcast = new Intent("com.elvobex.totalmobile.geofence_comp_dwell");
                }
                if( broadcast != null ) {
                      broadcast.putExtra("com.elvobex.totalmobile.geofence_comp_number", num);
                      // The form type goes in as a serializable extra, so receivers read it back
                      // with getSerializableExtra.
                      broadcast.putExtra("com.elvobex.totalmobile.geofence_comp_type", type);
                      sendBroadcast(broadcast);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
}
