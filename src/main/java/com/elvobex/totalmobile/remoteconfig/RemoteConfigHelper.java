/*
 * Keeps one shared Firebase Remote Config instance: fetchConfig pulls and activates server values
 * when online, and getRemoteConfig hands the instance out for reads. Both set it up on first use,
 * so callers need no separate init. Until a fetch activates, reads answer from the bundled
 * defaults resource.
 */
package com.elvobex.totalmobile.remoteconfig;

import android.app.Activity;

import com.elvobex.totalmobile.R;
import com.elvobex.log.TaggedLogger;
import com.elvobex.util.DeviceUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigHelper {
    private static final TaggedLogger log = TaggedLogger.forTag("FirebaseRemoteConfig");

    private static FirebaseRemoteConfig remoteConfig;

    public static void fetchConfig(Activity activity) {
        if (!DeviceUtils.isNetworkConnected(activity)) {
            return;
        }

        if (remoteConfig == null) {
            initRemoteConfig();
        }


        FirebaseRemoteConfig _remoteConfig = remoteConfig;
        // The fetch is asynchronous: this method returns at once, and new values reach reads only
        // after the task completes.
        Task<Boolean> task = _remoteConfig.fetchAndActivate();
        if (activity != null) {
            // An activity-scoped listener is removed when the activity stops, so a result that
            // arrives later is not logged.
            task.addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // getResult throws when the task failed, which is logged as FAILED; false
                        // means the fetched values were already active.
                        boolean result = task.getResult();
                        log.debug("fetchAndActivate: onComplete: result=" + result);
                    } catch (Throwable th) {
                        log.debug("fetchAndActivate: FAILED");
                    }
                }
            });
        }
    }

    public static FirebaseRemoteConfig getRemoteConfig() {
        // Offline at start (fetchConfig returned early) the defaults still answer.
        if (remoteConfig == null) {
            initRemoteConfig();
        }
        return remoteConfig;
    }

    public static void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder configSettingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        // A zero minimum interval sends every fetch to the server instead of reusing recently
        // fetched values.
        configSettingsBuilder.setMinimumFetchIntervalInSeconds(0L);
        FirebaseRemoteConfigSettings configSettings = configSettingsBuilder.build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }
}
