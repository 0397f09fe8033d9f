/*
 * Sends the queued parts as one chunked multipart/form-data POST to the order's upload URL and
 * reports byte progress to the listener as it writes. onPreExecute announces the start.
 * doInBackground builds the URL, lets the subclass add authorization through configureConnection,
 * streams each file between boundary lines and reads the JSON reply. onPostExecute routes the
 * result to the success or failure hook and then tells the listener. The cancelled flag and the
 * connection field are shared by the worker and stop(), which can drop the connection from another
 * thread so that a blocked write or read ends.
 */
package com.elvobex.totalmobile.sync.submit;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.SyncConnection;
import com.elvobex.totalmobile.sync.SyncTask;
import com.elvobex.totalmobile.sync.UploadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Uploads the parts added with addChunk to the order on the inspection portal in one multipart
 * POST. Results: 0 success, -8 refused by the portal (its reply, with "errormsg", is kept),
 * -3 I/O failure, -5 stopped. Subclasses prepare the parts and the connection's authorization.
 */
public abstract class FNCUploadTask extends SyncTask implements SyncConnection
{
	private static final TaggedLogger LOG = TaggedLogger.forTag("FNCUpload");
	/**
	 * The same boundary appears in three places that must match: the Content-Type header, the line
	 * before each part, and the line after the last part, which ends in "--".
	 */
	private static final String BOUNDARY = "AaB03x";

	/** One file of the upload; typeCode is the portal's document type. */
	public static class UploadPart
	{
		public final File file;
		public final String typeCode, name, mimeType;

		public UploadPart(File file, String typeCode, String name, String mimeType)
		{
			this.file = file;
			this.typeCode = typeCode;
			this.name = name;
			this.mimeType = mimeType;
		}
	}

	private UploadListener listener;
	/**
	 * Parts in send order, filled by addChunk before the task runs; doInBackground walks the list
	 * twice, once to total the sizes and once to send.
	 */
	private List<UploadPart> chunks = new ArrayList<>();
	private String orderId;
	private JSONObject responseJson;
	private Object data;
	/**
	 * Set only while doInBackground runs and cleared in its finally block, so stop() sees null
	 * both before and after a transfer.
	 */
	private HttpsURLConnection connection;
	/**
	 * Set by stop(); the copy loop checks it before each read, and the final return turns any
	 * result into -5 once it is set.
	 */
	private boolean cancelled = false;

	public FNCUploadTask(UploadListener listener)
	{
		this.listener = listener;
	}

	protected abstract void configureConnection(HttpsURLConnection connection);

	protected abstract boolean hasActiveConnection();

	protected void onUploadStarted() { }

	protected void onUploadFailed(Integer errorCode) { }

	protected void onUploadSucceeded() { }

	public String getOrderId() { return orderId; }

	public void setOrderId(String orderId) { this.orderId = orderId; }

	public JSONObject getResponseJson() { return responseJson; }

	protected void addChunk(UploadPart part) { chunks.add(part); }

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (listener != null)
			listener.onFileUploadStart(this);
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		// orderId must be set before start(); it is URL-encoded so that an id with spaces or
		// slashes stays a single value in the template.
		String url = FNCSettings.uploadUrlTemplate
				.replace("%HOST_URL%", TOTALMobilePreferences.getPreferences().getInspectionPortHost())
				.replace("%ORDER_ID%", URLEncoder.encode(orderId));
		if (LOG.isLoggable(Log.INFO))
			LOG.info("upload: " + url + ", parts=" + chunks.size());
		int rc;
		try
		{
			connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(60000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			connection.setRequestProperty("Accept", "application/json");
			// Called after the defaults, so the subclass can add or override headers, and before
			// getOutputStream, because request properties can no longer change once the connection
			// is open.
			configureConnection(connection);
			// Chunked streaming sends each write without buffering the whole body or needing a
			// Content-Length; it has to be set before getOutputStream.
			connection.setChunkedStreamingMode(32768);
			onUploadStarted();

			OutputStream out = connection.getOutputStream();
			byte[] buf = new byte[32768];
			// total counts only file bytes, not part headers. With files of 1000 and 3000 bytes,
			// progress reads 25% when the first is done. All-empty files never enter the copy
			// loop, so there is never a division by zero.
			long total = 0, sent = 0;
			for (UploadPart part : chunks)
				total += part.file.length();
			for (UploadPart part : chunks)
			{
				out.write(("--" + BOUNDARY + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + part.typeCode + "\"; filename=\"" + part.name + "\"\r\n"
						+ "Content-Type: " + part.mimeType + "\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(part.file);
				int n;
				// A cancel mid-file stops reading, but the file is still closed and its CRLF
				// written. Each later part then gets only its header, because its loop exits at
				// once.
				while (!cancelled && (n = in.read(buf)) > 0)
				{
					out.write(buf, 0, n);
					sent += n;
					if (listener != null)
						listener.onFileUploadProgress(this, sent, 100f * sent / total);
				}
				in.close();
				// The CRLF ends the part's data ahead of the next boundary line.
				out.write("\r\n".getBytes("UTF-8"));
			}
			// Returning here skips the closing boundary; the finally block still disconnects.
			if (cancelled)
				return -5;
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();

			int code = connection.getResponseCode();
			// Only a 2xx reply has a body stream; for other codes the error stream is read, and it
			// may be null when the server sent no body.
			InputStream is = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
			if (is != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null)
					sb.append(line);
				br.close();
				// A reply that is not a JSON object is ignored, and responseJson keeps its earlier
				// value.
				try { responseJson = new JSONObject(sb.toString()); } catch (Throwable ignored) { }
			}
			// Any 2xx code gives 0 (for example 201), and anything else gives -8 (for example
			// 400), even when its JSON was kept.
			rc = code / 100 == 2 ? 0 : -8;
		}
		catch (Throwable t)
		{
			LOG.exception("upload", t);
			rc = -3;
		}
		finally
		{
			try { if (connection != null) connection.disconnect(); } catch (Throwable ignored) { }
			connection = null;
		}
		// Cancellation wins: if stop() disconnects during the reply and the read throws, the
		// result is -5 rather than -3.
		return cancelled ? -5 : rc;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		if (result == 0)
			onUploadSucceeded();
		else
			onUploadFailed(result);
		if (listener != null)
			listener.onFileUploadDone(this, result);
	}

	//------------------------------------------------------------------ SyncConnection

	/** Orders are always replaced on the portal. */
	@Override
	public boolean isConnected() { return true; }

	/** The portal's reply as JSON text, or null. */
	@Override
	public String getName() { return responseJson == null ? null : responseJson.toString(); }

	/**
	 * A fixed tag rather than the real upload address, which doInBackground builds from the
	 * template.
	 */
	@Override
	public String getUrl() { return "fnc"; }

	/**
	 * The order id serves as this connection's token.
	 */
	@Override
	public String getToken() { return orderId; }

	@Override
	public void setData(Object object) { data = object; }

	@Override
	public Object getData() { return data; }

	@Override
	public void start() { execute(); }

	@Override
	public void stop()
	{
		// Setting the flag first means a worker that is between reads stops at its next check.
		cancelled = true;
		if (hasActiveConnection())
		{
			// The field is copied into a local because the worker's finally block can null it at
			// any moment; disconnecting on a new thread keeps the caller off the network.
			final HttpsURLConnection c = connection;
			if (c != null)
				new Thread(new Runnable() { public void run() { try { c.disconnect(); } catch (Throwable ignored) { } } }).start();
		}
		else if (listener != null && getStatus() == Status.PENDING)
			listener.onFileUploadDone(this, -5);
	}
}
