/*
 * Displays the subject property and its sales, rental and listing comps as markers on a Google
 * map, with a sliding FanView list of the same results next to the map. Each resume starts a
 * GeocodeTask, which reports through onGeocodeStart and onGeocodeFinished. The map arrives
 * asynchronously in onMapReady. Both the finished geocode and onMapReady call refreshResults,
 * which rebuilds the adapters, marker icons, markers and list. Tapping a marker or list row opens
 * a PopupWindow over the marker with edit, directions and photo actions. Photos taken from it pass
 * through onActivityResult and ImageProcessTask into the pending photo form. Map type, camera
 * position and list-open state are written to the state bundle taken from the fragment arguments,
 * while route points, leg sizes and the navigation index are static and shared by all instances.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.analytics.Analytics;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormModel;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.LocationService;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.ImageProcessTask;
import com.elvobex.totalmobile.fileeditor.geocode.CompGeoCodeAdapter;
import com.elvobex.totalmobile.fileeditor.geocode.CompGeoCodeBase;
import com.elvobex.totalmobile.fileeditor.geocode.GeocodeTask;
import com.elvobex.totalmobile.fileeditor.geocode.SubjectGeoCodeAdapter;
import com.elvobex.totalmobile.preferences.MapTypePref;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.webservice.GeoLocation;
import com.elvobex.widget.BundleFragment;
import com.elvobex.widget.ColorFadeListView;
import com.deaux.fan.FanView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map fragment showing the markers for the subject and its comps.
 */
