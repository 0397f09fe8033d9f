/*
 * Robolectric tests that drive the file editor activity through its map screens: directions to a
 * comp, the nearby-comp prompt after navigation, geofence entry, geocoding the site address, and
 * reverse geocoding the device location. Each test opens a report through GeocodeTaskTest's
 * helpers, with a geocode server started before and stopped after every test. The helpers read the
 * current content fragment, click and drain the main looper, make an intent resolvable and
 * simulate a GPS fix. The tests expect "400 Oak Ave" to resolve to 39.799 / -89.638 and "9 Nowhere
 * Rd" to find no match.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import static com.elvobex.totalmobile.fileeditor.geocode.GeocodeTaskTest.addComp;
import static com.elvobex.totalmobile.fileeditor.geocode.GeocodeTaskTest.await;
import static com.elvobex.totalmobile.fileeditor.geocode.GeocodeTaskTest.openReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvobex.model.Comps;
import com.elvobex.model.TotalXML;
import com.elvobex.stubs.GeocodeStandIn;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.CompsFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.DataFormFragment;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell;
import com.elvobex.totalmobile.fileeditor.geocode.GeocodeTaskTest;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerViewTest;
import com.elvobex.webservice.GeoCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map screens of the file editor: directions, the geofence prompt and reverse geocoding. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * Returned by startApp and kept only so stopApp can shut the same instance down after each
     * test.
     */
    private GeocodeStandIn server;
    /**
     * Set by each test through openReport, so the helpers that read it work only after that call.
     */
    private FileEditorActivity activity;

    /**
     * Runs before every test: starts the app with its geocode server and grants fine and coarse
     * location to the application.
     */
    @Before
    public void startServer() throws Exception {
        server = GeocodeTaskTest.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        GeocodeTaskTest.stopApp(server);
    }

    /**
     * Whichever fragment currently fills content_frame; tests poll it with await because a screen
     * switch can land on a later looper turn.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Fails at once on a missing view, then idles the main looper so work posted by the click has
     * run before the next step.
     */
    private void click(View v) {
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a made-up maps activity with the package manager so a query for exactly this
     * intent finds a handler.
     */
    private void acceptIntent(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.maps";
        app.activityInfo.name = "Maps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    @Test
    public void directionsOfferNavigationToACompAndBackThereTheNearbyPromptOpensIt() throws Exception {
        activity = openReport("12 Main St", "62704");
        addComp(TotalXML.getCurrent().getSalesComps(), "400 Oak Ave", "Springfield, IL 62702");
        // The geo URI carries the coordinates expected for "400 Oak Ave", and the started intent
        // is compared against this data.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:39.799,-89.638"));
        acceptIntent(navigation);

        click(activity.findViewById(R.id.sidebar_menu_directions));
        await(() -> content() instanceof DirectionsFragment);
        final ListView list = content().getView().findViewById(R.id.listview);
        // Two rows are expected, and the comp's row is read at position 1; getView builds that row
        // directly, with no layout pass.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        View comp = list.getAdapter().getView(1, null, list);
        assertEquals("400 Oak Ave", ((TextView) comp.findViewById(R.id.address1)).getText().toString());
        click(comp.findViewById(R.id.directions));

        // Navigation is started for a result, and only the data URI is checked, not the action or
        // package.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(navigation.getData(), started.intent.getData());

        // back from navigation, standing at the comp: the nearby-comp prompt opens it
        TOTALMobilePreferences.getPreferences().getSharedPreferences().edit().putBoolean("nearby_comp_prompt", true).commit();
        // The fix must be in place before the result is delivered, since the prompt is expected to
        // fire on return from navigation.
        standAt(39.799, -89.638);
        // The canceled result with no data is delivered back to the activity, and the comp is
        // still expected to open from it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        await(() -> content() instanceof CompsFragment);
        // The comps menu button in the action bar's custom view shows the open comp's address, so
        // its label tells which comp opened.
        final TextView compButton = activity.getSupportActionBar().getCustomView().findViewById(R.id.comps_menu_button_text);
        await(() -> compButton.getText().toString().equals("400 Oak Ave"));
    }

    /**
     * Enables the GPS provider before simulating the fix; the fix is stamped with the current
     * time.
     */
    private void standAt(double latitude, double longitude) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
    }

    @Test
    public void aGeofenceEntryForACompOpensThatComp() throws Exception {
        activity = openReport("12 Main St", "62704");
        Comps sales = TotalXML.getCurrent().getSalesComps();
        addComp(sales, "400 Oak Ave", "Springfield, IL 62702");
        addComp(sales, "9 Nowhere Rd", "Springfield, IL 62701");
        click(activity.findViewById(R.id.sidebar_menu_comps));
        await(() -> content() instanceof CompsFragment);

        Intent entry = new Intent("com.elvobex.totalmobile.geofence_comp_enter");
        // Comp number 2 is the second sales comp added above, so the button should read "9 Nowhere
        // Rd", not "400 Oak Ave".
        entry.putExtra("com.elvobex.totalmobile.geofence_comp_number", 2);
        entry.putExtra("com.elvobex.totalmobile.geofence_comp_type", Comps.CompFormType.Sales);
        // The broadcast goes out from the activity, and idling the main looper lets its receiver
        // run before polling.
        activity.sendBroadcast(entry);
        shadowOf(Looper.getMainLooper()).idle();

        final TextView compButton = activity.getSupportActionBar().getCustomView().findViewById(R.id.comps_menu_button_text);
        await(() -> compButton.getText().toString().equals("9 Nowhere Rd"));
    }

    /**
     * Only the street varies; city, state and zip are fixed at Springfield, IL 62702 for every
     * request.
     */
    private static GeoCode address(String street) {
        GeoCode code = new GeoCode();
        code.street = street;
        code.city = "Springfield";
        code.state = "IL";
        code.zip = "62702";
        return code;
    }

    @Test
    public void theGeocodeScreenShowsTheMatchAndReportsAnAddressNotFound() throws Exception {
        activity = openReport("", "");
        click(activity.findViewById(R.id.sidebar_menu_form));
        // Requests a forward geocode directly; the last argument is false here and true on the
        // reverse geocode screen.
        activity.onGeoCodeLocated(address("400 Oak Ave"), null, false);
        await(() -> content() instanceof GeoCodeFragment);
        final TextView coordinates = content().getView().findViewById(R.id.maps_data_geocode);
        // The coordinates show as latitude, space, slash, space, longitude.
        await(() -> "39.799 / -89.638".equals(coordinates.getText().toString()));

        // Returns to the form so the second request starts from the same screen as the first.
        activity.getSupportFragmentManager().popBackStackImmediate();
        click(activity.findViewById(R.id.sidebar_menu_form));
        activity.onGeoCodeLocated(address("9 Nowhere Rd"), null, false);
        // the progress dialog comes first; the no-match dialog follows it
        final String failed = activity.getString(R.string.maps_geocode_error_title);
        // The latest dialog is checked in a poll because the progress dialog shows first and only
        // a later one carries the error title.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void geocodingTheSiteAddressAndSavingWritesTheMatchIntoTheReport() throws Exception {
        activity = openReport("", "");
        click(activity.findViewById(R.id.sidebar_menu_form));
        await(() -> content() instanceof DataFormFragment);
        EditorScreenTest.awaitTabs(activity);
        // the Site tab, from the tab menu, holds the address and its map cell; a tall screen shows it whole
        click(activity.getSupportActionBar().getCustomView().findViewById(R.id.data_menu_sections_list));
        ListView tabs = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // Position 1 of the popup's list is taken as the Site tab.
        click(tabs.getAdapter().getView(1, null, tabs));
        // laid out tall again until the tab's form has loaded: a load that ends later lays it out at the window's size
        await(() -> {
            EditorScreenTest.layOut(activity.getWindow().getDecorView());
            return activity.findViewById(R.id.formcell_geocode) != null;
        });
        // The address and zip are typed straight into the cells' edit texts, which the geocode
        // cell is then expected to use.
        RecyclerView form = activity.findViewById(R.id.dataform_view);
        ((TextFieldCell) DataFormRecyclerViewTest.cell(form, "SUBPROPADDRESS")).editText.setText("400 Oak Ave");
        ((TextFieldCell) DataFormRecyclerViewTest.cell(form, "SUBZIP")).editText.setText("62702");

        click(activity.findViewById(R.id.formcell_geocode));
        await(() -> content() instanceof GeoCodeFragment);
        final TextView coordinates = content().getView().findViewById(R.id.maps_data_geocode);
        await(() -> "39.799 / -89.638".equals(coordinates.getText().toString()));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving is awaited on LATITUDE, after which LONGITUDE is expected to hold the matching
        // value.
        await(() -> "39.799".equals(TotalXML.getCurrent().getFieldValue("LATITUDE")));
        assertEquals("-89.638", TotalXML.getCurrent().getFieldValue("LONGITUDE"));
    }

    @Test
    public void savingOnTheGeocodeScreenOfflineBeforeAnyFixLeavesTheReportAsItWas() throws Exception {
        activity = openReport("", "");
        // Records the latitude before anything runs, so the end of the test can show that saving
        // changed nothing.
        String latitude = TotalXML.getCurrent().getFieldValue("LATITUDE");
        // A null active network makes the device look offline before the geocode screen opens.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity.findViewById(R.id.sidebar_menu_form));
        activity.onGeoCodeLocated(address("400 Oak Ave"), null, false);
        await(() -> content() instanceof GeoCodeFragment);
        final TextView info = content().getView().findViewById(R.id.geocode_info_text);
        // The info text is expected to show the no-internet message instead of coordinates.
        await(() -> activity.getString(R.string.maps_no_internet_geocode_message).equals(info.getText().toString()));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is expected to stay open after save, and the report's latitude to keep its
        // earlier value.
        assertTrue(content() instanceof GeoCodeFragment);
        assertEquals(latitude, TotalXML.getCurrent().getFieldValue("LATITUDE"));
    }

    @Test
    public void reverseGeocodingTheDeviceLocationFillsTheSubjectAddress() throws Exception {
        activity = openReport("", "");
        // The fix is slightly off 39.799 / -89.638, yet the saved latitude is expected to read
        // "39.799".
        standAt(39.7991, -89.6381);

        // the assignment screen holds the subject address cell; its location button calls this
        click(activity.findViewById(R.id.sidebar_menu_assignment));
        // Null for both the address and the second argument, with true for the last, opens the
        // reverse geocode screen.
        activity.onGeoCodeLocated(null, null, true);
        await(() -> content() instanceof ReverseGeoCodeFragment);
        final ListView list = content().getView().findViewById(R.id.address_list);
        // More than one row is awaited so that position 1, the row clicked next, exists.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        // Selects the row at position 1, passing 1 as both its position and its id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        await(() -> "400 Oak Ave".equals(TotalXML.getCurrent().getFieldValue("SUBPROPADDRESS")));
        assertEquals("62702", TotalXML.getCurrent().getFieldValue("SUBZIP"));
        // One save is expected to write the street, the zip and the latitude together.
        assertEquals("39.799", TotalXML.getCurrent().getFieldValue("LATITUDE"));
    }

    @Test
    public void savingOnTheReverseGeocodeScreenBeforeAnyAddressIsFoundSaysNoneIsSelected() throws Exception {
        activity = openReport("", "");
        click(activity.findViewById(R.id.sidebar_menu_assignment));
        activity.onGeoCodeLocated(null, null, true);
        await(() -> content() instanceof ReverseGeoCodeFragment);

        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the title of the latest dialog is checked.
        assertEquals(activity.getString(R.string.geocode_none_selected_title),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
