// Stand-in for Firebase Remote Config: no server, serves the defaults given from an XML resource.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.elvobex.totalmobile.TOTALMobileApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Nothing new can be fetched, so nothing is activated: completes with false. */
    public Task<Boolean> fetchAndActivate() {
        // No server is contacted and the task always gives false, unlike Firebase, which fetches
        // and activates remote values.
        return Tasks.forResult(false);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored, unlike Firebase, which applies them.
        return Tasks.forResult(null);
    }

    /** Reads a defaults map: &lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;... */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser xml = TOTALMobileApplication.getAppContext().getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("key"))
                        key = xml.getText().trim();
                    else if (tag.equals("value") && key != null)
                        values.put(key, xml.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** As Firebase: "true", "1", "yes", "on" (any case) are true; a missing key is false. */
    public boolean getBoolean(String key) {
        String value = values.get(key);
        // "t" gives false here, unlike Firebase, which also takes it as true.
        return value != null && value.toLowerCase().matches("true|1|yes|y|on");
    }
}
