/*
 * Requests a bearer token on a background thread and hands the result to a TokenCallback.
 * doInBackground POSTs a form with the username, the password and grant_type=password to a URL
 * built from the configured inspection host. It reads the JSON reply, keeps its access_token and
 * returns a result code. onPostExecute then passes that code and the parsed response to the
 * callback. Callers start it with start() and can read getAccessToken() once the background work
 * has finished, as OrderSubmitTask does after a blocking get().
 */
package com.elvobex.totalmobile.sync.submit;

import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class BearerTokenTask extends AsyncTask<Void,Void,Integer> {
    private static final TaggedLogger LOG = TaggedLogger.forTag("GetBearerToken");
    private String username, password, accessToken;
    private TokenCallback callback;
    private JSONObject response;
    private HttpsURLConnection connection;
    private boolean cancelled = false;

    public BearerTokenTask(String username, String password, TokenCallback callback) {
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays 0 unless the outer catch runs; a non-2xx status returns -8 directly, and the
        // finally block still disconnects.
        int result = 0;
        try {
            final String host = TOTALMobilePreferences.getPreferences().getInspectionPortHost();
            // The %HOST_URL% placeholder in FNCSettings.tokenUrlTemplate is replaced by the
            // inspection host from preferences.
            URL url = new URL(FNCSettings.tokenUrlTemplate.replace("%HOST_URL%", host));
            connection = (HttpsURLConnection)url.openConnection();
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Both credentials are URL-encoded, so with username a and password b the body is
            // username=a&password=b&grant_type=password, which is 41 bytes.
            String dataString = "username=" + encodeFormValue(username) + "&password=" + encodeFormValue(password) + "&grant_type=password";
            byte[] data = dataString.getBytes("UTF-8");
            long dataSize = data.length;
            connection.setRequestProperty("Content-Length", Long.toString(dataSize));
            // Fixed-length streaming sends exactly this many bytes, so it must equal data.length,
            // which is also sent as Content-Length.
            connection.setFixedLengthStreamingMode((int)dataSize);

            OutputStream os = connection.getOutputStream();
            os.write(data);
            os.flush();
            os.close();


            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 or 204 give 2 and continue, while
            // 401 gives 4 and returns -8.
            if (code/100 != 2) {
                return -8;
            }

            // A body that cannot be read or parsed, or that lacks access_token, sets response to
            // null without changing the result code, so the callback can receive 0 with a null
            // response.
            try {
                // Get result
                InputStream is = connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String inputLine;
                StringBuilder content = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();

                response = new JSONObject(content.toString());
                accessToken = response.getString("access_token");

            } catch (Throwable t) {
                response = null;
            }


        } catch (Throwable t) {
            LOG.errorWithThrowable("GetBearerToken", t.getLocalizedMessage(), t);
            result = -2;
        } finally {
            try {
                if (connection != null) connection.disconnect();
            } catch (Throwable t) {}
            connection = null;
        }

        if (cancelled) return -5; // Cancelled

        return result;
    }

    // Form-encodes a value for the request body
    private static String encodeFormValue(String value) throws UnsupportedEncodingException {
        // A null value is sent as the literal text null instead of throwing.
        return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
    }

    public String getAccessToken() {
        return accessToken;
    }


    @Override
    protected void onPostExecute(Integer result) {
        // Any non-zero code is logged, with the parsed response appended when there is one.
        if (result != 0) {
            LOG.warn("GetBearerToken" + (response != null ? ":"+response.toString() : ""));
        }

        // Runs on the main thread after doInBackground has returned, so the callback sees the
        // final code and response.
        if (callback != null) callback.onResult(result, response);
    }

    public void start() {
        execute();
    }

    public interface TokenCallback {
        void onResult(int resultCode, JSONObject responseObject);
    }
}
