/*
 * Sends a break-pairing request for the stored pairing GUID on a background thread, then clears
 * the local pairing and notifies an optional listener on the main thread.
 */
package com.elvobex.totalmobile.sync.total;

import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;

public class BreakPairingTask extends AsyncTask<Void, Void, Integer>
{
	private static final TaggedLogger log = TaggedLogger.forTag("BreakPairing");

	//--------------------------------------------------------------------------
	
	private BreakPairingListener listener;
	
	//--------------------------------------------------------------------------
	
	public interface BreakPairingListener
	{
		public void onBreakFinished();
	}
	
	//--------------------------------------------------------------------------
	
	public BreakPairingTask(final BreakPairingListener pListener)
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
		// 0 on success and -1 if the request threw; the value reaches onPostExecute but is not
		// passed on to the listener.
		int rc=0;
		try
		{
			String deviceName = "AndroidTest";
			
			// The URL comes from getSyncUrl(false) and the GUID from PairingHelper, both read on
			// the worker thread at execution time.
			MobileCloudAPI.breakPairing(TOTALMobilePreferences.getPreferences().getSyncUrl(false), 
		        	                    PairingHelper.getPairingGuid(),
		        	                    deviceName);
		}
		catch(Throwable pEx)
		{
			rc = -1;
			log.exception("BreakPairing", pEx);
		}
		
		return rc;
	}

	
	@Override
	protected void onPostExecute(Integer rc)
	{
		// Clearing happens regardless of rc, so a failed server call still leaves the device
		// unpaired locally.
		PairingHelper.clearPairing();
		
		if(listener!=null)
			listener.onBreakFinished();
	}
}
