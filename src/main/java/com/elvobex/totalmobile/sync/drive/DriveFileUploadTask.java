/*
 * Uploads one file to the drive server as a multipart POST on an AsyncTask and reports start,
 * progress and a result code to an UploadListener. start runs execute, onPreExecute records the
 * start time and notifies the listener, doInBackground calls upload and may pad the run to a
 * minimum duration, and onPostExecute delivers the code. cancel and stop set a shared cancelled
 * flag that the upload loop checks between chunks and that forces the result to -5. The connection
 * field is shared with cancel, which disconnects it from another thread.
 */
package com.elvobex.totalmobile.sync.drive;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncConnection;
import com.elvobex.totalmobile.sync.SyncTask;
import com.elvobex.totalmobile.sync.UploadListener;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Uploads a file to the drive server as a multipart form POST.
 */
public class DriveFileUploadTask extends SyncTask implements SyncConnection {
	private static final TaggedLogger LOG = TaggedLogger.forTag("FileUpload");
	
	private UploadListener listener;
	private File file;
	private String remoteDirectory;
	private long startTime;
	/**
	 * Written by cancel on the caller's thread and read by the upload thread; once true, upload
	 * returns -5.
	 */
	private boolean cancelled = false;
	private HttpsURLConnection connection;
	private boolean enabled = true;
	private Object tag = null;
	private JSONObject response;
	private long minDurationMs = 0;
	private String name = null;

	public DriveFileUploadTask(File file, UploadListener listener) {
		this.listener = listener;
		this.file = file;
	}

	@Override
	public void setData(Object tag) {
		this.tag = tag;
	}

	@Override
	public Object getData() {
		return this.tag;
	}

	@Override
	public boolean isConnected() {
		// Reflects only the flag set by setActive, not the state of any network connection.
		return this.enabled;
	}

	/**
	 * Returns the server's JSON response as a string, or null if there is none.
	 */
	@Override
	public String getName() {
		return response == null ? null : response.toString();
	}

	/**
	 * Returns the name of the file, or the name given to the file
	 */
	@Override
	public String getToken() {
		if (LangUtils.isEmpty(name)) {
			return file.getName();
		}
		return name;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Joins remoteDirectory and the token with a backslash, adding one only when it is missing;
	 * for example "reports" and "a.xap" give "reports\a.xap", and an empty directory gives just
	 * the token.
	 */
	protected String getRemotePath() {
		String path = this.remoteDirectory;
		if (LangUtils.isEmpty(path)) {
			return getToken();
		}
		if (!path.endsWith("\\")) {
			path += "\\";
		}
		path += getToken();
		return path;
	}
	
	protected JSONObject getResponseObject() {
		return response;
	}

	/**
	 * Sets the minimum time in milliseconds the task should take.
	 */
	public void setMinDuration(long millis) {
		minDurationMs = millis;
	}

	public void setActive(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Stops the upload. If no connection is open and the task has not been started, the given
	 * result code is reported to the listener right away.
	 */
	public void cancel(final int result) {
		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("stop: " + file.getName());
		}
		cancelled = true;
		// While a request is open, disconnecting it makes the blocked read or write in upload fail
		// so the task ends; doing it on a separate thread keeps the caller from waiting on the
		// network.
		if (connection != null) {
			new Thread(new Runnable() {
						public void run() {
							if (connection != null) {
								try {
									connection.disconnect();
								} catch (Throwable e) {
								}
							}
						}
					}).start();
		} else if (listener != null && getStatus() == Status.PENDING) {
			listener.onFileUploadDone(this, result);
		}
	}

	@Override
	protected void onPreExecute() {
		this.startTime = System.currentTimeMillis();
		super.onPreExecute();
		if (listener != null) {
			listener.onFileUploadStart(this);
		}
	}

	@Override
	public void start() {
		execute();
	}

	@Override
	public void stop() {
		// -5 is the same code that upload returns for a cancelled transfer.
		cancel(-5);
	}
	
	@Override
	protected Integer doInBackground(Void... args) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		long started = System.currentTimeMillis();
		Integer result = upload();
		// Only a successful upload runs the hook and the padding; with a 2000 ms minimum and a 500
		// ms upload, the thread sleeps 1500 ms.
		if (result == 0) {
			beforeUpload();
			if (!cancelled && minDurationMs > 0) {
				long spent = System.currentTimeMillis() - started;
				if (spent < minDurationMs) {
					try {
						Thread.sleep(minDurationMs - spent);
					} catch (Throwable e) {
					}
				}
			}
		}
		
		long duration = System.currentTimeMillis() - startTime;
		long seconds = duration / 1000;

		return result;
	}

