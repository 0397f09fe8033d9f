/*
 * Stores strings in the app's shared preferences under the key type + "_" + key, so type "user"
 * and key "id" share the entry "user_id". commit() writes synchronously. A missing value reads as
 * "", the same as a stored empty string.
 */
package com.elvobex.util;

import com.elvobex.totalmobile.TOTALMobilePreferences;

public class SharedPrefsUtil {
    public static void removeValue(String type, String key) {
        TOTALMobilePreferences.getPreferences().getSharedPreferences().edit().remove(type+"_"+key).commit();
    }

    public static String getValue(String type, String key) {
        return TOTALMobilePreferences.getPreferences().getSharedPreferences().getString(type+"_"+key, "");
    }

    public static void putValue(String type, String key, String value) {
        TOTALMobilePreferences.getPreferences().getSharedPreferences().edit().putString(type+"_"+key, value).commit();
    }
}
