/*
 * Shows a MapFormField's latitude and longitude as a marker on an embedded Google MapView, with
 * geocode and current-location buttons that report to a weakly held MapCellListener. After bind
 * sets a new model, refresh resumes the MapView and calls refreshContent. The first call to
 * refreshContent requests the map asynchronously. onMapReady then stores the GoogleMap, configures
 * its UI and draws the location; later refreshes draw it directly. Without a usable address, the
 * camera shows a default region chosen from the stored region preference. When
 * DeviceUtils.isAmazonDevice() is true, the map is hidden and never created or drawn.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.MapFormField;
import com.elvobex.totalmobile.preferences.RegionPref;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;

public class MapFormCell extends BaseFormCell
    implements OnMapReadyCallback {

    // caller must pass in an implementation of these required functions
    public interface MapCellListener {
        public void onGeocodeClicked(MapFormCell cell);
        public void onCurrentLocationClicked(MapFormCell cell);
    }

    private MapFormField model;
    /**
     * Weak, so the cell does not keep its listener alive; clicks are silently dropped once the
     * listener has been collected.
     */
    private WeakReference<MapCellListener> listener = null;

    private View geocodeButton;
    private View locationButton;
    private MapView mapView;

    private GoogleMap googleMap;

    public MapFormCell(View cellView, FormCellListener listener,
                       MapCellListener mapCellListener) {
        super(cellView, listener);
        this.listener = new WeakReference<MapCellListener>(mapCellListener);
    }

    private void showDefaultRegion () {
        // Only RegionPref.Canada selects the Canada view; any other preference value falls through
        // to the US view.
        if (TOTALMobilePreferences.getPreferences().getRegion() == RegionPref.Canada) {
            showCanadaRegion();
        } else {
            showUsRegion();
        }
    }

    private void showCanadaRegion () {
        LatLng center = new LatLng(56.927106, -99.901587);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 2.7f));
    }

    private void showUsRegion () {
        LatLng us_loc = new LatLng(39.371542, -98.199184);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(us_loc, 2.9f));
    }

    public static MapFormCell createMapCell(LayoutInflater inflater, ViewGroup parent,
                                            FormCellListener listener, MapCellListener mapCellListener) {

        View cellView = inflater.inflate(R.layout.form_cell_map_button, parent, false);
        return new MapFormCell(cellView, listener, mapCellListener);

    }

    @Override
    public FormCellData getModel() {
        return this.model;
    }

    private boolean hasPropertyAddress () {
        // Both coordinate fields must exist and have a non-empty summary. If either one is
        // missing, the default region is shown instead of a marker.
        return this.model.getLatitude() != null  &&
                !LangUtils.isEmpty(this.model.getLatitude().getSummary())  &&
                this.model.getLongitude() != null  &&
                !LangUtils.isEmpty(this.model.getLongitude().getSummary());
    }

    /*
        Called from refreshContent or from the map ready callback
         to add the property location marker.
     */
    private void showPropertyLocation () {
        // This can run before googleMap is set. onMapReady assigns it and calls this method again.
        if (this.googleMap == null) {
            return;
        }
        // Clears the previous marker, so refreshing the same cell repeatedly does not stack
        // markers on the map.
        this.googleMap.clear();

        double lat;
        double lng;

        if (!hasPropertyAddress()) {
            showDefaultRegion();
            return;
        } else {
            // The default values passed here are the same coordinates showUsRegion centers on. A
            // summary that fails to parse therefore places the marker there rather than throwing.
            lat = LangUtils.parseDoubleOrDefault(model.getLatitude().getSummary(), 39.371542);
            lng = LangUtils.parseDoubleOrDefault(model.getLongitude().getSummary(), -98.199184);
        }

        LatLng location = new LatLng (lat, lng);

        MarkerOptions marker = new MarkerOptions();
        marker.position(location);
        marker.title("Property Location");
        this.googleMap.addMarker(marker);

        // Zooms to the marker at street level, which is much closer than the 2.7 and 2.9 zoom
        // levels used for the default regions.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17.5f));

    }

    /*
        Map Events
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, because showPropertyLocation and refreshContent both check googleMap for
        // null to tell whether the map is ready.
        this.googleMap = googleMap;

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        // With scroll, rotate and tilt turned off, the map cannot be dragged away from the marker
        // or region the code set; only zoom gestures remain.
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // setMyLocationEnabled throws SecurityException when location permission is not granted.
        // Catching it lets setup continue to the draw below.
        try {
            googleMap.setMyLocationEnabled(false);
        } catch (SecurityException ex) {
        }

        // Draws the model that was bound while the map was still loading.
        showPropertyLocation();
    }

    /*
        INIT
     */
    @Override
    protected void bindViews(View cellView) {
        this.geocodeButton =
                cellView.findViewById(R.id.formcell_geocode);
        // Both buttons read the weak listener at click time, not at bind time, so they reach
        // whichever listener is still alive.
        this.geocodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapCellListener listener = MapFormCell.this.listener.get();
                if (listener != null) {
                    listener.onGeocodeClicked(MapFormCell.this);
                }
            }
        });

        this.locationButton =
                cellView.findViewById(R.id.formcell_currentlocation);
        this.locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapCellListener listener = MapFormCell.this.listener.get();
                if (listener != null) {
                    listener.onCurrentLocationClicked(MapFormCell.this);
                }
            }
        });


        // is this a little much overhead?  maybe
        this.mapView = (MapView)cellView.findViewById(R.id.formcell_mapview);
        // On these devices the MapView never receives onCreate, and refreshContent returns before
        // touching the map.
        if (DeviceUtils.isAmazonDevice()) {
            this.mapView.setVisibility(View.GONE);
        } else {
            // don't misplace this awesome line which actually makes the map work...
            this.mapView.onCreate(null);
        }
    }

    /*
        Content refreshed
     */

    @Override
    protected void refreshContent() {
        // Returns before the error indicator as well, so on these devices the indicator is never
        // updated.
        if (DeviceUtils.isAmazonDevice()) {
            return;
        }

        View errView = this.cellView.findViewById(R.id.form_cell_error_indicator);
        errView.setVisibility(this.model.hasError() ? View.VISIBLE : View.INVISIBLE);

        // show the property address on the map
        if (this.googleMap == null) {
            // Until googleMap is set, the location is drawn from onMapReady instead of here.
            this.mapView.getMapAsync(this);
        } else {
            showPropertyLocation();
        }

    }

    @Override
    protected void refresh() {
        // A MapView renders only after onResume, so this runs before refreshContent draws the
        // location.
        this.mapView.onResume();
        refreshContent();
    }

    @Override
    public void setModel(FormCellData formCell) {
        // Any other type keeps the previous model, so hasPropertyAddress and the error check keep
        // reading the old field.
        if (!(formCell instanceof MapFormField)) {
            return;
        }
        this.model = (MapFormField)formCell;

    }

}
