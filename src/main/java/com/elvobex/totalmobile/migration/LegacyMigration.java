package com.elvobex.totalmobile.migration;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.properties.AppPropertiesStore;
import com.elvobex.totalmobile.properties.LegacyStorageState;
import com.elvobex.util.AppStorage;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LegacyStorage;
import com.elvobex.util.ScopedStorage;
import com.elvobex.util.StorageLocation;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Moves the legacy storage directory's contents into the scoped storage directory and records the
 * outcome in preferences.
 */
public class LegacyMigration {
    private static final TaggedLogger logger = TaggedLogger.forTag("LegacyMigration");
    /**
     * Singleton built from the first Context passed to getInstance.
     */
    private static LegacyMigration instance = null;

    private AppStorage appDirectory;

    private AppStorage legacyDirectory;
    private AppPropertiesStore preferences;

    /**
     * A null path on either side counts as different.
     */
    private boolean pathsEqual(String path1, String path2) {
        return path1 != null && path2 != null && path1.equals(path2);
    }

    private LegacyMigration(Context c) {
        appDirectory = ScopedStorage.getInstance(c, StorageLocation.Unknown);
        legacyDirectory = LegacyStorage.getInstance(c,  StorageLocation.Unknown);
        preferences = AppPropertiesStore.getInstance(c);
    }

    public static synchronized LegacyMigration getInstance(Context c) {
        if (instance == null) {
            instance = new LegacyMigration(c);
        }
        return instance;
    }


    /**
     * Tests if the legacy directory exists and contains any files.
     *
     * @return Boolean true if the legacy directory has contents.
     */
    private boolean legacyDirHasFiles() {
        // A missing directory, an empty one, or a null list() result all mean nothing to migrate.
        File checkDir = new File(legacyDirectory.getPath());

        if (checkDir.exists()) {
            String[] files = checkDir.list();
            if (files != null && files.length > 0) {
                return true;
            }
        }

        return false;
    }

    private boolean directoriesDiffer() {
        return !pathsEqual(this.legacyDirectory.getPath(), this.appDirectory.getPath());
    }

    /**
     * Migrates the contents of the legacy app storage directory into its new home as a scoped storage directory.
     *
     * @return True if the directories end up identical (either because they are the same, or because we were successful in migrating).
     * False if we were unable to migrate successfully.
     */
    private boolean migrateAppDirectory() {

        boolean result = false;

        // Identical paths count as success without touching any files.
        if (pathsEqual(this.legacyDirectory.getPath(), this.appDirectory.getPath())) {
            if (logger.isLoggable(Log.INFO)) {
                logger.info("migrateAppDirectory: App directories are the same. Not moving contents.");
            }
            return true;
        }

        // Decides whether a cheap rename is tried before copy-and-delete.
        boolean sameVolume = sameVolume(this.legacyDirectory.getPath(), this.appDirectory.getPath());

        File legacyDir = new File(this.legacyDirectory.getPath());
        File newDir = new File(this.appDirectory.getPath());

        // At most 3 attempts, 500 ms apart. After the loop attempt is one past the last try, hence
        // attempt - 1 below. Success on the first try leaves attempt at 2 and logs "#1".
        int attempt = 1;
        for (; !result && attempt <= 3; attempt++) {
            if (attempt > 1) {
                if (logger.isLoggable(Log.INFO)) {
                    logger.info("migrateAppDirectory: Beginning attempt #" + attempt + ".");
                }
            }

            try {
                // deleteSource false keeps the top-level legacy directory. Nested directories are
                // deleted once emptied. A retry walks only what is left, and existing targets
                // count as already moved.
                result = this.moveDirectory(legacyDir, newDir, sameVolume, false);
            } catch (Throwable e) {
                logger.errorWithThrowable("LegacyMigration", "migrateAppDirectory: Error migrating legacy files, attempt #" + attempt + ".", e);
            }

            if (attempt > 1) {
                if (logger.isLoggable(Log.INFO)) {
                    logger.info("migrateAppDirectory: Attempt #" + attempt + " ended.");
                }
            }

            if (!result) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
            }
        }

        if (!result) {
            logger.warn("migrateAppDirectory: Did not complete after " + (attempt - 1) + " attempts.");
        }
        else {
            if (logger.isLoggable(Log.INFO)) {
                logger.info("migrateAppDirectory: Completed on attempt #" + (attempt - 1) + ".");
            }
        }

