/*
 * Coordinates downloading, uploading, deleting and opening FileItems for a subclass fragment. Each
 * action checks for an activity, a network connection and pairing. When the report is open, the
 * action first saves and closes it on a background AsyncTask. The work is then handed to
 * TransferService as an Intent through onTransferReady. TransferService reports back with local
 * broadcasts, and transferReceiver routes them to the start, progress and done hooks that
 * subclasses override for display. Failed transfers collect in transferErrors until
 * showTransferErrors displays them. A multi-item delete walks selectedItems one item at a time,
 * reusing the shared deleteOption.
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.model.TotalXMLException;
import com.elvobex.totalmobile.FA;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncExecutor;
import com.elvobex.totalmobile.sync.SyncService;
import com.elvobex.totalmobile.sync.SyncServiceRegistry;
import com.elvobex.totalmobile.sync.TransferService;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.drive.DriveFileItem;
import com.elvobex.totalmobile.sync.submit.LoginDialogFragment;
import com.elvobex.totalmobile.sync.total.PairingHelper;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.util.RecoveryFiles;
import com.elvobex.util.UIUtils;
import com.elvobex.analytics.Analytics;
import com.elvobex.analytics.Analytics.AnalyticsParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for fragments that need the ability to perform file transfer actions.
 * This class includes partial behavior for upload, download and delete operations, but delegates
 * selection, tracking and visual indication of progress/success/error to subclasses.
 */
