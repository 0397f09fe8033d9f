/*
 * Deletes one remote file by posting its path and the pairing GUID to the server's fileops/delete
 * endpoint on a background thread. start() runs the AsyncTask; doInBackground tells the listener
 * it started, sends the form request and reads the JSON reply, and onPostExecute hands the result
 * code to onFileDeleteDone. stop() sets a flag that forces the result to -5, and cuts the open
 * connection if one exists. Result codes are 0 for success, 10 for an empty path, -2 for any
 * failure and -5 for stopped.
 */
package com.elvobex.totalmobile.sync.total;

import android.os.Process;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.DeleteListener;
import com.elvobex.totalmobile.sync.SyncConnection;
import com.elvobex.totalmobile.sync.SyncTask;
import com.elvobex.util.LangUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FileDeleteTask extends SyncTask implements SyncConnection
{
	private static final TaggedLogger log = TaggedLogger.forTag("FileDelete");
	
//-------------------------------------------------------------------------------------------------
	private String path;

//-------------------------------------------------------------------------------------------------
	private boolean cancelled = false;

	/**
	 * When above zero, a run that finished faster than this many milliseconds is padded by
	 * sleeping until it has lasted this long.
	 */
	private long timeoutMillis = 0;

	private DeleteListener listener;
	
	private Object tag;
	
	private HttpsURLConnection connection;

//-------------------------------------------------------------------------------------------------
	
	public FileDeleteTask(String pRemotePath, DeleteListener pListener)
	{
		listener = pListener;
		path = pRemotePath;
	}

	
//-------------------------------------------------------------------------------------------------
	// SyncConnection
	//-------------------------------------------------------------------------------------------------

	@Override
	public void setData(Object pData)
	{
		tag = pData; 
	}

	
	@Override
	public Object getData()
	{
		return tag; 
	}

	
	@Override
	public String getName() 
	{
		return null;	
	}


	/**
	 * The token identifying this transfer is the remote path itself.
	 */
	@Override
	public String getToken()
	{
		return path;
	}


	@Override
	public String getUrl()
	{
		return "total";
	}


	//-------------------------------------------------------------------------------------------------
	// SyncTask
	//-------------------------------------------------------------------------------------------------

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}


	@Override
	public void start()
	{
		execute();
	}


	@Override
	public void stop()
	{
		// The worker reads this only after the request ends, where it overrides whatever rc the
		// request produced.
		cancelled = true;

		// A live connection is disconnected so the blocked worker fails out; with no connection
		// and the task not yet started, no run will report, so the listener gets -5 here instead.
		if (connection != null)
		{
			connection.disconnect();
		}
		else if (listener != null && getStatus() == Status.PENDING)
		{
			// not running, call callback directly
			listener.onFileDeleteDone(this, -5);
		}
	}


	@Override
	protected Integer doInBackground(Void... params)
	{
		int tPrio = 9;
		Process.setThreadPriority(tPrio);
		
		// An empty path skips the request and returns 10, which still reaches the listener through
		// onPostExecute, although onFileDeleteStart is never called.
		if(LangUtils.isEmpty(path))
			return 10;
		
		int rc = 0;

		String baseUrl = TOTALMobilePreferences.getPreferences().getSyncUrl(false);

		// A base without a trailing slash gets one, so the result is base plus
		// "/api/v1/fileops/delete" either way.
		if(!baseUrl.endsWith("/"))
			baseUrl += "/";

		String url = baseUrl + "api/v1/fileops/delete";
		
		if(log.isLoggable(Log.DEBUG))
			log.debug("start: "+url+": "+path);

		if (listener != null)
		{
			listener.onFileDeleteStart(this);
		}


		long started = System.currentTimeMillis();

		try
		{
			this.connection = (HttpsURLConnection) new URL(url).openConnection();

			this.connection.setConnectTimeout(20000);
			this.connection.setReadTimeout(20000);

			this.connection.setDoInput(true);
			this.connection.setDoOutput(true);
			this.connection.setUseCaches(false);

			this.connection.setRequestMethod("POST");
			this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			this.connection.setRequestProperty("Accept", "*/*");

			StringBuffer body = new StringBuffer();
			
			// Create the form content as "name=value"
			body.append("pairing_guid")
					.append("=")
					.append(PairingHelper.getPairingGuid())
					.append("&");
			
			// Only the path is URL-encoded; the GUID is appended as it is.
			body.append("file_path")
					.append("=")
					.append( URLEncoder.encode(this.path) );
			
			OutputStream os = this.connection.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();

			// getResponseCode sends the request and waits for the status line; an error status
			// makes getInputStream below throw, which ends in rc -2.
			log.info("rc=" + this.connection.getResponseCode());

			InputStream is = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder strBuilder = new StringBuilder();
			
			String line;
			while((line = reader.readLine()) != null)
			{
				strBuilder.append(line);
			}
			reader.close();

			// The reply must parse as a JSON object, otherwise the JSONException leads to -2; its
			// content is only logged.
			JSONObject jObj = new JSONObject(strBuilder.toString());
			
			if(log.isLoggable(Log.DEBUG))
				log.debug("response: " + jObj);
	
			// Example: with timeoutMillis 1000 and a request taking 300 ms, the task sleeps 700
			// ms.
			if(this.timeoutMillis > 0)
			{
				long elapsed = System.currentTimeMillis() - started;
				if(elapsed < this.timeoutMillis)
				{
					Thread.sleep(this.timeoutMillis - elapsed);
				}
			}
		}
		catch (Throwable e)
		{
			log.exception("FileDownload", e);
			rc = -2;
		}
		finally
		{
			// Disconnect failures are ignored so they cannot replace the result code.
			try
			{
				if(this.connection != null)
				{
					this.connection.disconnect();
				}
			}
			catch (Throwable e)
			{
			}
			
		}

		if(cancelled)
			rc = -5;

		return rc;
	}
	

	@Override
	protected void onPostExecute(Integer rc)
	{
		if(listener != null)
			listener.onFileDeleteDone(this, rc);
	}


	@Override
	public boolean isConnected()
	{
		return false;
	}
}
