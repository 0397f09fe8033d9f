package com.elvobex.sketcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.elvobex.stubs.DistoLeStandIn;
import com.elvobex.stubs.DistoStandIn;
import com.elvobex.totalmobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

/**
 * The sketcher's Disto menu item: the device list, the serial link to the laser (its stand-in on the shadowed
 * Bluetooth socket) and the measured length drawn as a wall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = DistoLaserTest.ShadowLaserDevice.class)
public class DistoLaserTest {

    /** A Bluetooth device whose serial socket leads to the laser stand-in. */
    @Implements(BluetoothDevice.class)
    public static class ShadowLaserDevice extends ShadowBluetoothDevice {
        static DistoStandIn laser;
        static int[] aim;
        /**
         * Static and so shared by every test in the run; a test that sets it must reset it, as
         * failedLinkIsReportedAndDrawsNothing does in its finally block.
         */
        static boolean outOfRange;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket link = shadowOf(socket);
            if (outOfRange) {
                socket.close(); // connect() then fails
                return socket;
            }
            // Reached only when in range, so after an out-of-range attempt laser still holds
            // whatever an earlier connection left.
            laser = new DistoStandIn(link.getOutputStreamSink(), link.getInputStreamFeeder());
            laser.aim(aim[0], aim[1], aim[2]);
            laser.start();
            return socket;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppCompatActivity activity;
    private SketcherFragment fragment;
    private SketchCallbacks callbacks;
    private BluetoothDevice disto;

    @Before
    public void setUp() throws Exception {
        // Clears documents left by earlier tests, so page() at index 0 is the page this fragment
        // opens.
        DocumentManager.getInstance().clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        disto = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(disto).setName("DISTO D2 4455");
        // Exactly one bonded device, which is why the list is expected to hold a single row.
        shadowOf(adapter).setBondedDevices(Collections.singleton(disto));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        callbacks = SketcherFragmentTest.silentHost();
        // A fresh temporary folder per test holds the sketch file; callbacks stays in a field for
        // the fragment's lifetime.
        fragment = SketcherFragmentTest.show(activity, new File(tmp.newFolder("report"), "sketch.xml"), callbacks);
    }

    /** The Disto menu item, then the shadowed Disto in the device list. */
    private void connectFromDeviceList() {
        fragment.onOptionsItemSelected(new RoboMenuItem(MenuIds.distoConnect));
        // Idling the main looper runs pending work so the dialog fragment is attached before the
        // tag lookup below.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentDistoList");
        assertNotNull(list);
        // A dialog fragment may have no content view of its own, so the list is then looked up in
        // the dialog window's decor view.
        ListView paired = (list.getView() != null ? list.getView() : list.getDialog().getWindow().getDecorView())
                .findViewById(ResourceIds.pairedDevicesList);
        ListAdapter rows = paired.getAdapter();
        assertEquals(1, rows.getCount());
        // The row text doubles as the failure message; only its start is compared, so anything the
        // adapter appends after the name is allowed.
        assertTrue(String.valueOf(rows.getItem(0)), String.valueOf(rows.getItem(0)).startsWith("DISTO D2 4455"));
        // Clicking row 0 starts the connection; on the serial path this reaches the shadowed
        // createRfcommSocketToServiceRecord.
        paired.performItemClick(rows.getView(0, null, paired), 0, 0);
    }

    /**
     * Returns the last Wall in the page's item order, or null when the page holds none; each later
     * wall replaces the earlier one as the loop goes.
     */
    private Wall lastWall() {
        Wall wall = null;
        for (SketchElement e : page().getItems()) {
            if (e instanceof Wall) wall = (Wall) e;
        }
        return wall;
    }

    @Test
    public void measuredLengthBecomesTheWallBeingDrawn() throws Exception {
        // The laser points 12.50 ft away (hundredths of a foot), east key pressed.
        ShadowLaserDevice.aim = new int[]{1250, 1, 6};
        connectFromDeviceList();

        // The link runs off the main thread, so the test polls: idle the main looper to deliver
        // posted results, sleep 20 ms, and stop after 5 s, leaving the assertions to report
        // whatever arrived.
        long end = System.currentTimeMillis() + 5000;
        while ((page().getAreas().isEmpty() || !ShadowLaserDevice.laser.commands().contains("cfm"))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, page().getAreas().size());
        Wall wall = lastWall();
        assertNotNull(wall);
        // 1250 hundredths is 1250 / 100 = 12.5, the wall's length within 0.01.
        assertEquals(12.5f, wall.getLength(), 0.01f);
        // Connecting asked for the measurement; its record was confirmed.
        assertEquals("gm", ShadowLaserDevice.laser.commands().get(0));
        assertTrue(ShadowLaserDevice.laser.commands().contains("cfm"));
    }

    @Test
    public void failedLinkIsReportedAndDrawsNothing() throws Exception {
        ShadowLaserDevice.outOfRange = true;
        try {
            connectFromDeviceList();
            // The lost-link message is read from the fragment's own status view.
            android.widget.TextView status = fragment.getView().findViewById(ViewIds.statusText);
            long end = System.currentTimeMillis() + 5000;
            // Same polling as the measurement test, here waiting for the status text;
            // contentEquals compares the CharSequence without converting it.
            while (!"Device connection was lost".contentEquals(status.getText()) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("Device connection was lost", status.getText().toString());
            assertTrue(page().getAreas().isEmpty());
        } finally {
            // Reset in finally so a failed assertion cannot leave later tests with a closed
            // socket.
            ShadowLaserDevice.outOfRange = false;
        }
    }

    @Test
    public void lowEnergyMeterFillsTheLengthOfTheWallBeingDrawn() throws Exception {
        // Marking the device as low-energy sends the connection through GATT, so ShadowLaserDevice
        // plays no part and the test finds a GATT connection on the device instead.
        shadowOf(disto).setType(BluetoothDevice.DEVICE_TYPE_LE);
        DistoLeStandIn laser = new DistoLeStandIn();
        laser.aim(3.81f);
        connectFromDeviceList();
        shadowOf(Looper.getMainLooper()).idle();

        // The connection the click opened is the device's first GATT; the service and its
        // notification are added before the connected state is simulated.
        BluetoothGatt gatt = shadowOf(disto).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(laser.service());
        shadowOf(gatt).allowCharacteristicNotification(laser.service().getCharacteristics().get(0));
        // A successful connection change lets the app discover the service and write its
        // measurement request; idling runs those callbacks.
        shadowOf(disto).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting asked for a measurement; the meter indicates its distance (the shadow has no indications:
        // the radio's part is played here).
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, laser.answer(shadowOf(gatt).getLatestWrittenBytes()));
        shadowOf(Looper.getMainLooper()).idle();

        // The reading only fills the pending length; a direction key and the commit key are still
        // needed before a wall exists.
        fragment.onRelease(activity.getResources().getInteger(R.integer.direction0));
        fragment.onRelease(activity.getResources().getInteger(R.integer.keyCommit));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(lastWall());
        assertEquals(12.5f, lastWall().getLength(), 0.01f);
    }

    /**
     * The first page held by DocumentManager, which setUp cleared before the fragment opened it.
     */
    private dvDocument page() {
        return DocumentManager.getInstance().getDocument(0);
    }
}