public abstract class FileActionsFragment extends Fragment
        implements CloudConnectionFragment.CloudStateListener, TransferPromptBase.TransferPromptListener {
    
    /**
     * Debug messages below are built only inside isLoggable checks, so the string concatenation
     * costs nothing when DEBUG logging is off.
     */
    private static final TaggedLogger log = TaggedLogger.forTag("FileActionsFragment");

    /**
     * Subclass refresh hook, run after each finished step: upload done, download done, each delete
     * in a sequence, a resumed FileOperationTask, or the delete-error Delete button.
     */
    protected abstract void onOperationComplete();

    /**
     * Runs inside deleteLocal and deleteRemote just before the delete starts, letting the subclass
     * get its display ready.
     */
    protected abstract void prepareDelete();

    /**
     * Chooses how downloadFile and uploadFile proceed. CONDITIONAL goes through a prompt; RENAME
     * and REPLACE build the transfer Intent at once, with only REPLACE passing true as the
     * overwrite flag.
     */
    private enum OverwriteOption {
        OVERWRITE_CONDITIONAL,  /* Possibly prompt user for action */
        OVERWRITE_RENAME,       /* Rename new file if name exists */
        OVERWRITE_REPLACE       /* Replace existing file on server if name conflict */
    }

    /**
     * One failed transfer waiting for showTransferErrors. The overwrite flag is kept so a retry
     * repeats the same replace or rename choice.
     */
    private static class TransferEntry {
        public FileItem item;
        public Operation operation;
        public String description;
        public int resultCode;
        public boolean overwrite;
        public String errorMessage;

        public TransferEntry(FileItem item, Operation operation, int resultCode, String errorMessage,
                      boolean overwrite) {
            this.item = item;
            this.operation = operation;
            // The description is read once here; toString returns it, so it is the row text the
            // error list adapter shows.
            this.description = item.getDescription();
            this.resultCode = resultCode;
            this.overwrite = overwrite;
            this.errorMessage = errorMessage;
        }



        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Non-null only while a multi-item delete runs: setSelection fills it and clearSelection
     * empties it. onFileDeleteDone pops its head after each delete, and canTransfer reads it to
     * refuse FNC transfers.
     */
    private List<FileItem> selectedItems;   /* Array of selected files, if multiselect */

    /**
     * Registered in onAttach for TransferService broadcasts. Notification type 1 means started, 4
     * means progress and 2 means done; transfer type 0 means upload, 1 download and 2 delete.
     */
    private BroadcastReceiver transferReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Every value below comes from the extras, so an intent without them cannot be
            // dispatched and is ignored.
            if (bundle == null) {
                return;
            }
            // A missing notification type reads as 0, which matches no case and falls to default,
            // so nothing is called.
            int type = bundle.getInt("com.elvobex.totalmobile.notifcation_type");
            FileItem item = (FileItem)bundle.get("com.elvobex.totalmobile.transfer_fileitem");
            int transferType = bundle.getInt("com.elvobex.totalmobile.transfer_type");

            /* Transfer types: 1 = download, 0 = upload, 2 = delete */
            switch (type) {
                case 1: /* transfer started */
                    if (transferType == 1) {
                        onFileDownloadStart(item);
                    }
                    else if (transferType == 0) {
                        onFileUploadStart(item);
                    }
                    else if (transferType == 2) {
                        onFileDeleteStart(item, true);
                    }
                    break;
                // Only downloads and uploads report progress; a progress broadcast for a delete is
                // dropped.
                case 4: /* progress */
                    long bytes = bundle.getLong("com.elvobex.totalmobile.transfer_bytes");
                    float progress = bundle.getFloat("com.elvobex.totalmobile.transfer_progress");
                    if (transferType == 1) {
                        onFileDownloadProgress(item, bytes, progress);
                    }
                    else if (transferType == 0) {
                        onFileUploadProgress(item, bytes, progress);
                    }
                    break;
                // Each kind of done broadcast carries its own extras. Downloads add open,
                // overwrite and the destination file, uploads add overwrite and the server
                // response, and deletes carry only the result.
                case 2: /* transfer done */
                    if (transferType == 1) {
                        int result = bundle.getInt("com.elvobex.totalmobile.transfer_result");
                        boolean open = bundle.getBoolean("com.elvobex.totalmobile.transfer_openfile");
                        boolean overwrite = bundle.getBoolean(
                                "com.elvobex.totalmobile.transfer_overwrite");
                        File dest = (File)bundle.getSerializable(
                                "com.elvobex.totalmobile.transfer_destfile");
                        onFileDownloadDone(item, result, open, overwrite, dest);
                    } else if (transferType == 0) {
                        int result = bundle.getInt("com.elvobex.totalmobile.transfer_result");
                        boolean overwrite = bundle.getBoolean(
                                "com.elvobex.totalmobile.transfer_overwrite");
                        String response = bundle.getString("com.elvobex.totalmobile.transfer_responsedata");
                        onFileUploadDone(item, result, overwrite, response);
                    } else if (transferType == 2) {
                        int result = bundle.getInt("com.elvobex.totalmobile.transfer_result");
                        // The delete result arrives here for deletes started by deleteRemote.
                        // remote is true, marking them apart from the synchronous deleteLocal
                        // path.
                        onFileDeleteDone(item, true,  result);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Defer to subclass for display of transfer progress.
     * @param item      The item currently transferring
     * @param bytes     The number of bytes transferred
     * @param progress  The transfer progress
     */
    protected void onFileDownloadProgress(FileItem item, long bytes, float progress) {
    }

    /**
     * Empty by default, like the download hook; subclasses override it to show upload progress.
     */
    protected void onFileUploadProgress(FileItem item, long bytes, float progress) {
    }

    /**
     * Called when a download starts; subclasses may show progress.
     * @param item  The item being transferred
     */
    protected void onFileDownloadStart(FileItem item) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onFileDownloadStart: " + item.getName());
        }
    }

    /**
     * Logs only; subclasses override it to mark the item as uploading.
     */
    protected void onFileUploadStart(FileItem item) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onFileUploadStart: " + item.getName());
        }
    }

    /**
     * The receiver passes local as true for service-run deletes; the base class does nothing with
     * the call.
     */
    protected void onFileDeleteStart(FileItem item, boolean local) {
    }

    /**
     * For FNC-service items, result 16 opens a login dialog and re-runs uploadItem after a
     * successful login, and no error is queued. For other items, result 0 records the remote
     * modification time. In both branches any result other than 0 or -5 (and 16 for FNC) gets a
     * message from SyncServiceRegistry and is queued in transferErrors. onOperationComplete runs
     * on every path.
     */
    protected void onFileUploadDone(FileItem item, int result, boolean overwrite,
                                  String responseData) {

        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onFileUploadDone: " + item.getName() + ", " + result);
        }
        if (item.getInfo() != null && item.getInfo().isFncService()) {
            if (result == 16) {
                /* Credentials are required - ask for them and resubmit on success */
                final LoginDialogFragment f = new LoginDialogFragment();
                f.setListener(new LoginDialogFragment.LoginResultListener() {
                    @Override
                    public void onLoginResult(int requestCode, int resultCode, Intent resultData) {
                        if (resultCode == Activity.RESULT_OK) {
                            // uploadItem repeats the whole path, including saving an open report,
                            // rather than calling uploadFile directly.
                            uploadItem(item);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                f.show(getFragmentManager(), "FNCCREDS");
            }
            /* Handle failure case */
            else if (result != 0
                && result != -5) {
                String resultMessage = SyncServiceRegistry.runServiceAction(
                    getActivity(), item, result, responseData);
                addTransferError(item, Operation.OP_UPLOAD, result, resultMessage, overwrite);
            }
        }
        else {
            if (result == 0) {
                // The remote timestamp is taken from the local XAP's lastModified, so after a
                // successful upload both sides carry the same time.
                item.updateLastModifiedRemote(item.getXAP().lastModified());
            }
            if (result != 0
                    && result != -5) {
                String resultMessage = SyncServiceRegistry.runServiceAction(getActivity(), item, result,
                        responseData);
                addTransferError(item, Operation.OP_UPLOAD, result, resultMessage, overwrite);
            }
        }
        onOperationComplete();

    }

    /**
     * Result 0 or -5 (exists but not modified) counts as success, but the local .XAP in the
     * documents directory is then checked. A missing or empty XAP after 0 is queued as an error
     * with no message and ends early. After -5 the missing XAP is accepted. Any other result gets
     * a message from SyncServiceRegistry and is queued.
     */
    protected void onFileDownloadDone(FileItem item, int result, boolean open, boolean overwrite,
                                      File destFile) {

        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onFileDownloadDone: " + item.getName() + ", " + result);
        }

        if(result == 0 || result == -5 /* file exists but not modified */) {
            // File name without extension
            String filepath = FileUtil.removeExtension(item.getName());
            // The XAP path is built from the description, not the name, with ".XAP" appended.
            File xap = new File(FilePaths.getDirectory(
                    PathType.DocumentsDirectory), item.getDescription() + ".XAP");
            if (!xap.exists() || xap.length() == 0) {
                if (result == -5 /* file exists, not modified on server */) {
                    /* Nothing to report */
                }
                else {
                    addTransferError(item, Operation.OP_DOWNLOAD, result, null, overwrite);
                    // The early return still calls onOperationComplete, so the subclass sees this
                    // download step finish.
                    onOperationComplete();
                    return;
                }
            }
            // The editor starts only for result 0, so a -5 download does not open the report even
            // when open was requested.
            if (TotalXML.reportExists(filepath) && open && result == 0) {
                /* Start the editor with the newly downloaded file */
                Intent editIntent = FileEditorActivity.newReportIntent(
                    getActivity(), null, filepath);
                startActivity(editIntent);
            }
        }
        else {
            /* An error occurred in downloading the file */
            String resultMessage = SyncServiceRegistry.runServiceAction(getActivity(), item, result, null);
            addTransferError(item, Operation.OP_DOWNLOAD, result, resultMessage, overwrite);
        }

        onOperationComplete();
    }

    /**
     * Returns false without acting when there is no activity, the item is null or not remote, or
     * canTransfer refuses. Otherwise it returns true after starting either the DownloadPrompt or
     * the download itself.
     */
    private boolean downloadFile(final FileItem item, OverwriteOption overwrite) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (item == null || !item.isRemote()) {
            return false;
        }
        if (!canTransfer(item, Operation.OP_DOWNLOAD)) {
            return false;
        }
        if (overwrite == OverwriteOption.OVERWRITE_CONDITIONAL) {
            // With CONDITIONAL the prompt decides; this fragment is passed to it as the
            // TransferPromptListener.
            DownloadPrompt p = new DownloadPrompt(activity, item, this);
            p.prompt();
        }
        else {
            if (log.isLoggable(Log.DEBUG)) {
                log.debug("DOWNLOAD unconditional ("
                    + (overwrite == OverwriteOption.OVERWRITE_REPLACE ? "replace" : "rename") + "): "
                    + item.getName());
            }
            // The overwrite argument is true only for REPLACE; RENAME passes false.
            onTransferReady(TransferService.createDownloadIntent(
                getActivity(), item, overwrite == OverwriteOption.OVERWRITE_REPLACE, false));

            return true;
        }
        return true;
    }

    /**
     * Mirrors downloadFile, but the item must be local, and the conditional path starts an
     * UploadPrompt with startUpload.
     */
    private boolean uploadFile(final FileItem item, OverwriteOption overwrite) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (item == null || !item.isLocal()) {
            return false;
        }
        if (!canTransfer(item, Operation.OP_UPLOAD)) {
            return false;
        }
        if (overwrite == OverwriteOption.OVERWRITE_CONDITIONAL) {
            UploadPrompt p = new UploadPrompt(activity, item, this);
            p.startUpload();
        }
        else {
            if (log.isLoggable(Log.DEBUG)) {
                log.debug("UPLOAD unconditional ("
                    + (overwrite == OverwriteOption.OVERWRITE_REPLACE ? "replace" : "rename") + "): "
                    + item.getName());
            }
            // As with downloads, only REPLACE sets the overwrite flag on the upload Intent.
            onTransferReady(TransferService.createUploadIntent(
                getActivity(), item, overwrite == OverwriteOption.OVERWRITE_REPLACE));
        }
        return true;
    }

    /**
     * Every transfer, deletes included, reaches TransferService through here as a started service.
     * An attached activity is required; callers get here only after the null checks in
     * downloadFile, uploadFile or canTransfer, or from UI callbacks.
     */
    @Override
    public void onTransferReady(Intent transferIntent) {
        FragmentActivity activity = getActivity();
        activity.startService(transferIntent);
    }

    /**
     * Cancelling a transfer prompt needs no cleanup at this level.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Checks whether a transfer can proceed: network connectivity, service pairing, and
     * services that allow only one file at a time.
     * @param item       The item to transfer
     * @param operation  The transfer operation
     * @return true if the transfer may start
     */
    private boolean canTransfer(final FileItem item, Operation operation) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // Connectivity is checked first, so an offline device sees only NotConnectedDialog and
        // never a pairing prompt.
        if (!DeviceUtils.isNetworkConnected(activity)) {
            /* Show the error message and return action */
            NotConnectedDialog.showDialog(activity);
            return false;
        }
        // FNC-service items skip the pairing check below but are limited to one at a time.
        boolean fncService = item.getInfo() != null && item.getInfo().isFncService();

        // Drive items need an active Drive connection instead of service pairing; both failures
        // show the same NotPairedPrompt, with the action picked from operation.
        if (item instanceof DriveFileItem) {
            // Drive must be active before transferring
            if (!DriveApi.isTitanDriveActive()) {
                NotPairedPrompt.show(activity,
                        operation == Operation.OP_DOWNLOAD ?
                                NotPairedPrompt.Action.ACTION_DOWNLOAD :
                                NotPairedPrompt.Action.ACTION_UPLOAD, this);
                return false;
            }
        } else {
            /* Other services need pairing, except the FNC service */
            if (!fncService && !PairingHelper.isPaired()) {
                NotPairedPrompt.show(activity,
                        operation == Operation.OP_DOWNLOAD ?
                                NotPairedPrompt.Action.ACTION_DOWNLOAD :
                                NotPairedPrompt.Action.ACTION_UPLOAD, this);
                return false;
            }

        }
        // While a selection exists, an FNC transfer is refused if any selected item is an FNC
        // item. This refusal returns false without showing a dialog.
        if (fncService && selectedItems != null) {
            for (FileItem sel: selectedItems) {
                if (sel.getInfo() != null && sel.getInfo().isFncService()) {
                    // Sorry, just one at a time for this service
                    return false;
                }
            }
        }
        return true;
    }

    private void clearSelection() {
        selectedItems = null;
    }

    private void setSelection(List<FileItem> items) {
        selectedItems = items;
    }

    /**
     * The choice from the last delete prompt. onFileDeleteDone reuses it for each remaining
     * selected item, so every item in a multi-delete gets the same option.
     */
    private DeleteConfirmPrompt.DeleteOption deleteOption;

    /* These are called only after the user has confirmed the delete operation */
    final void deleteLocal(FileItem item) {
        prepareDelete();
        // A synchronous delete reports 0 on success and -2 on failure. It passes remote as false
        // to onFileDeleteDone, which then advances any multi-delete.
        int result = performDelete(item) ? 0 : -2;
        onFileDeleteDone(item, false, result);
    }

    /**
     * Unlike deleteLocal, the result comes later as a delete-done broadcast, which
     * transferReceiver turns into onFileDeleteDone.
     */
    private void deleteRemote(FileItem item) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("deleteRemote: " + item.toString());

        }
        prepareDelete();
        Context context = getActivity();
        // getActivity is passed as the context unchecked, so an attached activity is needed here
        // too.
        Intent deleteIntent = TransferService.createDeleteIntent(context, item);
        onTransferReady(deleteIntent);
    }

    /**
     * Continues a multi-delete with the saved option. Any option other than LOCAL or REMOTE (BOTH,
     * or a null option) removes the local copy through performDelete, which does not call
     * onFileDeleteDone, then starts the remote delete. Only the remote done broadcast advances the
     * queue, so each item advances it once.
     */
    private void handleDelete(FileItem item, DeleteConfirmPrompt.DeleteOption deleteOption) {
           if (deleteOption == DeleteConfirmPrompt.DeleteOption.DELETE_LOCAL) {
               deleteLocal(item);
           }
           else if (deleteOption == DeleteConfirmPrompt.DeleteOption.DELETE_REMOTE) {
               deleteRemote(item);
           }
           else {
               performDelete(item);
               deleteRemote(item);
           }


    }

    /**
     * Called when a delete finishes; continues with the next selected item, if any.
     * @param item    The deleted item
     * @param remote  true if the delete was done by the transfer service
     * @param result  The delete result
     */
    protected void onFileDeleteDone(FileItem item, boolean remote, int result) {
        // The head of selectedItems is treated as the item just finished, whichever item was
        // passed. Example with [A,B,C]: finishing A leaves [B,C] and starts B, finishing B starts
        // C, and finishing C clears the selection. onOperationComplete runs once after each of the
        // three. With no selection, only onOperationComplete runs.
        List<FileItem> items = selectedItems;
        if (items != null && items.size() > 0) {
            selectedItems.remove(0);
            if (selectedItems.size() != 0) {
                onOperationComplete();
                handleDelete(selectedItems.get(0), deleteOption);
                return;
            }
            clearSelection();
        }
        onOperationComplete();
    }

    /**
     * Returns false for a null item or an empty description. An existing XAP is first copied to
     * the recovery folder under its project id. Success clears the load/save error flag; failure
     * shows an error dialog, so an attached activity is needed.
     */
    private boolean performDelete(FileItem item) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("performDelete: " + item.toString());

        }
        if (item == null || LangUtils.isEmpty(item.getDescription())) {
            return false;
        }
        // A copy is kept in the recovery folder, so the report can be restored from deleted files.
        File xap = new File(TotalXML.getXapPath(item.getDescription()));
        if (xap.exists()) {
            RecoveryFiles.copyFileToRecovery(TotalXML.readProjectId(item.getDescription()), xap, "XAP");
        }
        boolean result = TotalXML.deleteReport(item.getDescription());
        if (result) {
            /* Clear pre-dirty flag */
            RecoveryFiles.clearLoadSaveError(item.getDescription());
        }
        if (!result) {
            AlertDialog.Builder d = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_error_title)
                .setMessage(R.string.delete_error_message)
                .setNeutralButton(R.string.standard_ok, null);
            d.create().show();
        }
        return result;
    }

    /**
     * Entry point for deleting one item. Any selection is dropped first, so onFileDeleteDone will
     * not walk a stale queue. A flagged item goes to showDeleteErrorDialog. An item whose document
     * exists is saved and closed by FileOperationTask with PROMPT, which then shows confirmDelete.
     * Any other item shows confirmDelete at once.
     */
    protected void deleteItem(final FileItem item) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        clearSelection();

        if (item.isInError()) {
            showDeleteErrorDialog(item, true);
        } else if (TotalXML.documentExists(item.getDescription())) {
            // ErrorLog entries in this class are written only while TOTALMobileConstants.showElogs
            // is false.
            if (!TOTALMobileConstants.showElogs) {
                ErrorLog.logMessage("FileActionsFragment", "delete",
                        TOTALMobileConstants.LogActivityType.ActivityTypeDeleteOpenReportWithoutFlags.getResult(),
                        item.getName(), false);
            }

            FileOperationTask t = new FileOperationTask(item, Operation.OP_DELETE);
            t.setDeleteOption(DeleteConfirmPrompt.DeleteOption.DELETE_PROMPT);
            t.runTask();
        }
        else {
            confirmDelete(item);
        }
    }

    /**
     * Show a prompt to confirm local and/or remote file deletion.
     * @param item  The item to delete
     */
    private final void confirmDelete(final FileItem item) {
        // Each listener logs an analytics event and stores its choice in deleteOption before
        // acting. For BOTH and LOCAL, an existing document is saved through FileOperationTask
        // first, or the delete-error dialog is shown if the item is flagged. Without a document,
        // the item is deleted right away.
        DeleteConfirmPrompt deleteConfirm = new DeleteConfirmPrompt(getContext(), item,
                new DeleteConfirmPrompt.DeleteActionListener() {

                    @Override
                    public void onBothDelete(FileItem selected) {
                        AnalyticsParams params = new AnalyticsParams();
                        params.put("filessync_type", FA.FilesDeleteType.Both.toString().toLowerCase());
                        Analytics.logEvent("files_delete", params.build());

                        deleteOption = DeleteConfirmPrompt.DeleteOption.DELETE_BOTH;
                        if (TotalXML.documentExists(selected.getDescription())) {
                            if(selected.isInError()) {
                                showDeleteErrorDialog(selected, true);
                            }
                            else {
                                FileOperationTask t = new FileOperationTask(selected,
                                        Operation.OP_DELETE);
                                t.setDeleteOption(deleteOption);
                                t.runTask();
                            }
                        } else {
                            // The synchronous local delete's result does not stop the remote
                            // delete that follows.
                            performDelete(selected);
                            deleteRemote(item);
                        }
                    }

                    @Override
                    public void onLocalDelete(FileItem selected) {
                        AnalyticsParams params = new AnalyticsParams();
                        params.put("filessync_type", FA.FilesDeleteType.Local.toString().toLowerCase());
                        Analytics.logEvent("files_delete", params.build());

                        deleteOption = DeleteConfirmPrompt.DeleteOption.DELETE_LOCAL;
                        if (TotalXML.documentExists(selected.getDescription())) {
                            if(selected.isInError()) {
                                showDeleteErrorDialog(selected, true);
                            }
                            else {
                                FileOperationTask t = new FileOperationTask(selected,
                                        Operation.OP_DELETE);
                                t.setDeleteOption(deleteOption);
                                t.runTask();
                            }
                        } else {
                            deleteLocal(item);
                        }
                    }

                    @Override
                    public void onCloudDelete(FileItem selected) {
                        AnalyticsParams params = new AnalyticsParams();
                        params.put("filessync_type", FA.FilesDeleteType.Remote.toString().toLowerCase());
                        Analytics.logEvent("files_delete", params.build());

                        // A cloud-only delete leaves the local document untouched, so it skips the
                        // save step and goes straight to TransferService.
                        deleteOption = DeleteConfirmPrompt.DeleteOption.DELETE_REMOTE;
                        deleteRemote(item);
                    }
                });
        deleteConfirm.show();
    }

    /**
     * No activity, or a null or empty list, does nothing. One item takes the deleteItem path. Two
     * or more set the selection and show one DeleteConfirmPrompt for the list. The chosen helper
     * runs on the item the prompt passes back, with no FileOperationTask save step, and later
     * items follow through onFileDeleteDone.
     */
    protected void deleteItems(List<FileItem> items) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return ;
        }
        if (items == null || items.size() == 0) {
            return;
        }
        else if (items.size() == 1) {
            /* Handle single file with progress spinner */
            deleteItem(items.get(0));
        }
        else {
            // The selection must be in place before any delete finishes, or onFileDeleteDone would
            // see no queue and stop after one item.
            setSelection(items);
            DeleteConfirmPrompt p = new DeleteConfirmPrompt(activity, items,
                    new DeleteConfirmPrompt.DeleteActionListener() {

                        @Override
                        public void onBothDelete(FileItem item) {
                            AnalyticsParams params = new AnalyticsParams();
                            params.put("filessync_type", FA.FilesDeleteType.Both.toString().toLowerCase());
                            Analytics.logEvent("files_delete", params.build());

                            deleteOption = DeleteConfirmPrompt.DeleteOption.DELETE_BOTH;
                            performDelete(item);
                            deleteRemote(item);
                        }

                        @Override
                        public void onLocalDelete(FileItem item) {
                            AnalyticsParams params = new AnalyticsParams();
                            params.put("filessync_type", FA.FilesDeleteType.Local.toString().toLowerCase());
                            Analytics.logEvent("files_delete", params.build());

                            deleteOption = DeleteConfirmPrompt.DeleteOption.DELETE_LOCAL;
                            deleteLocal(item);
                        }

                        @Override
                        public void onCloudDelete(FileItem item) {
                            AnalyticsParams params = new AnalyticsParams();
                            params.put("filessync_type", FA.FilesDeleteType.Remote.toString().toLowerCase());
                            Analytics.logEvent("files_delete", params.build());

                            deleteOption = DeleteConfirmPrompt.DeleteOption.DELETE_REMOTE;
                            deleteRemote(item);
                        }
                    });
            p.show();
        }
    }


    /**
     * Asks TransferService to stop pending work for the item; openFileOrDownload calls this first
     * so a transfer does not run while the report opens.
     */
    protected void syncItem(FileItem item) {
        Context context = getActivity();
        TransferService.requestStop(context, item);
    }

    protected void showDeleteErrorDialog(final FileItem item, final boolean deleteAfter) {
        // openMode is the flag FileOperationTask writes: 1 while opening, 2 while saving. Any
        // value other than 1 is worded as "save", and only 1 and 2 produce log entries.
        final int openMode = RecoveryFiles.readLoadSaveError(item.getDescription());

        String action;
        if (openMode == 1)
            action = "open";
        else
            action = "save";
        /* Use the theme's alert icon */
        String fileModifiedTime = UIUtils.formatDateTime(getContext(), item.lastModifiedLocal());
        TypedValue value = new TypedValue();
        // The theme's alertDialogIcon attribute is resolved to a resource id for setIcon.
        getActivity().getTheme().resolveAttribute(
            android.R.attr.alertDialogIcon, value, true);
        // The [TAG_ERROR] and [TAG_DATETIME] placeholders in the resource text become the action
        // word and the item's formatted local modification time.
        String error = getString(R.string.landing_deleteerror_text)
            .replace("[TAG_ERROR]", action)
            .replace("[TAG_DATETIME]", fileModifiedTime);

        new AlertDialog.Builder(getContext())
            .setIcon(value.resourceId)
            .setTitle(R.string.landing_deleteerror_title)
            .setMessage(error)
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int which) {

                                       if (!TOTALMobileConstants.showElogs) {
                                           if (openMode == 1) {
                                               ErrorLog.logMessage("FileActionsFragment", "delete",
                                                       TOTALMobileConstants.LogActivityType.ActivityTypeDeleteDeleteOpenReportWithOpenFlag.getResult(),
                                                       item.getName(), false);
                                           } else if (openMode == 2) {
                                               ErrorLog.logMessage("FileActionsFragment", "delete",
                                                       TOTALMobileConstants.LogActivityType.ActivityTypeDeleteDeleteOpenReportWithSaveFlag.getResult(),
                                                       item.getName(), false);
                                           }
                                       }

                                       // openAfter is false, so BackupRunnable removes the report
                                       // package and then deletes locally on the main thread when
                                       // deleteAfter is set. backupAndOpen returns once the thread
                                       // starts, so onOperationComplete runs before the backup
                                       // finishes.
                                       backupAndOpen(item, false, deleteAfter);
                                       onOperationComplete();
                                   }
                               }
            )
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int which) {

                                       if (!TOTALMobileConstants.showElogs) {
                                           if (openMode == 1) {
                                               ErrorLog.logMessage("FileActionsFragment", "delete",
                                                       TOTALMobileConstants.LogActivityType.ActivityTypeDeleteCancelDeleteOpenReportWithOpenFlag.getResult(),
                                                       item.getName(), false);
                                           } else if (openMode == 2) {
                                               ErrorLog.logMessage("FileActionsFragment", "delete",
                                                       TOTALMobileConstants.LogActivityType.ActivityTypeDeleteCancelDeleteOpenReportWithSaveFlag.getResult(),
                                                       item.getName(), false);
                                           }
                                       }
                                       dialog.dismiss();
                                   }
                               }
            )
            .setCancelable(false)
            .show();
    }

    /**
     * Receiving only between attach and detach keeps getActivity non-null in the transfer
     * callbacks.
     */
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(transferReceiver, new IntentFilter(
                        "com.elvobex.totmobile.transferservice.receiver"));
    }

    @Override
    public void onDetach() {
        // Unregistering before super.onDetach lets getActivity still return the activity for the
        // LocalBroadcastManager lookup.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(transferReceiver);
        super.onDetach();
    }

    /**
     * A non-local item shows a download prompt whose download action skips the conditional prompt
     * and passes true for overwrite. A local item without a report is ignored. A flagged item with
     * an existing XAP shows showLoadError instead. Otherwise the editor opens. saveErrorPresent,
     * true when coming from the Reopen button, suppresses the plain open log entry.
     */
    protected void openFileOrDownload(final FileItem item, final boolean saveErrorPresent) {
        /* If a task (upload, download, upload and delete) has pending operations, stop it */
        syncItem(item);

        if(!item.isLocal()) {
          final DownloadPromptDialog dlg = new DownloadPromptDialog(getActivity(),
                        item.getDescription(), new DownloadPromptDialog.DownloadPromptListener() {

            @Override
            public void onDownload() {
                if (!canTransfer(item, Operation.OP_DOWNLOAD)) {
                    return;
                }
                onTransferReady(TransferService.createDownloadIntent(
                        getActivity(), item, true, true));
            }

            @Override
            public void onDismiss() {
                }
            });

            // The Drive-specific prompt message is used only when showElogs is true and the item
            // is a Drive item.
            if(TOTALMobileConstants.showElogs && (item instanceof DriveFileItem)){
                dlg.setMessage(getString(R.string.downloadprompt_msg_titan));
            }

            dlg.show();
            return;
        }

        // Same report key as in onFileDownloadDone: the item name without its extension.
        String filepath = FileUtil.removeExtension(item.getName());
        if (!TotalXML.reportExists(filepath)) {
            return;
        }

        // The error flag is checked only when the XAP exists; without it the editor opens without
        // the load-error dialog.
        if (TotalXML.xapExists(item.getXAP())) {
            if (item.isInError()) {
                showLoadError(item);
                /* Will potentially recall start of method because error dialog retries */
                return;
            }

           if (!saveErrorPresent && !TOTALMobileConstants.showElogs) {
                ErrorLog.logMessage("FileActionsFragment", "openFile",
                        TOTALMobileConstants.LogActivityType.ActivityTypeOpenOpenReportWithoutFlags.getResult(),
                        item.getName(), false);
            }
        }

        Intent editIntent = FileEditorActivity.newReportIntent(getActivity(), null, filepath);
        startActivity(editIntent);
    }

    protected void showLoadError(final FileItem item) {
        // Same mode rules as the delete-error dialog: 1 is worded "open", anything else "save".
        final int openMode = RecoveryFiles.readLoadSaveError(item.getDescription());

        String action;
        if (openMode == 1)
            action = "open";
        else
            action = "save";
        /* Use the theme's alert icon */
        String fileModifiedTime = UIUtils.formatDateTime(getContext(), item.lastModifiedLocal());
        TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(
            android.R.attr.alertDialogIcon, value, true);
        String error = getString(R.string.landing_loadsaveerror_text)
            .replace("[TAG_ERROR]", action)
            .replace("[TAG_DATETIME]", fileModifiedTime);

        new AlertDialog.Builder(getContext())
            .setIcon(value.resourceId)
            .setTitle(R.string.fileeditor_loaderror_title)
            .setMessage(error)
            .setPositiveButton("Roll Back", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int which) {

                                       if (!TOTALMobileConstants.showElogs) {
                                           if (openMode == 1) {
                                               ErrorLog.logMessage("FileActionsFragment", "openFile",
                                                       TOTALMobileConstants.LogActivityType.ActivityTypeOpenRollbackOpenReportWithOpenFlag.getResult(),
                                                       item.getName(), false);
                                           } else if (openMode == 2) {
                                               ErrorLog.logMessage("FileActionsFragment", "openFile",
                                                       TOTALMobileConstants.LogActivityType.ActivityTypeOpenRollbackOpenReportWithSaveFlag.getResult(),
                                                       item.getName(), false);
                                           }
                                       }

                                       // openAfter is true, so BackupRunnable removes the report
                                       // package and then reopens the item through openFile,
                                       // provided the fragment still has an activity.
                                       backupAndOpen(item, true, false);
                                   }
                               }
            )
            .setNeutralButton("Reopen", new DialogInterface.OnClickListener() {

                                 public void onClick(DialogInterface dialog, int which) {
                                     // With the save flag (2), Reopen re-runs the save-and-close
                                     // task as OP_OPEN, which opens the file if the save now
                                     // succeeds.
                                     if (openMode == 2) {
                                         if (!TOTALMobileConstants.showElogs) {
                                             ErrorLog.logMessage("FileActionsFragment", "openFile",
                                                     TOTALMobileConstants.LogActivityType.ActivityTypeOpenReopenOpenReportWithSaveFlag.getResult(),
                                                     item.getName(), false);
                                         }

                                         FileOperationTask task = new FileOperationTask(item, Operation.OP_OPEN);
                                         task.runTask();
                                     } else {
                                         if (!TOTALMobileConstants.showElogs) {
                                             ErrorLog.logMessage("FileActionsFragment", "openFile",
                                                     TOTALMobileConstants.LogActivityType.ActivityTypeOpenReopenOpenReportWithOpenFlag.getResult(),
                                                     item.getName(), false);
                                         }

                                         // With any other mode the flag is cleared and the open
                                         // repeats with saveErrorPresent true.
                                         RecoveryFiles.clearLoadSaveError(item.getDescription());
                                         openFileOrDownload(item, true);
                                     }
                                 }
                             }
            )
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int which) {

                                       if (!TOTALMobileConstants.showElogs) {
                                           if (openMode == 1) {
                                               ErrorLog.logMessage("FileActionsFragment", "openFile",
                                                       TOTALMobileConstants.LogActivityType.ActivityTypeOpenCancelOpenReportWithOpenFlag.getResult(),
                                                       item.getName(), false);
                                           } else if (openMode == 2) {
                                               ErrorLog.logMessage("FileActionsFragment", "openFile",
                                                       TOTALMobileConstants.LogActivityType.ActivityTypeOpenCancelOpenReportWithSaveFlag.getResult(),
                                                       item.getName(), false);
                                           }
                                       }
                                       dialog.dismiss();
                                   }
                               }
            )
            .setCancelable(false)
            .show();
    }

    /**
     * Called by BackupRunnable after a rollback and by FileOperationTask for OP_OPEN; routes
     * through openFileOrDownload without the save-error marker.
     */
    protected void openFile(FileItem item) {
        openFileOrDownload(item, false);
    }

    /**
     * The progress dialog is shown on the calling thread. BackupRunnable then runs on a new
     * thread: it removes the report package, holds the dialog at least one second from startTime,
     * then opens or deletes.
     */
    private void backupAndOpen(final FileItem item, final boolean openAfter,
            final boolean deleteAfter) {
        /* Move the report out of the way */
        final long startTime = System.currentTimeMillis();
        final ProgressDialog d = ProgressDialog.show(getActivity(), "Backing up", "Backing up working directory", true);

        new Thread(new BackupRunnable(this, item, startTime, d, openAfter, deleteAfter)).start();
    }

    /**
     * All reads and writes of transferErrors go through synchronized methods on this fragment, so
     * they share one lock.
     */
    private synchronized void addTransferError(FileItem item, Operation operation, int result,
                                String resultMessage, boolean overwrite) {
        transferErrors .add(new TransferEntry(
            item, operation, result, resultMessage, overwrite));
    }

    /**
     * Failures gathered by the done handlers until the subclass calls showTransferErrors,
     * typically after checking hasTransferErrors.
     */
    private List<TransferEntry> transferErrors = new ArrayList<>();

    protected synchronized void clearTransferErrors() {
        transferErrors.clear();
    }

    protected synchronized boolean hasTransferErrors() {
        return transferErrors.size() > 0;
    }

    /**
     * One error: a Drive item gets a plain download or upload error dialog, and any other item
     * gets a TransferErrorDialog whose retry calls downloadFile or uploadFile directly. Two or
     * more errors: the list is copied and cleared, and the descriptions are shown in a
     * non-clickable list. Either way the queue is empty afterwards. Without an activity the errors
     * stay queued.
     */
    protected synchronized void showTransferErrors() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (transferErrors.size() == 1) {
            final TransferEntry entry = transferErrors.get(0);
            if (entry.item instanceof DriveFileItem) {
                if (entry.operation == Operation.OP_DOWNLOAD) {
                    showDownloadError(entry.item);
                } else if (entry.operation == Operation.OP_UPLOAD) {
                    showUploadError(entry.item);
                }
            } else {
                new TransferErrorDialog(activity, entry.item.getDescription(), entry.resultCode,
                        entry.errorMessage, new TransferErrorDialog.TransferErrorListener() {
                    @Override
                    public void onRetry() {
                        if (entry.operation == Operation.OP_DOWNLOAD) {
                            // A retry skips the prompt: the stored overwrite flag maps to REPLACE
                            // when true and RENAME when false.
                            downloadFile(entry.item, entry.overwrite ? OverwriteOption.OVERWRITE_REPLACE : OverwriteOption.OVERWRITE_RENAME);
                        } else {
                            uploadFile(entry.item, entry.overwrite ? OverwriteOption.OVERWRITE_REPLACE : OverwriteOption.OVERWRITE_RENAME);
                        }
                    }

                    @Override
                    public void onDone() {
                    }
                }).show();
            }
            clearTransferErrors();
            return;
        }
        if (transferErrors.size() > 0) {
            // The adapter gets a copy because the shared list is cleared on the next line.
            List<TransferEntry> entries = new ArrayList<>(transferErrors);
            clearTransferErrors();
            ArrayAdapter<TransferEntry> ad = new ArrayAdapter<TransferEntry>(activity,
                R.layout.sync_transfer_fail_list, R.id.transfer_name, entries) {

                @Override
                public View getView(final int position, View v, ViewGroup parent) {
                    // Rows come from the layout's transfer_name field, filled from
                    // TransferEntry.toString, which returns the description.
                    View view = super.getView(position, v, parent);
                    return view;
                }

                /**
                 * Rows are not selectable.
                 * @param position  The row position
                 * @return false
                 */
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            };
            ListView listView = new ListView(activity);
            // Transparent 1-pixel dividers space the rows without drawing lines.
            listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
            listView.setDividerHeight(1);
            listView.setAdapter(ad);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(listView);
            builder.setTitle("Transfer Errors");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showDownloadError(final FileItem item) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Posted with runOnUiThread so it can be shown from any thread; the [filename] placeholder
        // takes the item name.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                new AlertDialog.Builder(activity)
                        .setTitle(R.string.sync_download_error_title)
                        .setMessage(getString(R.string.sync_download_error_message)
                                .replace("[filename]", item.getName()))
                        .setPositiveButton("OK", null)
                        .show();
            }
        });

    }

    private void showUploadError(final FileItem item) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Same as the download error dialog, with the upload title and message resources.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                new AlertDialog.Builder(activity)
                        .setTitle(R.string.sync_upload_error_title)
                        .setMessage(getString(R.string.sync_upload_error_message)
                                .replace("[filename]", item.getName()))
                        .setPositiveButton("OK", null)
                        .show();
            }
        });

    }

    /**
     * A null or empty list does nothing, and one item takes downloadItem. For more, only the first
     * item is checked by canTransfer before MultiDownloadPrompt takes the whole list.
     */
    protected void downloadItems(List<FileItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        else if (items.size() == 1) {
            /* Handle single file with progress spinner */
            downloadItem(items.get(0));
        }
        else {
            if (!canTransfer(items.get(0), Operation.OP_DOWNLOAD)) {
                /* Don't process if item does not meet conditions */
                return;
            }
            MultiDownloadPrompt d = new MultiDownloadPrompt(getActivity(), items, this);
            d.prompt();
        }
    }

    /**
     * Download the item, saving the local report first if it exists.
     * @param item  The item to download
     * @return true if the operation was started
     */
    protected boolean downloadItem(final FileItem item) {
        // An existing document is saved and closed first, and FileOperationTask then calls
        // downloadFile with CONDITIONAL. The method returns true as soon as the task starts,
        // whatever its outcome.
        if (TotalXML.documentExists(item.getDescription())) {
            if (!TOTALMobileConstants.showElogs) {
                ErrorLog.logMessage("FileActionsFragment", "download",
                        TOTALMobileConstants.LogActivityType.ActivityTypeDownloadOpenReportWithoutFlags.getResult(),
                        item.getName(), false);
            }
            FileOperationTask t = new FileOperationTask(item, Operation.OP_DOWNLOAD);
            t.runTask();
        }
        else {
            return downloadFile(item, OverwriteOption.OVERWRITE_CONDITIONAL);
        }
        return true;
    }

    /**
     * Upload the item, saving the local report first if it exists.
     * @param item  The item to upload
     * @return true if the operation was started
     */
    protected boolean uploadItem(final FileItem item) {
        if (TotalXML.documentExists(item.getDescription())) {
            if (!TOTALMobileConstants.showElogs) {
                // The log type depends on whether the item's service id is "fnc".
                if ("fnc".equals(item.serviceId())) {
                    ErrorLog.logMessage("FileActionsFragment", "upload",
                            TOTALMobileConstants.LogActivityType.ActivityTypeSubmitOpenReportWithoutFlags.getResult(),
                            item.getName(), false);
                } else {
                    ErrorLog.logMessage("FileActionsFragment", "upload",
                            TOTALMobileConstants.LogActivityType.ActivityTypeUploadOpenReportWithoutFlags.getResult(),
                            item.getName(), false);
                }
            }
            FileOperationTask t = new FileOperationTask(item, Operation.OP_UPLOAD);
            /* Upload will be sequenced after file save test */
            t.runTask();
        }
        else {
            // Without a document there is nothing to save, so the upload goes straight to the
            // conditional prompt path.
            return uploadFile(item, OverwriteOption.OVERWRITE_CONDITIONAL);
        }
        return true;
    }

    protected void uploadItems(List<FileItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        // Every non-empty list, even a single item, goes through ConditionalMultiUpload's checks
        // rather than uploadItem.
        new ConditionalMultiUpload(getActivity(),
            items, this).startChecks();
    }

    /**
     * Chooses the step FileOperationTask resumes after saving and the kind recorded with a queued
     * transfer error.
     */
    protected enum Operation {
        OP_DOWNLOAD,
        OP_UPLOAD,
        OP_DELETE,
        OP_SHARE,
        OP_OPEN
    }

    /**
     * A wrapper class for operations, which saves and closes the report asynchronously, shows a
     * progress dialog, and then resumes the original operation.
     */
    protected class FileOperationTask extends AsyncTask<Void, Void, Boolean> {

        private FileItem item;
        private Operation operation;
        private ProgressDialog progressDialog;
        /**
         * Set through setDeleteOption before runTask, and read only for OP_DELETE. Left null, the
         * delete case matches no branch and only onOperationComplete runs.
         */
        private DeleteConfirmPrompt.DeleteOption deleteOption;

        public FileOperationTask(FileItem file, Operation operation) {
            this.item = file;
            this.operation = operation;
        }

        /**
         * Any Throwable from dismissing is swallowed so the follow-up step in onPostExecute still
         * runs.
         */
        private void dismissProgress() {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Throwable t) {
            }
        }

        @Override
        public void onPreExecute() {
            // An indeterminate saving dialog is shown on the UI thread before the background save
            // begins.
            progressDialog = ProgressDialog.show(getContext(), null,
                    getText(R.string.fileeditor_progress_saving), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false for a null item and true when no document exists, since there is
            // nothing to save. Otherwise it returns true only if flush-and-save succeeds.
            if (item == null) {
                return false;
            } else if (!TotalXML.documentExists(item.getDescription())) {
                /* No file to save */
                return true;
            } else {
                boolean result = false;
                try {
                    /* Flag load (1), then save (2), while the report is flushed and closed */
                    RecoveryFiles.writeLoadSaveError(item.getDescription(), 1);

                        TotalXML xml = TotalXML.open(item.getDescription(), true);

                        RecoveryFiles.writeLoadSaveError(item.getDescription(), 2);


                        result = xml.fullFlushAndSave(true);


                        if (result) {
                            xml.close();
                            /* Successful close - clear the flag */
                            RecoveryFiles.clearLoadSaveError(item.getDescription());
                        }
                } catch (TotalXMLException tex) {
                    // A TotalXMLException leaves the recovery flag as written and reports failure.
                    result = false;
                }
                return result;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The dialog is dismissed first on both paths. On failure only a generic error dialog
            // appears and onOperationComplete is not called.
            dismissProgress();

          if  (result) {
                /* Successful close, now continue with the operation */
                switch (operation) {
                    case OP_OPEN:
                        openFile(item);
                        break;
                    case OP_DOWNLOAD:
                        // Downloads and uploads resume through their conditional prompt paths, now
                        // that the document is saved and closed.
                        downloadFile(item, OverwriteOption.OVERWRITE_CONDITIONAL);
                        break;
                    case OP_DELETE:
                        if (deleteOption == DeleteConfirmPrompt.DeleteOption.DELETE_LOCAL) {
                            deleteLocal(item);
                        } else if (deleteOption == DeleteConfirmPrompt.DeleteOption.DELETE_BOTH) {
                            performDelete(item);
                            deleteRemote(item);
                        } else if (deleteOption == DeleteConfirmPrompt.DeleteOption.DELETE_PROMPT) {
                            confirmDelete(item);
                        }
                        break;
                    case OP_SHARE:
                        // OP_SHARE hands the XAP to the SyncService registered for the item's
                        // service id, if there is one.
                        SyncService service = SyncServiceRegistry.getService(item.serviceId());
                        if (service != null) {
                            service.handleFile(getActivity(), item.getXAP());
                        }
                        break;
                    case OP_UPLOAD:
                        uploadFile(item, OverwriteOption.OVERWRITE_CONDITIONAL);
                        break;
                    default:
                }
                onOperationComplete();
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage("The app encountered an error trying to perform the requested action")

                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }


        public void setDeleteOption(DeleteConfirmPrompt.DeleteOption deleteOp) {
            this.deleteOption = deleteOp;
        }

        public void runTask() {
            // On Honeycomb and later the task runs on SyncExecutor.executor; earlier versions use
            // the plain execute.
            if (DeviceUtils.isHoneycombOrLater()) {
                executeOnExecutor(SyncExecutor.executor, (Void[]) null);
            } else {
                execute((Void[]) null);
            }
        }
    }
}
