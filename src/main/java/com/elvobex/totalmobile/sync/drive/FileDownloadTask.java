/*
 * Downloads one drive report to a local file on a background thread and reports start, progress
 * and result to a DownloadListener. doInBackground sends an HTTPS GET carrying the access token
 * and report id, and retries once on a 401. It streams the body to disk in 32 KB chunks while the
 * cancelled flag is clear, then passes the file to finishDownload for a result code. A non-zero
 * code deletes the file. onPostExecute hands the code and the open and overwrite flags to the
 * listener. cancel may run on another thread and tears down the shared connection.
 */
package com.elvobex.totalmobile.sync.drive;

import android.os.AsyncTask;
import android.util.Log;

import com.elvobex.analytics.Analytics;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.DownloadListener;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncConnection;
import com.elvobex.totalmobile.sync.SyncExecutor;
import com.elvobex.util.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloadTask extends
		AsyncTask<Void, Void, Integer> implements SyncConnection
{
	private static final TaggedLogger LOG = TaggedLogger.forTag("FileDownload");

	private DownloadListener listener;
	private FileItem fileItem;
	/**
	 * Shared with the thread started in cancel; set by fetchResponseCode and set back to null in
	 * the finally block.
	 */
	private HttpsURLConnection connection;
	private File localFile;
	private boolean overwrite = false;
	private boolean openFile = false;
	private boolean cancelled = false;
	private Object tag = null;
	/**
	 * 0 means no minimum; otherwise a successful download is padded to last at least this long.
	 */
	private long minDurationMillis = 0;
	protected boolean resumable;
	private long startTimeMillis;
	private long lastModified = 0;

	public FileDownloadTask(FileItem item, File file, DownloadListener listener)
	{
		this.listener = listener;
		this.fileItem = item;
		this.localFile = file;
	}

	/**
	 * Each call opens a new connection and overwrites the field, so the 401 retry replaces the
	 * first connection. getResponseCode is what sends the request, with a 20 s connect timeout and
	 * a 60 s read timeout.
	 */
	private int fetchResponseCode(String baseUrl, String token, String reportId) throws IOException
	{
		String url = baseUrl + "?Token=" + URLEncoder.encode(token);
		url += "&IncludeWorkFile=True";
		url += "&ReportID=" + URLEncoder.encode(reportId);
		URL u = new URL(url);
		connection = (HttpsURLConnection) u.openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(60000);
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setUseCaches(false);
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Accept", "*/*");
		return connection.getResponseCode();
	}

	/**
	 * Called once for each status that ends the request phase, so a 401 followed by a retry logs
	 * only the retry's code.
	 */
	private void logStatus(int rc)
	{
		Analytics.AnalyticsParams p = new Analytics.AnalyticsParams();
		p.put("code", Integer.toString(rc));
		Analytics.logEvent("drive_download_status", p.build());
		ErrorLog.logMessage("FileDownload", "doInBackground",
				TOTALMobileConstants.LogActivityType.ActivityTypeTitanReportDownload.getResult(),
				"status code " + rc, false);
	}

	@Override
	public void setData(Object tag)
	{
		this.tag = tag;
	}

	@Override
	public Object getData()
	{
		return tag;
	}

	@Override
	public String getToken()
	{
		// The local file name serves as this connection's identifier.
		return localFile.getName();
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// Returns -8 before the start callback, so the listener only receives onFileDownloadDone
		// with -8.
		if (fileItem == null || !(fileItem instanceof DriveFileItem)) {
			return -8;
		}

		DriveFileItem fileItem = (DriveFileItem)this.fileItem;

		Integer rc = 0;

		String baseUrl = DriveApi.host((TOTALMobileConstants.showElogs) ? "https://files-qa.example"
				: "https://files-beta.example");

		// Makes sure there is exactly one separator before downloadPath when the host lacks a
		// trailing slash.
		if (!baseUrl.endsWith("/"))
			baseUrl += "/";
		baseUrl += DriveApi.downloadPath;
		if (LOG.isLoggable(Log.INFO))
			LOG.info("start: " + baseUrl + ": " + fileItem.getName());

		if (listener != null) {
			listener.onFileDownloadStart(this);
		}

		long startTime = System.currentTimeMillis();

		// Reports 5% with 0 bytes so progress shows before the server answers; the loop below only
		// reports values above this.
		if (listener != null) {
			long completed = 0;
			float pct = 5f;
			listener.onFileDownloadProgress(this, completed, pct);
		}

		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		try
		{
			// A 401 triggers one more request with a freshly fetched access token; any other
			// non-200, or a failed retry, returns -1 without touching the file.
			int status = fetchResponseCode(baseUrl, 
					DriveApi.getAccessToken(), fileItem.getReportId());

			if (status == HttpURLConnection.HTTP_OK) {
				logStatus(status);
			} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// got a 401: try again once
				status = fetchResponseCode(baseUrl, 
						DriveApi.getAccessToken(), fileItem.getReportId());
				// log a message to our drive_download_status analytics key
				logStatus(status);
				if (status != HttpURLConnection.HTTP_OK) {
					return -1;
				}
			} else {
				logStatus(status);
				return -1;
			}

			// A parsable content-length header overrides the item's remote length; otherwise the
			// remote length is kept.
			Map<String,List<String>> m = connection.getHeaderFields();
			long totalLength = fileItem.lengthRemote();
			if (m != null) {
				List<String> ellen = m.get("content-length");
				if (ellen != null && !ellen.isEmpty()) {
					try {
						totalLength = Long.parseLong(ellen.get(0));
					} catch (Throwable e) { /* ignore */ }
				}
			}

			input = new BufferedInputStream(
					connection.getInputStream(),
					32768);
			output = new BufferedOutputStream(
					new FileOutputStream(this.localFile),
					32768);

			lastModified = fileItem.lastModifiedRemote();

			byte[] data = new byte[32768];
			long total = 0;
			int count;
			// Ends when cancel sets the flag or when read returns -1 at the end of the stream.
			while (!cancelled) {
				count = input.read(data);
				if (count <= 0)
					break;
				total += count;
				output.write(data, 0, count);
				if (totalLength > 0 && listener != null) {
					// E.g. 16384 of 65536 bytes gives 25%. No progress is reported when the length
					// is unknown (0 or less).
					float pct = ((float) (total) / (float) totalLength) * 100;
					if (listener != null && pct > 5) {
						listener.onFileDownloadProgress(this, total, pct);
					}
				}
			}
			// Closed before finishDownload so all buffered bytes are on disk when the file is
			// handed over.
			output.close();

			if (!cancelled) {
				rc = finishDownload(this.localFile, lastModified);
				// E.g. a minimum of 2000 ms and a run of 500 ms sleeps 1500 ms; a cancelled run is
				// never padded.
				if (minDurationMillis > 0) {
					long endTime = System.currentTimeMillis();
					long delta = endTime - startTime;
					if (delta < minDurationMillis) {
						Thread.sleep(minDurationMillis - delta);
					}
				}
			}
		}
		catch (IOException e) {
			LOG.exception("IOException", e);
			rc = -3;
		}
		catch (SyncException e) {
			LOG.exception("FileDownload", e);
			rc = e.getErrorCode();
		}
		catch (Throwable e) {
			LOG.exception("FileDownload", e);
			rc = -2;
		}
		finally
		{
			long elapsedSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000;
			try {
				if (connection != null)
					connection.disconnect();
			} catch (Throwable ign) {
			}
			connection = null;
			try {
				if (output != null)
					output.close();
			} catch (Throwable ign) {
			}
		}

		// Cancellation overrides every other result, including a finished download.
		if (cancelled)
			rc = -5;

		// Any non-zero code removes the file so that no partial download is left behind.
		if (rc != 0 && this.localFile.exists()) {
			this.localFile.delete();
		}

		if (LOG.isLoggable(Log.INFO))
			LOG.info("end: " + fileItem.getName() + ", rc=" + rc);
		
		return rc;
	}

	protected int finishDownload(File f, long t) {
		throw null;
	}

	public AsyncTask<Void, Void, Integer> executeDownload()
	{
		// From Honeycomb on, runs on the shared SyncExecutor instead of the default executor.
		if (DeviceUtils.isHoneycombOrLater())
			return executeOnExecutor(SyncExecutor.executor, (Void[]) null);
		else
			return execute((Void[]) null);
	}

	/**
	 * Runs on the UI thread. cancel only sets a flag and never cancels the AsyncTask, so this
	 * still runs and delivers -5.
	 */
	@Override
	protected void onPostExecute(Integer rc)
	{
		if (listener != null) {
			listener.onFileDownloadDone(this, rc, openFile, overwrite, lastModified);
		}
	}

	public void setMinDuration(long msec)
	{
		minDurationMillis = msec;
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public String getUrl()
	{
		return "drive";
	}

	public void setOverwrite(boolean b)
	{
		overwrite = b;
	}

	public void setOpenFile(boolean b)
	{
		openFile = b;
	}

	@Override
	public boolean isConnected()
	{
		return overwrite;
	}

	@Override
	protected void onPreExecute()
	{
		startTimeMillis = System.currentTimeMillis();
		super.onPreExecute();
	}

	/**
	 * Sets the flag the read loop checks between chunks. The disconnect runs on its own thread to
	 * keep network calls off the caller. With no connection and no run started yet, the listener is
	 * told at once.
	 */
	public void cancel(int rc)
	{
		if (LOG.isLoggable(Log.INFO))
			LOG.info("stop: " + fileItem.getName());

		cancelled = true;
		
		// While a run is active but between connections, no callback is made here; doInBackground
		// later sees the flag and returns -5.
		if (connection != null) {
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again because the finally block in doInBackground may have cleared
					// the field since cancel looked at it.
					if (connection != null) {
						try { 
							connection.disconnect();
						} catch (Throwable e) {
						}
						// Each step catches its own failure so the remaining closes still run.
						try {
							connection.getOutputStream().close();
						} catch (Throwable e) {
						}
						try {
							connection.getInputStream().close();
						} catch (Throwable e) {
						}
					}
				}
			});
			
			t.start();
		} else if (listener != null && getStatus() == Status.PENDING) {
			listener.onFileDownloadDone(this, rc, false, false, lastModified);
		}
	}

	@Override
	public void start()
	{
		executeDownload();
	}

	@Override
	public void stop()
	{
		// Uses -5, the same code doInBackground returns when it sees the cancelled flag.
		cancel(-5);
	}
}
