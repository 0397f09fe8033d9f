package com.elvobex.totalmobile.landing;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.sync.FileItem;

/**
 * Runs on the thread started by backupAndOpen. It keeps the progress dialog up at least one second
 * from startTime; for example, a removal taking 300 ms is followed by a 700 ms sleep.
 */
class BackupRunnable implements Runnable {

    final FileActionsFragment fragment;
    final FileItem item;
    final long startTime;
    final ProgressDialog dialog;
    final boolean openAfter;
    final boolean deleteAfter;

    BackupRunnable(FileActionsFragment frag, FileItem fileItem, long time,
                   ProgressDialog d, boolean openIt, boolean deleteIt) {
        this.fragment = frag;
        this.item = fileItem;
        this.startTime = time;
        this.dialog = d;
        this.openAfter = openIt;
        this.deleteAfter = deleteIt;
    }

    @Override
    public void run() {
        /* First, move the file out of the way */
        TotalXML.removeReportPackage(item.getDescription());

        /* Force the backup dialog up for at least 1 second */
        long dialogElapsed = System.currentTimeMillis() - startTime;
        if (dialogElapsed < 1000) {
            try {
                Thread.sleep(1000 - dialogElapsed);
            }
            catch (Throwable t) {
            }
        }
        dialog.dismiss();
        /* Open the editor with the file */
        if (openAfter) {
            // A fragment left meanwhile has no activity to open the editor from.
            if (fragment.getActivity() != null)
                fragment.openFile(item);
        }
        /* delete local directory contents only */
        else if (deleteAfter) {
            // The local delete is posted to the UI thread because it can show dialogs.
            new Handler(Looper.getMainLooper()).post(new UiDeleteRunnable(BackupRunnable.this));
        }
    }
}
