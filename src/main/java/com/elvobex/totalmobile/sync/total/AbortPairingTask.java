/*
 * Runs a pairing-abort request to the sync server on a background thread, then clears the local
 * pairing and notifies an optional listener on the main thread. The server call's outcome does not
 * change what happens afterwards.
 */
package com.elvobex.totalmobile.sync.total;

import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;

public class AbortPairingTask extends AsyncTask<Void, Void, Integer>
{
	private static final TaggedLogger log = TaggedLogger.forTag("AbortPairingRequest");

	//--------------------------------------------------------------------------
	
	private AbortPairingListener listener;
	
	//--------------------------------------------------------------------------
	
	public interface AbortPairingListener
	{
		public void onAbortFinished();
	}
	
	//--------------------------------------------------------------------------
	
	public AbortPairingTask(final AbortPairingListener pListener)
	{
        listener=pListener;
	}

	//--------------------------------------------------------------------------
	// AsyncTask

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		int rc=0;
		// Any failure, including one while reading preferences, is only logged; rc stays 0, so the
		// result never signals an error.
		try
		{
			MobileCloudAPI.abortPairRequest(TOTALMobilePreferences.getPreferences().getSyncUrl(false), TOTALMobilePreferences.getPreferences().getStatusGuid());
		}
		catch(Throwable pEx)
		{
			log.exception("AbortPairingRequest", pEx);
		}
		
		return rc;
	}

	
	@Override
	protected void onPostExecute(Integer rc)
	{
		// Runs whether or not the server call succeeded, so the local pairing is always dropped.
		PairingHelper.clearPairing();
		
		if(listener!=null)
			listener.onAbortFinished();
	}
}
