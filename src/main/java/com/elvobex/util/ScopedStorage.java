package com.elvobex.util;

import android.content.Context;

import java.io.File;

/**
 * Implementation of AppStorage to handle new filesystem access restrictions
 * introduced in Android 10.
 */
public class ScopedStorage extends AppStorage {
    private static ScopedStorage instance = null;

    private ScopedStorage() {

    }

    /**
     * Creates and configures the single instance on the first call; later calls ignore the context
     * and location passed.
     */
    public static synchronized AppStorage getInstance(Context c, StorageLocation location) {
        if (instance == null) {
            instance = new ScopedStorage();
            instance.initInternalPath(c);
            instance.configure(c, location);
        }

        return instance;
    }

    @Override
    File getExternalDirectory(Context context) {
        File outDir = null;

        if (isExternalMounted()) {
            // Returns an application-specific directory path on external storage
            // in the scoped storage world of Android 10.
            outDir = context.getExternalFilesDir(null);
        }

        return outDir;
    }

    @Override
    File getEmmcDirectory(Context context) {
        File outDir = null;
        
        if(isEmmcAvailable()) {
            // Same fixed eMMC path as LegacyStorage, so both storage modes share the eMMC
            // location.
            String path = "/mnt/emmc/TOTALMobile/";
            
            outDir = new File(path);
        }
        
        return outDir;
    }
}
