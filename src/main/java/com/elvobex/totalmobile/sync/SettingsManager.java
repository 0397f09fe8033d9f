/*
 * Downloads a JSON settings file from the URL held in the app preferences and copies its
 * KillPDCSharing flag into the preferences. fetchSettingsJson makes the blocking HTTP request and
 * maps failures to SyncException codes. UpdateSettingsTask calls it off the UI thread, stores the
 * result, records the update time and reports a status to an optional listener. SettingsRefresher
 * starts that task and decides whether an update is due, and listeners are held through weak
 * references, so a listener that has been collected is simply not called.
 */
package com.elvobex.totalmobile.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.total.SyncException;
import com.elvobex.util.LangUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.json.JSONObject;

public class SettingsManager
{
	private static final TaggedLogger log = TaggedLogger.forTag("SettingsManager");
	
	protected static JSONObject fetchSettingsJson() throws SyncException
	{
		JSONObject result = null;
		HttpURLConnection connection = null;

		String TFMURL = TOTALMobilePreferences.getPreferences().getSettingsUrl();
		// Avoids a double or missing slash: a base URL ending in "/" gets "TFMSettings.json", and
		// any other base gets "/TFMSettings.json".
		String uriFile = TFMURL.endsWith("/") ? "TFMSettings.json" : "/TFMSettings.json";
		String uri = TFMURL + uriFile;

		if (log.isLoggable(Log.DEBUG))
		{
			log.debug("getSettingsJSON: " + uri);
		}

		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();

			// Connecting and reading each time out after 20 seconds. A timeout surfaces as an
			// IOException and so becomes code -3.
			connection.setConnectTimeout(20 * 1000);
			connection.setReadTimeout(20 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "*/*");

			// get the response
			InputStream inputStream = connection.getInputStream();
			int responseCode = connection.getResponseCode();
			log.info("getSettingsJSON rc=" + responseCode);

			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

			StringBuilder sb = new StringBuilder();
			String line;
			// Lines are joined without separators, which does no harm to JSON.
			while ((line = br.readLine()) != null)
			{
				sb.append(line);
			}
			br.close();

			result = new JSONObject(sb.toString());
			
			if (log.isLoggable(Log.DEBUG))
			{
				log.debug("getSettingsJSON, returning:" + result);
			}
		}
		catch (MalformedURLException e)
		{
			// MalformedURLException and UnknownHostException are both IOExceptions, so they must
			// be caught before the IOException branch to get code -4. Anything else, such as
			// invalid JSON, becomes -2.
			throw new SyncException(-4, "Malformed URL: " + uri);
		}
		catch (UnknownHostException e)
		{
			throw new SyncException(-4, "Unknown host: " + uri);
		}
		catch (IOException e)
		{
			throw new SyncException(-3, "Timeout/IOException", e);
		}
		catch (Throwable e)
		{
			throw new SyncException(-2, e.getClass().getName() + ":" + e.getMessage(), e);
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.disconnect();
				}
				catch (Throwable e)
				{
				}
			}
		}

		return result;
	}
	
	public static SettingsRefresher createRefresher(SettingsListener listener)
	{
		return new SettingsRefresher(listener);
	}
	
	public static class SettingsRefresher
	{
		private Calendar expiryDate;
		private WeakReference<SettingsListener> listener;
		
		public SettingsRefresher(SettingsListener listener)
		{
			// The listener is held weakly so a pending refresh does not keep it alive.
			if (listener != null)
			{
				this.listener = new WeakReference<SettingsListener>(listener);
			}
			
			expiryDate = Calendar.getInstance();
			expiryDate.set(2020, 5, 30);	// Month is zero-based: June 30
		}
		
		public void start()
		{
			if (LangUtils.isReferenceAlive(listener))
			{
				new UpdateSettingsTask(listener.get()).execute();
			}
			else
			{
				new UpdateSettingsTask().execute();
			}
		}
		
		/**
		 * True when the preferences ask for an update or the current time is past the fixed expiry
		 * set in the constructor.
		 */
		public boolean isUpdateRequired()
		{
			TOTALMobilePreferences settings = TOTALMobilePreferences.getPreferences();
			boolean updateRequired = settings.isSettingsUpdateRequired();
			long millis = System.currentTimeMillis();
			
			//Or if we've passed the expiry/update date.
			if (millis > expiryDate.getTimeInMillis())
			{
				updateRequired = true;
			}
			
			return updateRequired;
		}
	}
	
	private static class UpdateSettingsTask extends AsyncTask<Void, Void, Integer>
	{
		private WeakReference<SettingsListener> listener;
		private TOTALMobilePreferences preferences;
		
		@Override
		protected void onPreExecute()
		{
			// Preferences are fetched on the UI thread before doInBackground uses them.
			preferences = TOTALMobilePreferences.getPreferences();
		}
		
		public UpdateSettingsTask()
		{
			//no-op
		}
		
		public UpdateSettingsTask(SettingsListener listener)
		{
			this.listener = new WeakReference<SettingsListener>(listener);
		}
		
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Status stays 1 unless JSON was fetched and passed to storeSettings, and then it
			// becomes 0. Fetch errors are logged, not rethrown.
			int status = 1;	//Failure code
			try
			{
				JSONObject settings = SettingsManager.fetchSettingsJson();
				if (settings != null)
				{
					SettingsManager.storeSettings(preferences, settings);
					status = 0;	//SuccessCode
				}
			}
			catch (SyncException e)
			{
				log.exception("UpdateSettingsTask: Failed to sync settings", e);
			}
			
			return status;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{

			// Mark the preferences as having been updated
			preferences.setSettingsUpdateTimestamp(System.currentTimeMillis());
			
			if (LangUtils.isReferenceAlive(listener))
			{
				listener.get().onSettingsUpdated(result);
			}
		}
	}
	
	private static boolean storeSettings(TOTALMobilePreferences preferences, JSONObject settings)
	{
		boolean settingsUpdated = false;
		
		try
		{
			
			// getBoolean throws when the key is missing or is not a boolean. That leaves the
			// preference unchanged and makes this method return false.
			boolean killPDCSharing = settings.getBoolean("KillPDCSharing");
			
			// Store the settings in the preferences
			preferences.setKillSharing(killPDCSharing);
			
			//If we made it this far, we can assume no failure occurred.
			settingsUpdated = true;
		}
		catch (Throwable t)
		{
			log.exception("storeSettings: Failed to sync settings", t);
		}
		
		return settingsUpdated;
	}
	
	public interface SettingsListener
	{
		void onSettingsUpdated(int status);
	}
}
