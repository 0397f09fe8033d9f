/*
 * Lets the user pick a street address near the device's position, on a map plus an address list,
 * and hands the chosen address to the host activity. The device position comes from the last known
 * location and then from fused location updates once the API client connects in onResume. Each
 * position is reverse-geocoded by a ReverseGeocodeTask, which posts to a JSON geocoding endpoint,
 * parses and filters the results, and merges them into a list adapter whose row 0 is the current
 * location. Selecting a row moves the single map marker, and the save action passes the selected
 * GeoCode to the GeoCodeListener. The map reference is dropped in onPause and rebuilt in
 * onMapReady from the saved camera position and marker options, and the list, selection, map type
 * and shown switcher child also survive recreation through the saved-state Bundle.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import static android.util.Log.DEBUG;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.LocationService;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.fragment.GeoCodeFragment.AnimationDoneListener;
import com.elvobex.totalmobile.fileeditor.fragment.GeoCodeFragment.GeoCodeListener;
import com.elvobex.totalmobile.preferences.MapTypePref;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.webservice.GeoLocation;
import com.elvobex.widget.BaseFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the API client's connection callbacks and fused location listener in
 * onAttach and onConnected, and as the map callback in initializeMap, so all location and map
 * events come back to this one object.
 */
public class ReverseGeoCodeFragment extends BaseFragment implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    private static final TaggedLogger LOG = TaggedLogger.forTag("ReverseGeoCodeFragment");

    /**
     * Set in onAttach only when the activity implements GeoCodeListener; when it is null,
     * returnGeoCode still runs but nothing is reported.
     */
    private GeoCodeListener listener;
    /**
     * Decided once in onAttach; it chooses the phone layout, enables the view switcher and keeps
     * the switch menu item.
     */
    private boolean isSmallScreen = false;
    /**
     * The single marker on the map; onPause removes it from the map, and onMapReady replaces it
     * when it can build one from markerOptions or currentLocation.
     */
    private Marker marker;

    private View rootView;
    private MapView mapView;
    /**
     * Last marker position, kept across the map being dropped on pause and written to the
     * saved-state Bundle so onMapReady can rebuild the marker.
     */
    private MarkerOptions markerOptions;

    private ViewSwitcher viewSwitcher;
    /**
     * 0 for the address list, 1 for the map; read from the Bundle in onCreate and applied by
     * bindViews when the views are recreated.
     */
    private int lastDisplayedChild = 0;
    /**
     * Null until the first lookup finishes in showAddresses or until restoreState rebuilds it from
     * saved state.
     */
    private ReverseGeoCodeAdapter addressAdapter;
    /**
     * Saved across recreation so reverseGeocodeCurrentLocation does not repeat the initial
     * progress-dialog lookup once one has completed.
     */
    private boolean reverseGeocodeDone = false;
    /**
     * Optional reference point; when set, returnGeoCode adds distance and compass direction from
     * it to the returned address.
     */
    private GeoLocation subjectLocation = null;

    private GoogleMap googleMap;
    /**
     * Captured in onPause and consumed once in onMapReady, then reset to null.
     */
    private CameraPosition savedCameraPosition;
    /**
     * A GoogleMap map type constant; setupMap applies it whenever it is above -1, and
     * toggleMapType, setupMap and onCreate keep it in step with the map.
     */
    private int mapType = 1;

    /**
     * Built in onAttach, connected in onResume and disconnected in onPause.
     */
    private GoogleApiClient apiClient;
    /**
     * Seeded from LocationService in onAttach, then replaced in onConnected and onLocationChanged;
     * it can stay null when no position has been obtained.
     */
    private Location currentLocation = null;

    /**
     * The first two keys are written by the adapter's saveState and read back in restoreState; the
     * rest are handled by onSaveInstanceState and onCreate.
     */
    private static final String BUNDLE_SELECTEDINDEX = "BUNDLE_SELECTEDINDEX";
    private static final String BUNDLE_ADDRESSLIST = "BUNDLE_ADDRESSLIST";
    private static final String BUNDLE_MAPS_TYPE = "BUNDLE_MAPS_TYPE";
    private static final String BUNDLE_REVERSE_GEOCODE_COMPLETE = "BUNDLE_REVERSE_GEOCODE_COMPLETE";
    private static final String BUNDLE_MARKER_OPTIONS = "BUNDLE_MARKER_OPTIONS";
    private static final String BUNDLE_LAST_DISPLAYED = "BUNDLE_LAST_DISPLAYED";

    /**
     * Told about every finished enter or exit animation, or at once when no animation runs.
     */
    private AnimationDoneListener animationCallback;

    /**
     * One list row: a GeoCode plus an optional title. Only the current-location row has a title;
     * geocoded rows have a null title. It is Serializable so the whole row list can go into the
     * saved-state Bundle.
     */
    static class Address implements Serializable {
        private static final long serialVersionUID = 1L;

        public GeoCode geoCode;
        public String title;

        public Address(GeoCode geoCode, String title) {
            this.geoCode = geoCode;
            this.title = title;
        }
    }

    /**
     * Holds the rows and the selected row index, where -1 means nothing is selected. When built by
     * the first constructor, row 0 is the current location and geocoded rows follow it.
     */
    private class ReverseGeoCodeAdapter extends BaseAdapter implements Serializable {

        private int _selectedIndex = -1;
        private ArrayList<Address> _addresses = new ArrayList<>();
        private LayoutInflater _inflater;

        /**
         * Used for the first lookup results; it inserts the current-location row at index 0, so
         * currentLocation must be non-null here because addCurrentLocation reads it.
         */
        public ReverseGeoCodeAdapter(LayoutInflater inflater, ArrayList<Address> addresses) {
            _addresses = addresses;
            _inflater = inflater;
            addCurrentLocation();
        }

        /**
         * Used when restoring; the saved list already carries its current-location row, so none is
         * added again, and the saved selection is kept.
         */
        public ReverseGeoCodeAdapter(LayoutInflater inflater, ArrayList<Address> addresses, int selectedIndex) {
            _inflater = inflater;
            _addresses = addresses;
            _selectedIndex = selectedIndex;
        }

        /**
         * Only latitude and longitude are filled, as strings; for a position of 35.5, -97.25 the
         * title becomes "Current Location" then "35.5,-97.25" on the next line.
         */
        private void addCurrentLocation() {
            GeoCode geocode = new GeoCode();
            geocode.latitude = Double.toString(currentLocation.getLatitude());
            geocode.longitude = Double.toString(currentLocation.getLongitude());
            Address curAdd = new Address(geocode, "Current Location\n" + geocode.latitude + "," + geocode.longitude);
            _addresses.add(0, curAdd);
        }

        /**
         * Null is ignored, and an address is also skipped when LangUtils.stringsEqual reports its
         * full address equal to one already held, so repeated lookups from location updates do not
         * add the same row twice; new rows go to the end.
         */
        public void addAddress(Address address) {
            if (address == null)
                return;

            for (Address addressSaved : _addresses) {
                if (LangUtils.stringsEqual(address.geoCode.getFullAddress(), addressSaved.geoCode.getFullAddress())) {
                    return;
                }
            }
            _addresses.add(address);
        }

        /**
         * Goes through addAddress one by one, so duplicates within the batch itself are dropped
         * too, keeping the first.
         */
        public void addAddresses(ArrayList<Address> addresses) {
            for (Address address : addresses) {
                addAddress(address);
            }
        }

        @Override
        public int getCount() {
            // Tolerates a null list so the ListView sees zero rows.
            return _addresses == null ? 0 : _addresses.size();
        }

        @Override
        public Address getItem(int position) {
            return _addresses == null ? null : _addresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public int getSelectedIndex() {
            return _selectedIndex;
        }

        /**
         * Returns null when no row is selected; selecting row 0 yields the current-location
         * GeoCode, which carries only coordinates.
         */
        public GeoCode getSelectedGeoCode() {
            if (_selectedIndex != -1 && _addresses != null) {
                return _addresses.get(_selectedIndex).geoCode;
            }
            return null;
        }

        /**
         * Stores the selection and the row list itself; a null Bundle is ignored.
         */
        public void saveState(Bundle outBundle) {
            if (outBundle == null)
                return;

            outBundle.putInt(BUNDLE_SELECTEDINDEX, _selectedIndex);
            outBundle.putSerializable(BUNDLE_ADDRESSLIST, _addresses);
        }

        /**
         * Reuses the recycled row view when one is passed. The text is the title followed by the
         * full address, and a missing part is left out.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.simple_listitem_layout, null);
            }

            Address address = getItem(position);
            if (address != null) {
                TextView text = (TextView) convertView.findViewById(R.id.text);
                String addressText = "";
                if (address.title != null)
                    addressText += address.title;
                if (address.geoCode != null)
                    addressText += address.geoCode.getFullAddress();

                text.setText(addressText);

            }
            // Both branches set the background because a recycled view may still carry the
            // highlight of the row it showed before.
            if (position == _selectedIndex) {
                // Highlight the selected row
                convertView.setBackgroundColor(convertView.getContext().getResources()
                        .getColor(R.color.app_item_selected));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        public void setSelectedIndex(int position) {
            _selectedIndex = position;
        }

        /**
         * Updates row 0's coordinates in place from currentLocation; an empty list or a row
         * without a GeoCode is left alone.
         */
        public void refreshCurrentLocation() {
            if (_addresses == null || _addresses.isEmpty())
                return;

            Address address = _addresses.get(0);
            if (address.geoCode == null)
                return;

            address.geoCode.latitude = Double.toString(currentLocation.getLatitude());
            address.geoCode.longitude = Double.toString(currentLocation.getLongitude());
        }
    }

    /**
     * Runs one reverse lookup for one Location: doInBackground builds the URL, fetches and parses
     * the reply, and onPostExecute hands the GeoCodes to showAddresses. showProgress decides
     * whether a progress dialog is shown meanwhile.
     */
    private class ReverseGeocodeTask extends BaseTask<Void, Void, ArrayList<GeoCode>> {

        private boolean showProgress = false;
        private ProgressDialog progressDialog;
        private Location location;

        public ReverseGeocodeTask(Location location, boolean showProgress) {
            this.location = location;
            this.showProgress = showProgress;
        }

        /**
         * Scans the components in order and returns the short_name of the first one whose types
         * list contains the key, compared by LangUtils.stringsEqualIgnoreCase; null when none
         * match. A malformed component is logged and skipped so the search continues. For key
         * "locality" and a component with types ["locality","political"], its short_name is
         * returned.
         */
        private String findComponent(String key, JSONArray addressComponents) {
            for (int idx = 0; idx < addressComponents.length(); ++idx) {
                try {
                    JSONObject jsonObject = addressComponents.getJSONObject(idx);
                    JSONArray types = jsonObject.getJSONArray("types");
                    for (int i = 0; i < types.length(); i++) {
                        if (LangUtils.stringsEqualIgnoreCase(key, types.getString(i))) {
                            return jsonObject.getString("short_name");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Posts to the URL with a JSON content type, reads the whole body as UTF-8 text and parses
         * it as one JSONObject. Any failure in the request, reading or parsing is logged and
         * returns null.
         */
        private JSONObject fetchJson(final String url) {
            // Making HTTP Post Request
            InputStream is = null;
            JSONObject jObj = null;
            final HttpParams httpParams = new BasicHttpParams();
            // 5000 ms limits only the time to connect.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);

            // Create new HTTP Client
            final DefaultHttpClient defaultClient = new DefaultHttpClient(httpParams);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-type", "application/json");

            try {
                HttpResponse httpResponse = defaultClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            } catch (Exception e) {
                if (LOG.isLoggable(DEBUG)) {
                    LOG.debug("FetchRouteInfo: doInBackGround: EXCEPTION:" + e.getMessage());
                }
                e.printStackTrace();
                return null;
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"), 32);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // The newline re-added after each line does not change how the JSON parses.
                    sb.append(line + "\n");
                }
                String json = sb.toString();
                // try parse the string to a JSON object
                jObj = new JSONObject(json);
            } catch (Exception e) {
                if (LOG.isLoggable(DEBUG)) {
                    LOG.debug("FetchRouteInfo: doInBackGround: EXCEPTION:" + e.getMessage());
                }
                e.printStackTrace();
                return null;
            } finally {
                // A failure while closing the stream is ignored so an already parsed object is
                // still returned.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
            return jObj;
        }

        /**
         * Builds a GeoCode from one result, or returns null when the result is null or has no
         * address_components. The address counts as valid only when street, locality,
         * administrative_area_level_1 and postal_code are all present; the county is optional.
         */
        private GeoCode parseGeoCode(JSONObject result) {
            if (result == null)
                return null;

            GeoCode geocode = new GeoCode();

            JSONArray addressComponents = null;
            try {
                addressComponents = result.getJSONArray("address_components");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            boolean validAddress = true;
            if (addressComponents != null) {
                // The street is built from the street number first, with the route appended after
                // a space.
                String streetNum = findComponent("street_number", addressComponents);
                String route = findComponent("route", addressComponents);
                if (!LangUtils.isEmpty(streetNum)) {
                    geocode.street = streetNum;
                }
                if (!LangUtils.isEmpty(route)) {
                    geocode.street += " " + route;
                }
                // A result with neither street number nor route is marked invalid.
                if (LangUtils.isEmpty(geocode.street)) {
                    validAddress = false;
                }

                String city = findComponent("locality", addressComponents);
                if (!LangUtils.isEmpty(city)) {
                    geocode.city = city;
                } else {
                    validAddress = false;
                }

                String county = findComponent("administrative_area_level_2", addressComponents);
                if (!LangUtils.isEmpty(county)) {
                    geocode.county = county;
                }

                String state = findComponent("administrative_area_level_1", addressComponents);
                if (!LangUtils.isEmpty(state)) {
                    geocode.state = state;
                } else {
                    validAddress = false;
                }

                String zip = findComponent("postal_code", addressComponents);
                if (!LangUtils.isEmpty(zip)) {
                    geocode.zip = zip;
                } else {
                    validAddress = false;
                }
            }

            // Only valid addresses get coordinates, read from geometry.location; invalid ones get
            // null coordinates, so filterGeoCodes later removes them when hasCoordinates reports
            // false.
            if (validAddress) {
                try {
                    JSONObject location = result.getJSONObject("geometry")
                            .getJSONObject("location");
                    geocode.latitude = Double.toString(location.getDouble("lat"));
                    geocode.longitude = Double.toString(location.getDouble("lng"));
                } catch (JSONException e) {
                    // A missing geometry is logged and leaves the coordinates as the GeoCode had
                    // them.
                    e.printStackTrace();
                }
            } else {
                geocode.latitude = null;
                geocode.longitude = null;
            }

            return geocode;
        }

        /**
         * Walks "results" in order and keeps the first of any entries whose full addresses match.
         * A null input or a missing "results" array yields an empty list, and a JSON error mid-way
         * keeps what was collected so far.
         */
        private ArrayList<GeoCode> parseGeoCodes(JSONObject jsonObject) {
            ArrayList<GeoCode> geoCodes = new ArrayList<>();
            if (jsonObject == null)
                return geoCodes;

            try {
                JSONArray results = jsonObject.getJSONArray("results");
                for (int idx = 0; idx < results.length(); idx++) {
                    JSONObject result = results.getJSONObject(idx);
                    GeoCode geoCode = parseGeoCode(result);
                    boolean foundDup = false;
                    for (GeoCode geoCodeSaved : geoCodes) {
                        if (LangUtils.stringsEqual(geoCode.getFullAddress(),
                                geoCodeSaved.getFullAddress())) {
                            foundDup = true;
                            break;
                        }
                    }
                    if (!foundDup && geoCode != null) {
                        geoCodes.add(geoCode);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return geoCodes;
        }

        @Override
        protected ArrayList<GeoCode> doInBackground(Void... params) {
            // The endpoint can be replaced through the reversegeocode.url system property. For a
            // location of 35.5, -97.25 the query becomes "?latlng=35.5,-97.25".
            String url = System.getProperty("reversegeocode.url", "https://maps.googleapis.com/maps/api/geocode/json") + "?latlng=[latlng]";
            url = url.replace("[latlng]",
                    Double.toString(location.getLatitude()) + ","
                            + Double.toString(location.getLongitude()));

            // Create a new object for json response
            // and Fetching the json string
            JSONObject jsonObject = fetchJson(url);
            // Null here means the fetch failed, as opposed to an empty list when nothing was
            // parsed; showAddresses turns both into no new rows.
            if (jsonObject != null) {
                return parseGeoCodes(jsonObject);
            }

            return null;
        }

        /**
         * Marks the lookup done even when it failed or found nothing, so
         * reverseGeocodeCurrentLocation does not start the progress lookup again.
         */
        @Override
        protected void onPostExecute(ArrayList<GeoCode> geoCodes) {
            showAddresses(geoCodes);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            reverseGeocodeDone = true;
            super.onPostExecute(geoCodes);
        }

        @Override
        protected void onPreExecute() {
            // Only the initial lookup shows a dialog; lookups triggered by location updates run
            // without one.
            if (showProgress) {
                progressDialog = ProgressDialog
                        .show(getActivity(), null, getString(R.string.map_geocoding), true);
            }
            super.onPreExecute();
        }
    }

    /**
     * Wraps each GeoCode in an untitled row; null input gives an empty list so showAddresses adds
     * nothing.
     */
    private ArrayList<Address> toAddressList(ArrayList<GeoCode> geoCodes) {
        ArrayList<Address> addresses = new ArrayList<>();
        if (geoCodes == null) {
            return addresses;
        }
        for (final GeoCode geoCode : geoCodes) {
            Address address = new Address(geoCode, null);
            addresses.add(address);
        }
        return addresses;
    }

    /**
     * Changes the list in place and returns it, or returns null for null or empty input. Entries
     * without coordinates are removed, and if none of the rest has a non-empty street, all are
     * removed. For example, [A with coordinates and street, B without coordinates] becomes [A]; [C
     * with coordinates but no street] becomes [].
     */
    private ArrayList<GeoCode> filterGeoCodes(ArrayList<GeoCode> geoCodes) {
        if (geoCodes == null || geoCodes.isEmpty())
            return null;

        ArrayList<GeoCode> geoCodesDeleted = new ArrayList<>();
        for (GeoCode geoCode : geoCodes) {
            if (!geoCode.hasCoordinates()) {
                geoCodesDeleted.add(geoCode);
            }
        }
        // Removals are collected first and applied after the loop because removing inside the
        // for-each would throw ConcurrentModificationException.
        geoCodes.removeAll(geoCodesDeleted);
        geoCodesDeleted.clear();

        GeoCode geoCodeTemp = null;
        // The found entry only serves as a flag; the list order is not changed.
        for (GeoCode geoCode : geoCodes) {
            if (!LangUtils.isEmpty(geoCode.street)) {
                geoCodeTemp = geoCode;
                break;
            }
        }

        // Drop everything when no result has a street
        if (geoCodeTemp == null) {
            geoCodes.clear();
        }

        return geoCodes;
    }

    /**
     * Parses the stored coordinate strings; if that throws, as with a null GeoCode or a null or
     * non-numeric latitude, the marker goes to currentLocation instead, and if that fails too
     * nothing happens.
     */
    private void moveToAddress(GeoCode geoCode) {
        try {
            moveMarker(Double.parseDouble(geoCode.latitude),
                    Double.parseDouble(geoCode.longitude));
        } catch (Throwable ex) {
            try {
                moveMarker(currentLocation.getLatitude(), currentLocation.getLongitude());
            } catch (Throwable ex1) { }
        }
    }

    /**
     * Returns null until the map is ready. The options are kept so onMapReady can recreate the
     * marker, because onPause drops the map.
     */
    private Marker addMarker(double lat, double lon) {
        if (googleMap == null)
            return null;

        LatLng latLng = new LatLng(lat, lon);
        // A fresh options object replaces the saved one on each call, so the saved state always
        // has the latest created marker.
        markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.home_red));
        return googleMap.addMarker(markerOptions);
    }

    /**
     * Creates the marker on the first call and moves it afterwards. markerOptions is kept in step
     * so the saved state and onMapReady use the latest position. The camera zooms to level 20 on
     * the marker.
     */
    private void moveMarker(Double lat, Double lon) {
        if (googleMap == null)
            return;

        if (marker == null) {
            marker = addMarker(lat, lon);
        } else {
            marker.setPosition(new LatLng(lat, lon));
            if (markerOptions != null)
                markerOptions.position(new LatLng(lat, lon));
        }

        // Centres the icon on the position rather than hanging it from its bottom edge.
        marker.setAnchor(0.5f, 0.5f);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 20));
    }

    @Override
    public boolean isDataLoaded() {
        return false;
    }

    /**
     * Runs before any view exists: sets the screen size flag and listener, seeds currentLocation,
     * and builds the API client without connecting it; onResume connects it.
     */
    @Override
    public void onAttach(Activity activity) {
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onAttach");
        }
        isSmallScreen = DeviceUtils.isSmallScreen(activity);
        if (activity instanceof GeoCodeListener) {
            listener = (GeoCodeListener) activity;
        }
        // Gives the first lookup and the current-location row a position before fused updates
        // arrive; it may still be null.
        currentLocation = LocationService.getLastKnownLocation(getActivity());
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();

        super.onAttach(activity);
    }

    public void setAnimationCallback(AnimationDoneListener animationCallback) {
        this.animationCallback = animationCallback;
    }

    /**
     * Restores map type, done flag, marker options and shown child, then rebuilds the adapter; the
     * adapter is bound to the new ListView later in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onCreate");
        }

        if (savedInstanceState != null) {
            // Falls back to the normal map type when no value was saved.
            mapType = savedInstanceState.getInt(BUNDLE_MAPS_TYPE, GoogleMap.MAP_TYPE_NORMAL);
            reverseGeocodeDone = savedInstanceState.getBoolean(BUNDLE_REVERSE_GEOCODE_COMPLETE);
            markerOptions = savedInstanceState.getParcelable(BUNDLE_MARKER_OPTIONS);
            lastDisplayedChild = savedInstanceState.getInt(BUNDLE_LAST_DISPLAYED, 0);

            restoreState(savedInstanceState);
        }

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts the initial lookup only when the fragment has finished entering, so the progress
     * dialog appears after the transition.
     */
    private void onAnimationFinished(final boolean enter, final boolean isAnimationEmpty) {
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onAnimationEnded");
        }

        if (animationCallback != null) {
            animationCallback.onAnimationDone();
        }

        if (enter)
            reverseGeocodeCurrentLocation();
    }

    /**
     * When the parent supplies no animation but a resource id is given, loads it so its end can be
     * observed; with no animation at all, the finish handling runs at once.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onAnimationFinished(enter, false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            onAnimationFinished(enter, true);
        }

        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onCreateAnimation: animNull=" + (anim == null));
        }

        return anim;
    }

    /**
     * Set by the host before the user saves; returnGeoCode reads it to add distance and direction.
     */
    public void setSubjectLocation(GeoLocation subjectLocation) {
        this.subjectLocation = subjectLocation;
    }

    /**
     * Inflates the save, switch and map type items; onPrepareOptionsMenu removes the ones that do
     * not apply.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onCreateOptionsMenu");
        }
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.geocode_menu, menu);
    }

    /**
     * Picks the layout by screen size, lets bindViews find mapView and viewSwitcher, then forwards
     * onCreate to the MapView as its lifecycle requires. A failure there is logged so the list
     * still works.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onCreateView");
        }
        if (isSmallScreen) {
            rootView = inflater.inflate(R.layout.reverse_geocode_fragment_content_phone, null);
        } else {
            rootView = inflater.inflate(R.layout.reverse_geocode_fragment_content, null);
        }
        bindViews();
        try {
            if (mapView != null)
                mapView.onCreate(savedInstanceState);
        } catch (Throwable ex) {
            LOG.errorWithThrowable("onCreateView", ex.getLocalizedMessage(), ex);
        }

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onDestroy");
        }
        if (mapView != null)
            mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Asks for high-accuracy updates every 8 s and at most every 3 s. Only with fine location
     * permission are updates registered and the last fused location taken; without it,
     * currentLocation stays as onAttach set it.
     */
    @Override
    public void onConnected(Bundle bundle) {
        final LocationRequest request = LocationRequest.create();
        request.setFastestInterval(3000L);
        request.setInterval(8000L);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderApi api = LocationServices.FusedLocationApi;
            api.requestLocationUpdates(apiClient, request, this);
            Location lastLocation = api.getLastLocation(apiClient);
            if (lastLocation != null) {
                currentLocation = lastLocation;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Ignored while isInactive reports true. Otherwise it moves the marker, refreshes row 0 and
     * starts a silent lookup whose results are merged into the list.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (isInactive())
            return;

        if (location != null) {
            if (LOG.isLoggable(DEBUG)) {
                LOG.debug("onLocationChanged: accuracy=" + location.getAccuracy());
            }
        }

        // Together these branches mean a non-null location replaces currentLocation and a null one
        // leaves it unchanged.
        if (currentLocation == null) {
            currentLocation = location;
        } else {
            if (location != null) {
                currentLocation = location;
            }
        }

        // The marker follows the device only when there is no adapter, no selection, or row 0 is
        // selected; with row 2 selected, for example, it stays on that address.
        if (addressAdapter == null || addressAdapter.getSelectedGeoCode() == null || addressAdapter.getSelectedIndex() == 0) {
            if (currentLocation != null) {
                moveMarker(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }

        if (addressAdapter != null) {
            addressAdapter.refreshCurrentLocation();
        }

        if (location != null) {
            // Perform geocode request for new location
            new ReverseGeocodeTask(location, false).executeTask();
        }
    }

    @Override
    public void onLowMemory() {
        // MapView needs the low-memory callback forwarded.
        if (mapView != null)
            mapView.onLowMemory();
        super.onLowMemory();
    }

    /**
     * Save, switch and map-type items are handled here; after toggling the map type the menu is
     * rebuilt so the icon matches, and any handled item closes the menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                saveSelectedAddress();
                break;
            case R.id.action_switch:
                toggleView();
                break;
            case R.id.action_maptype:
                toggleMapType();
                invalidateOptions();
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            setMenuOpen(false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hybrid becomes normal, and any other type becomes hybrid; mapType is read back from the map
     * so saved state matches what is shown.
     */
    private void toggleMapType() {
        if (googleMap == null)
            return;

        if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        mapType = googleMap.getMapType();
    }

    /**
     * The map reference is dropped on pause. Its camera position is kept here and reapplied in
     * onMapReady, and the marker is rebuilt from markerOptions there.
     */
    @Override
    public void onPause() {
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onPause");
        }
        // Stops connection and location callbacks while paused; onResume reconnects.
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        if (marker != null) {
            // onMapReady recreates the marker from markerOptions.
            marker.remove();
        }

        if (mapView != null)
            mapView.onPause();
        if (googleMap != null) {
            // Taken before the map reference is dropped so onMapReady can restore the view.
            savedCameraPosition = googleMap.getCameraPosition();
        }

        // With no map, moveMarker, addMarker and toggleMapType do nothing until onMapReady, and
        // initializeMap requests a new map.
        googleMap = null;
        super.onPause();
    }

    @Override
    protected void stopLoading() {
        // Clears the action bar title when loading stops.
        setActionBarTitle(null);
    }

    /**
     * Without map support both the switch and the map type items are removed. Screens of 600 dp or
     * more never get the switch item. On small screens the list child (0) hides the map type item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onPrepareOptionsMenu");
        }

        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) {
            menu.removeItem(R.id.action_switch);
            menu.removeItem(R.id.action_maptype);
            return;
        }
        if (!isSmallScreen) {
            menu.removeItem(R.id.action_switch);
        } else {
            if (viewSwitcher != null) {
                final int displayedChild = viewSwitcher.getDisplayedChild();
                MenuItem option = menu.findItem(R.id.action_switch);

                if (displayedChild == 0) {
                    menu.removeItem(R.id.action_maptype);
                    option.setTitle(R.string.ab_geocode_tooltip_view_map);
                    option.setIcon(R.drawable.ic_toolbar_map);
                } else if (displayedChild == 1) {
                    option.setTitle(R.string.ab_geocode_tooltip_view_data);
                    option.setIcon(R.drawable.ic_toolbar_list);
                }
            }
        }

        // The icon shows the type the toggle would switch to: a road icon while hybrid is shown
        // and a satellite icon while normal is shown.
        if (googleMap != null) {
            final int currentType = googleMap.getMapType();
            MenuItem menuItem = menu.findItem(R.id.action_maptype);
            if (menuItem != null) {
                if (currentType == GoogleMap.MAP_TYPE_HYBRID) {
                    menuItem.setIcon(R.drawable.ic_map_road_normal);
                } else if (currentType == GoogleMap.MAP_TYPE_NORMAL) {
                    menuItem.setIcon(R.drawable.ic_map_satellite_normal);
                }
            }
        }
    }

    /**
     * Connects the API client if it is idle, sets the title and refreshes the menu. Without Play
     * services it returns before touching the map or rebinding the adapter.
     */
    @Override
    public void onResume() {
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("onResume");
        }
        // apiClient was built in onAttach, so it is non-null here.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }

        setActionBarTitle("Geocode");
        hideKeyboard();
        invalidateOptions();

        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) {
            super.onResume();
            return;
        }

        if (mapView != null)
            mapView.onResume();
        // The map, and with it the saved camera and the marker, comes back in onMapReady.
        initializeMap();

        // After recreation restoreState has built an adapter that the new ListView does not have
        // yet, so it is attached here.
        if (addressAdapter != null) {
            ListView listView = (ListView) rootView.findViewById(R.id.address_list);
            if (listView.getAdapter() == null) {
                listView.setAdapter(addressAdapter);
            }
        }

        super.onResume();
    }

    /**
     * MapView saves its own state into the same Bundle; the fields written here are the ones
     * onCreate and restoreState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_MAPS_TYPE, mapType);
        outState.putBoolean(BUNDLE_REVERSE_GEOCODE_COMPLETE, reverseGeocodeDone);
        outState.putParcelable(BUNDLE_MARKER_OPTIONS, markerOptions);

        if (viewSwitcher != null) {
            outState.putInt(BUNDLE_LAST_DISPLAYED, viewSwitcher.getDisplayedChild());
        }

        if (addressAdapter != null) {
            addressAdapter.saveState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the Play services error dialog when they are not ready but still goes on; a map is
     * requested only when none is held and mapView exists, and arrives in onMapReady.
     */
    private void initializeMap() {
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (isAvailable != ConnectionResult.SUCCESS) {
            LOG.debug("Google Play Services Not Available");
            Dialog errorDialog = GooglePlayServicesUtil
                    .getErrorDialog(isAvailable, getActivity(), -1);
            errorDialog.show();
        }

        if (googleMap == null) {
            // check if map is created successfully or not
            if (mapView != null) {
                if (LOG.isLoggable(DEBUG)) {
                    LOG.debug("initializeMap: map is NULL");
                }
                mapView.getMapAsync(this);
            }
        }
    }

    /**
     * Order matters: setupMap moves the camera to a fixed start and sets the map type, the saved
     * camera then overrides that, and the marker is rebuilt from saved options or else from
     * currentLocation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (LOG.isLoggable(DEBUG)) {
            LOG.debug("initializeMap: map is no longer NULL");
        }
        MapsInitializer.initialize(getActivity());
        setupMap();

        if (savedCameraPosition != null) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition));
            savedCameraPosition = null;
        }

        if (markerOptions != null) {
            marker = googleMap.addMarker(markerOptions);
        } else {
            if (currentLocation != null) {
                marker = addMarker(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }

        // Reapplies the anchor and animates the camera to the marker at zoom level 20, which takes
        // over from any restored camera.
        if (marker != null && marker.getPosition() != null) {
            LatLng loc = marker.getPosition();
            moveMarker(loc.latitude, loc.longitude);
        }
    }

    /**
     * Starts the camera at a fixed coordinate so the map has a position before any marker exists.
     * A map type above -1 wins; otherwise the satellite preference gives hybrid and anything else
     * gives normal.
     */
    private void setupMap() {
        final LatLng overland = new LatLng(35.612433, -97.589098);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(overland));

        final TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();
        if (mapType > -1) {
            googleMap.setMapType(mapType);
        } else {
            if (prefs.getMapType() == MapTypePref.Satellite) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }

        mapType = googleMap.getMapType();

        UiSettings uiSettings = googleMap.getUiSettings();
        // Gestures are off so the map only shows where the marker is placed.
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setCompassEnabled(false);
    }

    /**
     * Without map support, mapView stays null, so every mapView lifecycle call is skipped. Phone
     * layouts must contain view_switcher, and the last shown child is restored here.
     */
    private void bindViews() {
        if (rootView == null)
            return;

        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) {
            final View mapViewContainer = rootView.findViewById(R.id.map_view_container);
            if (mapViewContainer != null) {
                mapViewContainer.setVisibility(View.GONE);
            }

            final View divider = rootView.findViewById(R.id.content_divider);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        } else {
            // With Play services present, both layouts are expected to contain the mapview.
            mapView = ((MapView) rootView.findViewById(R.id.mapview));
            mapView.setVisibility(View.VISIBLE);
        }

        if (isSmallScreen) {
            viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.view_switcher);
            viewSwitcher.setDisplayedChild(lastDisplayedChild);
        }
    }

    /**
     * Hides any custom action bar view and shows the plain title; a null title clears it.
     */
    private void setActionBarTitle(final String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View view = actionBar.getCustomView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /**
     * With no adapter or no selected row, shows a dialog and returns nothing; otherwise passes the
     * selected GeoCode on.
     */
    private void saveSelectedAddress() {
        GeoCode geoCode = addressAdapter != null ? addressAdapter.getSelectedGeoCode() : null;
        if (geoCode == null) {
            final Dialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.geocode_none_selected_title)
                    .setMessage(R.string.geocode_none_selected_message)
                    .setNeutralButton(R.string.standard_ok, null).create();

            alertDialog.show();
            return;
        }

        returnGeoCode(geoCode);
    }

    /**
     * Filters and wraps the results, then either creates the adapter, which adds the
     * current-location row at 0, or appends to the existing one. Without an activity nothing is
     * shown and the results are dropped.
     */
    private void showAddresses(ArrayList<GeoCode> geoCodes) {
        ArrayList<Address> addresses = toAddressList(filterGeoCodes(geoCodes));

        Activity activity = getActivity();
        final LayoutInflater inflater = activity != null ? activity.getLayoutInflater() : null;

        if (inflater != null) {
            ListView listView = (ListView) rootView.findViewById(R.id.address_list);
            if (addressAdapter == null) {
                // The adapter is created even for an empty result, so the current-location row
                // appears after the first lookup.
                addressAdapter = new ReverseGeoCodeAdapter(inflater, addresses);
                listView.setAdapter(addressAdapter);
            } else {
                addressAdapter.addAddresses(addresses);
                addressAdapter.notifyDataSetChanged();
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // Clicking, say, row 2 highlights it, redraws the list and moves the marker to
                    // that address.
                    addressAdapter.setSelectedIndex(position);
                    addressAdapter.notifyDataSetChanged();
                    moveToAddress(addressAdapter.getSelectedGeoCode());
                }
            });
        }
    }

    /**
     * Needs GPS reported enabled and a known currentLocation; otherwise it shows a dialog and
     * reports a null GeoCode once it is closed. The progress lookup starts only while
     * reverseGeocodeDone is false.
     */
    private void reverseGeocodeCurrentLocation() {
        boolean noLocation = true;
        if (DeviceUtils.isGpsEnabled(getActivity())) {
            if (currentLocation != null) {
                noLocation = false;
            }
        }

        if (noLocation) {
            final Dialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.maps_location_unavailable_title)
                    .setMessage(R.string.maps_location_unavailable_message)
                    .setNeutralButton(R.string.standard_ok, null).create();

            // Report no geocode once the dialog is closed
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    returnGeoCode(null);
                }
            });
            alertDialog.show();
            return;
        }

        if (!reverseGeocodeDone && currentLocation != null)
            new ReverseGeocodeTask(currentLocation, true).executeTask();
    }

    /**
     * Phones only. Child 0 is the address list and child 1 is the map. lastDisplayedChild is kept
     * so bindViews can restore the child after the views are recreated.
     */
    private void toggleView() {
        if (!isSmallScreen)
            return;

        if (getActivity() == null)
            return;

        if (viewSwitcher == null)
            return;

        int displayedChild = viewSwitcher.getDisplayedChild();
        Activity activity = getActivity();

        // List to map slides up and map to list slides down; the menu is then rebuilt so the
        // switch icon and map type item match the shown child.
        if (displayedChild == 0) {
            final Animation in = AnimationUtils
                    .loadAnimation(activity, R.anim.slide_in_up);
            final Animation out = AnimationUtils.loadAnimation(activity,
                    R.anim.slide_out_up);
            viewSwitcher.setInAnimation(in);
            viewSwitcher.setOutAnimation(out);
            viewSwitcher.showNext();
            lastDisplayedChild = 1;
        } else {
            final Animation in = AnimationUtils.loadAnimation(
                    activity, R.anim.slide_in_down);
            final Animation out = AnimationUtils.loadAnimation(activity,
                    R.anim.slide_out_down);
            viewSwitcher.setInAnimation(in);
            viewSwitcher.setOutAnimation(out);
            viewSwitcher.showPrevious();
            lastDisplayedChild = 0;
        }

        invalidateOptions();
    }

    @Override
    public String getScreenName() {
        return "Reverse GeoCode";
    }

    @Override
    public String getScreenTitle() {
        return "Reverse GeoCode";
    }

    /**
     * Rebuilds the adapter only when both the saved list and an inflater are available, using the
     * constructor that does not add another current-location row.
     */
    private void restoreState(Bundle savedInstanceState) {
        Activity activity = getActivity();
        final LayoutInflater inflater = activity != null ? activity.getLayoutInflater() : null;
        int selectedIndex = savedInstanceState.getInt(BUNDLE_SELECTEDINDEX, -1);
        ArrayList<Address> addresses = (ArrayList<Address>) savedInstanceState
                .getSerializable(BUNDLE_ADDRESSLIST);
        if (addresses != null && inflater != null) {
            addressAdapter = new ReverseGeoCodeAdapter(inflater, addresses, selectedIndex);
        }
    }

    /**
     * Changes the passed GeoCode, which belongs to an adapter row, before handing it to the
     * listener; a null GeoCode is passed on as it is.
     */
    private void returnGeoCode(GeoCode geoCode) {
        if (geoCode != null) {
            if (subjectLocation != null) {
                // Distance runs from the address to the subject and the bearing from the subject
                // to the address.
                final double miles = GeoLocation.distanceInMiles(
                        geoCode.toGeoLocation(), subjectLocation);
                final int head = GeoLocation.getBearing(subjectLocation,
                        geoCode.toGeoLocation());
                // 3.456 miles gives "3.46 miles " followed by the compass direction, with the
                // decimal separator of the default locale.
                geoCode.distanceToSubjectInMiles = String.format(Locale.getDefault(), "%1$.2f", miles)
                        + " miles " + GeoLocation.getCompassDirection(head);
            }

            // An address without coordinates, such as one built only from strings, takes the
            // device's current position.
            if (LangUtils.isEmpty(geoCode.latitude) || LangUtils.isEmpty(geoCode.longitude)) {
                if (currentLocation != null) {
                    geoCode.latitude = Double.toString(currentLocation.getLatitude());
                    geoCode.longitude = Double.toString(currentLocation
                            .getLongitude());
                }
            }
        }

        if (listener != null) {
            listener.onGeoCodeChanged(geoCode);
        }
    }
}
