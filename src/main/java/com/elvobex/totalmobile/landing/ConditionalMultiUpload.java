/*
 * Checks server metadata for each local file before a batch upload, then either hands over upload
 * intents for the whole batch or shows one overwrite prompt covering it. startChecks queues one
 * FileMetadataTask per local item and runs them. Each result comes back to onMetadataResult, which
 * removes its task from pendingChecks or, on the first conflict, empties the list. Once the list
 * is empty the decision is made a single time, and the cancelled flag turns later results into
 * no-ops. The outcome reaches the listener as onTransferReady per item, or as onCancel if the user
 * stops at the prompt.
 */
package com.elvobex.totalmobile.landing;

import android.content.Context;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.TransferService;
import com.elvobex.totalmobile.sync.total.FileMetadataTask;
import com.elvobex.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConditionalMultiUpload extends TransferPromptBase implements FileMetadataTask.MetadataCallback {

    private static final TaggedLogger logger = TaggedLogger.forTag("XAPUploadConditionalMulti");

    private Context context;
    private TransferPromptListener callback;

    private List<FileItem> items;
    private boolean conflictFound = false;
    /**
     * Tasks still awaited; the decision runs only once this becomes empty, through removals or
     * through the clear on a conflict.
     */
    private List<FileMetadataTask> pendingChecks = new ArrayList<>();
    /**
     * Set once the outcome is decided; from then on incoming results are dropped.
     */
    private boolean cancelled = false;

    public ConditionalMultiUpload(Context context, List<FileItem> items, TransferPromptListener callback) {

        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public void onMetadataResult(FileMetadataTask task, int errorCode, JSONObject metaData) {

        if (cancelled) {
            // we're cancelled - ignore any further results
            pendingChecks.clear();
            return;
        }

        // 10: the file doesn't exist on the server, 0: metadata returned
        if (errorCode == 10) {
            if (logger.isLoggable(Log.DEBUG)) {
                logger.debug(task.getFilePath() + " doesn't exist on server.  Do upload");
            }
            pendingChecks.remove(task);
        } else if (errorCode == 0) {

            boolean unchanged;
            try {
                long serverDate = DateUtils.parseHttpDate(metaData.getString("modified"));
                File info = ReportSyncInfo.infoFileFor(FileUtil.removeExtension(task.getFilePath()));
                long lastSynced = ReportSyncInfo.fromFile(info).getServerModDate();
                // A zero stored date never matches, so a file that was never synced counts as a
                // conflict; stored 1000 against a server 1000 means unchanged and no prompt.
                unchanged = lastSynced != 0 && lastSynced == serverDate;
            } catch (Throwable t) {
                // Unreadable metadata or sync info counts as a conflict, so it goes to the prompt
                // too.
                unchanged = false;
            }
            if (unchanged) {
                if (logger.isLoggable(Log.DEBUG)) {
                    logger.debug(task.getFilePath() + " is newer locally.  Do upload");
                }
                pendingChecks.remove(task);
            } else {
                if (logger.isLoggable(Log.DEBUG)) {
                    logger.debug(task.getFilePath() + " is different remotely.  Prompt user");
                }
                conflictFound = true;
                // The first conflict settles the outcome. Clearing the list ends the wait at
                // once, so the prompt, which covers all the files, appears without waiting for
                // the other checks.
                pendingChecks.clear();
            }
        } else {
            // The check failed: the upload itself reports any error.
            pendingChecks.remove(task);
        }

        if (pendingChecks.size() > 0) {
            // We're still waiting on results for one or more files
            return;
        }

        // Decided once: results still arriving after a conflict are ignored.
        cancelled = true;

        if (!conflictFound) {
            // No conflict: every item in the batch, local or not, gets an upload intent with true
            // as the last argument.
            for (FileItem item : items) {
                callback.onTransferReady(TransferService.createUploadIntent(context, item, true));
            }
        } else {
            OverwriteDialog prompt = new OverwriteDialog(context, new OverwriteDialog.OverwriteListener() {
                @Override
                public void onStop(boolean appllyToAll) {
                    callback.onCancel();
                }

                @Override
                public void onRename(boolean applyToAll) {

                    // Same loop as the replace path, but with false as the last argument of
                    // createUploadIntent.
                    for (FileItem item : items) {
                        callback.onTransferReady(TransferService.createUploadIntent(context, item, false));
                    }
                }

                @Override
                public void onReplace(boolean applyToAll) {

                    for (FileItem item : items) {
                        callback.onTransferReady(TransferService.createUploadIntent(context, item, true));
                    }
                }
            });

            prompt.setMessage("Some files already exist on the cloud.  Do you want to replace them with the files on your device?");
            // Each handler acts on the whole batch and ignores its applyToAll argument.
            prompt.setApplyToAllVisible(false);
            prompt.show();
        }
    }

    public void startChecks() {

        for (FileItem item : items) {
            // Only local items get a check, but the final decision still covers every item in the
            // list.
            if (item.isLocal()) {
                FileMetadataTask task = new FileMetadataTask(item.getName(), this);
                pendingChecks.add(task);
            }
        }

        // Every task is added before any runs, so the pending count already covers all checks when
        // the first result is counted.
        for (FileMetadataTask task : pendingChecks) {
            task.execute();
        }
    }
}
