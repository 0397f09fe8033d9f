package com.elvobex.totalmobile.sync.total;

import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;

import org.json.JSONObject;

/**
 * AsyncTask to get pairing status of a request.
 */
public class PairingStatusTask extends AsyncTask<Void, Void, Integer>
{

    //region Member Data

    private static final TaggedLogger log = TaggedLogger.forTag("PairingStatus");

    private PairingStatusCallback listener;

    private long delayMillis;

    private String pairingGuid;

    private String customerNumber;

    //endregion

    //region Lifecycle

    /**
     * Initializes a new instance.
     *
     * @param listener Listener for task events.
     */
    public PairingStatusTask(PairingStatusCallback listener)
    {
        this(listener, 0);
    }

    /**
     * Initializes a new instance.
     *
     * @param listener Listener for task events.
     * @param delayMillis Time to delay before checking the status.
     */
    public PairingStatusTask(PairingStatusCallback listener, long delayMillis)
    {
        this.listener = listener;
        this.delayMillis = delayMillis;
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
        // -1 covers every failure, including a missing key or a ReasonCode that is not an integer.
        // A failure after ReasonCode was parsed is reset to -1 as well.
        int result = -1;

        try
        {
            // Sleeps on the worker thread, so a caller can poll with a delay without blocking the
            // UI.
            if (delayMillis > 0)
                Thread.sleep(delayMillis);

            JSONObject data = MobileCloudAPI.getPairingStatus(
                    TOTALMobilePreferences.getPreferences().getSyncUrl(false),
                    TOTALMobilePreferences.getPreferences().getStatusGuid());
            // ReasonCode arrives as a string and is parsed. onPostExecute treats 0 as paired.
            result = Integer.parseInt(data.getString("ReasonCode"));
            pairingGuid = data.getString("PairingGUID");
            customerNumber = data.getString("CustomerNumber");
        }
        catch (Throwable t)
        {
            log.exception("PairingStatus", t);
            result = -1;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // Only 0 saves. clearPairing runs first, so the pending token and code are wiped before
        // the new GUID and customer number are stored.
        if (result == 0)
        {
            // Save pairing
            PairingHelper.clearPairing();
            PairingHelper.savePairing(customerNumber, pairingGuid);
        }

        // The listener gets the raw reason code, or -1 on failure.
        if (listener != null)
            listener.onPairingStatus(result);
    }

    //endregion

    //region Class PairingStatusCallback

    /**
     * Interface implemented by class that want to receive events from {@link PairingStatusTask}.
     */
    public interface PairingStatusCallback
    {
        void onPairingStatus(int reasonCode);
    }

    //endregion

}
