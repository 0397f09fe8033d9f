package com.elvobex.sketcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import java.util.UUID;

/**
 * The serial (SPP) link to a Disto meter. Posts to the handler: what 1 = state (arg1 0 none,
 * 1 listening, 2 connecting, 3 connected), 2 = bytes read (arg1 length), 4 = "device_name",
 * 5 = "toast".
 */
public class DistoService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private int state;
    private ConnectionThread thread;

    public DistoService(Context context, Handler handler) {
        this.handler = handler;
    }

    /** Low-energy scanning is used where the device supports it. */
    public static boolean useBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isDistoDevice(BluetoothDevice device) {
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

    public synchronized void start(Context context) {
        stop();
        setState(1);
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.cancel();
            thread = null;
        }
        setState(0);
    }

    public synchronized void connect(BluetoothDevice device) {
        if (thread != null) {
            thread.cancel();
        }
        thread = new ConnectionThread(device);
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
            t = thread;
        }
        t.write(data);
    }

    private void post(int what, String key, String value) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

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
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                InputStream in = socket.getInputStream();
                out = socket.getOutputStream();
                post(4, "device_name", device.getName());
                setState(3);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    handler.obtainMessage(2, count, -1, buffer.clone()).sendToTarget();
                }
            } catch (IOException | SecurityException e) {
                Log.w("Sketch", "DistoService: connection failed or lost", e);
                post(5, "toast", "Device connection was lost");
            }
            synchronized (DistoService.this) {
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
