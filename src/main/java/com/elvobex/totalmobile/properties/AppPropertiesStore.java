/*
 * Keeps app-wide migration properties in a private SharedPreferences file through a lazily created
 * singleton. getInstance must be called first, because it opens the static prefs field that the
 * getters and setters read. The state is stored as the enum constant's name, and the time is
 * stored as a formatted string.
 */
package com.elvobex.totalmobile.properties;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppPropertiesStore implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static SharedPreferences prefs;
    private static AppPropertiesStore instance;
    private static String prefsName = "app.properties.preferences";

    private AppPropertiesStore() {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    private String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return sdf.format(date);
    }

    /**
     * Synchronized so that concurrent first calls build and initialise only one instance.
     */
    public static synchronized AppPropertiesStore getInstance(Context context) {

        if (instance == null) {
            instance = new AppPropertiesStore();
            instance.init(context);
        }

        return instance;
    }

    private boolean init(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return true;
    }

    public LegacyStorageState getLegacyStorageState() {

        String legacyStateStr = prefs.getString("legacy_storage_migration_state", LegacyStorageState.No_Action.toString());
        // valueOf throws IllegalArgumentException if the stored text is not an exact constant
        // name.
        return LegacyStorageState.valueOf(legacyStateStr);
    }

    public void setLegacyStorageState(LegacyStorageState state) {

        prefs.edit().putString("legacy_storage_migration_state", state.toString()).apply();
    }

    public void setLegacyStorageTime(Date time) {
        String timeStr = "";
        // A null time is written as an empty string, not removed.
        if (time != null) {
            timeStr = formatDate(time);
        }
        prefs.edit().putString("legacy_storage_migration_time", timeStr).apply();
    }
}
