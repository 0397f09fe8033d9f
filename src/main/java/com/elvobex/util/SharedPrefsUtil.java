package com.elvobex.util;

import com.elvobex.totalmobile.TOTALMobilePreferences;

public class SharedPrefsUtil {
    public static void removeValue(String type, String key) {
        TOTALMobilePreferences.H().t0().edit().remove(type+"_"+key).commit();
    }

    public static String getValue(String type, String key) {
        return TOTALMobilePreferences.H().t0().getString(type+"_"+key, "");
    }

    public static void putValue(String type, String key, String value) {
        TOTALMobilePreferences.H().t0().edit().putString(type+"_"+key, value).commit();
    }
}
