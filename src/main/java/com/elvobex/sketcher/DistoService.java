/*
 * Keeps at most one link to a meter, either a GATT connection or a ConnectionThread on an RFCOMM
 * socket, and reports to the caller's Handler. connect closes any earlier link, picks the
 * transport and sets state 2. The thread or the GATT callback then sets 3 when the link is ready
 * and 0 when it is lost. State and link fields are guarded by this object's monitor, and callbacks
 * from replaced links are ignored.
 */
package com.elvobex.sketcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The serial (SPP) link to a Disto meter. Posts to the handler: what 1 = state (arg1 0 none,
 * 1 listening, 2 connecting, 3 connected), 2 = bytes read (arg1 length), 4 = "device_name",
 * 5 = "toast", 101 = a low-energy meter's distance in metres ("MESSAGE_KEY_DISTANCE").
 * Low-energy meters (on devices with Bluetooth LE) are reached over GATT, the others over SPP.
 */
public class DistoService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * This service holds both the distance characteristic that sends readings and the command
     * characteristic that write sends to.
     */
    static final UUID LE_SERVICE = UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94");
    static final UUID LE_DISTANCE = UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94");
    static final UUID LE_COMMAND = UUID.fromString("3ab10109-f831-4395-b29d-570977d5bf94");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler;
    /**
     * Read and written only under this object's monitor, and every change is posted through
     * setState.
     */
    private int state;
    private ConnectionThread thread;
    /**
     * At most one of thread and gatt is set, because connect and stop clear both through closeLink
     * first.
     */
    private BluetoothGatt gatt;

    public DistoService(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    /** Low-energy scanning is used where the device supports it. */
    public static boolean useBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isDistoDevice(BluetoothDevice device) {
        // A null device or one without a name never matches; the prefix test ignores case, so
        // "Disto D2" matches.
        String name = device == null ? null : device.getName();
        return name != null && name.toUpperCase().startsWith("DISTO");
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /**
     * Drops any link and reports state 1; a link still needs a call to connect.
     */
    public synchronized void start(Context context) {
        stop();
        setState(1);
    }

    public synchronized void stop() {
        closeLink();
        setState(0);
    }

    /**
     * Callers hold the monitor; closing the thread's socket makes its blocked read fail, which
     * ends run.
     */
    private void closeLink() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (thread != null) {
            thread.cancel();
            thread = null;
        }
    }

    public synchronized void connect(BluetoothDevice device) {
        closeLink();
        // GATT needs both LE support on the phone and a device of pure LE type; dual-mode and
        // classic meters use the RFCOMM thread.
        if (useBluetoothLe(context) && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            setState(2);
            gatt = device.connectGatt(context, false, gattCallback);
            return;
        }
        thread = new ConnectionThread(device);
        // State 2 is set before the thread starts, so the thread's later state 3 or 0 always
        // follows it.
        setState(2);
        thread.start();
    }

    /** Asks the meter for one measurement. */
    public void requestMeasurement() {
        write("gm\r\n".getBytes());
    }

    public void write(byte[] data) {
        ConnectionThread t;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            if (gatt != null) {
                // On GATT the bytes go to the command characteristic while the monitor is held.
                BluetoothGattCharacteristic command = gatt.getService(LE_SERVICE).getCharacteristic(LE_COMMAND);
                command.setValue(data);
                gatt.writeCharacteristic(command);
                return;
            }
            // The thread is taken under the monitor but written to outside it, so a blocking
            // stream write does not stall the synchronized methods.
            t = thread;
        }
        t.write(data);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connection alone is not enough; state 3 is only reported once service
                // discovery succeeds.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (DistoService.this) {
                    // Only the current connection is handled; after stop or a new connect, gatt no
                    // longer equals g, so a late callback changes nothing.
                    if (gatt == g) {
                        gatt.close();
                        gatt = null;
                        post(5, "toast", "Device connection was lost");
                        setState(0);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(LE_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                post(5, "toast", "Unable to connect device");
                // The state goes back to 0 when the disconnect callback reaches
                // onConnectionStateChange.
                g.disconnect();
                return;
            }
            // The meter indicates each new distance.
            BluetoothGattCharacteristic distance = service.getCharacteristic(LE_DISTANCE);
            // This only enables local delivery; the descriptor write below asks the meter to send
            // indications.
            g.setCharacteristicNotification(distance, true);
            BluetoothGattDescriptor config = distance.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                g.writeDescriptor(config);
            }
            post(4, "device_name", g.getDevice().getName());
            setState(3);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            // Values shorter than four bytes are ignored; the first four are read as a
            // little-endian float, so 00 00 C0 3F gives 1.5.
            if (LE_DISTANCE.equals(c.getUuid()) && value != null && value.length >= 4) {
                Message msg = handler.obtainMessage(101);
                Bundle bundle = new Bundle();
                bundle.putFloat("MESSAGE_KEY_DISTANCE", ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    };

    private void post(int what, String key, String value) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * One thread per SPP connect: it connects, reads until end of stream or an error, then tears
     * itself down.
     */
    private class ConnectionThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;
        private OutputStream out;

        ConnectionThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    // Discovery is stopped first because a running scan slows RFCOMM connects.
                    adapter.cancelDiscovery();
                }
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                InputStream in = socket.getInputStream();
                // out is set before state 3, and write only reaches the thread in state 3, so out
                // is always set when write uses it.
                out = socket.getOutputStream();
                post(4, "device_name", device.getName());
                setState(3);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The buffer is reused by the next read, so each message carries a copy; arg1
                    // tells how many of its 1024 bytes are valid, for example 12.
                    handler.obtainMessage(2, count, -1, buffer.clone()).sendToTarget();
                }
            } catch (IOException | SecurityException e) {
                Log.w("Sketch", "DistoService: connection failed or lost", e);
                post(5, "toast", "Device connection was lost");
            }
            cancel();
            synchronized (DistoService.this) {
                // Only the current thread clears itself and reports 0; a thread already replaced
                // by connect or stop leaves the newer state alone.
                if (thread == this) {
                    thread = null;
                    setState(0);
                }
            }
        }

        void write(byte[] data) {
            try {
                out.write(data);
            } catch (IOException e) {
                Log.w("Sketch", "DistoService: write failed", e);
            }
        }

        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.w("Sketch", "DistoService: close failed", e);
            }
        }
    }
}
