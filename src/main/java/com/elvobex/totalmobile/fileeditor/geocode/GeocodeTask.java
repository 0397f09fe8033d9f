/*
 * Geocodes the subject, the subject details node and the comps of an open report on a background
 * thread. start and startWithMode create a task, set the validate mode, register one callback and
 * execute with no adapters, so doInBackground builds them through buildAdapters. Each adapter is
 * either sent to the geocode web service or, when it already has coordinates and validation is on,
 * only has its distance calculated. Adapters with a valid result collect in the shared results
 * list. The callbacks then receive start, finished or cancelled notifications from the AsyncTask
 * callbacks on the main thread.
 */
package com.elvobex.totalmobile.fileeditor.geocode;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.ModelItem;
import com.elvobex.model.ModelNode;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.preferences.RegionPref;
import com.elvobex.totalmobile.remoteconfig.RemoteConfigHelper;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.webservice.GeocodeClient;

import java.util.ArrayList;
import java.util.List;

public class GeocodeTask extends AsyncTask<CompGeoCodeBase, Integer, List<CompGeoCodeBase>> {
    public interface Callback {
        void onGeocodeStart();

        void onGeocodeCancelled(List<CompGeoCodeBase> results);

        void onGeocodeFinished(List<CompGeoCodeBase> results);
    }

    private static TaggedLogger LOG = TaggedLogger.forTag("Geocoder");

    private Context context;
    /**
     * Filled by doInBackground and handed to cancelled listeners too, so a cancelled run reports
     * whatever adapters had finished by then.
     */
    private List<CompGeoCodeBase> results = new ArrayList<CompGeoCodeBase>();
    private ArrayList<Callback> listeners = new ArrayList<>();
    /**
     * true re-geocodes only adapters missing a latitude or longitude; false re-geocodes every
     * adapter.
     */
    private boolean validate = true;

    private TotalXML xml;

    public GeocodeTask(Context c, TotalXML xml) {
        this.xml = xml;
        context = c;
    }

    public static List<CompGeoCodeBase> buildAdapters(Context context, TotalXML xml) {
        List<CompGeoCodeBase> list = new ArrayList<CompGeoCodeBase>();
        // A missing or closed report yields an empty list, so the task then reports no results.
        if (null == xml || !xml.isOpen()) {
            return list;
        }

        SubjectGeoCodeAdapter subjectGeoCodeAdapter = new SubjectGeoCodeAdapter(xml, null);
        list.add(subjectGeoCodeAdapter);

        if (xml.getGroups() != null && xml.getGroups().getAllGroups() != null) {
            ModelNode node = findSubject(xml.getGroups().getAllGroups());
            if (node != null) {
                list.add(new PropertyGeoCodeAdapter(node, null));
            }
        }

        // Comp rows are numbered from 1 through the count. A comp whose address is incomplete is
        // skipped silently, and any other failure is logged and skips only that comp.
        int sales = xml.getSalesComps().countCompNodes();
        for (int i = 1; i <= sales; i++) {
            try {
                list.add(new CompGeoCodeAdapter(xml, i, Comps.CompFormType.Sales, null, subjectGeoCodeAdapter));
            } catch (CompGeoCodeAdapter.IncompleteAddress e) {
                // Intentionally ignored
            } catch (Throwable t) {
                LOG.errorWithThrowable("buildGeoCodeAdapters", "SALES", t);
            }
        }

        int rentals = xml.getRentalComps().countCompNodes();
        // Rental comps, and listing comps below, are only added when their photo sync is enabled
        // or the remote config flag is on.
        if (xml.getRentalComps().isPhotoSyncEnabled() || RemoteConfigHelper.getRemoteConfig().getBoolean("rentals_listings_enabled_bool")) {
            for (int i = 1; i <= rentals; i++) {
                try {
                    list.add(new CompGeoCodeAdapter(xml, i, Comps.CompFormType.Rentals, null, subjectGeoCodeAdapter));
                } catch (CompGeoCodeAdapter.IncompleteAddress e) {
                    // Intentionally ignored
                } catch (Throwable t) {
                    LOG.errorWithThrowable("buildGeoCodeAdapters", "RENTALS", t);
                }
            }
        }

        int listings = xml.getListingComps().countCompNodes();
        if (xml.getListingComps().isPhotoSyncEnabled() || RemoteConfigHelper.getRemoteConfig().getBoolean("rentals_listings_enabled_bool")) {
            for (int i = 1; i <= listings; i++) {
                try {
                    list.add(new CompGeoCodeAdapter(xml, i, Comps.CompFormType.Listings, null, subjectGeoCodeAdapter));
                } catch (CompGeoCodeAdapter.IncompleteAddress e) {
                    // Intentionally ignored
                } catch (Throwable t) {
                    LOG.errorWithThrowable("buildGeoCodeAdapters", "LISTINGS", t);
                }
            }
        }
        return list;
    }

