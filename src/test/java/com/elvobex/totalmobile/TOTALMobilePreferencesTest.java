package com.elvobex.totalmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elvobex.totalmobile.preferences.RegionPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TOTALMobilePreferencesTest {

    @Test
    public void settingsScreenKeysAreReadBackByTheCallersAccessors() {
        Context context = RuntimeEnvironment.getApplication();
        TOTALMobilePreferences.initialize(context);

        // The settings screen writes its keys into the default SharedPreferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("region", RegionPref.Canada.toString())
                .putString("photo.form.room.can", "ROOMCAN?ED1")
                .putBoolean("qlpopup", false)
                .putBoolean("qlpane_right", true)
                .putString("photo.resolution2", "Original")
                .commit();

        TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();
        assertEquals("ROOMCAN?ED1", prefs.getRoomFormString(prefs.getRegion()));
        assertArrayEquals(new String[] {"ROOMCAN", "ED1"}, prefs.getRoomForm());
        assertFalse(prefs.isQlPopup());
        assertTrue(prefs.isQlPaneRight());
        assertFalse(prefs.isResizePhotos());
        // Without a region the room form falls back to the default form, not to the key name.
        assertEquals("PICPIX?SI", prefs.getRoomFormString(null));
    }
}
