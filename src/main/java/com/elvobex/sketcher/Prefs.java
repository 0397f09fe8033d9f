/*
 * Preference screen that loads its settings from the KeyboardLayouts.preferences resource when
 * created.
 */
package com.elvobex.sketcher;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferences
 */
@SuppressWarnings("deprecation")
public class Prefs extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(KeyboardLayouts.preferences);
    }

}
