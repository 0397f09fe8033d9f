/*
 * Keeps the local QuickLists directory in step with QuickList archives in the cloud file list, and
 * uploads local changes. startSync picks the cloud entries whose path starts with .quicklist- and
 * resolves inside the temp directory. It runs the task when there are any such entries or when a
 * local delta file exists. In the background, the master archive and then each delta newer than
 * the last QuickList sync date are downloaded and unzipped into the QuickLists directory. The
 * local delta is then uploaded, and the newest modified time seen becomes the new sync date. A
 * failed download returns before the sync date is saved, so the next run tries again.
 */
package com.elvobex.totalmobile.sync.total;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.QuickList;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.PathType;
import com.elvobex.util.UnZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs QuickLists with the cloud.
 */
public class QuickListSyncTask extends AsyncTask<Void, Void, Void>
{

    //region Member Data

    private static final TaggedLogger log = TaggedLogger.forTag("QuickListSync");

    /**
     * Cloud entries chosen by startSync; sorted in place by modified time at the start of
     * doInBackground.
     */
    private List<QuickListEntry> entries;

    /**
     * Passed on to extractArchive and to the download tasks.
     */
    private Context context;

    //endregion

    //region Lifecycle

    private QuickListSyncTask(Context context, List<QuickListEntry> entries)
    {
        this.entries = entries;
        this.context = context;
    }

    //endregion

    //region Public Methods

    public static boolean extractArchive(Context context, File zipFile, File targetDirectory)
    {
        if (log.isLoggable(Log.DEBUG))
            log.debug("extract: " + zipFile.getName());

        // Creates the target, including any parent directories, so callers may pass a directory
        // that does not exist yet.
        if (!targetDirectory.exists())
            targetDirectory.mkdirs();

        try
        {
            UnZip unZip = new UnZip(new FileInputStream(zipFile), targetDirectory.getAbsolutePath());
            unZip.setEntryCase(UnZip.EntryCase.Upper);
            unZip.extract();
        }
        catch (Throwable t)
        {
            // Any error, including an unreadable zip file, is logged and reported as false instead
            // of being thrown.
            log.errorWithThrowable("extract", "Error unzipping QuickLists: ", t);
            return false;
        }

        return true;
    }

    public static boolean isQuickListPath(String path)
    {
        // matches requires the whole string to fit, so this works as a prefix test:
        // .quicklist-delta1.zip matches, while sub/.quicklist-x does not.
        return path.matches("\\.quicklist-.*");
    }

    /**
     * Starts sync of QuickLists if one or more of the files in the
     * cloud file list has file path starting with '.quicklist-',
     * or if a local delta exists.
     *
     * @param context Context to use.
     * @param cloudFileData Cloud file list.
     */
    public static void startSync(Context context, JSONArray cloudFileData)
    {
        List<QuickListEntry> entries = new ArrayList<>();
        JSONObject fileEntry;
        for (int i = 0; i < cloudFileData.length(); i++)
        {
            try
            {
                fileEntry = cloudFileData.getJSONObject(i);
                if (!isQuickListPath(fileEntry.getString("path")))
                    continue;
                // The download tasks save each entry under the temp directory plus its cloud path,
                // so a path such as ../x that resolves outside the temp directory is rejected
                // here.
                if (!isInTempDirectory(fileEntry.getString("path")))
                {
                    log.errorIn("runQuickListSync", "Bad list entry path");
                    continue;
                }
                // QuickListEntry parses the path and modified date; a missing key throws, and the
                // catch below logs the entry and skips it.
                entries.add(new QuickListEntry(fileEntry));
            }
            catch (Throwable t)
            {
                log.errorWithThrowable("runQuickListSync", "Bad list entry", t);
            }
        }

        // A local delta alone is enough, so local edits are uploaded even when the cloud list
        // holds no QuickList files.
        if ((entries.size() > 0) || QuickList.getDeltaFile().exists())
        {
            QuickListSyncTask task = new QuickListSyncTask(context, entries);
            task.execute();
        }
    }

    //endregion

    //region Overrides AsyncTask

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            // Ascending order of modified time, so the deltas are downloaded and extracted oldest
            // first.
            Collections.sort(entries, new QuickListComparator());

            long qlSyncDate = TOTALMobilePreferences.getPreferences().getLastQlSync();
            // Tracks the newest modified time seen; it is stored at the end only if it differs
            // from the starting sync date.
            long latestModified = qlSyncDate;

            if (log.isLoggable(Log.DEBUG))
            {
                log.debug("Last QLSyncDate=" + DateUtils.formatHttpDate(qlSyncDate));
                log.debug("Cloud QL files: " + entries.size() + ", localDelta=" + QuickList.getDeltaFile().exists());
            }