    private GeoCode geocodeAddress(GeoCode geoCode) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("geocode: " + geoCode.street + ", " + geoCode.city + ", " + geoCode.state + ", " + geoCode.zip);
        }

        // Without a context or a network connection, the input is returned unchanged, so the
        // adapter keeps its entered address.
        if (context == null || !DeviceUtils.isNetworkConnected(context)) {
            return geoCode;
        }

        GeoCode code = GeocodeClient.geocode(
                TOTALMobilePreferences.getPreferences().getCustomerNumber(),
                "2804",
                geoCode.street,
                geoCode.city,
                geoCode.state,
                geoCode.zip);

        // For US addresses, strip the ZIP+4 suffix unless full ZIP codes are kept.
        if (TOTALMobilePreferences.getPreferences().getRegion() == RegionPref.USA &&
                !TOTALMobilePreferences.getPreferences().isUseZip4() &&
                !LangUtils.isEmpty(code.zip)) {
            // For example, "12345-6789" becomes "12345"; a ZIP without a hyphen is left alone.
            int hyphen = code.zip.indexOf('-');
            if (hyphen != -1) {
                code.zip = code.zip.substring(0, hyphen);
            }
        }

        // Use the geocoded address as returned.
        if (TOTALMobilePreferences.getPreferences().isAutoAddressLookup()) {
            return code;
        }

        // Otherwise keep the entered address fields and only take
        // the remaining geocode results.
        code.street = geoCode.street;
        code.city = geoCode.city;
        code.county = geoCode.county;
        // The entered zip replaces the service's zip here, so the ZIP+4 trimming above only takes
        // effect in auto lookup mode.
        code.zip = geoCode.zip;

        return code;
    }

    // Searches the item tree for the subject details node.
    private static ModelNode findSubject(List<? extends ModelItem> children) {
        // Searches depth-first in list order and returns the first item matching the fixed path
        // id, or null when none is found.
        ModelNode subject = null;

        if (children == null || children.isEmpty()) {
            return subject;
        }

        for (ModelItem m : children) {
            if (m.matchesPath("97ae8f29-4af3-492f-ae46-7afd07208a5c")) {
                return (ModelNode) m;
            }

            if (m.hasChildren()) {
                subject = findSubject(m.getChildren());
                if (subject != null) {
                    return subject;
                }
            }
        }
        return subject;
    }

    private void notifyCancelled() {
        if (listeners != null) {
            for (Callback callback : listeners) {
                callback.onGeocodeCancelled(results);
            }
        }
    }

    private void notifyResults(List<CompGeoCodeBase> results) {
        if (listeners != null) {
            for (Callback callback : listeners) {
                callback.onGeocodeFinished(results);
            }
        }
    }

    private void notifyPreExecute() {
        if (listeners != null) {
            for (Callback callback : listeners) {
                callback.onGeocodeStart();
            }
        }
    }

    public static GeocodeTask start(Context context, TotalXML xml, Callback callback) {
        return startWithMode(context, xml, true, callback);
    }

    public static GeocodeTask startWithMode(Context context, TotalXML xml, boolean validate, Callback callback) {
        GeocodeTask task = new GeocodeTask(context, xml);
        task.setValidate(validate);
        task.addListener(callback);
        // A null array makes doInBackground build the adapters itself.
        task.execute((CompGeoCodeBase[]) null);
        return task;
    }

    public void addListener(Callback listener) {
        // Adding a listener already in the list does nothing, so it is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    protected List<CompGeoCodeBase> doInBackground(CompGeoCodeBase... adapters) {
        // The null array from startWithMode arrives here, and the adapters are built on the
        // background thread.
        if (adapters == null) {
            List<CompGeoCodeBase> list = buildAdapters(context, xml);
            adapters = list.toArray(new CompGeoCodeBase[list.size()]);
        }

        for (CompGeoCodeBase base : adapters) {
            GeoCode geoCode = base.getGeoCode();
            // With validation on, an adapter that already has both coordinates skips the network
            // call and only gets its distance calculated. Otherwise the geocode result is passed
            // to setGeoCode, and the adapter decides whether to keep it.
            if (!validate ||
                    LangUtils.isEmpty(geoCode.latitude) ||
                    LangUtils.isEmpty(geoCode.longitude)) {
                geoCode = this.geocodeAddress(geoCode);
                base.setGeoCode(geoCode);
            } else {
                base.calculateDistance();
            }

            // Adapters that fail validation are dropped, so the result list can be shorter than
            // the adapter list.
            if (base.isGeoCodeValid()) {
                results.add(base);
            }
        }

        return results;
    }

    @Override
    protected void onCancelled(List<CompGeoCodeBase> result) {
        // Both onCancelled overloads forward to listeners with the results field, ignoring the
        // passed result.
        notifyCancelled();
    }

    @Override
    protected void onPostExecute(List<CompGeoCodeBase> result) {
        notifyResults(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    @Override
    protected void onPreExecute() {
        notifyPreExecute();
    }

    @Override
    protected void onCancelled() {
        notifyCancelled();
    }
}
