/*
 * Handles a download request for several files with one decision for the whole list. prompt()
 * first looks for any item already on the device; if there is none, it hands the listener one
 * overwrite download intent per remote item without asking. If at least one item is local, a
 * single OverwriteDialog asks once, and the stop, rename or replace choice is applied to every
 * remote item in the list.
 */
package com.elvobex.totalmobile.landing;

import android.content.Context;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.TransferService;

import java.util.List;

public class MultiDownloadPrompt extends TransferPromptBase {

    private static final TaggedLogger LOG = TaggedLogger.forTag("XAPDownloadConditionalMulti");

    private Context context;
    private TransferPromptListener callback;
    private List<FileItem> fileItems;

    public MultiDownloadPrompt(Context context, List<FileItem> fileItems, TransferPromptListener callback) {
        this.context = context;
        this.fileItems = fileItems;
        this.callback = callback;
    }

    public void prompt() {
        // Check whether any exist locally.
        boolean anyLocal = false;
        // Stops at the first local item; an empty list leaves anyLocal false, so no dialog is
        // shown and no intent is sent.
        for(FileItem fi : fileItems) {
            if (fi.isLocal()) {
                anyLocal = true;
                break;
            }
        }

        if (!anyLocal) {
            for (FileItem fi : fileItems) {
                // Items that are not remote get no intent, so the listener may be called fewer
                // times than there are items, or not at all.
                if (fi.isRemote()) {
                    callback.onTransferReady(TransferService.createDownloadIntent(context, fi, true, false));
                }
            }
        } else {


            OverwriteDialog dialog = new OverwriteDialog(context, new OverwriteDialog.OverwriteListener() {
                @Override
                public void onStop(boolean isCheckboxChecked) {
                    if (LOG.isLoggable(Log.DEBUG)) {
                        LOG.debug("DOWNLOAD cancelled");
                    }
                    callback.onCancel();
                }

                @Override
                public void onRename(boolean isCheckboxChecked) {
                    // Every item is logged, but only remote ones produce a rename intent (second
                    // flag false); the replace branch below does the same with true.
                    for (FileItem fi : fileItems) {
                        if (LOG.isLoggable(Log.DEBUG)) {
                            LOG.debug("DOWNLOAD rename prepare: " + fi.getName());
                        }
                        if (fi.isRemote()) {
                            callback.onTransferReady(TransferService.createDownloadIntent(context, fi, false, false));
                        }
                    }
                }

                @Override
                public void onReplace(boolean isCheckboxChecked) {
                    for (FileItem fi : fileItems) {
                        if (LOG.isLoggable(Log.DEBUG)) {
                            LOG.debug("DOWNLOAD overwrite prepare: " + fi.getName());
                        }
                        if (fi.isRemote()) {
                            callback.onTransferReady(TransferService.createDownloadIntent(context, fi, true, false));
                        }
                    }
                }
            });

            dialog.setMessage("Some files already exist on the device.  Do you want to replace them with the files you are downloading?");

            dialog.setApplyToAllVisible(false);

            dialog.show();
        }
    }

}