public class DirectionsFragment extends BundleFragment implements FanView.FanViewListener,
        AdapterView.OnItemClickListener,
        ImageProcessTask.ImageProcessListener,
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraChangeListener,
        GeocodeTask.Callback {
    private static final TaggedLogger log = TaggedLogger.forTag("DirectionsFragment");
    private View rootView;
    private FanView fanView;
    private ColorFadeListView listView;
    /**
     * Target file for the camera, created in takeCompPhoto. onActivityResult passes it to
     * ImageProcessTask, and onProcessed clears it after a successful save.
     */
    private File photoFile;
    /**
     * Orientation captured in onCreateView before the fan is set up. The fan open size, isPortrait
     * and the popup offsets in toScreenPoint all read it.
     */
    private int orientation;
    /**
     * Photo item that receives the new photo's file name in onProcessed. takeCompPhoto sets it
     * before the camera starts, and onProcessed resets it to null after success.
     */
    private BasePhotoItem pendingCompForm;
    /**
     * On normal-size screens a list tap first closes the fan. The tapped result waits here until
     * onFanClosed selects it and clears the field.
     */
    private CompGeoCodeBase pendingGeocode;
    /**
     * At most one marker popup is kept. showMarkerWindow dismisses the previous one before
     * building a new one, and onStop dismisses it as well.
     */
    private PopupWindow markerPopup;
    private PopupWindow geocodePopup;
    /**
     * Camera to restore. setupMap reads it from the state bundle, onPause and the popup's Edit
     * button overwrite it, and refreshResults prefers it over fitting the bounds of all results.
     */
    private CameraPosition cameraPosition;
    /**
     * Static and read from preferences in onCreate. findNextMarker uses it to read
     * navigationPoints at nextNavigationIndex when true, or at nextNavigationIndex + 1 when false.
     */
    private static boolean subjectFirst;
    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * Set in onAttach only when the host activity implements CompSelectListener. It stays null
     * otherwise, and every call site checks for null first.
     */
    private CompSelectListener listener;
    /**
     * Replaced on each refreshResults. Each adapter holds its own Marker, so releaseMarkers must
     * run on the old list before it is replaced.
     */
    private List<CompGeoCodeBase> geocodeResults = new ArrayList<CompGeoCodeBase>();
    /**
     * Static route state shared by all instances. navigationPoints lists the stops used to find
     * the next marker. The two route point lists are split into polylines using the matching leg
     * size lists.
     */
    private static ArrayList<LatLng> navigationPoints;
    private static ArrayList<LatLng> primaryRoutePoints;
    private static ArrayList<Integer> firstLegSizes;
    private static ArrayList<Integer> secondLegSizes;
    private static ArrayList<LatLng> secondaryRoutePoints;
    /**
     * Index of the current navigation leg. It selects which polyline is drawn green in
     * updateMapPolylines and which stop findNextMarker looks up.
     */
    private static int nextNavigationIndex = 0;
    /**
     * The alpha of 128 draws ordinary legs at about half opacity. The current leg uses 192, so it
     * is more opaque than the others.
     */
    private static final int BLUE_ROUTE_COLOR = Color.argb(128, 84, 113, 227);
    private static final int GREEN_ROUTE_COLOR = Color.argb(192, 33, 237, 14);
    /**
     * Filled by buildPolylines in drawing order, so position i in this list corresponds to
     * navigation index i in updateMapPolylines.
     */
    private ArrayList<Polyline> polyLines;


    /**
     * Callback to the host activity for opening a comp. checkNearbyComps passes positions counted
     * from 1 up to countComps, together with the comp's form type.
     */
    public interface CompSelectListener {
        void onCompSelected(Comps.CompFormType formType, int compIndex);
    }

    /**
     * Opens the popup for the stop at the current navigation index. If no result marker matches
     * that stop, any open popup is dismissed instead.
     */
    private void showNextMarker() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("showNextMarker: nextNavigationIndex=" + nextNavigationIndex);
        Marker nextMarker = findNextMarker();

        if (nextMarker != null)
            showMarkerWindow(nextMarker);
        else
            dismissMarkerPopup();
    }

    /**
     * location is a "lat,lng" string. With Play Services present a google.navigation:q= URI starts
     * turn-by-turn navigation; without it a plain geo: URI is used. Request code 1 makes
     * onActivityResult run checkNearbyComps when the user returns. If no installed app resolves
     * the intent, nothing happens.
     */
    private void openMapsNavigation(String location) {

        if (getActivity() == null) return;

        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) {
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
                    + location));
            if (DeviceUtils.canHandleIntent(getActivity(), intent1))
                startActivityForResult(intent1, 1);
        } else {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
                    + location));
            if (DeviceUtils.canHandleIntent(getActivity(), intent2))
                startActivityForResult(intent2, 1);
        }
    }

    /**
     * Prepares a photo for one comp. It generates a UUID-named .jpg file, finds or creates the
     * photo form item for that comp, and starts the camera with request code 2. The result then
     * continues in onActivityResult and onProcessed.
     */
    private void takeCompPhoto(Comps.CompFormType compFormType, int compIndex) {
        TotalXML totalXML = TotalXML.getActiveInstance();
        String photoName = ImageTools.generateUuid() + ".jpg";
        photoFile = totalXML.getLowerCaseFile(photoName);

        // Check if a photo form already exists
        pendingCompForm = totalXML.getForms().getPhoto(compIndex, totalXML.getComps(compFormType).getPhotoFormType());

        // If not, use the default photo form for that type
        if (pendingCompForm == null) {
            // Defaults come from preferences as a pair of form codes read at positions 0 and 1.
            // Any form type other than Sales, Rentals or Listings returns here before the camera
            // is started.
            String[] defaults = null;
            if (compFormType == Comps.CompFormType.Sales)
                defaults = TOTALMobilePreferences.getPreferences().getCompForm();
            else if (compFormType == Comps.CompFormType.Rentals)
                defaults = TOTALMobilePreferences.getPreferences().getRentalForm();
            else if (compFormType == Comps.CompFormType.Listings)
                defaults = TOTALMobilePreferences.getPreferences().getListingForm();
            else
                return;

            // Add a new photo form for this comp
            if (defaults != null) {
                // Looks up the form definition by its two default codes and adds a new form for
                // compIndex. The item that will receive the photo is then found by the index
                // written as a string, for example "3" for comp 3.
                PhotoFormDefinitions.FormDef formDefinition = totalXML.getForms().getPhotoFormDefinitions().findFormByCodes(defaults[0], defaults[1]);
                FormModel formModel = totalXML.getForms().addInteriorForm(formDefinition, compIndex);
                if (formModel == null) {
                    // When the form cannot be added, any photo instances registered under the
                    // generated file name are removed before the method returns without starting
                    // the camera.
                    totalXML.removePhotoInstances(photoFile.getName());
                    log.warn("onPostProcessImage: Unable to add photo form for comp");
                    return;
                } else
                    pendingCompForm = formModel.findItem(Integer.toString(compIndex));
            }
        }

        // Without a form item to receive the photo, the camera is not started.
        if (pendingCompForm == null) return;

        // Start the activity for taking the photo
        Intent intentCamera = ImageTools.createCameraIntent(getActivity(), photoFile);
        // The camera starts only when some app can handle the intent and CAMERA permission is
        // held; checkOrRequestPermission may prompt the user for it. Otherwise photoFile and
        // pendingCompForm keep their values, but no photo is taken.
        if (DeviceUtils.canHandleIntent(getActivity(), intentCamera) && UIUtils.checkOrRequestPermission(Manifest.permission.CAMERA,
                (Activity) getContext(), true)) {
            Analytics.logEvent("comps_take_comp_photo", null);
            startActivityForResult(intentCamera, 2);
        }
    }

    /**
     * Switches between hybrid and normal only. Any other current type, such as plain satellite,
     * becomes hybrid. The result is stored under the key that setupMap reads on the next map
     * setup.
     */
    private void toggleMapType() {
        if (googleMap != null) {
            if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            else
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            // Remember the new map type
            state.putInt("DIRECTIONS_FRAGMENT_MAPTYPE", googleMap.getMapType());
        }
    }

    /**
     * Restyles the already built polylines. The one whose position equals nextNavigationIndex
     * becomes green, 5.5 wide and z-index 10; every other one becomes blue and 4.5 wide. For
     * example, with three polylines and index 1, positions 0 and 2 are blue and position 1 is
     * green.
     */
    private void updateMapPolylines() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("updateMapPolylines: nextNavigationIndex=" + nextNavigationIndex);
        if (polyLines == null) {
            if (log.isLoggable(Log.DEBUG))
                log.debug("updateMapPolylines: _polyLines IS NULL");
            return;
        }
        if (log.isLoggable(Log.DEBUG))
            log.debug("updateMapPolylines: polyLines.length=" + polyLines.size());
        for (int i = 0; i < polyLines.size(); i++) {
            Polyline polyLine = polyLines.get(i);
            if (i == nextNavigationIndex) {
                if (log.isLoggable(Log.DEBUG))
                    log.debug("updateMapPolylines: GREEN=" + i);
                polyLine.setWidth(5.5f);
                polyLine.setColor(GREEN_ROUTE_COLOR);
                polyLine.setZIndex(10);
            } else {
                if (log.isLoggable(Log.DEBUG))
                    log.debug("updateMapPolylines: BLUE=" + i);
                polyLine.setWidth(4.5f);
                polyLine.setColor(BLUE_ROUTE_COLOR);
            }
        }
    }

    private boolean isPortrait() {
        return (orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Adds a map marker for one result. It requires a map, a geocode, non-empty latitude and
     * longitude strings, and match type code 1. The marker is stored on the adapter, so
     * releaseMarkers can remove it and showMarkerWindow can match it by id.
     */
    private void addGeocodeMarker(CompGeoCodeBase compGeoCodeAS) {
        if (googleMap == null) return;
        if (compGeoCodeAS == null) return;
        if (compGeoCodeAS.getGeoCode() == null) return;

        GeoCode geoCode = compGeoCodeAS.getGeoCode();
        String latitudeString = geoCode.latitude;
        String longitudeString = geoCode.longitude;

        if (LangUtils.isEmpty(latitudeString) || LangUtils.isEmpty(longitudeString)) return;
        // Only match type 1 gets a marker. populateList uses the same test to decide whether a row
        // shows its directions button, and selectResult uses it to decide whether to center the
        // map.
        if (geoCode.getMatchTypeCode() != 1) return;

        double latitude = Double.parseDouble(latitudeString);
        double longitude = Double.parseDouble(longitudeString);
        LatLng latLng = new LatLng(latitude, longitude);
        String streetline = compGeoCodeAS.getFullAddress();

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(compGeoCodeAS.getLabel());
        markerOptions.snippet(streetline);
        markerOptions.icon(compGeoCodeAS.getCircle());
        // The marker icon is the descriptor set by setMarkerIcons, so refreshResults must call
        // that method before adding markers.
        compGeoCodeAS.setMarker(googleMap.addMarker(markerOptions));
    }

    private void dismissMarkerPopup() {
        if (markerPopup != null && markerPopup.isShowing())
            markerPopup.dismiss();
    }


    /**
     * Turns the static route point lists into map polylines and stores them in polyLines, in the
     * order they are added. The widths set here are overwritten by updateMapPolylines, which
     * refreshResults runs right after this method.
     */
    private void buildPolylines() {
        polyLines = new ArrayList<Polyline>();
        PolylineOptions currentPolyline = new PolylineOptions();
        currentPolyline.width(5.2f);
        currentPolyline.color(BLUE_ROUTE_COLOR);
        if (primaryRoutePoints != null && firstLegSizes != null) {

            for (int i = 0; i < primaryRoutePoints.size(); i++) {
                LatLng latLng = primaryRoutePoints.get(i);
                currentPolyline.add(latLng);

                // if the index is greater than the size of the first part of primary route we need to create a blue line
                // for the remainder
                // subtract one
                if (i >= firstLegSizes.get(1) - 1) {
                    Polyline polyline = googleMap.addPolyline(currentPolyline);
                    polyLines.add(polyline);
                    // restart building a new polyline
                    currentPolyline = new PolylineOptions();
                    currentPolyline.width(5.0f);
                    currentPolyline.color(BLUE_ROUTE_COLOR);
                }
            }
        }
        // Alternate route
        int currentIndex = 1;
        if (secondaryRoutePoints != null && secondLegSizes != null) {
            for (int i = 0; i < secondaryRoutePoints.size(); i++) {
                LatLng latLng = secondaryRoutePoints.get(i);
                currentPolyline.add(latLng);
                // once the index reaches the end of the current leg, start a new blue line
                // for the next leg
                // subtract one
                if (i >= secondLegSizes.get(currentIndex) - 1) {
                    Polyline polyline = googleMap.addPolyline(currentPolyline);
                    polyLines.add(polyline);
                    currentPolyline = new PolylineOptions();
                    currentIndex++;
                    currentPolyline.width(5.0f);
                    currentPolyline.color(BLUE_ROUTE_COLOR);
                }
            }
        }


    }

    /**
     * Decodes the drawable with the target density set to the default of 160 dpi. The returned
     * size is therefore in unscaled pixels, and showMarkerWindow scales it by the display density.
     * A failed decode returns (0, 0).
     */
    private Point getDrawableSize(int drawableID) {
        //Read Bitmap dimension
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        Bitmap drawable = BitmapFactory.decodeResource(getResources(), drawableID, options);
        if (drawable != null)
            return new android.graphics.Point(drawable.getWidth(), drawable.getHeight());
        else
            return new android.graphics.Point();
    }

    /**
     * Finds the marker of the result that sits at the next navigation stop. That stop is found in
     * navigationPoints as described for subjectFirst. Each result with non-empty coordinates is
     * compared with the stop using isSameLocation, and the first match's marker is returned.
     */
    private Marker findNextMarker() {
        if (navigationPoints == null) return null;
        // Once the index reaches the end of navigationPoints there is no next stop, so
        // showNextMarker closes the popup.
        if (nextNavigationIndex >= navigationPoints.size()) return null;
        LatLng nextLatLng = subjectFirst ? navigationPoints.get(nextNavigationIndex) : navigationPoints.get(nextNavigationIndex + 1);

        if (!subjectFirst) {
            nextLatLng = navigationPoints.get(nextNavigationIndex + 1);
            if (log.isLoggable(Log.DEBUG))
                log.debug("getNextMarker: NOT-SUBJECTFIRST: nextLatLng=" + nextLatLng.toString());
        }

        if (log.isLoggable(Log.DEBUG))
            log.debug("getNextMarker: nextLatLng=" + nextLatLng.toString());
        for (CompGeoCodeBase adapter : geocodeResults) {
            if (log.isLoggable(Log.DEBUG))
                log.debug("getNextMarker: street=" + adapter.getGeoCode().street);
            if (hasValidCoordinates(adapter.getGeoCode())) {
                double latitude = Double.parseDouble(adapter.getGeoCode().latitude);
                double longitude = Double.parseDouble(adapter.getGeoCode().longitude);
                LatLng adapterLatLng = new LatLng(latitude, longitude);
                if (log.isLoggable(Log.DEBUG))
                    log.debug("getNextMarker: adapterLatLng=" + adapterLatLng.toString());
                // Coordinates are compared by distance, within 3 meters, rather than by exact
                // equality of the parsed doubles.
                if (isSameLocation(nextLatLng, adapterLatLng)) {
                    return adapter.getMarker();
                }
            }
        }
        return null;
    }

    /**
     * The map projection gives a position relative to the MapView. This method adds the open fan's
     * height (portrait) or width (landscape), the menu bar width and the fragment padding. For
     * example, in portrait with the fan open and 400 px high, a projected y of 300 becomes 700
     * plus the padding.
     */
    private Point toScreenPoint(LatLng latlng) {
        Point point = new Point();
        point = googleMap.getProjection().toScreenLocation(latlng);
        // Offset by the open fan view: below it in portrait, beside it in landscape
        if (isPortrait()) {
            if (fanView.isOpen())
                point.y += fanView.getFanView().getHeight();
        } else {
            if (fanView.isOpen())
                point.x += fanView.getFanView().getWidth();
        }
        // Account for the menu bar and the fragment padding
        point.x += getActivity().getResources().getDimensionPixelOffset(R.dimen.menu_bar_width);
        point.x += getActivity().getResources().getDimensionPixelOffset(R.dimen.directions_fragment_padding);
        point.y += getActivity().getResources().getDimensionPixelOffset(R.dimen.directions_fragment_padding);
        return point;
    }

    /**
     * Configures the FanView that holds the map and the list. The open size depends on orientation
     * and screen size: 3.75 list-item heights in portrait on large or extra-large screens, 45% of
     * the screen height in other portrait cases, and 50% of the width in landscape on normal
     * screens. Large screens in landscape keep the fan's own default size. For example, a 1920 px
     * tall portrait phone gets 864 px.
     */
    private void setupFanView() {
        View fanContent = rootView.findViewById(R.id.navigagtion_fanview);
        if (fanContent != null && fanContent instanceof FanView)
            fanView = (FanView) fanContent;

        fanView.setFanViewListener(this);

        int fanOpenSize = -1;
        if (isPortrait()) {
            if (DeviceUtils.isLargeScreen(getActivity()) || DeviceUtils.isXLargeScreen(getActivity()))
                fanOpenSize = ((int) (getResources().getDimensionPixelSize(R.dimen.fanview_listitem_height) * 3.75));
            else
                fanOpenSize = ((int) (getResources().getDisplayMetrics().heightPixels * 0.45));
        } else {
            if (DeviceUtils.isNormalScreen(getActivity()))
                fanOpenSize = ((int) (getResources().getDisplayMetrics().widthPixels * 0.5));
        }

        if (fanOpenSize > 0)
            fanView.setFanOpenSize(fanOpenSize);

        fanView.setPan(false);
        fanView.setFade(false);
        fanView.setIncludeDropshadow(false);

        setupListView(fanView.getFanView());

        // Reopens the list if onFanOpened recorded it as open in the state bundle. onFanClosed
        // resets the flag.
        if (state.getBoolean("DIRECTIONS_FRAGMENT_LISTOPEN"))
            fanView.toggle();
    }

    /**
     * Works on either the fan's content view or the plain list layout used without Play Services.
     * Both must contain a ColorFadeListView with the id listview, and the content divider inside
     * the given view is hidden.
     */
    private void setupListView(View fanContent) {
        if (fanContent == null) return;

        listView = (ColorFadeListView) fanContent.findViewById(R.id.listview);
        if (listView != null) {
            listView.setFadingEdgeLength(0);
            listView.requestLayout();
            listView.invalidate();
        }

        View content_divider = fanContent.findViewById(R.id.content_divider);
        if (content_divider != null)
            content_divider.setVisibility(View.GONE);
    }

    /**
     * Creates/updates the results, re-centers the map, and shows the text box
     */
    private void refreshResults() {
        // Old markers are reachable only through the current adapters, so they are removed from
        // the map before geocodeResults is replaced.
        releaseMarkers();
        geocodeResults = GeocodeTask.buildAdapters(getActivity(), TotalXML.getActiveInstance());
        if (!hasAddressFound(geocodeResults)) {
            showGeocodingBanner(getString(R.string.geocode_error_message_noaddresses), true);
        }

        // Icons must be set before addGeocodeMarker reads them with getCircle.
        setMarkerIcons(geocodeResults);

        for (CompGeoCodeBase adapter : geocodeResults)
            addGeocodeMarker(adapter);

        // The list is filled even when Play Services is missing; only the map work below is
        // skipped.
        populateList(geocodeResults);

        // Make sure the device has Google Maps
        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) return;
        // cameraPosition comes from setupMap's saved state, from onPause, or from the Edit button in
        // the marker popup.
        if (googleMap != null) {
            // If there was a saved camera position, set that instead of the default bounds
            if (cameraPosition != null)
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            else
                fitMapBounds(true, true, false);
        }
        // The polylines need to be put in after a very slight delay
        if (navigationPoints != null) {
            // navigationPoints is static and may already hold a route. The posted runnable runs on
            // this thread's looper after the current work finishes. It draws the route, colors the
            // current leg, opens the popup for the next stop, and then refits the camera with
            // animation. In that refit, the device location is added only when it is near the
            // subject.
            if (geocodePopup != null && geocodePopup.isShowing())
                geocodePopup.dismiss();
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    buildPolylines();
                    updateMapPolylines();
                    showNextMarker();
                    fitMapBounds(true, false, true);
                }
            });
        }

    }

    /**
     * Requests the map asynchronously; onMapReady receives it. When Play Services is not
     * available, an error dialog is shown except on Amazon devices, which return early. On other
     * devices the map is still requested after the dialog is shown.
     */
    private void initializeMap() {
        // Check the status of Google Play Services
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (status != ConnectionResult.SUCCESS) {
            log.debug("Google Play Services Not Available");
            if (DeviceUtils.isAmazonDevice())
                return;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), -1);
            dialog.show();
        }

        if (googleMap == null) {
            if (log.isLoggable(Log.DEBUG))
                log.debug("initializeMap: map is NULL");
            ((MapView) fanView.getMainView().findViewById(R.id.mapview)).getMapAsync(this);
        }
    }

    /**
     * Checks only that both coordinate strings are non-empty. It does not check that they parse,
     * so fitMapBounds catches NumberFormatException itself.
     */
    private boolean hasValidCoordinates(GeoCode geoCode) {
        if (geoCode == null) return false;

        if (LangUtils.isEmpty(geoCode.latitude) || LangUtils.isEmpty(geoCode.longitude))
            return false;

        return true;
    }

    /**
     * True when the two points are less than 3 meters apart, measured by Location.distanceBetween.
     * For example, 2.9 m counts as the same place and 3.0 m does not.
     */
    private boolean isSameLocation(LatLng p0, LatLng p1) {
        boolean result = true;
        float[] distance = new float[1];
        Location.distanceBetween(p0.latitude, p0.longitude, p1.latitude, p1.longitude, distance);
        if (log.isLoggable(Log.DEBUG))
            log.debug("latLngEqual: distance=" + distance[0]);
        if (distance[0] >= 3)
            result = false;

        return result;
    }

    /**
     * Uses GeoCode.hasCoordinates for each entry and skips null adapters and null geocodes. A null
     * or empty list returns false, which makes refreshResults show the no-addresses banner.
     */
    private boolean hasAddressFound(List<CompGeoCodeBase> geocodeAdapters) {
        if (geocodeAdapters == null || geocodeAdapters.isEmpty()) return false;

        for (CompGeoCodeBase adapter : geocodeAdapters) {
            if (adapter != null) {
                GeoCode geoCode = adapter.getGeoCode();
                if (geoCode != null) {
                    if (geoCode.hasCoordinates())
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the camera without animation and keeps the current zoom, so the camera is already over
     * the marker when showMarkerWindow projects its position.
     */
    private void centerOnMarker(Marker marker) {
        LatLng latLng = marker.getPosition();
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

    }

    /**
     * Navigates to the raw coordinate strings joined by a comma, for example "12.5,-45.25".
     */
    private void openDirections(GeoCode geocode) {
        String address = geocode.latitude + "," + geocode.longitude;
        openMapsNavigation(address);
    }

    /**
     * Formats the marker position with Double.toString before calling openMapsNavigation.
     */
    private void openDirectionsTo(LatLng position) {

        String lat = subjectFirst ? Double.toString(position.latitude) : Double.toString(position.latitude);
        String lng = subjectFirst ? Double.toString(position.longitude) : Double.toString(position.longitude);

        String address = lat + "," + lng;
        openMapsNavigation(address);
    }


    private void logAnimationEnd(boolean enter, boolean isNull) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onAnimationEnded: enter=" + enter + ", isNull=" + isNull + ", visible=" + isVisible());
    }

    /**
     * Runs when the user returns from navigation (request code 1). It measures the distance from
     * the last known device location to every sales, rental and listing comp. The listener is told
     * to open a comp only when exactly one comp of all three types lies within 200 meters. A
     * second match returns at once without any call. Missing or unparsable coordinates default to
     * 0 before the distance is measured.
     */
    private void checkNearbyComps() {
        TotalXML xml = TotalXML.getActiveInstance();
        if (xml == null) return;

        if (!TOTALMobilePreferences.getPreferences().isNearbyCompPromptEnabled()) return;

        Location currentLocation = LocationService.getLastLocation(getActivity());
        if (currentLocation == null) return;

        Comps.CompFormType formType = null;
        int compIndex = -1;

        // compIndex and formType carry across all three loops, so the single-match rule covers all
        // comp types together. For example, a sale at 150 m and a rental at 80 m together cause an
        // early return.
        float[] compLoc = new float[1];
        Comps comps = xml.getSalesComps();
        if (comps != null)
            for (int index = 1; index <= comps.countComps(); index++) {
                double latitude = GeoLocation.parseOrDefault(comps.getCompFieldValue(index,
                        "LATITUDE"), 0);
                double longitude = GeoLocation.parseOrDefault(comps.getCompFieldValue(index,
                        "LONGITUDE"), 0);
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                        latitude, longitude, compLoc);

                if (compLoc[0] < 200) {
                    // Make sure only one comp is within 200 meters
                    if (compIndex != -1) return;
                    formType = Comps.CompFormType.Sales;
                    compIndex = index;
                }
            }

        compLoc = new float[1];
        comps = xml.getRentalComps();
        if (comps != null)
            for (int index = 1; index <= comps.countComps(); index++) {
                double latitude = GeoLocation.parseOrDefault(comps.getCompFieldValue(index,
                        "LATITUDE"), 0);
                double longitude = GeoLocation.parseOrDefault(comps.getCompFieldValue(index,
                        "LONGITUDE"), 0);
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                        latitude, longitude, compLoc);

                if (compLoc[0] < 200) {
                    // Make sure only one comp is within 200 meters
                    if (compIndex != -1) return;
                    formType = Comps.CompFormType.Rentals;
                    compIndex = index;
                }
            }

        compLoc = new float[1];
        comps = xml.getListingComps();
        if (comps != null)
            for (int index = 1; index <= comps.countComps(); index++) {
                double latitude = GeoLocation.parseOrDefault(comps.getCompFieldValue(index,
                        "LATITUDE"), 0);
                double longitude = GeoLocation.parseOrDefault(comps.getCompFieldValue(index,
                        "LONGITUDE"), 0);
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                        latitude, longitude, compLoc);

                if (compLoc[0] < 200) {
                    // Make sure only one comp is within 200 meters
                    if (compIndex != -1) return;
                    formType = Comps.CompFormType.Listings;
                    compIndex = index;
                }
            }

        if (listener != null && formType != null && compIndex != -1) {
            listener.onCompSelected(formType, compIndex);
        }
    }

    /**
     * Centers the map and opens the popup only for match type 1 results that have a marker, and
     * only while the map exists. Other results do nothing.
     */
    private void selectResult(CompGeoCodeBase adapter) {
        if (adapter == null) return;
        GeoCode geocode = adapter.getGeoCode();
        if (geocode == null) return;
        if (geocode.getMatchTypeCode() == 1) {
            if (adapter.getMarker() != null && googleMap != null) {
                centerOnMarker(adapter.getMarker());
                showMarkerWindow(adapter.getMarker());
            }
        }
    }

    /**
     * Decodes a thumbnail for every row up front, indexed by position, and binds rows through a
     * SimpleAdapter. Only the title is mapped automatically; the overridden getView fills in the
     * rest. Each row view is tagged with its CompGeoCodeBase, which onItemClick reads back.
     */
    private void populateList(final List<CompGeoCodeBase> geocodeResults) {
        listView.setOnItemClickListener(DirectionsFragment.this);

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        final Bitmap[] thumbnails = new Bitmap[geocodeResults.size()];

        int imageHeight = (int) getResources().getDimension(R.dimen.davinci_listitem_height);
        for (int i = 0; i < geocodeResults.size(); i++) {

            CompGeoCodeBase adapter = geocodeResults.get(i);

            thumbnails[i] = null;

            // Build the thumbnails
            if (adapter.getComp() != null && adapter.getComp().getFile() != null) {
                thumbnails[i] = ImageTools.decodeScaledBitmap(adapter.getComp().getFile(), true,
                        imageHeight, 0, Bitmap.Config.ARGB_8888);
            }

            // Save the label
            Map<String, Object> datum = new HashMap<String, Object>();
            datum.put("title", adapter.getLabel());
            datum.put("geocode", adapter);

            data.add(datum);
        }

        String[] from = {"title"};
        int[] to = {R.id.title};

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.navigation_listitem, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // getItem returns the HashMap built above for that position; the "geocode" entry
                // holds the adapter.
                HashMap<String, Object> row = (HashMap<String, Object>) getItem(position);
                final CompGeoCodeBase geocode = (CompGeoCodeBase) row.get("geocode");
                final GeoCode geocodeItem = geocode.getGeoCode();
                v.setTag(geocode);
                ImageView image = (ImageView) v.findViewById(R.id.photo);

                // The subject row never shows a photo. A comp without a thumbnail shows the camera
                // placeholder, and tapping it starts takeCompPhoto for that comp.
                if ((geocode instanceof SubjectGeoCodeAdapter)) {
                    image.setVisibility(View.GONE);
                } else {
                    image.setVisibility(View.VISIBLE);
                    if (thumbnails[position] != null) {
                        image.setImageBitmap(thumbnails[position]);
                        // Rows are recycled through convertView, so a row that now has a thumbnail
                        // must drop the click listener it may have kept from a placeholder row.
                        image.setOnClickListener(null);
                    } else {
                        image.setImageDrawable(getResources().getDrawable(R.drawable.blankphoto_camera));
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (markerPopup != null)
                                    markerPopup.dismiss();
                                CompGeoCodeAdapter compGeoCodeAdapter = (CompGeoCodeAdapter) geocode;
                                takeCompPhoto(compGeoCodeAdapter.getFormType(), compGeoCodeAdapter.getCompIndex());
                            }
                        });
                    }
                }

                TextView title = (TextView) v.findViewById(R.id.address1);
                title.setText(geocode.getStreetLine());
                TextView subtitle = (TextView) v.findViewById(R.id.address2);
                subtitle.setText(geocodeItem.getCityStateZip());
                ImageView directions = (ImageView) v.findViewById(R.id.directions);
                directions.setVisibility(geocodeItem.getMatchTypeCode() == 1 ? View.VISIBLE : View.INVISIBLE);
                // The GeoCode is read back from the view's tag at click time, so a recycled row
                // navigates to the geocode of the row it currently shows.
                directions.setTag(geocodeItem);
                if (geocodeItem.getMatchTypeCode() == 1) {
                    directions.setVisibility(View.VISIBLE);
                    directions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GeoCode clickGeoCode = (GeoCode) view.getTag();
                            openDirections(clickGeoCode);
                        }
                    });
                } else {
                    directions.setVisibility(View.INVISIBLE);
                    directions.setOnClickListener(null);
                }
                return v;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Removes each result's marker from the map. It is called before refreshResults replaces the
     * list and from onPause.
     */
    private void releaseMarkers() {
        if (geocodeResults != null)
            for (CompGeoCodeBase compGeoCodeAS : geocodeResults) {
                if (compGeoCodeAS != null && compGeoCodeAS.getMarker() != null) {
                    compGeoCodeAS.getMarker().remove();
                }
            }
    }

    /**
     * Picks each result's marker icon. The subject gets a red house. Sales comps get blue, rentals
     * green and listings black, with the "_pic" variant when that comp's photo form of the
     * matching type exists and is locked. It returns early when Play Services or the active
     * TotalXML is missing.
     */
    private void setMarkerIcons(List<CompGeoCodeBase> geocodeResults) {
        if (geocodeResults == null) return;
        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) return;
        if (TotalXML.getActiveInstance() == null) return;
        TotalXML totalXML = TotalXML.getActiveInstance();

        for (CompGeoCodeBase compGeoCode : geocodeResults) {
            if (compGeoCode instanceof SubjectGeoCodeAdapter) {
                compGeoCode.setCircle(BitmapDescriptorFactory.fromResource(R.drawable.home_red));
            } else if (compGeoCode instanceof CompGeoCodeAdapter) {
                CompGeoCodeAdapter compGeoAdapter = (CompGeoCodeAdapter) compGeoCode;
                int iconId = 0;

                switch (compGeoAdapter.getFormType()) {
                    case Sales:
                        if ((totalXML.getForms().getPhoto(compGeoAdapter.getCompIndex(),
                                PhotoFormDefinitions.FormDef.FormType.Comparables) != null) &&
                                totalXML.getForms().getPhoto(compGeoAdapter.getCompIndex(),
                                        PhotoFormDefinitions.FormDef.FormType.Comparables).isLocked())
                            iconId = R.drawable.home_blue_pic;
                        else
                            iconId = R.drawable.home_blue;
                        break;

                    case Rentals:
                        if ((totalXML.getForms().getPhoto(compGeoAdapter.getCompIndex(),
                                PhotoFormDefinitions.FormDef.FormType.Rentals) != null) &&
                                totalXML.getForms().getPhoto(compGeoAdapter.getCompIndex(),
                                        PhotoFormDefinitions.FormDef.FormType.Rentals).isLocked())
                            iconId = R.drawable.home_green_pic;
                        else
                            iconId = R.drawable.home_green;
                        break;

                    case Listings:
                        if ((totalXML.getForms().getPhoto(compGeoAdapter.getCompIndex(),
                                PhotoFormDefinitions.FormDef.FormType.Listings) != null) &&
                                totalXML.getForms().getPhoto(compGeoAdapter.getCompIndex(),
                                        PhotoFormDefinitions.FormDef.FormType.Listings).isLocked())
                            iconId = R.drawable.home_black_pic;
                        else
                            iconId = R.drawable.home_black;
                        break;
                }
                compGeoCode.setCircle(BitmapDescriptorFactory.fromResource(iconId));
            }
        }
    }

    /**
     * Fits all results with animation, without forcing the device location into the bounds.
     */
    private void centerMap(boolean isAnimated) {
        fitMapBounds(isAnimated, false, false);
    }

    /**
     * Fits the map camera around all geocoded addresses.
     *
     * @param isAnimated   TRUE to animate the camera, FALSE to move it directly
     * @param replaceBound TRUE to always include the current location in the bounds
     * @param isNavigation TRUE when called for navigation; not used
     */
    private void fitMapBounds(boolean isAnimated, boolean replaceBound, boolean isNavigation) {
        // If there is no map or resources missing, just return
        if (googleMap == null) return;
        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) return;
        LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();

        CompGeoCodeBase subjectGeocode = null;
        boolean foundAtLeastOne = false;
        // The subject adapter is remembered during the same pass, so the device-location check
        // below can measure from it.
        for (CompGeoCodeBase adapter : geocodeResults) {
            if (adapter instanceof SubjectGeoCodeAdapter)
                subjectGeocode = adapter;
            GeoCode geoCode = adapter.getGeoCode();
            if (hasValidCoordinates(geoCode)) {
                double latitude, longitude;
                try {
                    latitude = Double.parseDouble(geoCode.latitude);
                    longitude = Double.parseDouble(geoCode.longitude);
                } catch (NumberFormatException e) {
                    log.warnWithThrowable("setCenter: caught NumberFormatException: latitude=" + geoCode.latitude + ", longitude=" + geoCode.longitude, e);
                    // An unparsable coordinate skips only that result; the others still shape the
                    // bounds.
                    continue;
                }

                latLngBounds.include(new LatLng(latitude, longitude));
                foundAtLeastOne = true;
            }
        }

        // If there are no valid coordinates, don't bother adjusting
        if (!foundAtLeastOne) return;


        Location currentLocation = LocationService.getLastLocation(getActivity());
        LatLng currentLatLng = null;
        if (currentLocation != null) {
            currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        }

        // With replaceBound the device location is always included. Otherwise it is included only
        // when it lies within 160934 meters of a valid subject geocode.
        if (currentLatLng != null && replaceBound) {
            latLngBounds.include(currentLatLng);
        } else if (currentLatLng != null && subjectGeocode != null && subjectGeocode.isGeoCodeValid()) {
            GeoCode geoCode = subjectGeocode.getGeoCode();
            // Location.distanceBetween writes the distance into position 0 and bearings into
            // positions 1 and 2 when the array is long enough; only the distance is read here.
            float[] distanceBetween = new float[3];
            if (geoCode != null && geoCode.toGeoLocation() != null) {
                double latitude = geoCode.toGeoLocation().getLatitude();
                double longitude = geoCode.toGeoLocation().getLongitude();

                Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, latitude, longitude, distanceBetween);
                if (distanceBetween[0] < 160934) {
                    if (log.isLoggable(Log.DEBUG)) {
                        log.debug("Distance =" + distanceBetween[0]);
                    }
                    latLngBounds.include(currentLatLng);
                }
            }
        }

        LatLngBounds latLngBoundsBuild = latLngBounds.build();
        try {

            // Bounds are fitted to the MapView's current size with 80 px padding. Any Throwable
            // from the camera update is logged at debug level and leaves the camera where it was.
            int width = mapView.getWidth();
            int height = mapView.getHeight();

            if (isAnimated) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuild, width, height, 80));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuild, width, height, 80));
            }

        } catch (Throwable t) {
            if (log.isLoggable(Log.DEBUG))
                log.debug("setCenter: exception=" + t.getLocalizedMessage());
        }

    }

    /**
     * The divider is shown only while the fan is open. It is looked up in the whole root view, not
     * only in the fan content.
     */
    private void updateDividerVisibility() {
        int dividerVisibility = fanView.isOpen() ? View.VISIBLE : View.GONE;
        if (rootView != null && rootView.findViewById(R.id.content_divider) != null)
            rootView.findViewById(R.id.content_divider).setVisibility(dividerVisibility);
    }

    /**
     * Replaces any custom action bar view with a plain title. stopLoading passes null here.
     */
    private void setActionBarTitle(String subtitle) {

        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;

        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(subtitle);

    }

    /**
     * Called from onMapReady before refreshResults, which relies on cameraPosition being loaded
     * here. With no saved position, the camera starts at fixed coordinates at zoom 3.5.
     */
    private void setupMap() {
        // initialize location
        LatLng latLng = new LatLng(35.612433, -97.589098);
        cameraPosition = (CameraPosition) state.get("DIRECTIONS_CAMERAPOSITION");
        if (cameraPosition == null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 3.5f));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        TOTALMobilePreferences preferences = TOTALMobilePreferences.getPreferences();
        // A map type saved by toggleMapType, with -1 meaning none saved, takes priority over the
        // preference. Otherwise the Satellite preference maps to hybrid and anything else to
        // normal.
        int mapType = state.getInt("DIRECTIONS_FRAGMENT_MAPTYPE", -1);
        if (mapType > -1)
            googleMap.setMapType(mapType);
        else {
            if (preferences.getMapType() == MapTypePref.Satellite)
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            else
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        googleMap.getUiSettings().setAllGesturesEnabled(true);

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        // The my-location layer needs location permission, so it is enabled only when
        // ACCESS_FINE_LOCATION has already been granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);

        // Rebuilds the options menu because onPrepareOptionsMenu sets the map-type icon only once
        // googleMap is set.
        invalidateOptions();
    }

    /**
     * Shows or hides the geocoding banner.
     *
     * @param message The message to display
     * @param show    TRUE to show the banner, FALSE to hide.
     */
    private void showGeocodingBanner(String message, boolean show) {
        // Sets the text and visibility of the banner. setBannerVisible below changes visibility
        // only, leaving the current text.
        if (rootView == null) return;

        TextView txtGeocoding = (TextView) rootView.findViewById(R.id.geocoding_banner);
        if (txtGeocoding != null) {
            txtGeocoding.setText(message);
            txtGeocoding.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    private void setBannerVisible(boolean visible) {
        if (rootView == null) return;

        View txtGeocoding = rootView.findViewById(R.id.geocoding_banner);
        if (txtGeocoding != null) {
            txtGeocoding.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the info popup for a marker.
     * @param marker The marker to show the popup for.
     */
    private void showMarkerWindow(final Marker marker) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("showMarkerWindow");

        if (marker == null) return;
        // Only one popup exists at a time, so the previous one is closed before the new one is
        // built.
        dismissMarkerPopup();

        if (getActivity() == null) return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoView = inflater.inflate(R.layout.navigation_popup, null);
        infoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        TextView txtTitle = (TextView) infoView.findViewById(R.id.title);
        TextView txtAddress = (TextView) infoView.findViewById(R.id.address1);
        TextView txtEdit = (TextView) infoView.findViewById(R.id.editCompButton);
        TextView txgDirections = (TextView) infoView.findViewById(R.id.getDirectionsButton);
        ImageView compImage = (ImageView) infoView.findViewById(R.id.image);

        txgDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDirectionsTo(marker.getPosition());
            }
        });

        txtTitle.setText(marker.getTitle());
        txtAddress.setText(marker.getSnippet());

        boolean hasPhoto = false;
        if (log.isLoggable(Log.DEBUG))
            log.debug("showMarkerWindow: markerId=" + marker.getId());

        for (final CompGeoCodeBase adapter : geocodeResults) {
            try {
                // Results are matched to the tapped marker by marker id. A subject match leaves
                // the loop at once, so hasPhoto stays false.
                if (adapter.getMarker() != null && LangUtils.stringsEqual(marker.getId(), adapter.getMarker().getId())) {
                    BasePhotoItem compFormModel = adapter.getComp();
                    // Only comps can be edited or photographed
                    if (!(adapter instanceof CompGeoCodeAdapter))
                        break;
                    final int searchIndex = ((CompGeoCodeAdapter) adapter).getCompIndex();
                    final Comps.CompFormType searchFormType = ((CompGeoCodeAdapter) adapter).getFormType();
                    // hasPhoto is set for any comp marker, locked or not. It controls whether the
                    // Edit button and the image area stay visible.
                    hasPhoto = true;

                    txtEdit.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The current camera is saved, so the next refreshResults restores
                            // this view instead of fitting all bounds. The popup is dismissed 50
                            // ms later, after the listener has been called.
                            DirectionsFragment.this.cameraPosition = DirectionsFragment.this.googleMap.getCameraPosition();

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    markerPopup.dismiss();
                                }
                            }, 50);
                            if (listener != null) {
                                listener.onCompSelected(((CompGeoCodeAdapter) adapter).getFormType(), searchIndex);
                            }
                        }
                    });

                    // A locked photo form shows its picture scaled to the popup list-item height.
                    // Otherwise a tap on the image closes the popup and starts takeCompPhoto for
                    // this comp.
                    if ((compFormModel != null && compFormModel.isLocked())) {
                        compImage.setVisibility(View.VISIBLE);
                        compImage.setImageBitmap(null);
                        int heightCompListItem = (int) getResources().getDimension(R.dimen.popup_menu_listitem_height);
                        compImage.setImageBitmap(ImageTools.decodeScaledBitmap(compFormModel.getFile(), true,
                                heightCompListItem, 0, Bitmap.Config.ARGB_8888));

                    } else {
                        compImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                log.debug("Comp image click");
                                markerPopup.dismiss();
                                takeCompPhoto(searchFormType, searchIndex);
                            }
                        });
                    }
                    break;
                }
            } catch (Throwable e) {
                log.error("showMarkerWindow: caught exception: " + e.getMessage());
            }
        }
        if (!hasPhoto) {
            txtEdit.setVisibility(View.GONE);
            compImage.setVisibility(View.GONE);
        } else {
            compImage.setVisibility(View.VISIBLE);
        }
        // Measured with unspecified specs, so the popup takes the natural size of its content.
        infoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = infoView.getMeasuredWidth();
        int height = infoView.getMeasuredHeight();

        markerPopup = new PopupWindow(infoView, width, height);
        markerPopup.setTouchable(true);
        markerPopup.setClippingEnabled(true);
        markerPopup.setFocusable(false);
        markerPopup.setOutsideTouchable(true);
        // PopupWindow needs a background drawable for setOutsideTouchable to dismiss it on outside
        // touches.
        markerPopup.setBackgroundDrawable(new BitmapDrawable());
        // Center the map on the marker
        centerOnMarker(marker);

        // Position the window above the marker

        Point screenPos = toScreenPoint(marker.getPosition());
        // The cast applies to scaledDensity before the multiplication. For example, a density of
        // 2.75 becomes 2, and a 40 px icon gives an offset of 80. The popup is then centered on
        // the marker point and raised by that offset.
        int adjustHeight = (int) getResources().getDisplayMetrics().scaledDensity * getDrawableSize(R.drawable.home_blue).y;
        int xOffset = 0;
        int yOffset = -adjustHeight;
        int x = (screenPos.x - (markerPopup.getWidth() / 2)) + xOffset;
        int y = (screenPos.y - (markerPopup.getHeight() / 2)) + yOffset;

        markerPopup.showAtLocation(mapView, Gravity.NO_GRAVITY, x, y);
    }

    @Override
    public boolean isDataLoaded() {
        // Always reports that no data is loaded.
        return false;
    }

    @Override
    public void onStart() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onStop");

        // The popup is attached to the window rather than to the fragment's views, so it is closed
        // when the fragment stops.
        dismissMarkerPopup();
        super.onStop();
    }

    @Override
    public void onFanOpening(FanView fan) {

    }

    @Override
    public void onFanOpened(FanView fan) {
        invalidateOptions();
        // Stored so that setupFanView reopens the list when the view is created again.
        state.putBoolean("DIRECTIONS_FRAGMENT_LISTOPEN", true);
        updateDividerVisibility();
    }

    /**
     * The list argument is not read; refreshResults rebuilds the adapters from the active
     * TotalXML. Results that arrive after the fragment has become inactive or detached are
     * dropped.
     */
    @Override
    public void onGeocodeFinished(List<CompGeoCodeBase> compGeoCodeASList) {
        if (isInactive() || isDetached()) {
            if (log.isLoggable(Log.WARN))
                log.warn("onGeocodeFinished, Fragment not attached");
            return;
        }

        setBannerVisible(false);
        refreshResults();
    }

    @Override
    public void onFanClosing(FanView fan) {
    }

    @Override
    public void onGeocodeStart() {
        setBannerVisible(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Request code 1 is the return from navigation and triggers the nearby-comp check. Request
     * code 2 is the camera; unless it was cancelled, the photo is processed and the outcome
     * arrives in onProcessed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            checkNearbyComps();
        } else if (requestCode == 2) {
            if (resultCode != Activity.RESULT_CANCELED)
                new ImageProcessTask(getActivity(), this).
                        execute(photoFile);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // On normal-size screens the list covers much of the map, so a map tap closes the fan.
        if (DeviceUtils.isNormalScreen(getActivity()))
            fanView.close();
    }

    @Override
    public void onCameraChange(CameraPosition position) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onMapReady");
        this.googleMap = googleMap;
        if (this.googleMap != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                MapsInitializer.initialize(activity);
            }

            setupMap();

            this.googleMap.setOnCameraChangeListener(this);
            refreshResults();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onAttach");

        // The host activity becomes the comp listener only when it implements CompSelectListener.
        if (activity instanceof CompSelectListener)
            listener = (CompSelectListener) activity;

        // The fragment arguments act as the persistent state bundle, and they are assigned before
        // super.onAttach.
        state = getArguments();
        super.onAttach(activity);
    }


    @Override
    public boolean onProcessed(boolean success, File source) {

        if (log.isLoggable(Log.DEBUG))
            log.debug("onPostProcessImage");

        if (source == null)
            return false;

        // Handle failure case
        if (!success) {
            source.delete();
            new AlertDialog.Builder(
                    getActivity()).setTitle(R.string.photo_errorprocessing_title).setMessage(R.string.photo_errorprocessing_text).setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
            return false;
        }

        // Success
        pendingCompForm.setName(source.getName());
        TotalXML.getActiveInstance().flush();
        pendingCompForm = null;
        photoFile = null;
        return true;
    }


    @Override
    public String getScreenName() {
        return "Directions";
    }

    @Override
    public String getScreenTitle() {
        return "Directions";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
        // Restores the active TotalXML from the saved state before any code here reads it.
        TotalXML.restoreInstanceState(savedInstanceState);
        if (log.isLoggable(Log.DEBUG))
            log.debug("onCreate");

        // Read once per creation; findNextMarker and openDirectionsTo use this static value
        // afterward.
        subjectFirst = TOTALMobilePreferences.getPreferences().isRouteSubjectFirst();

        TOTALMobilePreferences.getPreferences().isRouteAvoidHighways();
        TOTALMobilePreferences.getPreferences().isRouteAvoidTolls();
        setHasOptionsMenu(true);

    }

    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onCreateAnimation: enter=" + enter);

        // Load the animation ourselves if the superclass doesn't supply one, so its end can be logged
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0)
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        if (anim != null)
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    logAnimationEnd(enter, false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        else
            logAnimationEnd(enter, true);

        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // The directions menu is added only when Play Services is available, because every action
        // in it works on the map.
        if (DeviceUtils.isGooglePlayServicesAvailable(getActivity()))
            inflater.inflate(R.menu.directions_menu, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onCreateView");

        // Handle the case where Google Play Services is not installed
        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) {
            // Without Google Play Services there is no fan or map, so fanView and mapView stay
            // null. onItemClick, onOptionsItemSelected and onPause return early on the same check.
            rootView = inflater.inflate(R.layout.navigation_list, null);
            setupListView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.directions_fragment_content, null);
        // Read before setupFanView, because the fan open size depends on the orientation.
        orientation = getResources().getConfiguration().orientation;
        setupFanView();
        mapView = (MapView) fanView.getMainView().findViewById(R.id.mapview);
        // MapView requires its host to forward lifecycle calls. onCreate here is matched by
        // onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState below.
        mapView.onCreate(savedInstanceState);
        initializeMap();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onDestroy");

        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onDestroyView");
        // Setting the map to null makes later refreshes, fits and popups skip map work until
        // onMapReady supplies a new map.
        googleMap = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onDetach");

        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) return;

        // The tag is the CompGeoCodeBase that populateList's getView set on the row view.
        CompGeoCodeBase adapter = (CompGeoCodeBase) view.getTag();

        // On normal-size screens the list covers the map, so the fan is toggled closed first and
        // onFanClosed performs the selection.
        if (DeviceUtils.isNormalScreen(getActivity())) {
            pendingGeocode = adapter;
            fanView.toggle();
        } else
            selectResult(adapter);

    }

    @Override
    public void onLowMemory() {

        if (log.isLoggable(Log.DEBUG))
            log.debug("onLowMemory");
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onFanClosed(FanView fan) {
        // Finishes a list tap deferred by onItemClick, now that the map is visible.
        if (pendingGeocode != null) {
            selectResult(pendingGeocode);
            pendingGeocode = null;
        }
        updateDividerVisibility();
        invalidateOptions();
        state.putBoolean("DIRECTIONS_FRAGMENT_LISTOPEN", false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean dismissMenu = false;
        // Without Play Services the menu is empty and fanView is null, so the item is consumed
        // without any action.
        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity()))
            return true;
        switch (item.getItemId()) {
            case R.id.action_center:
                centerMap(true);
                dismissMenu = true;
                break;
            case R.id.action_maptype:
                toggleMapType();
                dismissMenu = true;
                invalidateOptions();
                break;
            case R.id.action_fan:
                fanView.toggle();
                dismissMenu = true;
                break;
        }
        // The menu is closed only for the three known actions; every item still passes on to
        // super.
        if (dismissMenu)
            setMenuOpen(false);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void stopLoading() {
        setActionBarTitle(null);
    }

    @Override
    public void onPause() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onPause");
        super.onPause();

        // Make sure the device has Google Maps
        if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) return;

        // Markers are removed on pause; refreshResults adds them again once geocoding finishes
        // after the next resume.
        releaseMarkers();
        if (mapView != null)
            mapView.onPause();
        if (googleMap != null) {
            cameraPosition = googleMap.getCameraPosition();
            // Saved under the key that setupMap reads, so the camera view survives the fragment
            // being recreated.
            state.putParcelable("DIRECTIONS_CAMERAPOSITION", cameraPosition);
        }


    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onMarkerClick");

        showMarkerWindow(marker);

        // Returning true consumes the click, so the map's own info window and camera move do not
        // happen; the custom popup replaces them.
        return true;
    }

    @Override
    public void onGeocodeCancelled(List<CompGeoCodeBase> compGeoCodeASList) {
        if (isInactive() || isDetached()) {
            if (log.isLoggable(Log.WARN))
                log.warn("onGeocodeCancelled, Fragment not attached");
            return;
        }

        // A cancelled geocode only hides the banner; the current markers and list stay as they
        // are.
        setBannerVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isVisible())
            setActionBarTitle(getResources().getString(R.string.fileeditor_menu_tab_directions));
        if (log.isLoggable(Log.DEBUG))
            log.debug("onPrepareOptionsMenu");

        if (googleMap != null) {
            MenuItem item;
            int mapType = googleMap.getMapType();
            item = menu.findItem(R.id.action_maptype);
            if (item != null) {
                // The icon shows the type the button switches to: road while the map is hybrid,
                // satellite while it is normal.
                if (mapType == GoogleMap.MAP_TYPE_HYBRID)
                    item.setIcon(R.drawable.ic_map_road_normal);
                else if (mapType == GoogleMap.MAP_TYPE_NORMAL)
                    item.setIcon(R.drawable.ic_map_satellite_normal);
            }

            item = menu.findItem(R.id.action_fan);
            if (item != null) {
                // The fan button's title and icon reflect whether the list is open. They update
                // when the fan opens or closes, through invalidateOptions.
                if (fanView.isOpen()) {
                    item.setTitle(R.string.ab_directions_tooltip_fan_open);
                    item.setIcon(R.drawable.ic_toolbar_fullscreen);
                } else {
                    item.setTitle(R.string.ab_directions_tooltip_fan_closed);
                    item.setIcon(R.drawable.ic_toolbar_list);
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (log.isLoggable(Log.DEBUG))
            log.debug("onResume");

        ActionBar actionBar = getActionBar();
        if (actionBar != null && !actionBar.isShowing())
            actionBar.show();

        if (isVisible())
            setActionBarTitle(getResources().getString(R.string.fileeditor_menu_tab_directions));

        if (mapView != null)
            mapView.onResume();
        // Geocoding restarts on every resume; its callbacks show the banner and then refresh the
        // markers and list.
        GeocodeTask.start(getActivity(), TotalXML.getActiveInstance(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onSaveInstanceState");
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
        // Saves the active TotalXML into the bundle, which onCreate restores through
        // TotalXML.restoreInstanceState.
        TotalXML.saveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }
}
