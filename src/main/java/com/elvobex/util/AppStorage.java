package com.elvobex.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.elvobex.totalmobile.TOTALMobileConstants;

import java.io.File;

/**
 * Base class for providing access to shared or scoped storage directories.
 *
 * The static method getInstance returns a concrete AppStorage object depending on
 * the version of Android in use.  Once this is returned, we can use the other available
 * methods to get our storage path.
 */
public abstract class AppStorage {
    protected String path;
    protected String internalPath;
    /**
     * Kept apart from the subclass singletons; set once by getInstance.
     */
    private static AppStorage instance = null;

    /**
     * Returns an instance without having to provide context.  This can only be used
     * after an instance has been obtained already from getInstance.
     * If an instance isn't available, a null value will be returned.
     * @return An already-provided instance of the app storage or null if non-existent
     */
    public synchronized static AppStorage getExistingInstance() {
        // Null until getInstance has been called.
        return instance;
    }
	
    /**
     * Returns an AppStorage object configured for the current version of Android.
     * The instance is created on the first call and returned on later calls.
     * @param c Context (used for working with the file system)
     * @return The created AppStorage object
     */
    public synchronized static AppStorage getInstance(Context c, StorageLocation location) {
        // API 29 and later use scoped storage, except that test mode keeps legacy storage on API
        // 29 exactly; test mode on API 30 and later is still scoped.
        if (instance == null) {
            int currentApiVersion = Build.VERSION.SDK_INT;
            if (currentApiVersion >= Build.VERSION_CODES.Q && !(TOTALMobileConstants.testMode && currentApiVersion == 29)) {
                instance = ScopedStorage.getInstance(c, location);
            } else {
                instance = LegacyStorage.getInstance(c, location);
            }
            instance.initInternalPath(c);
            instance.configure(c, location);
        }

        return instance;
    }

    /**
     * Returns the currently-configured path.
     * @return path as a string.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns a File object for the AppStorage's object's internal file directory
     * @param context Context (used for working with the file system)
     * @return A File object for the AppStorage internal files directory
     */
    public File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    /**
     * Returns the directory to be used to store the sharedprefs.xml file, which is
     * the app's private file location.
     * @param context Context (used for working with the file system)
     * @return A File object for a directory that can be used for saving shared preferences
     */
    public File getInternalDirectory(Context context) {
        return context.getFilesDir();
    }
    
    public String getInternalPath() {
    	return internalPath;
    }

    /**
     * Returns a value indicating whether we detect the presence of an eMMC directory
     * at a hard coded, assumed location
     * @return true if the eMMC directory was mounted, otherwise false
     */
    boolean isEmmcAvailable() {
        boolean isAvailable = false;

        // If we can't get a StatFs object or no blocks are available, we'll consider
        // it to be unavailable.
        try {
            // StatFs throws when the path can't be read, and that is caught and counted as
            // unavailable.
            StatFs stats = new StatFs("/mnt/emmc");
            if(stats.getAvailableBlocksLong() > 0) {
                isAvailable = true;
            }
        } catch (Throwable t) {

        }

        return isAvailable;
    }

    /**
     * Returns a value indicating whether we detect the presence of an external SD
     * storage card.
     * @return true if the external card is available, otherwise false
     */
    boolean isExternalMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Configures the AppStorage object based on the selected storage preference. If the
     * preferred location isn't available, we fall back to external storage, then eMMC.
     * Internal storage is the last resort.
     * @param c Context (used for working with the file system)
     * @param location Preferred storage location
     */
    void configure(Context c, StorageLocation location) {
        // Config logic to determine if we'll use eMMC or external card
        path = null;
        // Order: the preferred location if its directory resolves, with Internal always resolving;
        // then external, then eMMC, then internal. location is reassigned only locally, so the
        // chosen location isn't recorded anywhere.
        if(location != null
                && location != StorageLocation.Unknown) {
            if(location == StorageLocation.External && getExternalDirectory(c) != null) {
                path = getExternalDirectory(c).getAbsolutePath();
            }
            else if(location == StorageLocation.Emmc && getEmmcDirectory(c) != null) {
                path = getEmmcDirectory(c).getAbsolutePath();
            }
            else if(location == StorageLocation.Internal){
                path = getInternalDirectory(c).getAbsolutePath();
            }
        }
        if(path == null) {
            File externalDirectory = getExternalDirectory(c);
            if(externalDirectory != null) {
                path = externalDirectory.getAbsolutePath();
                location = StorageLocation.External;
            }
            else {
                File emmcDirectory = getEmmcDirectory(c);
                if(emmcDirectory != null) {
                    path = emmcDirectory.getAbsolutePath();
                    location = StorageLocation.Emmc;
                }
                else {
                    path = getInternalDirectory(c).getAbsolutePath();
                    location = StorageLocation.Internal;
                }
            }
        }

        // Creates the folder and any missing parents; the mkdirs result is not checked.
        File localDirectory = new File(path);
        if (!localDirectory.exists()) {
            localDirectory.mkdirs();
        }
    }

    /**
     * Used internally to configure the internal file storage path, the reference
     * point for the shared preferences and settings file that we need to store internally.
     * @param c  Context
     */
    void initInternalPath(Context c) {
        // internalPath becomes "" if no internal directory is returned.
        File directory = getInternalDirectory(c);
        if(directory != null) {
            internalPath = directory.getAbsolutePath();
        }
        else {
            internalPath = "";
        }
    }

    /**
     * Returns a File object for the implemented AppStorage object's external storage card
     * @param context  Context (used for working with the file system)
     * @return A File object for the implemented AppStorage object's external storage card
     */
    abstract File getExternalDirectory(Context context);

    /**
     * Returns a File object for the implemented AppStorage object's eMMC directory at a hard-coded
     * location
     * @param context  Context (used for working with the file system)
     * @return A File object for the implemented AppStorage object's eMMC directory at a hard-coded
     * location
     */
    abstract File getEmmcDirectory(Context context);
}
