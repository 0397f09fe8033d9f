/*
 * Lets the user review a geocoded version of an address and pick which of its parts to keep. When
 * the enter animation ends, GeoCodeTask looks up the given address in the background, and
 * handleGeoCodeResult fills rows that each have a "use" checkbox and places a marker on a Google
 * map. A fused location client feeds GPS fixes that can replace the looked-up coordinates. On
 * save, unticked fields are nulled, a distance and direction to the subject location is added, and
 * the result goes to the host activity. editedGeoCode, marker, lastLocation and useGps are shared
 * by the map, checkbox, location and save paths.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.preferences.MapTypePref;
import com.elvobex.totalmobile.preferences.RegionPref;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.webservice.GeoLocation;
import com.elvobex.webservice.GeocodeClient;
import com.elvobex.widget.BaseFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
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

import java.util.Locale;

/**
 * The fragment is itself the receiver for map-ready, checkbox, location, API client and info
 * window click callbacks, so all of them run against the same fields.
 */
public class GeoCodeFragment extends BaseFragment implements OnMapReadyCallback,
        CompoundButton.OnCheckedChangeListener, LocationListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleMap.OnInfoWindowClickListener
{
	private static final TaggedLogger LOG = TaggedLogger.forTag("GeoCodeFragment");

	/**
	 * Picked up in onAttach when the host activity implements it. It gets the edited geocode on
	 * save, or null once the no-match dialog is dismissed.
	 */
	public interface GeoCodeListener
    {
        void onGeoCodeChanged(GeoCode updatedGeoCode);
    }

    /**
     * Called each time the fragment's enter or exit transition ends, or at once when there is no
     * animation.
     */
    public interface AnimationDoneListener
    {
        void onAnimationDone();
    }

    // Data stuff
    //
    private GeoCode geoCode;
    /**
     * When set, the marker icon is blue and saving adds a distance and compass direction to this
     * point. When null, the icon is red and no distance is added.
     */
    private GeoLocation subjectLocation;
    /**
     * Set in onAttach from the screen size. It picks the layout and enables the data/map view
     * switcher.
     */
    private boolean isPhone = false;
    /**
     * Only stored, saved, restored and exposed through the accessors here.
     */
    private boolean fromMaps = false;

    // View/Layout stuff
    //
    private GeoCodeListener listener;
    private AnimationDoneListener animationListener;
    private View rootView;
    private MapView mapView;
    /**
     * Only found on phone layouts; it stays null on larger screens.
     */
    private ViewSwitcher viewSwitcher;
    private CheckBox gpsCheckBox;
    private CheckBox geocodeCheckBox;

    // Map stuff
    //
    private GoogleMap googleMap;
    /**
     * Built in onAttach, connected in onResume and disconnected in onPause, so location updates
     * stop while the fragment is paused.
     */
    private GoogleApiClient apiClient;
    /**
     * Captured in onPause and applied once by onMapReady, then cleared.
     */
    private CameraPosition cameraPosition;
    private Marker marker;
    /**
     * The options last used by createMarker. onMapReady re-adds the marker from them after onPause
     * removed it.
     */
    private MarkerOptions markerOptions;
    /**
     * One view reused for every info window. It is inflated in setupMap only while an activity is
     * attached.
     */
    private View infoWindowView;

    // State stuff
    //
    private int displayedChild = 0;
    /**
     * Either the lookup result or a geocode built from a GPS fix in updateMarkerPosition.
     * saveGeoCode edits this object in place and reports it.
     */
    private GeoCode editedGeoCode = null;
    /**
     * Set for any non-null lookup result, including a failed match. Later appearances then
     * redisplay the data instead of querying again.
     */
    private boolean geocodeDone = false;
    /**
     * Mirrors the GPS checkbox. It decides whether updateMarkerPosition takes coordinates from
     * lastLocation or from editedGeoCode.
     */
    private boolean useGps = false;
    /**
     * Once true, the low-accuracy dialog in onCheckedChanged is skipped. Only the
     * approximate-match dialog's dismiss handler sets it.
     */
    private boolean lowGpsWarned = false;
    /**
     * Restored from the bundle, applied in setupMap and updated on each toggle, so the chosen map
     * type survives recreation.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private Location lastLocation = null;

    /**
     * Returns null when there is no map yet or no coordinates. Otherwise it parses the latitude
     * and longitude strings, adds the marker and keeps its options for later re-adding.
     */
    private Marker createMarker(GeoCode geoCode) {
        // If there isn't a map, we can't create a marker
        if (googleMap == null)
            return null;

        // If there isn't a GeoCode, we can't create a marker.
        if (geoCode == null || geoCode.latitude == null || geoCode.longitude == null)
            return null;

        double lat = Double.parseDouble(geoCode.latitude);
        double lng = Double.parseDouble(geoCode.longitude);
        LatLng latLng = new LatLng(lat, lng);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);

        // See if we have a matched by address or zip code.
        if (geoCode.getMatchTypeCode() == 2) {
	        // Use the street address if there is one, otherwise
	        // we'll use the city, state, zip.
	        String address = this.geoCode.getStreet();
	        // For match type 2, the title comes from the fragment's own geoCode field (the address
	        // as passed in), not from the parameter. The street is used when present, else
	        // city/state/zip.
	        markerOptions.title(LangUtils.isEmpty(address) ? this.geoCode.getCityStateZip() : address);
        } else {
	        markerOptions.title(geoCode.getStreet());
        }

        // A red icon marks a geocode with no subject location to compare against; a blue icon
        // marks one that has it.
        if (subjectLocation == null)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.home_red));
        else
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.home_blue));
        // Kept so that onMapReady can put the same marker back after onPause has removed it.
        this.markerOptions = markerOptions;

        return googleMap.addMarker(markerOptions);
    }

    /**
     * Fills each row's text from the geocode and unticks the "use" box of any empty field, so
     * saveGeoCode drops it. Boxes are only ever unticked here, never ticked, so a box the user
     * cleared stays cleared.
     */
    private void showGeoCodeData(GeoCode geoCode) {
	    boolean isCanada = TOTALMobilePreferences.getPreferences().getRegion() == RegionPref.Canada;

		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onCreate: city=" + geoCode.city + ", province=" + geoCode.state + ", postal code=" + geoCode.zip +
		                             ", county=" + geoCode.county);

	    TextView addressText = (TextView) findView(R.id.maps_data_address);
        addressText.setText(geoCode.street);
		if (LangUtils.isEmpty(geoCode.street)) {
			CheckBox useCheckBox = (CheckBox) findView(R.id.maps_data_address_use);
			useCheckBox.setChecked(false);
		}

	    TextView cityText = (TextView) findView(R.id.maps_data_city);
        cityText.setText(geoCode.city);
		if (LangUtils.isEmpty(geoCode.city)) {
			CheckBox useCheckBox = (CheckBox) findView(R.id.maps_data_city_use);
			useCheckBox.setChecked(false);
		}

	    // For the Canada region the county row and its divider are hidden. The county text is
	    // still filled in below.
	    if (isCanada) {
		    View countyContainer = findView(R.id.county_row_container);
		    countyContainer.setVisibility(View.GONE);
		    View divider = findView(R.id.city_row_divider);
		    divider.setVisibility(View.GONE);
	    }
	    TextView countyLabel = (TextView) findView(R.id.maps_data_county_label);
	    TextView countyText = (TextView) findView(R.id.maps_data_county);
        countyText.setText(geoCode.county);
		if (LangUtils.isEmpty(geoCode.county)) {
			CheckBox useCheckBox = (CheckBox) findView(R.id.maps_data_county_use);
			useCheckBox.setChecked(false);
		}

	    TextView stateLabel = (TextView)findView(R.id.maps_data_state_label);
	    // The state and zip rows are relabelled for Canada. The values themselves are shown
	    // unchanged.
	    if (isCanada) stateLabel.setText("Province");
	    TextView stateText = (TextView) findView(R.id.maps_data_state);
        stateText.setText(geoCode.state);
		if (LangUtils.isEmpty(geoCode.state)) {
			CheckBox useCheckBox = (CheckBox) findView(R.id.maps_data_state_use);
			useCheckBox.setChecked(false);
		}

	    TextView zipLabel = (TextView) findView(R.id.maps_data_zip_label);
	    if (isCanada) zipLabel.setText("Postal Code");
	    TextView zipText = (TextView) findView(R.id.maps_data_zip);
        zipText.setText(geoCode.zip);
		if (LangUtils.isEmpty(geoCode.zip)) {
			CheckBox useCheckBox = (CheckBox) findView(R.id.maps_data_zip_use);
			useCheckBox.setChecked(false);
		}

	    TextView geocodeText = (TextView) findView(R.id.maps_data_geocode);
	    // Coordinates are shown only when both parts are present, as "lat / lng". Otherwise the
	    // geocode box is unticked so that saving clears both.
	    if (!LangUtils.isEmpty(geoCode.latitude) && !LangUtils.isEmpty(geoCode.longitude)) {
		    geocodeText.setText(geoCode.latitude + " / " + geoCode.longitude);
	    } else {
		    CheckBox useCheckBox = (CheckBox) findView(R.id.maps_data_geocode_use);
		    useCheckBox.setChecked(false);
	    }
    }

    /**
     * Returns null until onCreateView has inflated rootView.
     */
    private View findView(int id) {
		if (rootView == null) return null;
		return rootView.findViewById(id);
    }

    /**
     * GeocodeClient.geocode returns its result directly, which is why this runs inside
     * GeoCodeTask's background step rather than on the UI thread.
     */
    private GeoCode lookupGeoCode(GeoCode geoCode) {
        GeoCode code = GeocodeClient.geocode(TOTALMobilePreferences.getPreferences().getCustomerNumber(), "2804",
            geoCode.street, geoCode.city,
            geoCode.state, geoCode.zip);

	    // For US addresses, drop the +4 extension from the zip code unless
	    // the preference keeps it.
	    if (TOTALMobilePreferences.getPreferences().getRegion() == RegionPref.USA   &&
			    !TOTALMobilePreferences.getPreferences().isUseZip4()        &&
			    !LangUtils.isEmpty(code.zip)) {
		    // Example: with the USA region and Zip+4 turned off, "12345-6789" becomes "12345". A
		    // zip with no hyphen is left as is.
		    int ndx = code.zip.indexOf('-');
		    if (ndx != -1) {
			    code.zip = code.zip.substring(0, ndx);
		    }
	    }
        return code;
    }

    /**
     * The background step runs the lookup, and the post step hands the result to
     * handleGeoCodeResult before closing the progress dialog.
     */
    private class GeoCodeTask extends BaseTask<GeoCode, Void, GeoCode> {
        private ProgressDialog progressDialog;
        private GeoCodeFragment owner;

        public GeoCodeTask(GeoCodeFragment owner) {
            this.owner = owner;
        }

        @Override
        protected GeoCode doInBackground(GeoCode... geoCodes) {
            return owner.lookupGeoCode(geoCodes[0]);
        }

        @Override
        protected void onPostExecute(GeoCode geoCode) {
            // The result is handled before the progress dialog is dismissed, and only while the
            // fragment still has its activity for the dialogs it may show.
            if (getActivity() != null) owner.handleGeoCodeResult(geoCode);

            // This can be null because onPreExecute may return before creating the dialog, or run
            // while no activity is attached.
            if (progressDialog != null)
                progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // When the task cancels itself because the fragment is detached, no progress dialog is
            // created.
            if (cancelIfDetached())
                return;

            if (getActivity() != null)
                progressDialog = ProgressDialog.show(getActivity(), null, getText(R.string.map_geocoding), true);
        }
    }

	/**
	 * Has an effect only on phones with a view switcher. displayedChild records the new pane, and
	 * invalidateOptions refreshes the switch item's title and icon.
	 */
	private void toggleView() {
		if (!isPhone) return;
		if (getActivity() == null) return;
		if (viewSwitcher == null) return;

		int curChild = viewSwitcher.getDisplayedChild();
		FragmentActivity activity = getActivity();
		// Child 0 is the data pane and child 1 the map, matching the titles set in onPrepareOptionsMenu. Moving to
		// the map slides up, and moving back slides down.
		if (curChild == 0) {
			Animation in  = AnimationUtils.loadAnimation(activity, R.anim.slide_in_up);
			Animation out = AnimationUtils.loadAnimation(activity, R.anim.slide_out_up);
			viewSwitcher.setInAnimation(in);
			viewSwitcher.setOutAnimation(out);
			viewSwitcher.showNext();
			displayedChild = 1;
		} else {
			Animation in  = AnimationUtils.loadAnimation(activity, R.anim.slide_in_down);
			Animation out = AnimationUtils.loadAnimation(activity, R.anim.slide_out_down);
			viewSwitcher.setInAnimation(in);
			viewSwitcher.setOutAnimation(out);
			viewSwitcher.showPrevious();
			displayedChild = 0;
		}

		invalidateOptions();
	}

    private void setupViews() {
	    if (rootView == null) return;

	    // Without Play services the map container and divider are hidden and mapView stays null.
	    // Each lifecycle forwarder checks mapView for null because of this.
	    if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) {
		    View mapContainer = rootView.findViewById(R.id.map_view_container);
		    if (mapContainer != null) mapContainer.setVisibility(View.GONE);
		    View contentDivider = rootView.findViewById(R.id.content_divider);
		    if (contentDivider != null) contentDivider.setVisibility(View.GONE);
	    } else {
            mapView = rootView.findViewById(R.id.mapview);
            mapView.setVisibility(View.VISIBLE);
	    }
		if (isPhone) {
			viewSwitcher = rootView.findViewById(R.id.view_switcher);
			// Restores the pane saved in onSaveInstanceState, or 0 (the data pane) by default.
			viewSwitcher.setDisplayedChild(displayedChild);
		}

		// The fragment listens only to the GPS and geocode boxes. Those two are kept mutually
		// exclusive in onCheckedChanged.
		gpsCheckBox = (CheckBox) findView(R.id.maps_data_gps_use);
        gpsCheckBox.setOnCheckedChangeListener(this);
	    geocodeCheckBox = (CheckBox) findView(R.id.maps_data_geocode_use);
        geocodeCheckBox.setOnCheckedChangeListener(this);
    }

    private void initializeMap() {
	    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
	    // The error dialog is only informational. A map is still requested below whenever mapView
	    // exists.
	    if (status != ConnectionResult.SUCCESS) {
		    LOG.debug("Google Play Services Not Available");
			GooglePlayServicesUtil.getErrorDialog(status, getActivity(), -1).show();
	    }

	    // A map is requested only while googleMap is null, which means the first resume or after
	    // onPause has cleared it. The map arrives later in onMapReady.
	    if (googleMap == null && mapView != null) {
		    if (LOG.isLoggable(Log.DEBUG)) LOG.debug("initializeMap: map is NULL");
		    mapView.getMapAsync(this);
	    }
    }

    /**
     * With no network it switches to the GPS-only no-internet layout. Otherwise it starts the
     * lookup once, or redisplays earlier data once geocodeDone is set. If geoCode is null and no
     * lookup has run, nothing happens.
     */
    private void loadGeoCode() {
	    if (!DeviceUtils.isNetworkConnected(getActivity())) {
		    showNoInternet();
	    } else if (geoCode != null && !geocodeDone) {
		    new GeoCodeTask(this).executeTask(geoCode);
        } else if (geocodeDone) {
	        // Mirrors handleGeoCodeResult: an exact match (code 1) shows the looked-up data, and
	        // any other code shows the address as passed in.
	        showGeoCodeData(editedGeoCode.getMatchTypeCode()==1?editedGeoCode:geoCode);
        }
    }

	/**
	 * The listener hears about both entering and exiting. Loading happens only on entry, so the
	 * lookup starts after the enter transition has finished.
	 */
	private void onAnimationEnded(final boolean isAppearing, boolean animFinished) {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onAnimationEnded");
		if (animationListener != null) animationListener.onAnimationDone();

		if (isAppearing)
			loadGeoCode();
	}

	/**
	 * editedGeoCode is edited in place: every field whose "use" box is unticked becomes null. This
	 * needs every checkbox row to be present in the inflated layout. Until a lookup or a GPS fix
	 * has given an editedGeoCode there is nothing to save.
	 */
	private void saveGeoCode() {
		if (editedGeoCode == null) return;
		// Make adjustments to data based on which fields were selected by the user
		CheckBox checkBox  = (CheckBox) findView(R.id.maps_data_address_use);
		if (!checkBox.isChecked())
			editedGeoCode.street = null;

		checkBox = (CheckBox) findView(R.id.maps_data_city_use);
		if (!checkBox.isChecked())
			editedGeoCode.city = null;

		checkBox = (CheckBox) findView(R.id.maps_data_county_use);
		if (!checkBox.isChecked())
			editedGeoCode.county = null;

		checkBox = (CheckBox) findView(R.id.maps_data_state_use);
		if (!checkBox.isChecked())
			editedGeoCode.state = null;

		checkBox = (CheckBox) findView(R.id.maps_data_zip_use);
		if (!checkBox.isChecked())
			editedGeoCode.zip = null;

		checkBox = (CheckBox) findView(R.id.maps_data_geocode_use);
		if (!checkBox.isChecked()) {
			editedGeoCode.latitude = null;
			editedGeoCode.longitude = null;
		}

		// This runs after the coordinate clearing above, so a ticked GPS box with a fix supplies
		// the coordinates even when the geocode box is unticked. Example: GPS ticked with a fix at
		// 35.1, -97.2 saves those values. With GPS unticked, the looked-up coordinates are kept.
		checkBox = (CheckBox) findView(R.id.maps_data_gps_use);
		if (checkBox.isChecked() && lastLocation != null) {
			editedGeoCode.latitude = Double.toString(lastLocation.getLatitude());
			editedGeoCode.longitude = Double.toString(lastLocation.getLongitude());
		}

		// The distance is computed on editedGeoCode and then delivered together with it.
		notifyListener(editedGeoCode);
	}

	/**
	 * Example: 2.345 miles with a bearing gives "2.35 miles " followed by the compass text from
	 * getCompassDirection. Formatting uses the default locale, so the decimal separator follows
	 * the device settings.
	 */
	private void notifyListener(GeoCode geoCode) {
		if (subjectLocation != null) {
			float distance = GeoLocation.distanceInMiles(geoCode.toGeoLocation(), subjectLocation);
			geoCode.distanceToSubjectInMiles = String.format(Locale.getDefault(), "%1$.2f", distance) + " miles "
					+ GeoLocation.getCompassDirection(GeoLocation.getBearing(subjectLocation, geoCode.toGeoLocation()));
		}

		// Delivers the editedGeoCode field. The only caller passes that same object, so the
		// distance written above travels with it.
		if (listener != null) listener.onGeoCodeChanged(editedGeoCode);
	}

	/**
	 * Example: roundTo(35.6124337, 5) uses a scale of 100000, and 3561243.37 rounds to 3561243,
	 * giving 35.61243.
	 */
	private static double roundTo(double value, int decimalPlaces) {
		double scale = (float) Math.pow(10, decimalPlaces);

		// Round the value to the given number of decimal places
		return Math.round(value * scale) / scale;
	}

	/**
	 * A null result returns before geocodeDone is set, so the next appearance retries the lookup.
	 * Codes 1 and 2 get a marker and a camera move. Any other code gets only an error dialog,
	 * whose dismissal reports null to the listener.
	 */
	private void handleGeoCodeResult(GeoCode geoCode) {
		if (geoCode == null) return;

		editedGeoCode = geoCode;
		int matchCode = geoCode.getMatchTypeCode();
		if (matchCode != 1 && matchCode != 2) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.maps_geocode_error_title)
						.setMessage(R.string.maps_geocode_error_text)
						.setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// Tell the listener there is no usable geocode.
						if (GeoCodeFragment.this.listener != null)
							GeoCodeFragment.this.listener.onGeoCodeChanged(null);
					}
				});
				dialog.show();
			}
		} else {
			if (matchCode == 2) {
				AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
						.setTitle(R.string.maps_geocode_approx_title)
						.setMessage(R.string.maps_geocode_approx_text)
						.setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// Switch to GPS without repeating the low accuracy warning
						if (gpsCheckBox != null && lastLocation != null) {
							// Set before ticking because setChecked calls onCheckedChanged right
							// away, and that method checks this flag before showing the
							// low-accuracy warning.
							lowGpsWarned = true;
							gpsCheckBox.setChecked(true);
						}
					}
				});
				dialog.show();

				// For an approximate match the rows show the address as passed in, not the
				// looked-up fields.
				showGeoCodeData(this.geoCode);
			}
			else {
				showGeoCodeData(editedGeoCode);
			}

			marker = createMarker(geoCode);
			// The marker is null when the map has not arrived yet or the result has no
			// coordinates. In the first case onMapReady later builds the marker from
			// editedGeoCode.
			if (marker == null) return;

			marker.showInfoWindow();

			if (googleMap != null) {
				// Zoom level 15 is also used by updateMarkerPosition, so every programmatic move
				// frames the marker the same way.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15f));
			}
		}

		geocodeDone = true;
	}

    /**
     * Shows "lat / lng Accuracy: Nm" with five decimal places. Example: an accuracy of 12.3
     * becomes round(12.8) = 13m. Both callers pass lastLocation itself.
     */
    private void showLocation(Location location) {
		// Show the location information
        TextView tv = (TextView)findView(R.id.maps_data_gps);
        tv.setText(Double.toString(roundTo(location.getLatitude(), 5)) +
		        " / " + roundTo(lastLocation.getLongitude(), 5) +
		        " Accuracy: " + Math.round(location.getAccuracy() + 0.5) + "m");
        tv.invalidate();
		// Fixes worse than 100 m are coloured as low accuracy, the same threshold that triggers
		// the warning in onCheckedChanged.
		if (location.getAccuracy() > 100)
			tv.setTextColor(getResources().getColor(R.color.low_gps));
		else
			tv.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

	// Hides any custom action bar view and shows the given title.
	private void setActionBarTitle(String title) {
		ActionBar bar = getActionBar();
		if (bar == null) return;

		View staticTB = bar.getCustomView();
		if (staticTB != null) {
			staticTB.setVisibility(View.GONE);
		}

		bar.setDisplayShowCustomEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(title);
	}

    /**
     * Runs each time onMapReady delivers a map. The camera starts at a fixed point until a marker
     * or saved position moves it.
     */
    private void setupMap() {
		// Set the initial camera position
        LatLng oklahoma = new LatLng(35.612433, -97.589098);
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(oklahoma));

	    TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();
		// mapType, restored from the bundle or left at MAP_TYPE_NORMAL, takes priority. The
		// map-type preference is read only when mapType is below zero.
		if (mapType > -1) {
			googleMap.setMapType(mapType);
		} else if (prefs.getMapType() == MapTypePref.Satellite)
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		else
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Read back from the map so that the saved value always matches what is actually shown.
		mapType = googleMap.getMapType();

		// Configure the map's UI controls
	    UiSettings settings = googleMap.getUiSettings();
	    // All gestures are off, so the camera moves only through code in this class.
	    settings.setAllGesturesEnabled(false);
	    settings.setMyLocationButtonEnabled(true);
	    settings.setMapToolbarEnabled(false);
	    settings.setCompassEnabled(false);

	    // Without an activity the custom info window and the click listener are not installed.
	    if (getActivity() == null) return;

		infoWindowView = getActivity().getLayoutInflater().inflate(R.layout.geocode_info_window, null);
        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter());
        googleMap.setOnInfoWindowClickListener(this);
    }

	/**
	 * getInfoWindow returns null, so the map draws its default frame around the view from
	 * getInfoContents. The tap hint is hidden on non-phone screens, where clicking the info window
	 * does nothing because toggleView returns early.
	 */
	class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		@Override
		public View getInfoContents(Marker marker) {
			TextView titleView = (TextView)infoWindowView.findViewById(R.id.title);
			titleView.setText(marker.getTitle());
			if (!isPhone) {
				View hintView = infoWindowView.findViewById(R.id.tapHint);
				hintView.setVisibility(View.GONE);
			}
			return infoWindowView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}

	public boolean isFromMaps() {
		return fromMaps;
	}

	public void setFromMaps(boolean fromMaps) {
		this.fromMaps = fromMaps;
	}

	public void setAnimationDoneListener(AnimationDoneListener animationListener) {
		this.animationListener = animationListener;
	}

	/**
	 * Must be called before the enter animation ends for the lookup to use these values.
	 * geocodeDone is not reset here, so a new geocode set after a finished lookup only causes a
	 * redisplay.
	 */
	public void setGeoCode(GeoCode geoCode, GeoLocation subjectLocation) {
		this.geoCode = geoCode;
		this.subjectLocation = subjectLocation;
	}

	@Override
	public boolean isDataLoaded() {
		return false;
	}

	/**
	 * Hides the edit rows, shows the offline message and turns GPS on, leaving a GPS-only flow.
	 */
	private void showNoInternet() {
		if (rootView == null) return;

		// Hide all the edit box rows
		rootView.findViewById(R.id.address_row_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.address_row_divider).setVisibility(View.GONE);

		rootView.findViewById(R.id.city_row_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.city_row_divider).setVisibility(View.GONE);

		rootView.findViewById(R.id.county_row_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.county_row_divider).setVisibility(View.GONE);

		rootView.findViewById(R.id.state_row_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.state_row_divider).setVisibility(View.GONE);

		rootView.findViewById(R.id.zip_row_container).setVisibility(View.GONE);

		rootView.findViewById(R.id.geocode_row_container).setVisibility(View.GONE);

		// Set the message
		TextView textView = (TextView)rootView.findViewById(R.id.geocode_info_text);
		textView.setText(getString(R.string.maps_no_internet_geocode_message));

		// Set the GPS checkbox to 'on'
		CheckBox checkBox = (CheckBox) findView(R.id.maps_data_gps_use);
		// setChecked calls onCheckedChanged only when the state actually changes. The explicit
		// updateMarkerPosition call after it moves the marker in either case.
		checkBox.setChecked(true);
		updateMarkerPosition();
	}

	/**
	 * Makes sure onAnimationEnded runs for every transition: from the animation's end callback, or
	 * immediately when there is no animation. When super returns none, the nextAnim resource is
	 * loaded directly.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
		if (animation == null && nextAnim != 0) {
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}

		if (animation != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					onAnimationEnded(enter, false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		} else
			onAnimationEnded(enter, true);

		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onCreateAnimation: animNull=" + (animation == null));
		return animation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onCreate");
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState: "geocode", "subjectlocation",
            // "BUNDLE_MAPS_TYPE", "BUNDLE_LAST_DISPLAYED" and "BUNDLE_FRAGMENT_FROMMAPS".
            if (savedInstanceState.containsKey("geocode")) // We have geocode data to display
                geoCode = (GeoCode) savedInstanceState.getSerializable("geocode");
            if (savedInstanceState.containsKey("subjectlocation")) // We have subject location data
	            subjectLocation = (GeoLocation)savedInstanceState.getSerializable("subjectlocation");
	        // Missing keys fall back to the normal map type and the data pane. The boolean
	        // defaults to false.
	        mapType = savedInstanceState.getInt("BUNDLE_MAPS_TYPE", GoogleMap.MAP_TYPE_NORMAL);
	        displayedChild = savedInstanceState.getInt("BUNDLE_LAST_DISPLAYED", 0);
	        fromMaps = savedInstanceState.getBoolean("BUNDLE_FRAGMENT_FROMMAPS");
        }

		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.geocode_menu, menu);
	}

    /**
     * isPhone has already been set in onAttach, so the right layout is chosen here. The MapView
     * must receive onCreate; a failure there is logged and the view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onCreateView");
	    if (isPhone)
            rootView = inflater.inflate(R.layout.geocode_fragment_content_phone, null);
        else
            rootView = inflater.inflate(R.layout.geocode_fragment_content, null);

        setupViews();
        try {
            // These may not have been initialized if there was no internet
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
        if (mapView != null)
            mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * geoCode is always written, even when null. subjectLocation is written only when present, and
     * the displayed pane only on phones, so on restore those keys may be absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null)
            mapView.onSaveInstanceState(outState);

        outState.putSerializable("geocode", geoCode);
        if (subjectLocation != null)
            outState.putSerializable("subjectlocation", subjectLocation);

		if (viewSwitcher != null)
        outState.putInt("BUNDLE_LAST_DISPLAYED", viewSwitcher.getDisplayedChild());
		outState.putInt("BUNDLE_MAPS_TYPE", mapType);
	    outState.putBoolean("BUNDLE_FRAGMENT_FROMMAPS", fromMaps);

	    super.onSaveInstanceState(outState);
    }

	/**
	 * Asks for high-accuracy updates every 8 s, and never faster than every 3 s. Without fine
	 * location permission no updates are requested and lastLocation stays null, so the GPS options
	 * have no effect.
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		LocationRequest request = LocationRequest.create();
		request.setFastestInterval(3000);
		request.setInterval(8000);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
			// getLastLocation may return null, in which case nothing is shown until
			// onLocationChanged delivers a fix.
			lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
			if (lastLocation != null)
				showLocation(lastLocation);
		}
	}

	/**
	 * Suspension and connection failure are not acted on. A reconnect is tried only in onResume.
	 */
	@Override
	public void onConnectionSuspended(int reason) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {

	}

	/**
	 * Ticking either box unticks the other. Unticking one box leaves the other as it is, so both
	 * can end up unticked. The low-accuracy warning appears when the fix is worse than 100 m and
	 * lowGpsWarned is still false.
	 */
	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.maps_data_gps_use && isChecked) {
	        if (lastLocation != null && !lowGpsWarned && lastLocation.getAccuracy() > 100) {
		        AlertDialog dialog = new AlertDialog.Builder(getActivity())
				        .setTitle(R.string.maps_data_lowgps_title)
				        .setMessage(R.string.maps_data_lowgps_text)
				        .setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener()
				        {
					        public void onClick(DialogInterface dialog, int which)
					        {
						        dialog.dismiss();
					        }
				        })
				        .create();
		        dialog.show();
		}
			// This call triggers onCheckedChanged again for the geocode box with isChecked false.
			// That nested call only refreshes useGps and the marker.
			geocodeCheckBox.setChecked(false);
        }
        else if (buttonView.getId() == R.id.maps_data_geocode_use && isChecked) {
	        gpsCheckBox.setChecked(false);
        }
		// Read after the exclusivity changes above, so useGps reflects the final state of the GPS
		// box.
		useGps = gpsCheckBox.isChecked();
		updateMarkerPosition();
    }

	/**
	 * Moves the marker to whichever source is active and then zooms the camera to it. Without a
	 * map nothing happens, and in GPS mode without a fix nothing happens either.
	 */
	private void updateMarkerPosition() {
		if (googleMap == null) return;
		if (marker == null && editedGeoCode != null)
			marker = createMarker(editedGeoCode);

		if (useGps) {
			if (lastLocation == null) {
				return;
			}
			if (marker == null) {
				// When no marker could be made (no lookup yet, or a result without coordinates),
				// editedGeoCode is replaced by a geocode holding only the GPS coordinates, so
				// saving still has data to report.
				editedGeoCode = new GeoCode();
				editedGeoCode.latitude = Double.toString(lastLocation.getLatitude());
				editedGeoCode.longitude = Double.toString(lastLocation.getLongitude());
				marker = createMarker(editedGeoCode);
			}
			LatLng position = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			marker.setPosition(position);
		} else {
			// Any failure here returns before the camera moves. That covers a null editedGeoCode,
			// null or non-numeric coordinates, and a null marker.
			try {
				Double latitude = Double.parseDouble(editedGeoCode.latitude);
				Double longitude = Double.parseDouble(editedGeoCode.longitude);
				LatLng position = new LatLng(latitude, longitude);
				marker.setPosition(position);
			} catch (Exception e) {
				// No usable geocode or marker to move
				return;
			}
		}
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15f));
	}

	@Override
	public void onLocationChanged(Location location) {
		if (isInactive()) return;

		if (location != null && LOG.isLoggable(Log.DEBUG)) LOG.debug("onLocationChanged: accuracy=" + location.getAccuracy());

		// A null update replaces lastLocation only while it is still null. Otherwise a non-null
		// fix always replaces it.
		if (lastLocation == null)
			lastLocation = location;
		else if (location != null) {
			lastLocation = location;
		}

		// The GPS box is made clickable once a fix has been processed.
		showLocation(lastLocation);
		((CheckBox) findView(R.id.maps_data_gps_use)).setClickable(true);
	}

	@Override
    public void onMapReady(GoogleMap map) {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("initializeMap: map is no longer NULL");

	    googleMap = map;
	    // Initialised before setupMap and createMarker use the camera and bitmap factories.
	    MapsInitializer.initialize(getActivity());
		setupMap();
	    // The saved camera and marker go back on the map here, as it arrives after onResume.
	    if (cameraPosition != null) {
		    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		    cameraPosition = null;
	    }

	    // Re-adds the marker that onPause removed, or builds one from a lookup that finished while
	    // no map was available. updateMarkerPosition then moves it to the active source.
	    if (markerOptions != null) {
		    marker = googleMap.addMarker(markerOptions);
	    } else if (editedGeoCode != null)
		    marker = createMarker(editedGeoCode);

	    updateMarkerPosition();
    }

    @Override
    public void onAttach(Activity activity) {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onAttach");
		// Decided before onCreateView, which depends on it for the layout choice.
		isPhone = DeviceUtils.isPhoneSizedScreen(activity);

        if (activity instanceof GeoCodeListener)
            listener = (GeoCodeListener)activity;

		// The client is built here but only connected in onResume.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		builder.addApi(LocationServices.API);
		apiClient = builder.build();
	    super.onAttach(activity);
    }

    @Override
    public void onPause()
    {
	    if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onPause");
	    if (apiClient != null && apiClient.isConnected())
	    {
		    apiClient.disconnect();
	    }
	    // The marker is removed and the map reference dropped. onMapReady restores both from
	    // markerOptions and cameraPosition.
	    if (marker != null)
		    marker.remove();
        if (mapView != null)
            mapView.onPause();
	    if (googleMap != null)
		    cameraPosition = googleMap.getCameraPosition();
	    // The map reference is cleared and the camera position kept. initializeMap requests a map
	    // only while googleMap is null, and onMapReady applies the saved position once on return.
	    googleMap = null;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();	// Call super first
	    if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onResume");

	    // Connects only when neither connected nor connecting, so repeated resumes do not start a
	    // second connection.
	    if (!apiClient.isConnected() && !apiClient.isConnecting())
	    {
		    apiClient.connect();
	    }

	    setActionBarTitle("Geocode");
	    hideKeyboard();
		invalidateOptions();

		// Without Play services the MapView is not resumed and no map is requested.
		if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) {
			super.onResume();
			return;
		}

	    if (mapView != null)
		    mapView.onResume();

	    initializeMap();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null)
            mapView.onLowMemory();
        super.onLowMemory();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// Options are invalidated so the map-type icon reflects the new type.
			case R.id.action_maptype:
				toggleMapType();
				invalidateOptions();
				break;
			// Saving reports to the listener but leaves this screen as it is.
			case R.id.action_save :
				saveGeoCode();
				break;
			case R.id.action_switch :
				toggleView();
				break;
			default :
				handled = false;
		}

		if (handled) setMenuOpen(false);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hybrid switches to normal, and any other type switches to hybrid. mapType stays in step for
	 * onSaveInstanceState.
	 */
	private void toggleMapType() {
		// Toggle the map type
		if (googleMap != null) {
			if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			else
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			mapType = googleMap.getMapType();
		}
	}

	/**
	 * Without Play services neither item is shown, and on larger screens only the map-type item is
	 * shown. On a phone's data pane the map-type item is removed and the switch item offers the
	 * map; on the map pane it offers the data instead.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onPrepareOptionsMenu");
		if (!DeviceUtils.isGooglePlayServicesAvailable(getActivity())) {
			menu.removeItem(R.id.action_switch);
			menu.removeItem(R.id.action_maptype);
			return;
		} else if (!isPhone) {
			menu.removeItem(R.id.action_switch);
		} else {
			if (viewSwitcher != null) {
				int curChild = viewSwitcher.getDisplayedChild();
				MenuItem item = menu.findItem(R.id.action_switch);
				if (curChild == 0) {
					menu.removeItem(R.id.action_maptype);
					item.setTitle(R.string.ab_geocode_tooltip_view_map);
					item.setIcon(R.drawable.ic_toolbar_map);
				} else if (curChild == 1) {
					item.setTitle(R.string.ab_geocode_tooltip_view_data);
					item.setIcon(R.drawable.ic_toolbar_list);
				}
			}
		}

		if (googleMap != null) {
			int type = googleMap.getMapType();
			MenuItem item = menu.findItem(R.id.action_maptype);
			if (item != null) {
				// The icon shows the type a tap would switch to: a road icon while hybrid is
				// shown, and a satellite icon while the normal type is shown.
				if (type == GoogleMap.MAP_TYPE_HYBRID)
					item.setIcon(R.drawable.ic_map_road_normal);
				else if (type == GoogleMap.MAP_TYPE_NORMAL)
					item.setIcon(R.drawable.ic_map_satellite_normal);
			}
		}
	}

	@Override
    public void onInfoWindowClick(Marker marker) {
        // On phones this returns to the other pane. On larger screens toggleView does nothing.
        toggleView();
    }

	@Override
    protected void stopLoading() {
		// Hides any custom action bar view and sets a null title.
		setActionBarTitle(null);
    }

	@Override
	public String getScreenName() {
		return "Geocode";
	}

	@Override
	public String getScreenTitle() {
		return "Geocode";
	}
}