        return result;
    }

    /**
     * Moves the contents of a directory to another location.
     *
     * @param srcDir        Source directory.
     * @param tgtDir        Target location.
     * @param sameVolume    Are they in the same filesystem volume?
     * @param deleteSource  Should the source directory and its contents be deleted once they are moved?
     * @return              Directory moved successfully?  (May be partially successful if error is thrown).
     */
    private boolean moveDirectory(File srcDir, File tgtDir, boolean sameVolume, boolean deleteSource) {
        boolean result = true;

        if (!srcDir.isDirectory()) {
            return moveFile(srcDir, tgtDir, sameVolume);
        }

        if (!tgtDir.exists()) {
            tgtDir.mkdirs();
        }

        File[] files = srcDir.listFiles();
        if (files != null) {
            if (logger.isLoggable(Log.INFO)) {
                logger.info("moveDirectory: Moving " + srcDir.getAbsolutePath() + " to " + tgtDir.getAbsolutePath());
            }

            // Try to move the files
            for (File subfile : files) {
                File subdest = new File(tgtDir, subfile.getName());
                // &= keeps moving the remaining entries after a failure, but any single failure
                // makes the whole result false.
                result &= this.moveDirectory(subfile, subdest, sameVolume, true);
            }
            // A directory is removed only when every child moved. delete() also fails on a
            // non-empty directory.
            if (result && deleteSource) {
                result &= srcDir.delete();
            }
        }

        if (result) {
            if (logger.isLoggable(Log.INFO)) {
                logger.info("moveDirectory: Moved " + srcDir.getAbsolutePath() + " to " + tgtDir.getAbsolutePath());
            }
        }

        return result;
    }

    /**
     * Moves a file to another location.
     *
     * @param source            File to move.
     * @param target            Target to place the file at.
     * @param sameFileSystem    Are they in the same filesystem volume?
     * @return                  True if the file moves or the target file already exists, false if a failure occurs while moving the file.
     */
    private boolean moveFile(File source, File target, boolean sameFileSystem) {
        if (source.isDirectory()) {
            return false;
        }
        // Qwerty.txt is never moved: it is left in place and counts as success. In the top-level
        // legacy directory, which is never deleted, it does not fail the move; a nested directory
        // holding it stays non-empty, so that directory's delete, and with it its move, fails.
        if ("Qwerty.txt".equalsIgnoreCase(source.getName())) {
            return true;
        }

        if (target.exists()) {
            // An existing target counts as already moved
            return true;
        }

        boolean result = false;

        if (sameFileSystem) {
            // Rename is tried only on the same volume. If it fails, copy-and-delete follows.
            result = renameFile(source, target);
            if (result) {
                return true;
            }
        }

        result = FileUtil.copyFile(source, target);

        if (result) {
            // If the copy succeeds but delete fails, this returns false. A later attempt finds the
            // target present and returns true.
            result = source.delete();
        }

        return result;
    }

    /**
     * renameTo reports most failures by returning false. The exceptions caught here are logged at
     * debug level only.
     */
    private boolean renameFile(File file, File dest) {
        try {
            if (file.renameTo(dest)) {
                if (logger.isLoggable(Log.DEBUG)) {
                    logger.debug("renameTo: Renamed " + file.getAbsolutePath() + " to " + dest.getAbsolutePath() + ".");
                }
                return true;
            }
        } catch (NullPointerException npe) {
            if (logger.isLoggable(Log.DEBUG)) {
                logger.debug("renameTo: Failed on " + file.getAbsolutePath() + " to " + dest.getAbsolutePath() + ". Exception[" + npe.getMessage() + "]");
            }
        } catch (SecurityException se) {
            if (logger.isLoggable(Log.DEBUG)) {
                logger.debug("renameTo: Failed on " + file.getAbsolutePath() + " to " + dest.getAbsolutePath() + ". Exception[" + se.getMessage() + "]");
            }
        }
        return false;
    }

    /**
     * Compares to see if the two paths are within the same volume/filesystem.
     *
     * @param p1 Path one.
     * @param p2 Path two.
     * @return Boolean true if they are probably on the same volume.
     */
    private boolean sameVolume(String p1, String p2) {
        // Any /mnt/ and / on the front need to be trimmed before comparing
        p1 = p1.replaceAll("^(/mnt/|/)", "");
        // Example: "/mnt/sdcard/a" and "/sdcard/b" both yield volume "sdcard".
        // "/storage/emulated/0/x" yields "storage". A path with no separator after trimming gives
        // false.
        p2 = p2.replaceAll("^(/mnt/|/)", "");
        int p1End, p2End;
        boolean sameVolume = false;

        String pathSep = File.separator;

        // Locate the end of the first part of the path (which represents the volume name)
        p1End = p1.indexOf(pathSep);
        if (p1End >= 0) {

            p2End = p2.indexOf(pathSep);

            if (p2End > 0) {

                String p1Vol = p1.substring(0, p1End);
                String p2Vol = p2.substring(0, p2End);

                sameVolume = p1Vol.equals(p2Vol);
            }
        }

        return sameVolume;
    }

    /**
     * Runs the migration and saves the completion state to preferences.
     *
     * @return True if the destination directories are set equivalently (i.e. either both are already the same, or we successfully moved all legacy files).
     */
    public boolean runMigration() {
        boolean success = this.migrateAppDirectory();

        // The state is written whatever the outcome. isMigrationNeeded returns false for any state
        // but No_Action, so a failed run is not offered again by that check.
        this.preferences.setLegacyStorageState(success ? LegacyStorageState.Successful : LegacyStorageState.Failed);
        Date now = Calendar.getInstance().getTime();
        this.preferences.setLegacyStorageTime(now);

        return success;
    }

    public boolean isMigrationNeeded() {
        // Test mode never migrates.
        if (TOTALMobileConstants.testMode) {
            return false;
        }

        // Migration applies only on Android 10 (Q) and later, before any recorded outcome, and
        // when the two directories differ.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !LegacyStorageState.No_Action.equals(this.preferences.getLegacyStorageState()) || !this.directoriesDiffer()) {
            return false;
        }

        return this.legacyDirHasFiles();
    }
}
