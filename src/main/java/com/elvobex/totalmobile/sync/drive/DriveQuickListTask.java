/*
 * Fetches quick list database names from the drive server on a background thread and passes a
 * result code and the names to a weakly held callback. doInBackground maps the server's
 * StatusCode: 0 collects the names and returns 0, 5 clears the drive session and returns -1, and
 * -4 returns 22. Any other code or any exception returns -1. fetch starts the task.
 */
package com.elvobex.totalmobile.sync.drive;

import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.util.LangUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveQuickListTask extends AsyncTask<Void, Void, Integer> {

    private static final TaggedLogger logger = TaggedLogger.forTag(DriveQuickListTask.class.toString());
    /**
     * Weak so that the task does not keep the caller alive; if the callback has been collected,
     * the result is dropped.
     */
    private WeakReference<QuickListCallback> callbackRef;
    private List<String> quickLists = new ArrayList<>();

    public interface QuickListCallback {

        void onQuickListsLoaded(int result, List<String> quickLists);

    }

    public DriveQuickListTask(QuickListCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int result = -1;

        try {
            String serverUrl;
            if (TOTALMobileConstants.showElogs) {
                serverUrl = "https://uploads-qa.example";
            } else {
                serverUrl = "https://uploads.example";
            }
            serverUrl = DriveApi.host(serverUrl);

            String token = DriveApi.getAccessToken();
            JSONObject response = DriveQuickListsAPI.fetchQuickListDatabaseNames(serverUrl, token);

            // StatusCode arrives as a string; a non-numeric value throws and is caught, leaving
            // the result at -1.
            int statusCode = Integer.parseInt(response.getString("StatusCode"));

            switch (statusCode) {
                case 0:
                    addQuickLists(response.getJSONArray("Result"));
                    result = 0;
                    break;
                case 5:
                    DriveApi.clearSession();
                    break;
                case -4:
                    result = 22;
                    break;
            }
        } catch (Throwable e) {
            logger.exception("GetTitanDriveQuickLists", e);
        }

        return result;
    }

    private void addQuickLists(JSONArray quickLists) throws JSONException {

        // A null or empty array leaves the list empty while the result is still 0.
        if (quickLists == null || quickLists.length() == 0) {
            return;
        }

        for (int i = 0; i < quickLists.length(); i++) {
            this.quickLists.add(quickLists.getString(i));
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        if (LangUtils.isReferenceAlive(callbackRef)) {
            callbackRef.get().onQuickListsLoaded(integer, quickLists);
        }
        super.onPostExecute(integer);
    }

    public void fetch() {
        this.execute();
    }

}
