package com.elvobex.sketcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Set;

/**
 * Dialog that lists bonded and newly found Disto devices and returns the picked device's address.
 * Classic discovery and an LE scan both feed one "new devices" list, and scanning runs only
 * between onStart and onStop.
 */
public class DistoDeviceListDialog extends BaseSketchFragment {

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private Handler handler;
    private boolean scanning = false;

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Both the classic discovery and the LE scan stop before the result is sent, even when
            // the tap is on a placeholder row.
            setScanning(false);

            // Get the device MAC address, which is the last 17 chars in the View
            String txt = ((TextView) v).getText().toString();
            String scan_text = getResources().getText(StringIds.scanning).toString();
            String no_devices_text = getResources().getString(StringIds.noPairedDevices);
            // The placeholder rows ("scanning", "no paired devices") share this listener and carry
            // no address, so they are ignored.
            if (txt == null || (txt.compareTo(scan_text)==0) || (txt.compareTo(no_devices_text)==0))
                return; // do not return result

            // Rows are built by formatDeviceName as name + "\n" + address. A MAC in the form six
            // two-digit hex pairs joined by five colons is 17 characters, so the tail is the
            // address.
            String address = txt.substring(txt.length() - 17);

            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            // Callers read the chosen address under EXTRA_DEVICE_ADDRESS.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

