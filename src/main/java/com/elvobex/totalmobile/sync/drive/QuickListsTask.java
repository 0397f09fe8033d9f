/*
 * Synchronizes QuickLists with Drive in the background, optionally behind a modal progress dialog
 * that can cancel the task. The static factories build the task and run it on the shared thread
 * pool; onPreExecute shows the dialog and stamps startTime, doInBackground either pushes databases
 * with pending QuickLists or fetches the server's lists by version, then persists them and
 * processes merge queues. The listener hears the code once, from onPostExecute or onCancelled.
 * Activity and listener are weakly held, so a destroyed screen gets no callback and does not leak.
 */
package com.elvobex.totalmobile.sync.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.util.LangUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickListsTask extends AsyncTask<Void,Void,Integer> {

    public interface QuickListsListener {
        public void onQuickListsResult(int rc);
    }
    private static TaggedLogger log = TaggedLogger.forTag(QuickListsTask.class.toString());
    private String accountKey;
    private WeakReference<Activity> activityRef;
    private WeakReference<QuickListsListener> listenerRef;

    private Dialog progressDialog;
    private boolean showDialog;

    private long startTime;

    private JSONArray quickLists;
    private QuickListsTask(Activity activity, QuickListsListener listener, boolean showDialog) {
        listenerRef = new WeakReference<>(listener);
        activityRef = new WeakReference<>(activity);
        this.showDialog = showDialog;
        // Captured at construction, so the account key used by the fetch is the one current when
        // the task was created.
        accountKey = DriveQuickListsAPI.getToken();
    }

    /**
     * Callers are expected to check this before starting, since doInBackground assumes a token
     * exists.
     */
    public static boolean canSync() {
        return DriveApi.isTitanDriveActive() && !LangUtils.isEmpty(DriveQuickListsAPI.getToken());
    }

    /**
     * Returns -1 when the reply has no Result array; a failure while persisting is only logged and
     * still returns 0, so merge queues run regardless.
     */
    private int processResult(JSONObject mainObj) {
        int rc = 0;
        try {
            quickLists = mainObj.getJSONArray("Result");
        } catch (JSONException e) {
            rc = -1;
            quickLists = null;
        }

        try {
            if (quickLists != null) {
                DriveQuickListsAPI.persistQuickListDatabases(quickLists);
            }
        } catch (Throwable error) {
            log.errorWithThrowable("SyncTitanDriveQuickLists", "processResult: persisting quicklists", error);
        }
        return rc;
    }

    public static QuickListsTask runWithDialog(Activity activity, QuickListsListener listener, boolean showDialog) {
        QuickListsTask service = new QuickListsTask(activity, listener, showDialog);
        service.run();
        return service;
    }

    /**
     * No activity is passed, so onPreExecute never builds a dialog even if one were requested.
     */
    public static QuickListsTask runSilently(QuickListsListener listener) {
        QuickListsTask service = new QuickListsTask(null, listener, false);
        service.run();
        return service;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int rc = -1;
        try {
            List<String> lists = DriveQuickListsAPI.listDatabasesWithQuickLists();
            String host = DriveApi.host(TOTALMobileConstants.showElogs ? "https://drivefilesqa.example" : "https://drivefiles.example");

            JSONObject mainObj;
            boolean doClearLists = false;
            // Pending local lists take priority: they are sent with syncQuickLists and, on
            // success, cleared; otherwise a versioned fetch pulls server changes only.
            if (!lists.isEmpty()) {
                mainObj = DriveQuickListsAPI.syncQuickLists(host, DriveApi.getAccessToken(), lists);
                doClearLists = true;
            } else {
                String accessToken = DriveApi.getAccessToken();
                int versionNo = DriveQuickListsAPI.getSyncVersionNumber(accountKey);
                mainObj = DriveQuickListsAPI.fetchQuickLists(host, accessToken, accountKey, versionNo);
            }
            String statusCodeString = mainObj.getString("StatusCode");
            int statusCode = Integer.parseInt(statusCodeString);
            switch (statusCode) {
                case 0:
                    rc = 0;
                    // Pending lists are cleared as soon as the server reports 0, before the reply
                    // is parsed, so a malformed Result still drops them.
                    if (doClearLists) {
                        for (String list : lists) {
                            DriveQuickListsAPI.clearQuickListsToSync(list);
                        }
                    }

                    if ((rc = processResult(mainObj)) == 0) {
                        // process merge queues
                        DriveQuickListsAPI.processAllMergeQueues();
                    }
                    break;
                case -4:
                    rc = 22;
                    break;
            }
        } catch (Throwable error) {
            log.exception("SyncTitanDriveQuickLists", error);
        }

        long elapsed = System.currentTimeMillis() - startTime;
        // Keeps the dialog visible at least two seconds, for example 500 ms of work sleeps another
        // 1500 ms. When no activity was available startTime stays 0, elapsed is huge and no sleep
        // happens.
        if (showDialog && elapsed < 2000L) {
            try {
                Thread.sleep(2000L - elapsed);
            } catch (Throwable ignored) {}
        }

        return rc;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // The listener may have been collected; in that case the result is silently dropped.
        if (LangUtils.isReferenceAlive(listenerRef)) {
            listenerRef.get().onQuickListsResult(integer);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPostExecute(integer);
    }

    public void run() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces onPostExecute when cancel has been called, reporting -5; the progress dialog is
     * dismissed by the cancel button itself.
     */
    @Override
    public void onCancelled() {
        if (LangUtils.isReferenceAlive(listenerRef)) {
            listenerRef.get().onQuickListsResult(-5);
        }
    }

    @Override
    protected void onPreExecute() {
        if (!showDialog)
            return;

        Activity activity = activityRef.get();
        if (activity == null)
            return;

        try {
            startTime = System.currentTimeMillis();
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_title_progressbar_layout, null);

            // Not cancelable by back or outside touch, so the CANCEL button is the only way to
            // abort, and it interrupts the background thread via cancel(true).
            progressDialog = new AlertDialog.Builder(activity)
                    .setTitle("Updating QuickLists")
                    .setView(dialogView)
                    .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true);
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create();
            progressDialog.show();
        } catch (Throwable e) {
            // Don't care
        }
        super.onPreExecute();
    }
}
