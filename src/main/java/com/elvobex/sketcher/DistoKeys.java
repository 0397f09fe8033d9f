/*
 * Resolves a key code together with a device type to a key constant, because one code can name
 * different keys on different device types; anything unmatched gives UNKNOWN.
 */
package com.elvobex.sketcher;

public enum DistoKeys {

    PLUS_KEY(12, new int[] { 74, 75 }),
    MINUS_KEY(13, new int[] { 74, 75 }),
    /**
     * Shares code 12 with PLUS_KEY, so only the device type tells them apart: code 12 with device
     * 73 gives DELETE_KEY, with 74 or 75 it gives PLUS_KEY.
     */
    DELETE_KEY(12, new int[] { 73 }),
    ENTER_KEY(11, new int[] { 73 }),
    UNKNOWN(-1, new int[] { });

    private final int mCode;
    private final int[] mSupportedDeviceTypes;

    private DistoKeys(int code, int[] supportedDeviceTypes) {
        mCode = code;
        mSupportedDeviceTypes = supportedDeviceTypes;
    }

    public static DistoKeys fromCodeAndDevice(int code, int deviceType) {

        DistoKeys key = DistoKeys.UNKNOWN;
        for (DistoKeys tkey : DistoKeys.values()) {
            if (tkey.getCode() == code && tkey.supportsDeviceType(deviceType)) {
                key = tkey;
                break;
            }
        }

        return key;

    }

    public int getCode() {
        return mCode;
    }

    /**
     * Linear scan of this key's device list, stopping at the first match; UNKNOWN's empty list
     * always returns false.
     */
    public boolean supportsDeviceType(int deviceType) {
        boolean supported = false;
        for (int dt : mSupportedDeviceTypes) {
            supported = (dt == deviceType);
            if (supported) {
                break;
            }
        }
        return supported;
    }

}
