package com.elvobex.totalmobile.fileeditor.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.model.Comps;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.TotalXML;
import com.elvobex.stubs.GeocodeStandIn;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.util.LangUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.webservice.GeocodeClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Geocoding of the subject and comps through the geocoding server (a stand-in on this machine). */
@RunWith(RobolectricTestRunner.class)
public class GeocodeTaskTest {

    private GeocodeStandIn server;

    /** The stand-in with its address table, the app pointed at it, the library installed. */
    public static GeocodeStandIn startApp() throws Exception {
        GeocodeStandIn server = new GeocodeStandIn();
        server.add("12 Main St", "Springfield", "IL", "62704-1234", "Sangamon", 39.7817, -89.6501)
                .add("400 Oak Ave", "Springfield", "IL", "62702", "Sangamon", 39.799, -89.638).start();
        System.setProperty("geocode.url", server.url() + "net/idc/idc.asmx");
        System.setProperty("reversegeocode.url", server.url() + "maps/api/geocode/json");
        AppStart.withLibrary();
        return server;
    }

    /** Opens a new report with this subject address in the file editor, as the file list does. */
    public static FileEditorActivity openReport(String street, String zip) throws Exception {
        // The report is created with its subject address and closed, so the editor opens it from
        // disk the way the file list would.
        TotalXML.createWithAddress("Elm Street", LayoutManager.loadLayouts().get(0), street, "Springfield", "IL", zip).close();
        FileEditorActivity activity = Robolectric.buildActivity(FileEditorActivity.class,
                FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Elm Street")).setup().get();
        // Opening happens off the calling thread, so the wait is for a current report that is
        // open.
        await(() -> TotalXML.getCurrent() != null && TotalXML.getCurrent().isOpen());
        return activity;
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // The wait allows 30 seconds of wall-clock time; the assertion fails the test once that
        // has passed.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the clock moves as the test waits, so screen animations end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A final idle runs anything posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void addComp(Comps comps, String street, String cityLine) {
        // addComp returns the new comp's number, which the field setters need. AD_ADDR2 holds the
        // "city, state zip" line.
        int num = comps.addComp();
        comps.setCompField(num, "AD_ADDR1", street);
        comps.setCompField(num, "AD_ADDR2", cityLine);
    }

    @Before
    public void startServer() throws Exception {
        server = startApp();
    }

    @After
    public void stopServer() {
        stopApp(server);
    }

    /** Closes the open report and stops the geocoding server. */
    public static void stopApp(GeocodeStandIn server) {
        // Clearing and unsetting the current report means the next test starts with no report
        // open.
        if (TotalXML.getCurrent() != null) {
            TotalXML.getCurrent().clear();
            TotalXML.setCurrent(null);
        }
        server.stop();
    }

    /** Runs the geocoding task as the directions screen starts it; the adapters it reports. */
    private static List<CompGeoCodeBase> geocode(TotalXML xml) throws Exception {
        final List<CompGeoCodeBase> results = new ArrayList<>();
        // A one-element array lets the anonymous callback flag completion. Only onGeocodeFinished
        // sets it, so a cancelled run makes await time out.
        final boolean[] done = new boolean[1];
        GeocodeTask.start(RuntimeEnvironment.getApplication(), xml, new GeocodeTask.Callback() {
            public void onGeocodeStart() {}
            public void onGeocodeCancelled(List<CompGeoCodeBase> r) {}
            public void onGeocodeFinished(List<CompGeoCodeBase> r) {
                results.addAll(r);
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return results;
    }

    @Test
    public void theSubjectAddressOfAnOpenedReportGetsItsCoordinates() throws Exception {
        openReport("12 Main St", "62704");

        // Opening the report starts geocoding of the subject, so the test waits for LATITUDE to be
        // filled.
        await(() -> !LangUtils.isEmpty(TotalXML.getCurrent().getFieldValue("LATITUDE")));
        TotalXML xml = TotalXML.getCurrent();
        assertEquals("39.7817", xml.getFieldValue("LATITUDE"));
        assertEquals("-89.6501", xml.getFieldValue("LONGITUDE"));
        assertEquals("Sangamon", xml.getFieldValue("SUBCOUNTY"));
        assertEquals("62704-1234", xml.getFieldValue("SUBZIP"));
        // also in the Property group, which the Site form shows and the order's JSON reads
        int property = Integer.parseInt(xml.getGroups().findRootGroup().getNumber());
        assertEquals("39.7817", xml.getGroups().getRoomFieldValue(property, "LATITUDE"));
        // The first request carries the report's five-digit zip and the source code "2804".
        assertEquals("62704", server.requests.get(0).get("zip"));
        assertEquals("2804", server.requests.get(0).get("source"));
    }

    @Test
    public void compsGetCoordinatesAndProximityAndAnAddressNotFoundStaysWithout() throws Exception {
        openReport("12 Main St", "62704");
        TotalXML xml = TotalXML.getCurrent();
        Comps sales = xml.getSalesComps();
        addComp(sales, "400 Oak Ave", "Springfield, IL 62702");
        addComp(sales, "9 Nowhere Rd", "Springfield, IL 62701");
        addComp(sales, "", "");

        List<CompGeoCodeBase> results = geocode(xml);

        assertEquals("39.799", sales.getCompFieldValue(1, "LATITUDE"));
        assertEquals("-89.638", sales.getCompFieldValue(1, "LONGITUDE"));
        // The distance from the subject (39.7817, -89.6501) to (39.799, -89.638) is about 1.195
        // miles north and 0.643 miles east, which gives sqrt(1.428 + 0.413) ≈ 1.36 miles. The
        // bearing is NE because latitude rises and longitude becomes less negative.
        assertEquals("1.36 miles NE", sales.getCompFieldValue(1, "PROX1"));
        assertTrue(LangUtils.isEmpty(sales.getCompFieldValue(2, "LATITUDE")));
        assertTrue(LangUtils.isEmpty(sales.getCompFieldValue(2, "PROX1")));
        // subject and comp 1 are reported; comp 2 had no match, comp 3 no address to look up
        assertEquals(2, results.size());
        assertTrue(results.get(1) instanceof CompGeoCodeAdapter);
        assertEquals(1, ((CompGeoCodeAdapter) results.get(1)).getCompIndex());
        assertEquals(3, server.requests.size());
    }

    @Test
    public void withZipPlusFourOffTheReplysSuffixIsDropped() throws Exception {
        // The preference is committed before the report opens, so the geocode started on open
        // already sees zip+4 turned off.
        TOTALMobilePreferences.getPreferences().getSharedPreferences().edit().putBoolean("geocode.usezip4", false).commit();
        openReport("12 Main St", "62704");

        await(() -> !LangUtils.isEmpty(TotalXML.getCurrent().getFieldValue("LATITUDE")));
        assertEquals("62704", TotalXML.getCurrent().getFieldValue("SUBZIP"));
    }

    @Test
    public void theDefaultCustomerNumberIsSentAndAnUnreachableServerIsNoMatch() {
        assertEquals(1, GeocodeClient.geocode(null, "2804", "12 Main St", "Springfield", "IL", "62704").getMatchTypeCode());
        assertEquals("8888888888", server.requests.get(0).get("CustomerNumber"));

        // Port 1 has no listener, so the connection fails. The client then returns match type 0
        // without coordinates instead of throwing.
        System.setProperty("geocode.url", "https://localhost:1/net/idc/idc.asmx"); // nothing listens there
        GeoCode code = GeocodeClient.geocode("42", "2804", "12 Main St", "Springfield", "IL", "62704");
        assertEquals(0, code.getMatchTypeCode());
        assertFalse(code.hasCoordinates());
    }
}
