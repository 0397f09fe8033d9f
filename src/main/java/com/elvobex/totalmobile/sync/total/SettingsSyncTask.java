/*
 * Syncs settings files in both directions between the cloud .settings folder and the device. start
 * keeps the cloud entries whose path starts with .settings\ and collects the local candidates:
 * existing layout critical files, preferences.android.json if present, and two sketcher label
 * files. doInBackground first downloads, through the temp directory, each cloud file that is newer
 * than its local copy, and imports the preferences when that file arrives. It then starts an
 * upload to .settings for each local file that has no cloud entry or is newer than its entry.
 * Preferences are dated by the stored last-change time, other files by their modification time.
 */
package com.elvobex.totalmobile.sync.total;

import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.CriticalMap;
import com.elvobex.model.Layout;
import com.elvobex.model.LayoutManager;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSyncTask extends AsyncTask<Void, Void, Void>
{

    //region Member Data

    private static final TaggedLogger log = TaggedLogger.forTag("SettingsSync");

    /**
     * Cloud entries under .settings; read by both the download pass and the upload pass.
     */
    private ArrayList<JSONObject> settingsEntries;

    /**
     * Local files to compare; a listed file need not exist, since the label files are added
     * without a check.
     */
    private ArrayList<File> localFiles;

    //endregion

    //region Lifecycle

    public SettingsSyncTask(ArrayList<JSONObject> settingsEntries, ArrayList<File> localFiles)
    {
        this.settingsEntries = settingsEntries;
        this.localFiles = localFiles;
    }

    //endregion

    //region Private Methods

    private static JSONObject findEntryByName(String name, ArrayList<JSONObject> list)
    {
        // An empty name or a null or empty list returns null, which the upload pass treats as
        // having no cloud copy.
        if (LangUtils.isEmpty(name) || (list == null) || (list.size() == 0))
            return null;

        for (JSONObject entry : list)
        {
            try
            {
                // Compares exact file names; an entry without a path is printed and skipped.
                if (LangUtils.stringsEqual(
                        name,
                        FileUtil.getFileNameWithSeparator(entry.getString("path"), true)))
                    return entry;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static ArrayList<String> getLayoutFilePaths()
    {
        ArrayList<String> layoutFiles = new ArrayList<>();
        // A null layout list gives an empty result, and layouts without a critical path are left
        // out.
        List<Layout> layoutList = LayoutManager.loadLayouts();
        if (layoutList != null)
        {
            for (Layout layout : layoutList)
            {
                String filePath = CriticalMap.getSettingsCriticalPath(layout);
                if (!LangUtils.isEmpty(filePath))
                    layoutFiles.add(filePath);
            }
        }

        return layoutFiles;
    }

    private static boolean isPlainFileName(String name)
    {
        // Accepts only a bare name: a/b.xml fails because getName returns b.xml, and . and .. are
        // refused, so the name cannot leave the settings or temp directory when joined to it.
        return !LangUtils.isEmpty(name)
                && name.equals(new File(name).getName())
                && !name.equals(".")
                && !name.equals("..");
    }

    private File resolveLocalFile(String fileName, List<File> localFiles)
    {
        for (File file : localFiles)
        {
            // Matches without regard to case, so a cloud PREFERENCES.ANDROID.JSON maps to the
            // local preferences.android.json.
            if (file.getName().equalsIgnoreCase(fileName))
                return file;
        }

        // Can't find one, assume it's new, create a File
        return new File(FilePaths.getDirectory(PathType.SettingsDirectory), fileName);
    }

    //endregion

    //region Public Methods

    public static ArrayList<File> collectLocalFiles()
    {
        ArrayList<File> files = new ArrayList<>();

        // Add layouts
        ArrayList<String> layoutPaths = getLayoutFilePaths();
        if (layoutPaths != null)
        {
            for (String filePath : layoutPaths)
            {
                File file = new File(filePath);
                // Only layout files that exist on disk are included.
                if (file.exists())
                    files.add(file);
            }
        }

        // Add preferences.android.json
        File prefsFile = getPreferencesFile();
        if (prefsFile.exists())
            files.add(prefsFile);

        // Add other files
        files.add(new File(
                FilePaths.getDirectory(PathType.SketcherDirectory),
                "DefaultLabels.xml"));
        // Both label files are listed whether or not they exist on disk.
        files.add(new File(
                FilePaths.getDirectory(PathType.SketcherDirectory),
                "UserSketchLabels.xml"));

        return files;
    }

    private static File getPreferencesFile()
    {
        return new File(FilePaths.getDirectory(PathType.SettingsDirectory), "preferences.android.json");
    }

    private static ArrayList<JSONObject> filterSettingsEntries(JSONArray list)
    {
        ArrayList<JSONObject> settingsFiles = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
        {
            try
            {
                JSONObject fileEntry = list.getJSONObject(i);
                // Requires a backslash after .settings; a path written with a forward slash is not
                // selected.
                if (fileEntry.getString("path").startsWith(".settings\\"))
                    settingsFiles.add(fileEntry);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return settingsFiles;
    }

    /**
     * Returns the task after it has already been started.
     */
    public static SettingsSyncTask start(JSONArray fileInfoArray)
    {
        SettingsSyncTask task = new SettingsSyncTask(
                filterSettingsEntries(fileInfoArray),
                collectLocalFiles());
        task.execute();
        return task;
    }

    //endregion

    //region Overrides AsyncTask

    @Override
    protected Void doInBackground(Void... params)
    {

        JSONObject entry;
        String fileName;
        if (settingsEntries != null)
        {
            // From cloud to local
            for (JSONObject fileObj : settingsEntries)
            {
                // Each entry is handled in its own try block, so a failure is printed and the loop
                // moves on to the next entry.
                try
                {
                    entry = fileObj;
                    fileName = FileUtil.getFileNameWithSeparator(entry.getString("path"), true);
                    if (!isPlainFileName(fileName))
                        continue;

                    File localFile = resolveLocalFile(fileName, localFiles);
                    boolean isPrefs = fileName.equalsIgnoreCase("preferences.android.json");
                    long cloudFileDate = DateUtils.parseHttpDate(entry.getString("modified"));
                    // Preferences are dated by the stored last-change time, not by the file's
                    // modification time.
                    long localFileDate = (isPrefs)
                            ? TOTALMobilePreferences.getPreferences().getLastPreferencesChange()
                            : localFile.lastModified();

                    // A tie goes to the local copy: cloud 200 with local 200 is skipped, while
                    // cloud 200 with local 150 is downloaded; a missing local file is always
                    // downloaded.
                    if (localFile.exists() && (localFileDate >= cloudFileDate))
                        continue;

                    // Downloads to the temp directory under the same bare name and copies only on
                    // success, so a failed download leaves the local file as it was.
                    File tempFile = new File(FilePaths.getDirectory(PathType.TempDirectory), fileName);
                    FileDownloadTask task = new FileDownloadTask(entry.getString("path"), tempFile, null);
                    task.execute();
                    // get blocks until the download task ends; only 0 counts as success.
                    Integer result = task.get();
                    if (result == 0)
                    {
                        FileUtil.copyFile(tempFile, localFile);

                        if (isPrefs)
                        {
                            // After import, the stored change date is set to the cloud date. The
                            // upload pass reads that date afterwards, sees equal dates and does
                            // not send the file back.
                            TOTALMobilePreferences.getPreferences().importPreferencesFrom(localFile);
                            TOTALMobilePreferences.getPreferences().setLastPreferencesChange(cloudFileDate);
                        }
                    }
                }
                catch (Throwable t)
                {
                    //noinspection ThrowablePrintedToSystemOut
                    t.printStackTrace();
                }
            }
        }

        // Find if local file is newer or needs to be uploaded
        if (localFiles != null)
        {
            FileUploadTask task;
            boolean isPrefs;
            boolean upload;
            long cloudFileDate = 0;
            long prefsFileDate = TOTALMobilePreferences.getPreferences().getLastPreferencesChange();
            for (File localFile : localFiles)
            {
                // Defaults to uploading, so a local file with no matching cloud entry is sent.
                upload = true;
                isPrefs = false;
                entry = findEntryByName(localFile.getName(), settingsEntries);
                if (entry != null)
                {
                    try
                    {
                        cloudFileDate = DateUtils.parseHttpDate(entry.getString("modified"));
                        isPrefs = LangUtils.stringsEqual(
                                localFile.getName(),
                                "preferences.android.json");
                        // Preferences upload when the stored change date is later than the cloud
                        // date; other files upload when their modification time is later, for
                        // example cloud 200 and local 250.
                        upload = isPrefs
                                ? (prefsFileDate > cloudFileDate)
                                : (cloudFileDate < localFile.lastModified());
                    }
                    catch (JSONException e)
                    {
                        //noinspection ThrowablePrintedToSystemOut
                        e.printStackTrace();
                        // An unreadable cloud date stops the upload for that file.
                        upload = false;
                    }
                }

                if (upload)
                {
                    // Uploads go into the .settings directory with overwrite turned on.
                    task = new FileUploadTask(localFile, null);
                    task.setDirectory(".settings");
                    if (isPrefs)
                        // Send last modified date
                        task.onProgress(prefsFileDate);
                    task.setOverwrite(true);
                    // The upload is started but not awaited, and its result is not checked here.
                    task.execute();
                }
            }
        }

        return null;
    }

    //endregion

}
