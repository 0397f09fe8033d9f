/*
 * Fetches a Drive session token on a background thread by sending the username and password as
 * query parameters of an HTTPS GET, parsing the JSON reply and handing an integer result code plus
 * the raw JSON to a callback on the UI thread. doInBackground fills the token and result fields,
 * which are read later by onPostExecute and getToken, so getToken is only meaningful after the
 * callback reports 0. Call start once per instance, since AsyncTask instances cannot be executed
 * twice.
 */
package com.elvobex.totalmobile.sync.drive;

import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobileConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GetTokenTask extends AsyncTask<Void, Void, Integer> {
    private static final TaggedLogger log = TaggedLogger.forTag("GetToken");
    private String username;
    private String password;
    private DriveSession token;
    private JSONObject result;
    /**
     * When true, any outcome is overridden to -5 at the end of doInBackground.
     */
    private boolean cancelled = false;
    private HttpsURLConnection connection;
    private TokenCallback listener;

    /**
     * Receives the result code (0 success, -1 failure or an unhandled status, -5 cancelled, -8
     * HTTP error, 22 rejected or unreadable reply) and the parsed reply, which is null when none
     * could be parsed.
     */
    public interface TokenCallback {
        public void onTokenResult(int result, JSONObject resultObj);
    }

    public GetTokenTask(String username, String password, TokenCallback listener) {
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays -1 when an exception escapes or the server's StatusCode is neither 0 nor -4.
        int rc = -1;
        try {
            String host = DriveApi.host(TOTALMobileConstants.showElogs ?
                    "https://drivefilesqa.example" :
                    "https://drivefiles.example");

            URL url = new URL(host +
                    DriveApi.tokenPath +
                    "?username=" + URLEncoder.encode(username) +
                    "&password=" + URLEncoder.encode(password));
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "Keep-Alive");

            int responseCode = connection.getResponseCode();
            // Integer division keeps only the status class, so 204 gives 2 and passes while 404
            // gives 4 and yields -8.
            if (responseCode / 100 != 2) {
                rc = -8;
            } else {
                try {
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder jsonBuilder = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        jsonBuilder.append(line);
                    }

                    reader.close();

                    // Convert the JSON response to a JSONObject
                    result = new JSONObject(jsonBuilder.toString());
                    // StatusCode arrives as a string, so a non-numeric value throws here and lands
                    // in the inner catch as 22.
                    String statusCodeString = result.getString("StatusCode");
                    int statusCode = Integer.parseInt(statusCodeString);
                    switch (statusCode) {
                        case 0:
                            token = DriveSession.fromJson(result.getJSONObject("Result"));
                            rc = 0;
                            break;
                        case -4:
                            rc = 22;
                            break;
                    }
                } catch (Throwable ignore) {
                    // Clearing result makes the callback receive null rather than a half-read
                    // object.
                    result = null;
                    rc = 22;
                }
            }
        } catch (Throwable error) {
            log.errorWithThrowable("GetToken", error.getLocalizedMessage(), error);
        } finally {
            // Disconnect runs on every path, including after exceptions, and its own failure is
            // swallowed so it cannot replace the computed code.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Throwable error) {
                // Not important
            }
            connection = null;
        }

        if (cancelled) {
            rc = -5;
        }

        return rc;
    }

    public DriveSession getToken() {
        return token;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // Runs on the UI thread after doInBackground, and logs the server reply only for non-zero
        // codes.
        if (integer != 0) {
            log.warn("GetToken" + (result != null ? ":" + result.toString() : ""));
        }
        if (listener != null) {
            listener.onTokenResult(integer, result);
        }
    }

    public void start() {
        execute();
    }
}
