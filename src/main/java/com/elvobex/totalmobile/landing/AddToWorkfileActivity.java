/*
 * Receives files shared from other apps and copies them into the workfile of a local file the user
 * picks from a list. onCreate turns each shared Uri into a File, using its path, a resolved real
 * path or a temporary copy. It keeps only temporary copies and files outside the app's data
 * directory in pendingFiles, and finishes when none are left. If the workfile feature is enabled,
 * a tap on a list entry starts AddFilesTask on pendingFiles, and the task finishes the activity
 * when done. Temporary copies are tracked in tempFiles, so they get generic names in the workfile
 * and are deleted in onDestroy.
 */
package com.elvobex.totalmobile.landing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.model.WorkFiles;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.FileItemList;
import com.elvobex.util.FileUtil;
import com.elvobex.util.ImageTools;
import com.elvobex.util.TempFiles;
import com.elvobex.analytics.Analytics;
import com.elvobex.analytics.Analytics.AnalyticsParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class AddToWorkfileActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final TaggedLogger logger = TaggedLogger.forTag("AddToWorkfileActivity");

    private FileItemAdapter adapter;
    /**
     * The same list the adapter shows, so list positions from onItemClick index it directly.
     */
    private FileItemList fileList;
    private ArrayList<File> pendingFiles = new ArrayList<>();
    /**
     * Files copied out of content Uris. Membership here decides both how they are named in the
     * workfile and whether onDestroy deletes them.
     */
    private ArrayList<File> tempFiles = new ArrayList<>();

    /**
     * Copies files off the UI thread behind a progress dialog. The activity finishes when the task
     * ends, whatever the result, unless it was destroyed meanwhile.
     */
    private class AddFilesTask extends AsyncTask<File, Integer, Boolean> {

        private FileItem item;
        private ProgressDialog progressDialog;

        public AddFilesTask(FileItem item) {
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(File... files) {
            // The file counts as active when its report description matches the item's
            // description; its open TotalXML instance is then reused instead of opening a second
            // one.
            boolean isActiveFile = (TotalXML.getActiveInstance() != null &&
                    TotalXML.getActiveInstance().getReportDescription().equals(item.getDescription()));

            TotalXML xml = null;

            if (isActiveFile) {
                xml = TotalXML.getActiveInstance();
            }
            else {
                try {
                    xml = TotalXML.open(item.getDescription(), true);
                } catch (Throwable th) {
                    logger.errorWithThrowable("addFilesToWorkFile", "Failed to create TotalXML", th);
                    // Nothing is copied when the file cannot be opened.
                    return false;
                }
            }

            try {
                WorkFiles workfile = xml.getWorkfile();
                for (File source : files) {
                    if (source != null && source.exists()) {
                        File dest;
                        // Temporary copies carry a random suffix in their name, so they are stored
                        // as "Workfile Image.<ext>" or "Workfile Document.<ext>" instead; other
                        // files keep their own names.
                        if (tempFiles.contains(source)) {
                            // Temporary copies get a generic name chosen by their extension
                            String ext = FileUtil.getExtension(source.getName());
                            if (ImageTools.isImageFile(ext)) {
                                dest = new File(workfile.getWorkFileDirectory(), "Workfile Image." + ext);
                            }
                            else {
                                dest = new File(workfile.getWorkFileDirectory(), "Workfile Document." + ext);
                            }
                        }
                        else {
                            dest = new File(workfile.getWorkFileDirectory(), source.getName());
                        }

                        // A name already taken in the workfile directory is swapped for one that
                        // FileUtil.nextAvailableFile supplies, so the copy goes under a different
                        // name.
                        if (dest.exists()) {
                            dest = FileUtil.nextAvailableFile(dest);
                        }
                        // Only a successful copy is logged to analytics, with the extension as
                        // file_type, and registered in the workfile; a failed copy is skipped
                        // without notice.
                        boolean copyResult = workfile.copyWorkFile(source, dest.getName());
                        if(copyResult) {
                            AnalyticsParams params = new AnalyticsParams();
                            params.put("file_type",FileUtil.getExtension(dest.getName()));
                            Analytics.logEvent("workfile_add_file", params.build());

                            workfile.addNewWorkFile(null, dest.getName());
                        }
                    }
                }
            }
            catch (Throwable th) {
                // An exception stops the remaining files, but the flush below still runs for those
                // already added.
                logger.errorWithThrowable("addFilesToWorkFile", "Failed to copy all files to workfile", th);
            }

            // A file this task opened is saved and closed here; the active instance is left open
            // for its owner.
            if (!isActiveFile) {
                xml.fullFlushAndSave(true);
                xml.close();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A recreated activity has dropped this one's dialog window and is shown in its place.
            if (isDestroyed()) return;
            progressDialog.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            // An indeterminate dialog is shown on the UI thread before the copy starts;
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(AddToWorkfileActivity.this, "Add Files to Workfile",
                    "Adding files...", true);
        }
    }

    private void startCopy(FileItem item) {
        if (pendingFiles == null)
            return;

        // Passes a snapshot of pendingFiles; each call starts a new task.
        new AddFilesTask(item).execute(pendingFiles.toArray(new File[0]));
    }

    private void initList() {
        ListView workList = (ListView) findViewById(R.id.file_list);
        if (workList != null) {
            workList.setAdapter(adapter);
            workList.setOnItemClickListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A share can start the process here, before the landing screen has set up the app.
        ((TOTALMobileApplication) getApplication()).initialize();

        setContentView(R.layout.workfile_add_main);

        fileList = FileItemList.getLocalFileList(true);

        adapter = new FileItemAdapter(this, fileList);
        adapter.setListMode(true);

        Intent intent = getIntent();
        if (intent == null) {
            // finish() only schedules the close, so without a return initList still runs.
            finish();
        }
        else {
            Bundle extras = intent.getExtras();


            ArrayList<Parcelable> parcels = new ArrayList<>();

            // Only send and send-multiple actions supply streams; any other action leaves parcels
            // empty, and the activity finishes below.
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                parcels.addAll(extras.getParcelableArrayList(Intent.EXTRA_STREAM));
            }
            else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                parcels.add(extras.getParcelable(Intent.EXTRA_STREAM));
            }

            File file = null;
            for (Parcelable parcel : parcels) {
                if (parcel instanceof Uri) {
                    Uri uri = (Uri) parcel;
                    if (uri != null) {

                        // Treats the Uri path as a file path; the branch below handles a path that
                        // does not exist.
                        file = new File(uri.getPath());
                        // The Uri path is not a readable file: resolve it, or copy it to a temp file
                        if (!file.exists()) {
                            String realPath = FileUtil.getRealPathFromUri(this, uri);
                            if (realPath != null) {
                                file = new File(realPath);
                            }
                            else {
                                // The random suffix keeps the names of temporary copies from
                                // colliding.
                                file = TempFiles.createTempFileFromUri(this, uri, "_ " + UUID.randomUUID().toString());
                                tempFiles.add(file);
                            }
                        }
                    }
                    // Temporary copies are always kept; other files are kept only when they lie
                    // outside the app's data directory, so a file under dataDir/files is dropped.
                    if (file != null && file.exists() &&
                            (tempFiles.contains(file) || !isInAppDataDir(file))) {
                        pendingFiles.add(file);
                    }
                }
            }

            if (pendingFiles.isEmpty()) {
                finish();
                return;
            }
        }

        initList();
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments cannot hide a file's real
     * location. The separator suffix keeps a sibling such as ".../app2" from matching ".../app".
     * An IOException counts as inside, so that file is not added.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        // Temporary copies are removed however the activity ends; each delete result is ignored.
        if (tempFiles != null && !tempFiles.isEmpty()) {
            for (File file : tempFiles) {
                file.delete();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With the feature off, only the feature dialog is shown and nothing is copied.
        if (!FeatureManager.getInstance().isFeatureEnabled("workfile")) {
            FeatureManager.getInstance().showFeatureDialog(this, "workfile");
        }
        else {
            FileItem item = fileList.get(position);
            // Expanded entries do not start a copy.
            if (!item.isExpanded()) {
                startCopy(item);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
