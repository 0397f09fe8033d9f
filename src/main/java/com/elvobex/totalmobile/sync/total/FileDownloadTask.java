/*
 * Downloads one remote file into a local file through a POST to the server's files/download
 * endpoint, on a background thread. doInBackground sends the pairing GUID and path, reads size and
 * modification date from the Content-Disposition header, streams the body to disk while reporting
 * progress, then calls verifyDownload. The result code goes to onFileDownloadDone along with the
 * open flag, overwrite flag and remote date. stop() or cancel() set a flag checked between reads;
 * it ends the loop and forces -5, and like any non-zero result this deletes the local file.
 */
package com.elvobex.totalmobile.sync.total;

import android.os.Process;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.totalmobile.sync.DownloadListener;
import com.elvobex.totalmobile.sync.SyncConnection;
import com.elvobex.totalmobile.sync.SyncTask;
import com.elvobex.util.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloadTask extends SyncTask implements SyncConnection
{
	private static final TaggedLogger log = TaggedLogger.forTag("FileDownload");

	// -------------------------------------------------------------------------------------------------
	private File localFile;

	private String remotePath;

	// -------------------------------------------------------------------------------------------------
	private boolean openFile = false;

	/**
	 * Written by cancel() on the caller's thread and polled by the copy loop on the worker thread.
	 */
	private boolean stopRequested = false;
	
	private Object tag = null;

	private long timeoutMillis = 0;

	protected boolean overwrite;
	
	private DownloadListener listener;

	private HttpsURLConnection connection;
	
	private long startTime;
	
	/**
	 * Stays 0 until a run starts, then holds Long.MAX_VALUE until the header supplies a
	 * modification-date.
	 */
	private long remoteModified = 0L;
    
	// -------------------------------------------------------------------------------------------------

	public FileDownloadTask(String pRemotePath, File pLocalFile, DownloadListener pListener)
	{
		listener = pListener;
		remotePath = pRemotePath;
		localFile = pLocalFile;
	}


	// -------------------------------------------------------------------------------------------------
	// SyncConnection
	// -------------------------------------------------------------------------------------------------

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


	@Override
	public boolean isConnected()
	{
		return overwrite;
	}


	/**
	 * The token is the local file's name, not the remote path.
	 */
	@Override
	public String getToken()
	{
		return localFile.getName();
	}

	@Override
	public String getUrl()
	{
		return "total";
	}

	/**
	 * Minimum run length in milliseconds; a successful download that finished sooner sleeps for
	 * the rest, and 0 turns this off.
	 */
	public void setTimeout(long pTimeoutMillis)
	{
		timeoutMillis = pTimeoutMillis;
	}


	public void setOpenFile(boolean open)
	{
		openFile = open;
	}

	
	//-------------------------------------------------------------------------------------------------
	// SyncTask
	//-------------------------------------------------------------------------------------------------
	
	public void cancel(int reason)
	{
		if (log.isLoggable(Log.INFO))
			log.info("stop: " + remotePath);

		this.stopRequested = true;

		// The disconnect and stream closes run on a new thread so the caller returns at once, and
		// each close swallows its own error so one failure does not skip the others.
		if (this.connection != null)
		{
			new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if(connection != null)
						{
							try	{
								connection.disconnect();
							} 
							catch (Throwable e)	{
							}
							
							try	{
								OutputStream outputStream = connection.getOutputStream();
								outputStream.close();
							} 
							catch (Throwable e)	{
							}
							
	                        try	{
	                            InputStream inputStream = connection.getInputStream();
	                            inputStream.close();
							} 
							catch (Throwable e)	{
							}
	                        
						}
					}
				}).start();
		}
		else if(listener != null && getStatus() == Status.PENDING)
		{
			// With no open connection and no run started, the listener is told directly
			// with the given reason.
			listener.onFileDownloadDone(this, reason, false, false, remoteModified);
		}
	}

	
	@Override
	protected void onPreExecute()
	{
		startTime = System.currentTimeMillis();
		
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
		// Stopping passes -5, the same code the worker forces once stopRequested is set.
		cancel(-5);
	}


	@Override
	protected Integer doInBackground(Void... params)
	{
        int tPrio = 10;
        Process.setThreadPriority(tPrio);
        
		// An empty remotePath returns 10 before the listener start call and before any local file
		// is created.
		if(LangUtils.isEmpty(remotePath))
			return 10;
		
		Integer rc = 0;

		String baseUrl = TOTALMobilePreferences.getPreferences().getSyncUrl(false);

		if(!baseUrl.endsWith("/"))
			baseUrl += "/";

		String url = baseUrl + "api/v1/files/download";
		
		if(log.isLoggable(Log.INFO))
			log.info("start: "+url+": "+remotePath);

		if (listener != null)
		{
			listener.onFileDownloadStart(this);
		}

		long started = System.currentTimeMillis();
		BufferedOutputStream fos = null;

		try
		{
			this.connection = (HttpsURLConnection) new URL(url).openConnection();

			this.connection.setConnectTimeout(20000);
			this.connection.setReadTimeout(60000);

			this.connection.setDoInput(true);
			this.connection.setDoOutput(true);
			this.connection.setUseCaches(false);

			this.connection.setRequestMethod("POST");
			this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			this.connection.setRequestProperty("Accept", "*/*");

			StringBuffer body = new StringBuffer();
			
			// Create the form content as "name=value"
			body.append("pairing_guid").append("=")
			    .append(PairingHelper.getPairingGuid()).append("&");
			
			body.append("file_path").append("=")
			    .append( URLEncoder.encode(this.remotePath) );
			
			OutputStream os = this.connection.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();

            // Both streams use 32 KB buffers; opening the FileOutputStream creates or truncates
            // the local file before any header is read.
            InputStream is = new BufferedInputStream(this.connection.getInputStream(), 0x8000);
			fos = new BufferedOutputStream(new FileOutputStream(this.localFile), 0x8000);

			long remoteSize;
			remoteModified = Long.MAX_VALUE;
			
			String cdHeader = this.connection.getHeaderField("Content-Disposition");
			// A missing Content-Disposition header makes the tokenizer throw NullPointerException,
			// which ends the run with -2.
			StringTokenizer tokenizer = new StringTokenizer(cdHeader, ";");

			// Read modification-date and size from the header fields
			remoteSize = -1;
			while (tokenizer.hasMoreTokens())
			{
				String field = tokenizer.nextToken();
				// Each ';'-separated field is split at its first '='. Example: ' size="2048"'
				// gives name "size" and, after the surrounding quotes are stripped, value "2048".
				// An empty value throws on charAt(0) and ends in -2.
				int eq = field.indexOf('=');
				if (eq != -1)
				{
					String name = field.substring(0, eq).trim();
					String value = field.substring(eq + 1);
					if (value.charAt(0) == '"')
						value = value.substring(1, value.length() - 1);

					// The modification-date name is matched case-sensitively, while size is
					// matched without regard to case.
					if(name.equals("modification-date"))
						remoteModified = DateUtils.parseHttpDate(value);
					else if (name.equalsIgnoreCase("size"))
					{
						remoteSize = Long.parseLong(value);
					}
				}
			}

			byte[] buf = new byte[0x8000];
			long done = 0;

			while (!stopRequested)
			{
				int read = is.read(buf);
				// read returns -1 at the end of the body, which ends the loop.
				if (read <= 0)
				{
					break;
				}

				done += read;
				fos.write(buf, 0, (int) read);

				// Progress is reported only when the header gave a positive size. Example: 8192 of
				// 32768 bytes gives 25.0 percent.
				if (remoteSize > 0 && listener != null)
				{
					float percentDone = (float) done / remoteSize * 100.0F;
					if (listener != null)
						listener.onFileDownloadProgress(this, done, percentDone);
				}
			}

			fos.close();

			// A stopped download skips verification and the padding sleep.
			if(!stopRequested)
			{
				rc = verifyDownload(localFile, remoteModified);

				if(timeoutMillis > 0)
				{
					long elapsed = System.currentTimeMillis() - started;
					if(elapsed < timeoutMillis)
					{
						Thread.sleep(timeoutMillis - elapsed);
					}
				}
			}
		}
		catch(IOException e)
		{
			// IOException is caught before Throwable, so I/O failures yield -3 and everything else
			// yields -2.
			log.exception("IOException", e);
			rc = -3;
		}
		catch (Throwable e)
		{
			log.exception("FileDownload", e);
			rc = -2;
		}
		finally
		{
			long elapsed = (System.currentTimeMillis() - startTime) / 1000L;

			try
			{
				if(this.connection != null)
				{
					this.connection.disconnect();
				}
			}
			catch(Throwable e)
			{
			}
			// Cleared so that a later cancel() does not try to close this connection.
			this.connection = null;

			// Closing again here covers runs that threw before the normal close; any error is
			// ignored.
			if(fos != null)
			{
				try
				{ fos.close(); }
				catch(Throwable e)	{ }
			}
		}

		// The stop flag overrides every other code, and the non-zero check below then removes the
		// partial file.
		if(stopRequested)
			rc = -5;

		// on error delete the local file
		if (rc != 0)
			if (localFile.exists())
				localFile.delete();

		if(log.isLoggable(Log.INFO))
			log.info("end: " + remotePath + ", rc=" + rc);

		return rc;
	}


	@Override
	protected void onPostExecute(Integer rc)
	{
		// Runs on the main thread; openFile and overwrite are passed as they stand when the run
		// ends.
		if(listener != null)
			listener.onFileDownloadDone(this, rc, openFile, overwrite, remoteModified);
	}
	

	
	/**
	 * Verify the download. A non-zero result makes the caller delete the file.
	 *
	 * @param localFile the downloaded file
	 * @param pRemoteDate the remote modification date
	 * @return 0 on success, otherwise an error code
	 */
	protected int verifyDownload(File localFile, long pRemoteDate)
	{
		return 0;
	}
}
