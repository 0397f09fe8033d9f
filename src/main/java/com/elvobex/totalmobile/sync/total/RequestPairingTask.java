package com.elvobex.totalmobile.sync.total;

import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;

import org.json.JSONObject;

/**
 * AsyncTask to request pairing.
 */
public class RequestPairingTask extends AsyncTask<Void, Void, Boolean>
{

    //region Member Data

    private static final TaggedLogger log = TaggedLogger.forTag("RequestPairing");

    private PairingCallback listener;

    String code;
    String tokenGuid;

    //endregion

    //region Lifecycle

    /**
     * Initializes a new instance.
     *
     * @param listener Listener for task events.
     */
    public RequestPairingTask(PairingCallback listener)
    {
        this.listener = listener;
    }

    //endregion

    //region Overrides AsyncTask

    @Override
    protected void onPreExecute()
    {
        // Cleared on the UI thread before the request, so a failed request leaves no stale code or
        // token behind.
        PairingHelper.setPendingPairing(null, null);
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean result = false;

        try
        {
            JSONObject data = MobileCloudAPI.requestPairing(
                    TOTALMobilePreferences.getPreferences().getSyncUrl(false),
                    "TestAndroid",
                    MobileCloudAPI.DeviceType.DEVICETYPE_MOBILE);
            // If either key is missing, result stays false and nothing pending is saved.
            tokenGuid = data.getString("TokenGUID");
            code = data.getString("Code");
            result = true;
        }
        catch (Throwable t)
        {
            log.exception("RequestPairing", t);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Stored only on success. On failure code may be null, and it is passed to the listener as
        // it is.
        if (result)
            PairingHelper.setPendingPairing(tokenGuid, code);
        if (listener != null)
            listener.onPairingRequested(result, code);
    }

    //endregion

    //region Class PairingCallback

    /**
     * Interface implemented by class that want to receive events from {@link RequestPairingTask}.
     */
    public interface PairingCallback
    {
        void onPairingRequested(boolean success, String code);
    }

    //endregion

}