	private Integer upload() {
		// Code 10 means there is no file to send, and no connection is opened.
		if ((file == null) || (!file.exists())) {
			return 10;
		}
		
		int retval = -1;

		String uploadUrl;
		if (TOTALMobileConstants.showElogs) {
			uploadUrl = "https://uploads-qa.example";
		} else {
			uploadUrl = "https://uploads-beta.example";
		}
		// The base address is chosen by the showElogs flag and passed through DriveApi.host, then
		// the upload path is appended after a single slash.
		uploadUrl = DriveApi.host(uploadUrl);
        if (!uploadUrl.endsWith("/")) {
            uploadUrl += "/";
        }
        uploadUrl += DriveApi.uploadPath;

		// Failures map to codes: a malformed address or unknown host gives -4, other I/O errors
		// -3, SyncException -1 and anything else -2.
		try {
			URL url = new URL(uploadUrl);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(20 * 1000);
			connection.setReadTimeout(60 * 1000);

			String bnd = "AaB03x";
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bnd);
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");

			FileItem item;
			// A DriveFileItem set through setData supplies the report info; otherwise one is built
			// from the file itself.
			if (getData() instanceof DriveFileItem) {
				item = (DriveFileItem) getData();
			} else {
				item = new DriveFileItem(file);
			}
			
			String token = DriveApi.getAccessToken();
			
			ReportSyncInfo rsi = item.getInfo();
			String reportId = rsi.getReportId();
			// A missing report id is sent as an empty quoted value.
			if (reportId == null) {
				reportId = "";
			}

			String writeTime = DriveApi.formatHttpDate(System.currentTimeMillis());
			
			// Each form part is a boundary line, a Content-Disposition header, a blank line and a
			// quoted value; the file part comes last, and the file's bytes follow its headers
			// directly.
			String content = "--" + bnd + "\r\n";
			content += "Content-Disposition: form-data; name=\"Token\"\r\n\r\n";
			content += "\"" + token + "\"";
			content += "\r\n";
			content += "--" + bnd + "\r\n";
			content += "Content-Disposition: form-data; name=\"ReportID\"\r\n\r\n";
			content += "\"" + reportId + "\"";
			content += "\r\n";
			content += "--" + bnd + "\r\n";
			content += "Content-Disposition: form-data; name=\"LastFileWriteTime\"\r\n\r\n";
			content += "\"" + writeTime + "\"";
			content += "\r\n";
			content += "--" + bnd + "\r\n";
			content += "Content-Disposition: form-data; name=\"FileName\"\r\n\r\n";
			content += "\"" + FileUtil.removeExtension(file.getName()) + "\"";
			content += "\r\n";
			content += "--" + bnd + "\r\n";
			content += "Content-Disposition: form-data; name=\"XAPFile\"; filename=\"" +
					getRemotePath() + "\"\r\n";
			content += "Content-Type: application/octet-stream\r\n";
			content += "Content-Transfer-Encoding: binary\r\n\r\n";

			long total = file.length();
			// 14 bytes for the closing boundary line
			long length = content.getBytes("UTF-8").length + 14 + total;
			connection.setRequestProperty("Content-Length", Long.toString(length));
			connection.setFixedLengthStreamingMode((int) length);

			OutputStream os = connection.getOutputStream();
			os.write(content.getBytes("UTF-8"));
			int read = 0;
			long written = 0;
			byte[] buffer = new byte[32768];
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(file), buffer.length);
			while (true) {
				// When read reaches total, wnt is 0 and the read returns 0, which ends the loop; a
				// 40000-byte file is sent as 32768 and then 7232 bytes.
				int wnt = (int)Math.min(buffer.length, total - read);
				// once cancelled, stop sending data and finish the request
				if (!cancelled && (wnt = bis.read(buffer, 0, wnt)) > 0 && read < total) {
					os.write(buffer, 0, wnt);
					read += wnt;
					written += wnt;
					if (listener != null) {
						// The percentage is bytes written over the file length; 16384 of 65536
						// bytes reports 25.
						listener.onFileUploadProgress(this, written, (int)((written/(float)file.length()) * 100));
					}
				} else {
					bis.close();
					os.write(("\r\n--" + bnd + "--\r\n").getBytes("UTF-8"));
					os.flush();
					os.close();

					int i = connection.getResponseCode();
					// Any 2xx code counts as success: the body's lines are joined without newlines
					// and parsed as one JSON object, which getName and getResponseObject then
					// expose.
					if (i / 100 == 2) {
						InputStream in = connection.getInputStream();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(in, "UTF-8"));
						StringBuilder sb = new StringBuilder();
						while (true) {
							String s = reader.readLine();
							if (s == null) {
								break;
							}
							sb.append(s);
						}
						reader.close();

						response = new JSONObject(sb.toString());
						retval = 0;
					} else {
						retval = -1;
						// A 400 maps to -8; every other non-2xx code gives -1.
						if (i == 400) {
							retval = -8;
						}
					}
					break;
				}
			}

		} catch (MalformedURLException e) {
			LOG.error("MalformedURL: " + uploadUrl);
			retval = -4;
		} catch (UnknownHostException e) {
			LOG.error("UnknownHost: " + uploadUrl);
			retval = -4;
		} catch (IOException e) {
			LOG.exception("IOException", e);
			retval = -3;
		} catch (SyncException e) {
			LOG.exception("SyncException", e);
			retval = -1;
		} catch (Throwable t) {
			LOG.exception("Local Exception", t);
			retval = -2;
		} finally {
			try {
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Throwable t) {}
			// Clearing the field stops a later cancel from disconnecting a finished request.
			connection = null;
		}

		// A cancel overrides whatever code the request produced, even a success.
		if (cancelled) {
			retval = -5;
		}

		return retval;
	}
	
	/**
	 * Hook called after a successful upload.
	 */
	protected void beforeUpload() {
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// A cancelled task still completes doInBackground, so the listener receives -5 here.
		if (listener != null) {
			listener.onFileUploadDone(this, result);
		}
	}

	@Override
	public String getUrl() {
		return "drive";
	}
}