            // Set the result and finish this Activity
            sendResultAndDismiss(254, Activity.RESULT_OK, intent);
        }
    };


    // The BroadcastReceiver that listens for discovered devices and
    // stops scanning when discovery is finished
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Used as the dedup key below, so it must match the string the LE callback builds
                // for the same device.
                String deviceName = formatDeviceName(device);
                Log.d("Sketch","DistoDeviceListActivity: onReceive: ACTION_FOUND:" + deviceName);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Add the name and address to an array adapter to show in a ListView

                    if (DistoService.isDistoDevice(device) && !isDeviceListed(deviceName)) {
                        // Classic discovery and the LE scan can both report one device.
                        // isDeviceListed drops the second copy by comparing the full
                        // name-plus-address text.
                        newDevicesAdapter.add(deviceName);
                        newDevicesAdapter.notifyDataSetChanged();
                    }
                }

            // When discovery is finished, stop scanning
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("Sketch","DistoDeviceListActivity: onReceive: ACTION_DISCOVERY_FINISHED:");
                // The end of classic discovery ends the whole search, including any LE scan still
                // running.
                setScanning(false);
            }
        }
    };

    /**
     * Stop all scanning.
     */
    private void stopScan() {
        // The adapter is null until setupViews runs, and stays null on hardware without Bluetooth.
        if (bluetoothAdapter == null)
            return;

        // Stop Classic BT device discovery
        if (bluetoothAdapter.isEnabled() && bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        // Stop BLE scanning
        if (isBluetoothLeSupported(getActivity()))
            bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Shows the scanning indicator and starts device discovery.
     */
     private void startDiscovery() {
        Log.d("DeviceListActivity", "doDiscovery()");
        view.findViewById(ResourceIds.newDevicesTitle).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        // The old classic discovery is cancelled first, so setScanning starts from an idle
        // adapter.
        setScanning(true);
    }

    /**
     * Create a callback object for the LeScanCallback.
     */
    private BluetoothAdapter.LeScanCallback createLeScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {
          @Override
          public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Runs on a Bluetooth thread. The filter runs here, and only matching devices cost a
            // post to the UI thread.
            if (!DistoService.isDistoDevice(device))
                return;

            // The fragment may already be detached when a late scan result arrives.
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String foundDisto = formatDeviceName(device);
                        // The adapter is read and changed only on the UI thread, so this check and
                        // the add cannot interleave with the classic receiver.
                        if (!isDeviceListed(foundDisto)) {
                            Log.d("DeviceListActivity", "onLeScan: foundDisto=" + foundDisto);
                            newDevicesAdapter.add(foundDisto);
                            newDevicesAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };
    }

    /**
     * Returns the properly formatted device name.
     *
     * @param device    The Bluetooth device.
     * @return  The device name and address, or null if the device is null.
     */
    private String formatDeviceName(BluetoothDevice device) {
        if (device == null)
            return null;

        String deviceName;
        if (device.getName() != null)
            deviceName = device.getName() + "\n" + device.getAddress();
        else
            deviceName = "Unknown Device" + "\n" + device.getAddress();

        return deviceName;
    }


    /**
     * Does all the setup of various UI elements, including the BluetoothAdapter.
     * @param vv    The inflated dialog view.
     */
    private void setupViews(View vv) {
        Activity activity = getActivity();
        if (activity == null)
            this.dismiss();

        // Set click listeners on buttons
        vv.findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistoDeviceListDialog.this.dismiss();
            }
        });

        // Set click listener on scan button
        vv.findViewById(ResourceIds.scanButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartScan();
            }
        });

        // Set click listener on cancel button
        vv.findViewById(ResourceIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistoDeviceListDialog.this.dismiss();
            }
        });

        // Initialize the array adapter for the bonded devices ListView.
        pairedDevicesAdapter = new ArrayAdapter<String>(activity, LayoutIds.deviceName);

        // Find and set up the ListView for paired devices.
        ListView pairedListView = (ListView) vv.findViewById(ResourceIds.pairedDevicesList);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(onItemClickListener);

        // Initialize array adapter for newly discovered devices
        setupNewDevicesList();

        // Register for broadcasts when a device is discovered (for Classic BT)
        IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered twice, once per action. The single unregisterReceiver in
        // onDestroyView removes both registrations.
        activity.registerReceiver(discoveryReceiver, filterFound);

        // Register for broadcasts when discovery has finished (for Classic BT)
        IntentFilter filterFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(discoveryReceiver, filterFinished);

        // For API 18+ (i.e. BLE), get a LeScanCallback and the Adapter this way:
        if (isBluetoothLeSupported(activity)) {
            // The LE path gets the adapter from BluetoothManager. The classic path uses the
            // default adapter.
            final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            leScanCallback = createLeScanCallback();

        // Else, only integrate with Classic BT
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            // The title shows whenever anything is bonded. The placeholder is added only when
            // nothing is bonded, so bonded non-Disto devices alone give an empty list.
            vv.findViewById(ResourceIds.pairedDevicesTitle).setVisibility(View.VISIBLE);

            for (BluetoothDevice device : pairedDevices) {
                if (DistoService.isDistoDevice(device))
                    pairedDevicesAdapter.add(formatDeviceName(device));
            }
        } else {
            String noDevices = getResources().getText(StringIds.noPairedDevices).toString();
            pairedDevicesAdapter.add(noDevices);
        }
    }

    /**
     * Checks if the device supports Bluetooth Low Energy.
     *
     * @param context The context to check, may be null.
     * @return true if Bluetooth Low Energy is supported.
     */
    public static boolean isBluetoothLeSupported(Context context) {
        if (context == null)
            return false;
        // JELLY_BEAN_MR2 (API 18) is the first level with startLeScan and stopLeScan.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns a boolean indicating if the given device is already in the list of
     * newly discovered devices.
     *
     * @param device The formatted device name and address.
     * @return true if the entry is already listed.
     */
    private boolean isDeviceListed(String device) {
        // Linear scan over whole-string matches. The list holds only found Disto devices, so it
        // stays short.
        int count = newDevicesAdapter.getCount();
        for (int i=0; i<count; i++)
            if (device.compareTo(newDevicesAdapter.getItem(i))==0)
                return true;
        return false;
    }

    /**
     * Clears the list of newly discovered devices and then tries to discover devices again.
     */
    private void restartScan() {
        // The adapter is null if an earlier setupNewDevicesList returned before the view existed.
        if (newDevicesAdapter != null)
            newDevicesAdapter.clear();
        else
            setupNewDevicesList();
        // Any running scan is stopped before the list is refilled.
        setScanning(false);
        // Bound to the calling thread's looper. The 500 ms gap lets the cancelled discovery wind
        // down before a new one starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startDiscovery();
            }
        }, 500);
    }


    /**
     * Run this logic when user wants to start or stop scanning.
     *
     * @param enable true to start scanning, false to stop it.
     */
    private void setScanning(boolean enable) {
        // This is a no-op until setupViews has obtained an adapter.
        if (bluetoothAdapter == null)
            return;

        // If we want to start scanning
        if (enable) {
            // The flag is set before starting, because both scan starters return at once while it
            // is false.
            scanning = true;
            if (isBluetoothLeSupported(getActivity())) {
                startLeScan();
            } else {
                // Request discover from BluetoothAdapter
                startClassicScan();
            }

        // else we want to SHUT IT ALL DOWN...
        } else {
            scanning = false;
            stopScan();
        }
    }

    /**
     * Create an array to hold newDeviceAdapter objects, identify the ListView, and set the
     * listener callback for when the user selects a device.
     */
    private void setupNewDevicesList() {
        FragmentActivity activity = getActivity();
        if (activity == null || view == null)
            return;

        newDevicesAdapter = new ArrayAdapter<String>(activity, LayoutIds.deviceName);
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) view.findViewById(ResourceIds.newDevicesList);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * This is the method that handles the REAL DEAL of Bluetooth LE device searching.
     */
    private void startLeScan() {
        Log.d("Sketch", "DistoDeviceListActivity: startBluetoothLeScan:"+ scanning);

        // This check makes a start request that arrives after a stop do nothing.
        if (!scanning) return;

        // Stops the LE scan after 5 seconds and continues with a classic scan.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Sketch", "DistoDeviceListActivity: stopBluetoothLeScan:");
                // After 5000 ms the LE scan gives way to classic discovery. startClassicScan
                // checks the flag, so nothing starts if scanning was stopped meanwhile.
                bluetoothAdapter.stopLeScan(leScanCallback);
                startClassicScan();
            }
        }, 5000);

        // The timeout is posted before the scan starts, so every LE scan has a pending stop.
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    /**
     * This is the method that handles the REAL DEAL of Classic Bluetooth device searching.
     * Results arrive through the discovery receiver; devices already in the list are ignored.
     */
    private void startClassicScan() {
        Log.d("Sketch", "DistoDeviceListActivity: startBluetoothScan:"+ scanning);
        // ==== CLASSIC BLUETOOTH SCAN ====
        if (!scanning) return;

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        // Results arrive as ACTION_FOUND broadcasts. ACTION_DISCOVERY_FINISHED then turns scanning
        // off.
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public void onStart() {
        Log.d("Sketch", "DialogFragmentDistoList: onStart");
        // A fresh search runs each time the dialog becomes visible, and onStop ends it.
        restartScan();
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("Sketch", "DialogFragmentDistoList: onStop");
        setScanning(false);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shouldResize picks exactly one build path. When false, onCreateView builds a frameless
        // view. When true, onCreateDialog wraps the view in an AlertDialog.
        if (!shouldResize)
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        // Created on the main thread, so the LE timeout runnable runs there.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!shouldResize) {
            view = inflater.inflate(LayoutIds.distoDeviceList, null);
            setupViews(view);
            return view;
        } else
            return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Activity activity = getActivity();
        if (activity != null) {
            // Registered in setupViews against the activity, so it must be removed from the same
            // activity.
            activity.unregisterReceiver(discoveryReceiver);
        }
        super.onDestroyView();
    }

    /**************************************************
     * AlertDialog is for handling GUI more explicitly
     **************************************************/
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (shouldResize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            view = getActivity().getLayoutInflater().inflate(LayoutIds.distoDeviceList, null);
            setupViews(view);
            builder.setView(view);
            // Back and outside taps do not close it. The close and cancel buttons dismiss it.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            // This must be after create but before show
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        } else
            return super.onCreateDialog(savedInstanceState);
    }
}
