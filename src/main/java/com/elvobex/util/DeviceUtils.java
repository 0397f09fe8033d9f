package com.elvobex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;

/**
 * Caches hold -1 until first computed, then 1 or 0, and keep that for the life of the process;
 * later configuration changes are not seen.
 */
public class DeviceUtils
{
	// Cache variables.
	private static int normalScreenCache 	= -1;
	private static int xlargeScreenCache	= -1;
	private static int largeScreenCache		= -1;
	private static int compactCache			= -1;

	/**
	 * Upper bound in dp for isPhoneSizedScreen; changing it has no effect once that result is
	 * cached.
	 */
	public static int compactMaxDp			= 560;
	
	/**
	 * General API Level detection.
	 * 	true = Honeycomb or Later
	 * 	false = Before Honeycomb.
	 */
	public static boolean isHoneycombOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Sets a software layer on the specified view if API Level is Honeycomb or later.
	 *
	 * @param view The view to set the layer type on.
	 */
	public static void enableHardwareLayer(View view)
	{
		// setLayerType is not available before Honeycomb.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	/**
	 * Disable the permanent menu key.  If we have an actual menu key on the device
	 * we cannot use that key so disable the permanent menu key to get our action
	 * bar to appear.
	 */
	public static void disablePermanentMenuKey(Context context)
	{
		try
		{
			ViewConfiguration config	= ViewConfiguration.get(context);
			// Reflection on a private framework field; any failure leaves the menu key setting
			// unchanged.
			Field menuKeyField			= ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex)
		{
			// ignore
		}
	}

	/**
	 * Gets the current battery level.
	 *
	 * @return float The battery level
	 */
	public static float getBatteryLevel(Context context)
	{
		// Registering a null receiver for this sticky broadcast just returns the last battery
		// intent.
		Intent batteryIntent	= context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int level				= batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale				= batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// A fraction from 0 to 1, e.g. level 45 of scale 100 gives 0.45; with both extras missing
		// it gives 1.0.
		return ((float)level / (float)scale);
	}
	
	public static boolean hasCamera(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& canHandleAction(context, MediaStore.ACTION_IMAGE_CAPTURE);
	}
	
	/**
	 * Check Network information to see if there is an active cellular connection.
	 */
	public static boolean hasMobileNetwork(Context context)
	{
		ConnectivityManager mgr		= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Unknown connectivity counts as having a mobile network.
		if(mgr == null)
			return true;
		
		if(mgr.getAllNetworkInfo() == null)
			return true;

		for (Network network : mgr.getAllNetworks())
		{
			if (network == null)
				continue;

			NetworkInfo networkInfo = mgr.getNetworkInfo(network);
			if (networkInfo != null)
			{
				// Only the network type is checked, not whether it is connected.
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
					return true;
			}
		}

		return false;
	}
	
	/**
	 * Detect if this device is an amazon device.
	 */
	public static boolean isAmazonDevice()
	{
		return Build.MANUFACTURER.toLowerCase().contains("amazon");
	}

	/**
	 * Is GPS enabled?
	 *
	 * @return True if the GPS is enabled.
	 */
	public static boolean isGpsEnabled(Context context)
	{
		LocationManager locManager		= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if(locManager == null)
			return false;

		return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * Is Google Play Services available?
	 */
	public static boolean isGooglePlayServicesAvailable(Context context)
	{
		if(context == null)
			return false;
		
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
	/**
	 * Detect if the calling context can handle the provided intent.
	 *
	 * @param intent
	 * @return True if the Intent can be handled by the OS
	 */
	public static boolean canHandleIntent(Context context, Intent intent)
	{
		// A null context or intent gives false.
		return context == null || intent == null
			? false
			: context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
		
	}
	
	/**
	 * If an action exists on the device
	 * @param context
	 * @param action
	 * @return True if an activity can handle the action.
	 */
	public static boolean canHandleAction(Context context, String action)
	{
		Intent intent	= new Intent(action);
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

	}
	
	/**
	 * Is the network currently connected?
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no connectivity service the network is assumed connected; any exception counts as
		// disconnected.
		if(connectivityManager == null)
			return true;

		try
		{
			if(connectivityManager.getActiveNetworkInfo() == null)
				return false;
			else
				return connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * Determine if the device is a phone by looking at the smallest screen side.
	 *
	 * @return True if the device is determined to be a phone.
	 */
	public static boolean isPhoneSizedScreen(Context context)
	{
        // Computed once; later calls ignore the context passed in.
        if (compactCache != -1)
            return (compactCache == 1) ? true : false;

		// use min not max so the result is the same in landscape.
		DisplayMetrics dm		= context.getResources().getDisplayMetrics();
		float density			= dm.density;

		float minScreenWidth	= Math.min(dm.widthPixels / density, dm.heightPixels / density);
		
		// Phone-sized means the smallest side is 380 to compactMaxDp dp inclusive; 1440x2560 px at
		// density 3.5 gives about 411 dp, so it counts.
		compactCache			= (minScreenWidth >= 380 && minScreenWidth <= compactMaxDp) ? 1 : 0;

		return compactCache == 1 ? true : false;
	}

	/**
	 * Checks the smallest side of the screen against 600dp.
	 *
	 * @return True if the smallest side is under 600dp.
	 */
	public static boolean isSmallScreen(Context context)
	{
		return isSmallerThanDp(context, 600);
	}

	/**
	 * Determine if the smallest screen side is less than a certain dp value.
	 *
	 * @param context The base context
	 * @param dpi The dp value to compare against.
	 *
	 * @return True if the smallest screen side is less than the given value.
	 */
	public static boolean isSmallerThanDp(Context context, int dpi)
	{
		if(context == null)
			return false;

		// use min not max so the result is the same in landscape.
		DisplayMetrics dm		= context.getResources().getDisplayMetrics();
		float density			= dm.density;

		// The swapped names don't matter, since only the smaller value is used.
		float widthDps			= dm.heightPixels / density;
		float heightDps			= dm.widthPixels / density;

		float minScreenWidth	= Math.min(widthDps, heightDps);

		// Strictly less, so exactly 600 dp returns false.
		if(minScreenWidth < dpi)
			return true;
		else
			return false;
	}

	/**
	 * Check if the screen is largescreen.
	 *
	 * @return True if the screen is LargeScreen.
	 */
	public static boolean isLargeScreen(Context context)
	{
	    if (largeScreenCache != -1)
	        return (largeScreenCache == 1) ? true : false;

		// A null context returns false without caching; the first non-null call fixes the value.
		if(context == null)
			return false;

		largeScreenCache = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ? 1 : 0;
		return largeScreenCache == 1 ? true : false;
	}

	/**
	 * Check if the screen is normal sized.
	 *
	 * @return True if the screen is NormalScreen.
	 */
	public static boolean isNormalScreen(Context context)
	{
        if (normalScreenCache != -1)
            return (normalScreenCache == 1) ? true : false;

		if(context == null)
			return false;
		
        normalScreenCache = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) ? 1 : 0;
		return normalScreenCache == 1 ? true : false;
	}

	/**
	 * Check if the screen is extra large.
	 *
	 * @return True if the screen is XLargeScreen.
	 */
	public static boolean isXLargeScreen(Context context)
	{
        if (xlargeScreenCache != -1)
            return (xlargeScreenCache == 1) ? true : false;

        // Unlike the other size checks, this one has no null check, so context must be non-null.
        xlargeScreenCache = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) ? 1 : 0;
		return xlargeScreenCache == 1 ? true : false;
	}

	/**
	 * Sets the indicator postion on an expandable list view.
	 */
	@SuppressLint("NewApi")
	public static void setIndicatorPosition(ExpandableListView elv, int width, int paddingRight, int loadingPadding)
	{
		// Before API 18 the bounds are absolute, inset 10 px from the view's edges; later they are
		// relative and computed from width.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{  
			int left  = elv.getRight() - paddingRight - 10;
			int right = elv.getWidth() - 10;    
			elv.setIndicatorBounds(left, right);
		}
		else
		{
			elv.setIndicatorBoundsRelative(width - paddingRight - loadingPadding,
				width - loadingPadding);
		}
	}
	
	/**
	 * Sets or clears FLAG_KEEP_SCREEN_ON on the activity's window.
	 *
	 * @param context
	 */
	public static void setKeepScreenOn(Context context, boolean keepScreenOn)
	{
		// Contexts that are not an Activity are ignored.
		if(!(context instanceof Activity))
			return;

		if (keepScreenOn)
			((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Enables hardware acceleration on the activity's window.
	 */
	public static void setLayoutNoLimits(Activity act)
	{
		if (act == null)
			return;

		// Applied only from Honeycomb (API 11) on; earlier windows are left alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			int FLAG_HARDWARE_ACCELERATED = 0x01000000;
	
			act.getWindow().setFlags(FLAG_HARDWARE_ACCELERATED,
					FLAG_HARDWARE_ACCELERATED);
		}
	}
}
