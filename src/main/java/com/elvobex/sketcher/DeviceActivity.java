/*
 * Activity whose only member is the public, reassignable string key "device_address".
 */
package com.elvobex.sketcher;

import android.app.Activity;

public class DeviceActivity extends Activity
{
    /*-------------------------------------------------------------------------------------------*
     * Fields
     *-------------------------------------------------------------------------------------------*/
    public static String deviceAddressKey = "device_address";
}