            // See if we need the master
            QuickListEntry master = findMasterEntry();
            FileDownloadTask task;
            // The master is fetched only when its cloud modified time is after the last sync, for
            // example a last sync of 100 and a master dated 150.
            if ((master != null) && (master.modified > qlSyncDate))
            {
                // Download the master
                if (log.isLoggable(Log.DEBUG))
                    log.debug("Download new master");

                task = new MasterDownloadTask(
                        context,
                        master.path);
                task.execute();
                // execute starts the download and get blocks this background thread for its
                // integer result; anything other than 0 returns without touching the saved sync
                // date.
                if (task.get() != 0)
                {
                    // Abort sync
                    log.errorIn("DownloadMaster", "ABORT: Download master failed");
                    return null;
                }

                // Uses the date that verifyDownload recorded, not the value from the cloud list.
                latestModified = ((MasterDownloadTask) task).getModifiedTime();
            }

            for (QuickListEntry entry : entries)
            {
                // Only delta archives are processed in this loop; the master was handled above.
                if (!entry.path.matches("\\.quicklist-delta.*"))
                    continue;

                // if this is a delta file, check modified date and download delta if server is later
                if (entry.modified > qlSyncDate)
                {
                    if (log.isLoggable(Log.DEBUG))
                        log.debug("Download delta: " + entry.path);

                    task = new DeltaDownloadTask(context, entry.path);
                    task.execute();
                    if (task.get() != 0)
                    {
                        // Abort sync
                        log.errorIn("DownloadDelta", "ABORT: Download delta failed: " + entry.path);
                        return null;
                    }

                    // Keeps the maximum: with a master at 150 and deltas at 160 and 180,
                    // latestModified ends at 180.
                    if (((DeltaDownloadTask) task).getModifiedTime() > latestModified)
                        latestModified = ((DeltaDownloadTask) task).getModifiedTime();
                }
            }

            // Now handle delta upload if a local delta exists
            File deltaFile = QuickList.getDeltaFile();
            if (deltaFile.exists())
            {
                String deltaFileName = deltaFile.getName();

                // The delta is moved aside under a .tmp name; a stale .tmp left by an earlier run
                // is deleted first so the rename can succeed.
                File tempDelta = new File(deltaFile.getAbsolutePath() + ".tmp");
                if (tempDelta.exists())
                    //noinspection ResultOfMethodCallIgnored
                    tempDelta.delete();

                // If the rename fails, the delta stays where it is and is tried again on a later
                // sync.
                if (!deltaFile.renameTo(tempDelta))
                {
                    log.errorIn("UploadDelta", "Unable to rename local delta, cannot upload now.  Attempt will be made again next check.");
                }
                else
                {
                    // When newer cloud archives were just extracted, the local delta is unzipped
                    // again on top of them, so its files are the last ones written.
                    if (latestModified > qlSyncDate)
                    {
                        if (log.isLoggable(Log.DEBUG))
                            log.debug("Re-extract local delta");

                        File qlBase = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
                        extractArchive(context, tempDelta, qlBase);
                    }

                    if (log.isLoggable(Log.INFO))
                        log.info("Upload local delta");
                    FileUploadTask uploadTask = new FileUploadTask(tempDelta, null);
                    // Uploads under the original delta name, not the .tmp name, with overwrite
                    // turned off.
                    uploadTask.setFileName(deltaFileName);
                    uploadTask.setOverwrite(false);
                    uploadTask.setSendLastModified(false);
                    uploadTask.execute();
                    if (uploadTask.get() != 0)
                    {
                        log.errorIn("UploadDelta", "Upload of local delta failed.  Attempt will be made again next check.");
                        // Restores the delta name so the next sync finds the file and uploads it
                        // again.
                        tempDelta.renameTo(new File(tempDelta.getParent(), deltaFileName));
                    }
                    else
                    {
                        JSONObject json = uploadTask.getResponse();

                        // See if the server modified date is later
                        long serverModified = DateUtils.parseHttpDate(json.getString("modified"));
                        // Raising the sync date to the server's date for the upload means that, on
                        // the next run, this delta does not look newer than the last sync and is
                        // not downloaded back.
                        if (serverModified > latestModified)
                            latestModified = serverModified;

                        //noinspection ResultOfMethodCallIgnored
                        tempDelta.delete();
                        if (log.isLoggable(Log.DEBUG))
                            log.debug("Local delta is latest QL Sync Date");
                    }
                }
            }

