/*
 * Builds a delete confirmation for one or more files and reports the chosen action to a
 * DeleteActionListener. The constructors first set fileItem, fileCount, message,
 * notConnectedMessage and deleteOption from where the files live: locally, on the cloud or both.
 * setupButtons then turns that state and the current network status into a title, a message and
 * buttons, so it must run last. Offline, cloud deletion is withheld, and only local deletion is
 * offered when the files are also local. Every button dismisses the dialog first; the listener
 * receives fileItem, which for a list is its first element, and does the deleting itself.
 */
package com.elvobex.totalmobile.landing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncConstants;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.drive.DriveFileItem;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FileUtil;

import java.util.List;

public class DeleteConfirmPrompt extends AlertDialog {

    public interface DeleteActionListener {
        void onCloudDelete(FileItem item);
        void onBothDelete(FileItem item);
        void onLocalDelete(FileItem item);
    }

    /**
     * Set by initFromItem or initFromList; decides which buttons setupButtons adds and which
     * listener method the Delete button calls.
     */
    private DeleteOption deleteOption;
    private FileItem fileItem;
    /**
     * 1 for a single item, otherwise the list size; any value above 1 makes the titles plural.
     */
    private int fileCount;
    private String message;
    /**
     * Shown instead of message when offline and the option is not DELETE_LOCAL; left unset for
     * purely local choices, where it is never shown.
     */
    private String notConnectedMessage;
    private DeleteActionListener listener;

    public DeleteConfirmPrompt(Context context, FileItem item, DeleteActionListener listener) {
        super(context);
        this.listener = listener;
        initFromItem(item);
        setupButtons();
    }

    /**
     * The list must not be empty, since initFromList reads its first element. A single-element
     * list goes through initFromItem, so its message names the file and the elogs rule there
     * applies.
     */
    public DeleteConfirmPrompt(Context context, List<FileItem> fileItems, DeleteActionListener listener) {
        super(context);
        this.listener = listener;
        if (fileItems.size() == 1) {
            initFromItem(fileItems.get(0));
        } else {
            initFromList(fileItems);
        }
        setupButtons();
    }

