/*
 * Decides how an upload of one file starts and hands the resulting transfer intent to the
 * listener. startUpload overwrites at once for inspection items, or for Titan Drive when showElogs
 * is on; otherwise it runs a FileMetadataTask whose result comes back to onMetadataResult. There,
 * a file that is missing remotely or has a matching modified date is uploaded with overwrite, a
 * differing one opens an OverwriteDialog for stop, rename or replace, and any other result asks
 * TransferService to stop the transfer.
 */
package com.elvobex.totalmobile.landing;

import android.content.Context;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncConstants.SyncMethod;
import com.elvobex.totalmobile.sync.SyncExecutor;
import com.elvobex.totalmobile.sync.TransferService;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.total.FileMetadataTask;
import com.elvobex.util.DeviceUtils;

import org.json.JSONObject;

public class UploadPrompt extends TransferPromptBase implements FileMetadataTask.MetadataCallback {

    private static final TaggedLogger LOG = TaggedLogger.forTag("XAPUploadConditional");

    private Context context;
    private TransferPromptListener callback;
    private FileItem fileItem;
    private boolean cancelled = false;
    private boolean submitImmediately = false;

    public UploadPrompt(Context context, FileItem fileItem, TransferPromptListener callback) {
        this.context = context;
        this.callback = callback;
        this.fileItem = fileItem;
        // Fixed at construction: true only when the item has info and that info is an inspection,
        // so an item without info never submits immediately.
        this.submitImmediately = fileItem.getInfo() != null && fileItem.getInfo().isInspection();
    }

    @Override
    public void onMetadataResult(FileMetadataTask task, int result, JSONObject fileJson) {
        if (cancelled) return;

        // 10: not found remotely, 0: remote metadata available
        if (result == 10) {
            // File doesn't exist remotely.  Proceed without prompting.
            if (LOG.isLoggable(Log.DEBUG))
                LOG.debug("UPLOAD overwrite prepare (doesn't exist remotely): " + fileItem.getName());
            // The third flag true asks for an overwrite; it is false only for the rename choice
            // below.
            callback.onTransferReady(TransferService.createUploadIntent(context, fileItem, true));
        } else if (result == 0) {
            // Any exception thrown inside this block is swallowed by the catch below, and the
            // listener then gets neither callback.
            try {
                // A missing modified date or unreadable sync info counts as 0, so the user is
                // prompted.
                long remoteModifiedDate = DateUtils.parseHttpDate(fileJson.optString("modified"));
                long localModifiedDate = fileItem.getInfo() != null ? fileItem.getInfo().getServerModDate() : 0;

                // Example: a local server date of 1000 with a remote date of 1000 uploads without
                // asking, while a remote date of 2000 opens the dialog. The elogs Titan Drive case
                // overwrites whatever the dates are.
                if (((localModifiedDate != 0) && (localModifiedDate == remoteModifiedDate))
                        || (TOTALMobileConstants.showElogs
                                && (DriveApi.getSyncMethod() == SyncMethod.TitanDrive))) {
                    // Same file exists remotely, or syncing with Titan Drive.  Replace it without prompting.
                    if (LOG.isLoggable(Log.DEBUG))
                        LOG.debug("UPLOAD overwrite prepare (newer locally): " + fileItem.getName());
                    callback.onTransferReady(TransferService.createUploadIntent(context, fileItem, true));
                } else {
                    if (LOG.isLoggable(Log.DEBUG))
                        LOG.debug(fileItem.getName() + " is different remotely.  Prompt user");

                    // Stop only reports cancellation; rename and replace build the same upload
                    // intent with the overwrite flag false or true.
                    OverwriteDialog dialog = new OverwriteDialog(context, fileItem, new OverwriteDialog.OverwriteListener() {
                        @Override
                        public void onStop(boolean isCheckboxChecked) {
                            if (LOG.isLoggable(Log.DEBUG)) {
                                LOG.debug("DOWNLOAD cancelled");
                            }
                            callback.onCancel();
                        }

                        @Override
                        public void onRename(boolean isCheckboxChecked) {
                            if (LOG.isLoggable(Log.DEBUG)) {
                                LOG.debug("UPLOAD rename prepare: " + fileItem.getName());
                            }
                            callback.onTransferReady(TransferService.createUploadIntent(context, fileItem, false));
                        }

                        @Override
                        public void onReplace(boolean isCheckboxChecked) {
                            if (LOG.isLoggable(Log.DEBUG)) {
                                LOG.debug("UPLOAD overwrite prepare: " + fileItem.getName());
                            }
                            callback.onTransferReady(TransferService.createUploadIntent(context, fileItem, true));
                        }
                    });

                    dialog.setMessage("The file \"%1$s\" already exists on the cloud.  Do you want to replace it with the file you are uploading?");

                    dialog.show();
                }
            } catch(Throwable t) {
                // skip
            }
        } else {
            // Any result other than 0 or 10 stops this file's transfer, and the listener is not
            // called.
            TransferService.requestStop(context, fileItem);
        }
    }

    public void startUpload() {
        // Checked in order: an inspection item goes first even when Titan Drive applies, and only
        // the last branch runs the metadata lookup.
        if (submitImmediately) {
            if (LOG.isLoggable(Log.DEBUG))
                LOG.debug("SUBMIT PDC immediately: " + fileItem.getName());
            callback.onTransferReady(TransferService.createUploadIntent(context, fileItem, true));
        } else if (TOTALMobileConstants.showElogs
                && (DriveApi.getSyncMethod() == SyncMethod.TitanDrive)) {
            if (LOG.isLoggable(Log.DEBUG))
                LOG.debug("UPLOAD overwrite prepare (newer locally): " + fileItem.getName());
            callback.onTransferReady(TransferService.createUploadIntent(context, fileItem, true));
        } else {

            // Check for existence of file remote so we can prompt for overwrite.
            FileMetadataTask task = new FileMetadataTask(fileItem.getName(), this);
            // This prompt is the task's callback, so onMetadataResult receives the lookup result.
            // From Honeycomb on, the task runs on SyncExecutor.executor; older devices use plain
            // execute().
            if (DeviceUtils.isHoneycombOrLater()) {
                task.executeOnExecutor(SyncExecutor.executor, (Void[]) null);
            } else {
                task.execute((Void[]) null);
            }
        }
    }

}
