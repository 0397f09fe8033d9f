/*
 * Runs a Bluetooth link to a measuring device for a sketch screen. On creation it picks an
 * adapter, registers one receiver for discovery and adapter-state broadcasts, and after 100 ms
 * tries the last used bonded device, falling back to a scan. A scan is either an 8-second
 * low-energy scan followed by 8 seconds of classic discovery, or classic discovery alone. Any
 * found device whose name equals the saved last device is connected when auto-reconnect is on. If
 * the adapter is off, the requested name or address is parked and the enable request's result
 * resumes it. A lazily created DistoService carries connections and commands, and handler
 * callbacks drive measurement requests and mode resends.
 */
package com.elvobex.sketcher;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.elvobex.util.LangUtils;
import com.elvobex.widget.BaseFragment;
import com.elvobex.analytics.Analytics;

import java.util.Set;
import androidx.fragment.app.FragmentManager;

public abstract class DistoBluetoothFragment
	extends BaseFragment 
	implements DocumentListener, TextListener, TapListener, BaseSketchFragment.ResultListener {

	private static final String DIALOG_FRAGMENT_DISTO_LIST = "DialogFragmentDistoList";
	/**
	 * Request codes for activity results. Each must be distinct so onActivityResult and onResult can route them.
	 */
	private static final int BLUETOOTHLE_CONNECT_DEVICE_SECURE = 254;
	private static final int REQUEST_ENABLE_BT = 255;

	/**
	 * Commands are ASCII text ending in carriage return and line feed, turned into bytes with the
	 * platform default charset by getBytes().
	 */
	private final static byte[] gauge_command = "gm\r\n".getBytes();
	private final static byte[] confirmCommand = "cfm\r\n".getBytes();
	protected final static byte[] modeCommand =	"sm 0\r\n".getBytes();;
	private final static byte[] low_power_mode_command = "sm 5\r\n".getBytes();

	/**
	 * Shared by the scan timers, the delayed startup and the service; createService registers this
	 * fragment on it, and its stored code steers onTapTimeout.
	 */
	protected final DistoBluetoothHandler handler = new DistoBluetoothHandler();
	protected FragmentManager fragmentManager;

	/**
	 * When non-null, the state receiver starts bonding with this device as soon as the adapter
	 * reports STATE_ON.
	 */
	private BluetoothDevice pendingDevice;
	private BluetoothAdapter bluetoothAdapter = null;
	private DistoService service = null;
	/**
	 * Parked when a connect is requested while Bluetooth is off; onActivityResult replays and then
	 * clears it, and empty means nothing is pending.
	 */
	private String pendingAddress = "";
	private String pendingName = "";
	/**
	 * Gate for both scan steps: startScan sets it, while beginScan and every connect attempt clear
	 * it, so delayed scan steps that have not run yet return early.
	 */
	private boolean scanning = false;
	private BroadcastReceiver receiver;
	/**
	 * When true, a STATE_OFF broadcast turns the adapter back on once and clears the flag.
	 */
	private boolean enableRequested = false;
	private boolean receiverRegistered = false;
	private boolean bondPending;
	/**
	 * Set by beginScan when it had to ask for Bluetooth; a successful enable result then reopens
	 * the device list instead of replaying a pending connect.
	 */
	private boolean waitingForEnable = false;

	/**
	 * Connects to the bonded device whose name equals the saved last-used name and returns true.
	 * It returns false with no adapter, no activity, no bonded devices or no match, and onCreate
	 * then falls back to scanning.
	 */
	private boolean connectToBondedDevice() {
		if (bluetoothAdapter == null)
			return false;
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		Context context = getActivity();
		if (context == null)
			return false;

		String lastDevice = dvPreferences.getLastUsedDisto(context);
		if (bondedDevices == null || bondedDevices.isEmpty()) {
			return false;
		}

		for(BluetoothDevice device: bondedDevices) {
			if (device ==  null || device.getName() == null) {
				continue;
			}
			if (device.getName().compareTo(lastDevice) == 0) {

				connectToDevice(device);
				return true;
			}
		}
		return false;
	}
	/**
	 * Allows one mode-command resend per refresh: onTapTimeout clears it and onRefresh sets it
	 * again.
	 */
	private boolean sendModeCommand = true;

	/**
	 * Runs an LE scan for 8000 ms, after which the posted runnable stops it and moves on to
	 * classic discovery. It returns at once if scanning was cleared before the handler got to it.
	 */
	private void startBluetoothLeScan() {
		Log.d("Sketch", "DistoBluetoothActivity: startBluetoothLeScan:" + scanning);

		if (scanning == false) {
			return;
		}
		
        // Kept in a final local because stopLeScan must get the same callback instance that
        // started the scan.
        final BluetoothAdapter.LeScanCallback callback = 
        		createLeScanCallback();
        
    	handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
				stopBluetoothLeScan(callback);
				startBluetoothScan();
    		}
    	}
    	, 8000 );
    	
        bluetoothAdapter.startLeScan(callback);

	}

	private void stopBluetoothLeScan(BluetoothAdapter.LeScanCallback callback) {
		Log.d("Sketch", "DistoBluetoothActivity: stopBluetoothLeScan:");
		bluetoothAdapter.stopLeScan(callback);
	}

	/**
	 * Cancels any running discovery first so a fresh window starts, and posts stopBluetoothScan to
	 * end it after 8000 ms.
	 */
	private void startBluetoothScan() {
		Log.d("Sketch", "DistoBluetoothActivity: startBluetoothScan:" + scanning);

		if (scanning == false) {
			return;
		}
        handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
				stopBluetoothScan();
    		}
    	}, 8000 );

		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
	}

	private void stopBluetoothScan() {
		Log.d("Sketch", "DistoBluetoothActivity: stopBluetoothScan:");
	    if (bluetoothAdapter != null) {
	        if (bluetoothAdapter.isDiscovering()) {
	            bluetoothAdapter.cancelDiscovery();
	        }
	    }
	}
	
	/**
	 * Connects only when auto-reconnect is on in preferences and the advertised name exactly
	 * equals the saved last device, the same test the ACTION_FOUND branch uses.
	 */
	private BluetoothAdapter.LeScanCallback createLeScanCallback() {
		return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] bytes) {
        		Log.d("Sketch", "onLeScan: found device: name=" + device.getName());
        		Context context = getActivity();
        		if (context == null)
        			return;
        		boolean autoReconnect = dvPreferences.isDistoReconnectOnStart(context);
        		String lastDevice = dvPreferences.getLastUsedDisto(context);
        		if (device != null && !LangUtils.isEmpty(device.getName()) 
        			&& device.getName().equals(lastDevice) 
        			&& autoReconnect) 
        		{
        			connectToDevice(device);
        		}
            }
		};
	}
	// Create a BroadcastReceiver for ACTION_FOUND and Bluetooth State Changes
	
	public DistoBluetoothFragment() {
	    super();
		// One receiver handles both ACTION_FOUND and ACTION_STATE_CHANGED, and onCreate registers it
		// under two separate filters.
		receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        // Already connected: stop any running discovery
	    		if (service != null && service.getState() == 3
	    				&& bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
	        		bluetoothAdapter.cancelDiscovery();
		        	return;
	    		}
	    		
		        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
		            // Discovery found a device
		            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		        	Log.d("Sketch", "DistoBluetoothAct: mReceiver: ACTION_FOUND: deviceName=" + device.getName());
		        	boolean autoReconnect = dvPreferences.isDistoReconnectOnStart(context);
		        	String lastDevice = dvPreferences.getLastUsedDisto(context);
		        	if (device != null && !LangUtils.isEmpty(device.getName()) 
		        		&& device.getName().equals(lastDevice) 
		        		&& autoReconnect) 
		        	{
		        		connectToDevice(device);
		        	}
		        }
		        else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
		        	// On STATE_OFF, the adapter is re-enabled once if enableRequested is set. On
		        	// STATE_ON with a pending device, bonding starts and bondPending records
		        	// whether createBond accepted the request.
		        	if (intent.getIntExtra(
		        			android.bluetooth.BluetoothAdapter.EXTRA_STATE, -1)
		        			== BluetoothAdapter.STATE_OFF) {
		                if (enableRequested) {
		                	// Enabling was requested, so enable it
		                	bluetoothAdapter.enable();
		                	enableRequested = false;
		                }
		        	}
		        	else if (intent.getIntExtra(
		        			android.bluetooth.BluetoothAdapter.EXTRA_STATE, -1)
		        			== BluetoothAdapter.STATE_ON &&
		        			pendingDevice != null) {
		        		// Attempt the pair as soon as possible.
		        		bondPending = true;
		        		// createBond is called only from API 19 (KITKAT) up; below that,
		        		// bondPending goes straight back to false.
		        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        			if (!pendingDevice.createBond())
		        				bondPending = false;
		        		}
		        		else
		        			bondPending = false;
		        	}
		        }
		    }
		};		
	}

	/**
	 * Handles the device picker's result. A non-OK code is ignored; otherwise the service is
	 * created if needed, and the chosen address is resolved to a device and connected. The BLE
	 * check changes only the logging.
	 */
	private void onConnectResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
            if (service == null) {
            	// Initialize the BluetoothSocketService to perform 
            	// bluetooth connections
            	createService();
            }
            // Requires data with extras that hold the address under
            // DeviceActivity.deviceAddressKey.
            final String deviceAddress = data.getExtras().getString(
					DeviceActivity.deviceAddressKey);
            final BluetoothDevice deviceToConnect = bluetoothAdapter.getRemoteDevice(deviceAddress);
		    
		    final Context ctx = getActivity();
		    if (ctx != null && DistoService.useBluetoothLe(ctx)) {
		    	int type = deviceToConnect.getType();
	        	Log.d("Sketch", "onActivityResult: request connect: Use BLE: deviceType=" + type);
		    	service.connect(deviceToConnect);
		    }
		    else {
	        	Log.d("Sketch", "onActivityResult: request connect: using standard bluetooth");
	        	service.connect(deviceToConnect);
	        }
		}
	}

	/**
	 * The answer comes back to onActivityResult under REQUEST_ENABLE_BT.
	 */
	private void requestEnableBluetooth() {
		startActivityForResult(
				new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
				REQUEST_ENABLE_BT);
	}

	/**
	 * Shown only once fragmentManager is set; the dialog reports the picked device back through
	 * onResult, since this fragment is its result listener.
	 */
	private void showDeviceList() {
        FragmentManager childFragmentManager = this.fragmentManager;
        if (childFragmentManager != null) {
        	DistoDeviceListDialog deviceDialog = new DistoDeviceListDialog();
	    	deviceDialog.setResultListener(this);
	        deviceDialog.show(childFragmentManager, DIALOG_FRAGMENT_DISTO_LIST);
        }
	}

	/**
	 * Sets scanning before posting so the scan step sees the flag; the choice between LE and
	 * classic is made when the runnable runs, from the activity attached then.
	 */
	private void startScan() {
		scanning = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Context ctx = getActivity();
				if (ctx != null && DistoService.useBluetoothLe(ctx)) {
					startBluetoothLeScan();
		       	}
			    else
				    startBluetoothScan();
			}
        });
	}

	/**
	 * With no stored code on the handler, asks the device for a measurement. Otherwise, if a
	 * resend is still allowed since the last refresh, it writes modeCommand when the last code is
	 * 75 or 76, and it uses up the allowance whatever the code.
	 */
	@Override
	public void onTapTimeout() {
		if (!handler.hasCode()) {
			service.requestMeasurement();
		}
		else if (sendModeCommand) {
			// resend the current mode command
			if (handler.getLastCode() == 76 || handler.getLastCode() == 75)
				service.write(modeCommand);
			sendModeCommand = false;
		}
	}

	@Override
	public void onTextChanged(String text) {
		showToast(text, 1500);
	}


	/**
	 * With the adapter off, sets waitingForEnable and asks the user to enable it, and the enable
	 * result calls back here. With it on, clears scanning so background auto-connect steps stop,
	 * then shows the device list. With no adapter, it shows a toast for 3000 ms.
	 */
	protected void beginScan() {
		if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
            	waitingForEnable = true;
                requestEnableBluetooth();
            } else {
            	scanning = false;
            	showDeviceList();
            }
        }
        else {
        	showToast(getString(StringRes.bluetoothUnavailable), 3000);
        }
	}

	/**
	 * Connects to the first bonded device with exactly this name, unless the service state is 3.
	 * If Bluetooth is off, the name is parked in pendingName and replayed after enabling; with no
	 * match, nothing happens.
	 */
	protected void connectToNamedDevice(String deviceName) {
    	Log.d("Sketch", "DistoBluetoothAct: connectToDevice: deviceName=" + deviceName);
		
		scanning = false;

		if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
            	Log.d("Sketch", "DistoBluetoothAct: Bluetooth Adapter not enabled");
            	pendingName = deviceName;
                requestEnableBluetooth();
            } else {
            	if (service == null) {
                	Log.d("Sketch", "DistoBluetoothAct: BluetoothService is NULL");
                	createService();
            	}
                // make sure not already connected
                if (service.getState() != 3) {
                	BluetoothDevice deviceToConnect = null;
                	for(BluetoothDevice device: bluetoothAdapter.getBondedDevices()) {
                		if (device.getName().compareTo(deviceName) == 0) {
                			deviceToConnect = device;
                			Log.d("Sketch", "DistoBluetoothAct: attempting connect to device");
                			service.connect(deviceToConnect);
                			return;
                		}
                	}
                }
        	}
        }
	}




	protected void showToast(String text, long timeout) {
		throw null;
	}


	protected void stopLoading()
	{
		throw new AbstractMethodError();
	}


	/**
	 * Formats the name into the device-name string resource and shows it for 1500 ms; skipped
	 * while isInactive reports true.
	 */
	@Override
	public void onNameChanged(String sectionName) {
		if (isInactive())
			return;
		String displayName = getResources().getString(StringRes.deviceNameFormat);
		String text = String.format(displayName, sectionName);
		showToast(text, 1500);
	}

	/**
	 * Registers this fragment with the handler first, then builds the service only when an
	 * activity is attached; with none, service stays null.
	 */
	protected void createService() {
		handler.addListener(this);
		Context context = getActivity();
		if (context != null)
			service = new DistoService(context, handler);
	}

	/**
	 * Stops an existing service and starts it again with the current activity; does nothing before
	 * createService has run.
	 */
	public void restartService() {
		if (service != null) {
			service.stop();
			service.start(getActivity());
		}
	}

	/**
	 * Only REQUEST_ENABLE_BT is acted on here. On success the service is created and at most one
	 * pending action resumes, in this priority: device list, named device, then address. The
	 * pending state is cleared whatever the result code, so a refused enable drops the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	    Log.d("Sketch","DistoBluetoothFragment: onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
	    switch (requestCode) {
	    case BLUETOOTHLE_CONNECT_DEVICE_SECURE:
	    	break;
	    case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == android.app.Activity.RESULT_OK) {
			    Log.d("Sketch", "DistoBluetoothAct: onActivityResult: REQUEST_ENABLE_BT");
			    createService();
				if (waitingForEnable)
					beginScan();
				else if (pendingName.length() > 0) {
					connectToNamedDevice(pendingName);
				}
				else if (pendingAddress.length() > 0) {
					if (bluetoothAdapter != null)
						connectToDevice(bluetoothAdapter.getRemoteDevice(pendingAddress));
				}
			} 
			waitingForEnable = false;
			pendingName = "";
			pendingAddress = "";
	    	break;
	    default:
	    	super.onActivityResult(requestCode, resultCode, data);
	    	break;
	    }
	}

	/**
	 * Mirrors connectToNamedDevice for a device object; when the adapter is off, only its address
	 * is kept for replay.
	 */
	protected void connectToDevice(BluetoothDevice device) {
		if (device == null) {
			Log.d("Sketch", "DistoBluetoothAct: device IS NULL");
			return;
		}
		Log.d("Sketch", "DistoBluetoothAct: connectToDevice: deviceName=" + device.getName());
		
		scanning = false;

		if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
            	Log.d("Sketch", "DistoBluetoothAct: Bluetooth Adapter not enabled");
            	pendingAddress = device.getAddress();
                requestEnableBluetooth();
            } else {
            	if (service == null) {
                	Log.d("Sketch", "DistoBluetoothAct: BluetoothService is NULL");
                	createService();
            	}
                // make sure not already connected
                if (service.getState() != 3) {
                	service.connect(device);
                }
        	}
        }
	}

	/**
	 * Null while the fragment is not attached to an activity.
	 */
	protected Context getAppContext() {
		if (getActivity() == null)
			return null;
		return getActivity().getApplicationContext();
	}

	/**
	 * Called by the device list dialog; only BLUETOOTHLE_CONNECT_DEVICE_SECURE results are acted
	 * on, and other codes are ignored.
	 */
	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
    	case BLUETOOTHLE_CONNECT_DEVICE_SECURE:
    		onConnectResult(resultCode, data);
    		break;
		}

	}

	/**
	 * Takes the adapter from BluetoothManager when DistoService.useBluetoothLe is true, and the
	 * default adapter otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = this.getActivity();
		if (context != null && DistoService.useBluetoothLe(context)) {
			BluetoothManager bm = (BluetoothManager)
					context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bm.getAdapter();
		}
		else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		// Without an enabled adapter, no receiver is registered and no auto-connect runs.
		// receiverRegistered gates the unregister in onDestroy.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
		    // Make sure we're not doing discovery anymore
		    if (bluetoothAdapter.isDiscovering()) {
		    	bluetoothAdapter.cancelDiscovery();
		    }
			if (context != null) {
	            // Register for broadcasts when a device is discovered
	            IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	            context.registerReceiver(receiver, foundFilter);
	            IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	            context.registerReceiver(receiver, stateFilter);
	            receiverRegistered = true;
			}
		}
		else {
			return;
		}
    	// The 100 ms delay runs auto-connect after onCreate returns: it tries the saved bonded
    	// device first and scans only if that fails.
    	handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			if (!connectToBondedDevice())
    				startScan();
    		}
    	}, 100) ;

	}
	
	/**
	 * Dereferences service, so a service must exist by the time a document closes.
	 */
	@Override
	public void onDocumentClosed() {
		service.requestMeasurement();
		Analytics.logEvent("sketch_disto_connected", null);
	}

	@Override
	public void onSaveRequested() {
		service.write(confirmCommand);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * One unregister call covers both filters; the catch keeps teardown going when the activity is
	 * gone or the receiver was already removed.
	 */
	@Override
	public void onDestroy() {
		if (receiverRegistered) {
			try {
	            getActivity().unregisterReceiver(receiver);
			}
			catch(Throwable th) {
				th.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		this.sendModeCommand = true;
	}

	/**
	 * Consumes the connect item even when the feature gate blocks it, so nothing else handles it;
	 * other items return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MenuIds.distoConnect) {
    		Analytics.logEvent("sketch_disto_connect_open", null);
			Context ctx = getActivity();
    		// Siphon off requests for distometer if feature is gated
    		if (ctx instanceof SketcherFragment.FeatureGate && !((SketcherFragment.FeatureGate) ctx).isFeatureEnabled(
				"sketch.disto", true)) {
    			return true;
    		}
    		// launch connect to Disto
    		this.setMenuOpen(false);
    		beginScan();
    		return true;
		}
		return false;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		
		if (service != null) {
			service.getState();
		}

	}

	@Override
	public void onDocumentLoaded() {
	}
}
