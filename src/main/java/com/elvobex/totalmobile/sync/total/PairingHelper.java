package com.elvobex.totalmobile.sync.total;

import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.LangUtils;
import com.elvobex.analytics.Analytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class PairingHelper
{
    private static final TaggedLogger log = TaggedLogger.forTag("PairingHelper");

    //region Accessors / Modifiers

    public static String getDeviceId()
    {
        return TOTALMobilePreferences.getPreferences().getPairingCode();
    }

    public static String getPairingGuid()
    {
        return TOTALMobilePreferences.getPreferences().getPairingGuid();
    }

    public static String getAccessToken()
    {
        return TOTALMobilePreferences.getPreferences().getStatusGuid();
    }

    /**
     * Are we successfully paired ?
     *
     * @return True if there is a saved pairing GUID.
     */
    public static boolean isPaired()
    {
        // A null or empty GUID counts as unpaired. TotalSyncHandler.isAvailable depends on this.
        return !LangUtils.isEmpty(TOTALMobilePreferences.getPreferences().getPairingGuid());
    }

    /**
     * Do we have an access token ?
     * @return true if we have an access token.
     */
    public static boolean hasAccessToken()
    {
        return !LangUtils.isEmpty(getAccessToken());
    }

    //endregion

    //region Public Methods

    public static void savePairing(String customerNumber, String pairingGuid)
    {
        FirebaseCrashlytics.getInstance().setUserId(customerNumber);
        // Only the customer number and GUID are written here. The pending token and code are left
        // as they are, so a caller that wants them gone clears first, as PairingStatusTask does.
        TOTALMobilePreferences.getPreferences().setCustomerNumber(customerNumber);
        TOTALMobilePreferences.getPreferences().setPairingGuid(pairingGuid);
        Analytics.setUserProperties(null);
    }

    /**
     * Pairs with an app's own id and key instead of a code, and saves the pairing the server
     * answers. A refused or failed request leaves the app unpaired.
     */
    public static void pair(final String appId, final String appKey)
    {
        new AsyncTask<Void, Void, JSONObject>()
        {
            @Override
            protected JSONObject doInBackground(Void... params)
            {
                try
                {
                    return MobileCloudAPI.pair(TOTALMobilePreferences.getPreferences().getSyncUrl(false), appId, appKey);
                }
                catch (Throwable t)
                {
                    log.exception("Pair", t);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject data)
            {
                if (data != null)
                    savePairing(data.optString("CustomerNumber"), data.optString("PairingGUID"));
            }
        }.execute();
    }

    //endregion

    //region Protected Methods

    protected static void clearPairing()
    {
        // Resets both the pending request (code, token) and the completed pairing, so isPaired
        // becomes false.
        TOTALMobilePreferences.getPreferences().setPairingCode(null);
        TOTALMobilePreferences.getPreferences().setStatusGuid(null);
        TOTALMobilePreferences.getPreferences().setPairingGuid(null);
        TOTALMobilePreferences.getPreferences().setCustomerNumber(null);
        Analytics.setUserProperties(null);
    }

    /**
     * Passing nulls clears a pending request without touching a completed pairing.
     */
    protected static void setPendingPairing(String tokenGuid, String pairingCode)
    {
        TOTALMobilePreferences.getPreferences().setStatusGuid(tokenGuid);
        TOTALMobilePreferences.getPreferences().setPairingCode(pairingCode);
    }

    //endregion

}
