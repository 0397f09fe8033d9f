/*
 * Turns a request to download one file into a transfer intent for the listener, and asks the user
 * first only when the file already exists on the device. With no local copy, prompt() hands over
 * an overwrite download at once. Otherwise an OverwriteDialog offers stop, rename or replace, and
 * the choice becomes either onCancel or a download intent whose second flag is true or false. The
 * dialog text comes from getPromptMessage, which can warn about local changes.
 */
package com.elvobex.totalmobile.landing;

import android.content.Context;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.TransferService;
import com.elvobex.totalmobile.sync.drive.DriveFileItem;

/**
 * Handler for a single item download request scenario. This will prompt the user if appropriate to determine whether to
 * overwrite the local file, rename the download, or cancel the download.
 */
public class DownloadPrompt extends TransferPromptBase {

    private static final TaggedLogger LOG = TaggedLogger.forTag("XAPDownloadConditional");

    private Context context;
    private TransferPromptListener callback;
    private FileItem fileItem;
    private boolean cancelledFlag = false;

    public DownloadPrompt(Context context, FileItem fileItem, TransferPromptListener callback) {
        this.context = context;
        this.fileItem = fileItem;
        this.callback = callback;
    }

    /**
     * Picks the local-changes wording only when showElogs is on, the item is a DriveFileItem and
     * its local state is LocalModified; every other case, including any non-Drive item, gets the
     * plain conditional prompt.
     */
    private String getPromptMessage() {
        String msg = context.getString(R.string.downloadprompt_conditional_prompt);
        if (TOTALMobileConstants.showElogs && fileItem instanceof DriveFileItem) {
            FileItem.LocalState localState = fileItem.getLocalState();
            if (localState == FileItem.LocalState.LocalModified) {
                msg = context.getString(R.string.downloadprompt_conditional_prompt_localchanges);
            }
        }
        return msg;
    }

    public void prompt() {
        if (!fileItem.isLocal()) {
            // File doesn't exist locally.  Proceed without prompting.
            if (LOG.isLoggable(Log.DEBUG))
                LOG.debug("DOWNLOAD overwrite prepare (doesn't exist locally): " + fileItem.getName());
            // Same intent as the replace choice below: the second flag is true, and the third flag
            // is false in every download call in this class.
            callback.onTransferReady(TransferService.createDownloadIntent(context, fileItem, true, false));
        } else {
            OverwriteDialog dialog = new OverwriteDialog(context, fileItem, new OverwriteDialog.OverwriteListener() {
                @Override
                public void onStop(boolean isCheckboxChecked) {
                    if (LOG.isLoggable(Log.DEBUG)) {
                        LOG.debug("DOWNLOAD cancelled");
                    }
                    // Stop only reports cancellation and builds no intent; none of the three
                    // choices reads the checkbox value.
                    callback.onCancel();
                }

                @Override
                public void onRename(boolean isCheckboxChecked) {
                    if (LOG.isLoggable(Log.DEBUG)) {
                        LOG.debug("DOWNLOAD rename prepare: " + fileItem.getName());
                    }
                    // Rename differs from replace only in passing false as the second flag to
                    // createDownloadIntent.
                    callback.onTransferReady(TransferService.createDownloadIntent(context, fileItem, false, false));
                }

                @Override
                public void onReplace(boolean isCheckboxChecked) {
                    if (LOG.isLoggable(Log.DEBUG)) {
                        LOG.debug("DOWNLOAD overwrite prepare: " + fileItem.getName());
                    }
                    callback.onTransferReady(TransferService.createDownloadIntent(context, fileItem, true, false));
                }
            });

            dialog.setMessage(getPromptMessage());

            dialog.setApplyToAllVisible(cancelledFlag);

            dialog.show();
        }


    }
}
