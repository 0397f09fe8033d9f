/*
 * Asks the sync server for one file's metadata in a background task and hands the outcome back on
 * the UI thread. doInBackground posts the saved pairing GUID and the file path as a form body to
 * api/v1/files/metadata under the sync URL. It parses the reply as JSON into the response field
 * and returns a status code. onPostExecute then passes the task, that code and the response to the
 * listener. The codes are 0 for success, 10 for not found, -2 for an unexpected error, -3 for an
 * I/O error and -4 for a bad URL or unknown host.
 */
package com.elvobex.totalmobile.sync.total;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * AsyncTask to get metadata for a file.
 */
public class FileMetadataTask extends AsyncTask<Void, Void, Integer>
{

    //region Member Data

    private static final TaggedLogger log = TaggedLogger.forTag("Metadata");

    /**
     * Receives the result in onPostExecute; when null, the result is simply dropped.
     */
    private MetadataCallback listener;

    /**
     * Caller-supplied tag; the task only stores it and nothing in this class reads it back.
     */
    private Object tag;

    private String filePath;

    /**
     * Kept in a field so the finally block can disconnect it whichever way doInBackground exits.
     */
    private HttpsURLConnection connection;

    /**
     * Parsed reply body; stays null unless the request reaches result 0, so listeners must expect
     * null with every other code.
     */
    private JSONObject response;

    //endregion

    //region Lifecycle

    /**
     * Initializes a new instance.
     *
     * @param filePath Path of the file to get metadata for.
     * @param listener Listener for task events.
     */
    public FileMetadataTask(String filePath, MetadataCallback listener)
    {
        // Delegates with a null tag.
        this(filePath, null, listener);
    }

    /**
     * Initializes a new instance.
     *
     * @param filePath Path of the file to get metadata for.
     * @param tag Arbitrary object to tag this task.
     * @param listener Listener for task events.
     */
    public FileMetadataTask(String filePath, Object tag, MetadataCallback listener)
    {
        this.listener = listener;
        this.filePath = filePath;
        this.tag = tag;
    }

    //endregion

    //region Public Methods

    public String getFilePath()
    {
        return filePath;
    }

    //endregion

    //region Overrides AsyncTask

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        // -4 is what a MalformedURLException or UnknownHostException leaves behind: both are
        // IOException subclasses, but their own catch blocks come first and do not set a code.
        int result = -4;
        // Adds THREAD_PRIORITY_MORE_FAVORABLE (-1) to THREAD_PRIORITY_BACKGROUND (10), giving a
        // niceness of 9, one step above plain background priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);

        String apiUrl = TOTALMobilePreferences.getPreferences().getSyncUrl(false);
        // Ensures exactly one slash separates the base URL and the endpoint path, whether or not
        // the stored sync URL already ends with one.
        if (!apiUrl.endsWith("/"))
            apiUrl += "/";
        String url = apiUrl + "api/v1/files/metadata";
        if (log.isLoggable(Log.DEBUG))
            log.debug("start: " + url + ":" + filePath);
        try
        {
            URL urlObject = new URL(url);
            // The cast needs an https sync URL; a plain http URL gives a different connection
            // class, and the ClassCastException ends in the Throwable catch as -2.
            connection = (HttpsURLConnection) urlObject.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "Keep-Alive");

            // Builds the body pairing_guid=...&file_path=..., URL-encoding the file path so
            // characters such as spaces or ampersands survive form encoding.
            StringBuffer parameters = new StringBuffer()
                    .append("pairing_guid").append("=").append(PairingHelper.getPairingGuid())
                    .append("&")
                    .append("file_path").append("=").append(URLEncoder.encode(filePath));

            // write data
            OutputStream os = connection.getOutputStream();
            // Writing and closing the body sends the POST; this must happen before
            // getResponseCode, which then reads the reply.
            os.write(parameters.toString().getBytes("UTF-8"));
            os.close();

            // check for result
            int code = connection.getResponseCode();
            // 404 is mapped to 10 without reading a body, leaving response null; other error codes
            // make getInputStream throw an IOException, which gives -3.
            if (code == HttpsURLConnection.HTTP_NOT_FOUND)
            {
                // 404
                result = 10;
            }
            else
            {
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                StringBuilder strBuf = new StringBuilder();
                String line;
                // Lines are joined without separators; readLine strips the line breaks, and JSON
                // parsing does not need them.
                while ((line = br.readLine()) != null)
                    strBuf.append(line);
                br.close();

                // A body that is not a JSON object throws JSONException, which lands in the
                // Throwable catch as -2.
                response = new JSONObject(strBuf.toString());
                if (log.isLoggable(Log.DEBUG))
                    log.debug("response: " + response);

                result = 0;
            }
        }
        catch (MalformedURLException e)
        {
            log.error("MalformedURL: " + url);
        }
        catch (UnknownHostException e)
        {
            log.error("UnknownHost: " + url);
        }
        catch (IOException e)
        {
            log.exception("IOException", e);
            result = -3;
        }
        catch (Throwable t)
        {
            log.exception("Local Exception", t);
            result = -2;
        }
        finally
        {
            // Errors from disconnect are swallowed so they cannot replace the result already
            // computed.
            if (connection != null)
                try
                {
                    connection.disconnect();
                }
                catch (Throwable ignored) {}
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // Failure codes are reported too; response is non-null only together with 0.
        if (listener != null)
            listener.onMetadataResult(this, result, response);
    }

    //endregion

    //region Class MetadataCallback

    /**
     * Interface implemented by class that want to receive events from {@link FileMetadataTask}.
     */
    public interface MetadataCallback
    {
        void onMetadataResult(FileMetadataTask task, int result, JSONObject response);
    }

    //endregion

}
