/*
 * Singleton AppStorage that puts the app's "TOTALMobile" folder under the shared external storage
 * root or under the fixed eMMC mount. On the first call getInstance sets the internal path and
 * then runs configure, which picks a location through the two overrides.
 */
package com.elvobex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Implementation of AppStorage to allow access to files shared with
 * other apps.
 */
public class LegacyStorage extends AppStorage {
    private static LegacyStorage instance = null;

    private LegacyStorage() {

    }

    public static synchronized AppStorage getInstance(Context c, StorageLocation location) {
        if (instance == null) {
            instance = new LegacyStorage();
            instance.initInternalPath(c);
            instance.configure(c, location);
        }

        return instance;
    }

    @Override
    File getExternalDirectory(Context context) {
        File outDir = null;
        // Returns null when the card is not mounted, which makes configure fall back to eMMC and
        // then internal storage.
        if (isExternalMounted()) {
            File rootDir = Environment.getExternalStorageDirectory();
            outDir = new File(rootDir, "TOTALMobile/");
        }

        return outDir;
    }

    @Override
    File getEmmcDirectory(Context context) {
        File outDir = null;

        if (isEmmcAvailable()) {
            String path = "/mnt/emmc/TOTALMobile/";

            outDir = new File(path);
        }

        return outDir;
    }
}
