/*
 * Keeps the application context in a static field from onCreate on, and performs one-time startup
 * in initialize(). Startup records the package version and build number, opens storage, runs the
 * legacy migration when needed and loads preferences. It then starts features, logging and the
 * sync services. The flag together with synchronized means repeated or concurrent calls run this
 * only once.
 */
package com.elvobex.totalmobile;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.logging.LogWriter;
import com.elvobex.totalmobile.migration.LegacyMigration;
import com.elvobex.totalmobile.sync.SyncServiceRegistry;
import com.elvobex.util.AppStorage;
import com.elvobex.util.StorageLocation;

/**
 * The application. initialize() is called by the landing, share and editor screens and sets up
 * what the rest of the app reads: version, storage, preferences, features, logging and the sync
 * services.
 */
public class TOTALMobileApplication extends Application {

    private static Context appContext;
    private boolean initialized;

    public static Context getAppContext() {
        // null until onCreate has run.
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Runs once per process; later calls do nothing.
     */
    public synchronized void initialize() {
        if (initialized)
            return;
        // The flag is set before the work, so a call that throws part way is not retried.
        initialized = true;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            TOTALMobileConstants.appVersion = info.versionName;
            // The integer versionCode is kept as its decimal text. On NameNotFoundException both
            // constants keep their previous values.
            TOTALMobileConstants.buildNumber = Integer.toString(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // keep the defaults
        }

        AppStorage.getInstance(this, StorageLocation.Unknown);
        LegacyMigration migration = LegacyMigration.getInstance(this);
        if (migration.isMigrationNeeded())
            migration.runMigration();

        // The defaults are written on the first start only; later starts keep the user's settings.
        TOTALMobilePreferences.initialize(this);
        TOTALMobilePreferences.getPreferences().setTosAccepted(true);
        TOTALMobilePreferences.getPreferences().registerListener(true);
        // A sync URL ending in "&testing=true" turns on the testing features, Drive among them.
        TOTALMobileConstants.showElogs = TOTALMobilePreferences.getPreferences().isTestingSync();

        FeatureManager.init(this);
        LogWriter.startWriting();
        SyncServiceRegistry.registerServices();
    }
}