            // Left unchanged when nothing newer arrived and nothing was uploaded.
            if (latestModified != qlSyncDate)
            {
                if (log.isLoggable(Log.INFO))
                    log.info("New QLSyncDate = " + DateUtils.formatHttpDate(latestModified));

                TOTALMobilePreferences.getPreferences().setLastQlSync(latestModified);
            }

        }
        catch (Throwable t)
        {
            // Any failure, including a JSON or date parse error in the upload reply, is logged,
            // and the sync date is not saved on that run.
            log.exception("QL Sync failed", t);
        }

        return null;
    }

    //endregion

    //region Private Methods

    private static boolean isInTempDirectory(String cloudPath)
        throws IOException
    {
        String tempDir = FilePaths.getDirectory(PathType.TempDirectory);
        // Canonical paths resolve .. segments and symbolic links before the comparison.
        String basePath = new File(tempDir).getCanonicalPath();
        String targetPath = new File(tempDir, cloudPath).getCanonicalPath();
        // Appending the separator rejects the temp directory itself and a sibling such as /t2 when
        // the base is /t; for example, .quicklist-m.zip gives /t/.quicklist-m.zip, which passes.
        return targetPath.startsWith(basePath + File.separator);
    }

    private QuickListEntry findMasterEntry()
    {
        // Returns the first matching entry, or null when the cloud list holds no master.
        for (QuickListEntry entry : entries)
            if (entry.path.matches(".quicklist-master.zip"))
                return entry;

        return null;
    }

    //endregion

    //region Class QuickListEntry

    private static class QuickListEntry
    {
        public String path;
        public long modified;

        public QuickListEntry(JSONObject json)
            throws JSONException
        {
            this.path = json.getString("path");
            // The cloud modified date is parsed as an HTTP date into a long that can be compared
            // with the stored sync date.
            this.modified = DateUtils.parseHttpDate(json.getString("modified"));
        }
    }

    //endregion

    //region Class QuickListComparator

    private static class QuickListComparator implements Comparator<QuickListEntry>
    {
        @Override
        public int compare(QuickListEntry l, QuickListEntry r)
        {
            return (l.modified > r.modified) ? 1 : -1;
        }
    }

    //endregion

    //region Class MasterDownloadTask

    private static class MasterDownloadTask extends FileDownloadTask
    {
        /**
         * Set in verifyDownload and read by doInBackground through getModifiedTime once the task
         * has finished.
         */
        long modifiedTime;
        Context context;

        public MasterDownloadTask(Context context, String cloudPath)
        {
            // Downloads to the temp directory plus the cloud path, which startSync has checked
            // stays inside that directory.
            super(cloudPath, new File(FilePaths.getDirectory(PathType.TempDirectory), cloudPath), null);
            this.context = context;
        }

        @Override
        protected int verifyDownload(File localMaster, long modifiedDate)
        {
            if (log.isLoggable(Log.DEBUG))
                log.debug("DownloadMaster.processFile");

            modifiedTime = modifiedDate;

            File qlBase = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
            // Extracting into a fresh temp QuickLists folder first means a bad archive fails
            // before anything in the real QuickLists directory is touched.
            File tempBase = new File(FilePaths.getDirectory(PathType.TempDirectory), "QuickLists");
            if (tempBase.exists())
                FileUtil.deleteRecursively(tempBase);
            tempBase.mkdirs();
            if (!extractArchive(context, localMaster, tempBase))
            {
                // Fail, and do nothing else -- there is probably an invalid file
                //noinspection ResultOfMethodCallIgnored
                localMaster.delete();
                // -6 marks an archive that could not be extracted; the downloaded zip is removed
                // on both the failure and the success path.
                return -6;
            }

            // Only after a full extraction are the files copied over the QuickLists directory; the
            // temp copy is cleared afterwards.
            FileUtil.copyRecursively(tempBase, qlBase);
            FileUtil.deleteRecursively(tempBase);
            //noinspection ResultOfMethodCallIgnored
            localMaster.delete();
            return 0;
        }

        public long getModifiedTime()
        {
            return modifiedTime;
        }
    }

    //endregion

    //region Class DeltaDownloadTask

    private static class DeltaDownloadTask extends FileDownloadTask
    {
        long modifiedTime;
        Context context;

        public DeltaDownloadTask(Context context, String cloudPath)
        {
            super(cloudPath, new File(FilePaths.getDirectory(PathType.TempDirectory), cloudPath), null);
            this.context = context;
        }

        @Override
        protected int verifyDownload(File localDelta, long modifiedDate)
        {
            // Records the date for getModifiedTime before extracting.
            modifiedTime = modifiedDate;

            File qlBase = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
            // Deltas are unzipped straight into the QuickLists directory, without the temp staging
            // used for the master.
            boolean success = extractArchive(context, localDelta, qlBase);
            //noinspection ResultOfMethodCallIgnored
            localDelta.delete();
            // The downloaded zip is deleted whether or not extraction worked; the result is 0 on
            // success and -6 on failure.
            return success ? 0 : -6;
        }

        public long getModifiedTime()
        {
            return modifiedTime;
        }
    }

    //endregion

}