    private void setupButtons() {
        // The title depends on fileCount, so the init methods must have run before this.
        if (TOTALMobileConstants.showElogs && DriveApi.getSyncMethod() == SyncConstants.SyncMethod.TitanDrive) {
            // User selects one or more local files - provide user messaging noting only local file will be removed
            setTitle(fileCount > 1 ? "Delete Local Files?" : "Delete Local File?");
        } else {
            setTitle(fileCount > 1 ? "Delete Files?" : "Delete File?");
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setMessage(message);

        // Offline, anything other than a plain local delete switches to the not-connected title
        // and message.
        if (!DeviceUtils.isNetworkConnected(getContext()) && deleteOption != DeleteOption.DELETE_LOCAL) {
            setTitle("Not Connected");
            setMessage(notConnectedMessage);

            // Cloud-only files cannot be deleted offline, so the only button is OK; for
            // DELETE_PROMPT the user may still delete the local copy.
            if (deleteOption == DeleteOption.DELETE_REMOTE) {
                setButton(BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });
            } else {
                setButton(BUTTON_NEUTRAL, "Delete Local",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                listener.onLocalDelete(fileItem);
                            }
                        });

                setButton(BUTTON_NEGATIVE, "Stop",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });
            }
        } else {
            setMessage(message);

            // Files in both places get three buttons, neutral Both, negative Cloud and positive
            // Local, each calling the matching listener method.
            if (deleteOption == DeleteOption.DELETE_PROMPT) {
                setButton(BUTTON_NEUTRAL, "Both",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                listener.onBothDelete(fileItem);
                            }
                        });

                setButton(BUTTON_NEGATIVE, "Cloud",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                listener.onCloudDelete(fileItem);
                            }
                        });

                setButton(BUTTON_POSITIVE, "Local",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                listener.onLocalDelete(fileItem);
                            }
                        });
            } else {
                setButton(BUTTON_NEGATIVE, "Stop",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });

                setButton(BUTTON_POSITIVE, "Delete",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                // DELETE_LOCAL goes to onLocalDelete; any other option that
                                // reaches here goes to onCloudDelete.
                                if (deleteOption == DeleteOption.DELETE_LOCAL) {
                                    listener.onLocalDelete(fileItem);
                                } else {
                                    listener.onCloudDelete(fileItem);
                                }
                            }
                        });
            }
        }
    }

    private void initFromList(List<FileItem> fileItems) {
        // Only the first item is kept and later handed to the listener; the rest of the list only
        // feeds the counts.
        fileItem = fileItems.get(0);
        fileCount = fileItems.size();
        // days sets the recovery text, and "day" gains an "s" only above 1, so 1 gives "1 day" and
        // 30 gives "30 days".
        int days = TOTALMobilePreferences.getPreferences().getRecoveryTimeout();

        int localCount = 0;
        int remoteCount = 0;

        // An item can count as both local and remote. For example, one local file, one in both
        // places and one cloud-only give localCount 2 and remoteCount 2, so the list gets
        // DELETE_PROMPT.
        for (FileItem item : fileItems) {
            if (item.isLocal()) {
                localCount++;
            }
            if (item.isRemote()) {
                remoteCount++;
            }
        }

        if (localCount > 0 && remoteCount > 0) {
            message = "These files exist locally and the cloud. Which do you want to delete?\r\n\r\n" +
                    "Local deleted files can be recovered for " + days + " day" + (days > 1 ? "s" : "");
            notConnectedMessage = "Some of the files exist on the cloud, but you aren't connected to the " +
                    "Internet.  You can only delete the local file at this time.\r\n\r\n" +
                    "Local deleted files can be recovered for " + days + " day" + (days > 1 ? "s" : "");
            deleteOption = DeleteOption.DELETE_PROMPT;
        } else if (remoteCount > 0) {
            // With no local items the files are cloud-only, and deletion there is permanent.
            message = "Files on the cloud are deleted permanently and cannot be recovered.";
            deleteOption = DeleteOption.DELETE_REMOTE;
            notConnectedMessage = "The selected files exist on the cloud, but you aren't connected " +
                    "to the Internet.";
        } else {
            // Reached only with remoteCount 0, so deleteOption ends as DELETE_LOCAL and
            // notConnectedMessage stays unset.
            message = "Deleted files can be recovered for " + days + " day" + (days > 1 ? "s" : "");
            if (remoteCount > 0) {
                notConnectedMessage = "The selected files exist on the cloud, but you aren't connected " +
                        "to the Internet.";
                deleteOption = DeleteOption.DELETE_REMOTE;
            } else {
                deleteOption = DeleteOption.DELETE_LOCAL;
            }
        }
    }

    private void initFromItem(FileItem item) {
        fileItem = item;
        fileCount = 1;

        int days = TOTALMobilePreferences.getPreferences().getRecoveryTimeout();

        // With elogs on, a local drive item offers only local deletion; one that is only on the
        // cloud is deleted there.
        if (TOTALMobileConstants.showElogs && item instanceof DriveFileItem && item.isLocal()) {
            message = "Deleted files can be recovered for " + days + " day" + (days > 1 ? "s" : "");
            deleteOption = DeleteOption.DELETE_LOCAL;
        } else if (item.isLocal() && item.isRemote()) {
            // A file in both places lets the user choose local, cloud or both; offline, only the
            // local copy can be deleted.
            deleteOption = DeleteOption.DELETE_PROMPT;
            message = "The file '" + FileUtil.removeExtension(item.getName()) + "' exists locally and on the cloud. " +
                    "Which do you want to delete?\r\n\r\n" +
                    "Local deleted files can be recovered for " + days + " day" + (days > 1 ? "s" : "");
            notConnectedMessage = "The file '" + FileUtil.removeExtension(item.getName()) + "' " +
                    "exists locally and on the cloud, but you aren't connected to the Internet.  " +
                    "You can only delete the local file at this time.\r\n\r\n" +
                    "Deleted files can be recovered for " + days + " day" + (days > 1 ? "s" : "");
        } else if (item.isRemote()) {
            // A cloud-only file is deleted there permanently.
            message = "Files on the cloud are deleted permanently and cannot be recovered.";
            notConnectedMessage = "The file '" + FileUtil.removeExtension(item.getName()) + "' exists " +
                    "on the cloud, but you aren't connected to the Internet.";
            deleteOption = DeleteOption.DELETE_REMOTE;
        } else {
            message = "Deleted files can be recovered for " + days + " day" + (days > 1 ? "s" : "");
            // The file is not remote here; one that is neither local nor remote is still handled
            // as a cloud delete.
            if (item.isLocal()) {
                deleteOption = DeleteOption.DELETE_LOCAL;
            } else {
                notConnectedMessage = "The file '" + FileUtil.removeExtension(item.getName()) + "' exists " +
                        "on the cloud, but you aren't connected to the Internet.";
                deleteOption = DeleteOption.DELETE_REMOTE;
            }
        }
    }

    /**
     * DELETE_PROMPT asks where to delete, while DELETE_LOCAL and DELETE_REMOTE confirm one fixed
     * target.
     */
    public enum DeleteOption {
        DELETE_PROMPT, DELETE_LOCAL, DELETE_REMOTE, DELETE_BOTH
    }
}
