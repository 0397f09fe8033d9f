/*
 * Uploads one local file to the sync server over HTTPS as a background SyncTask, either as a
 * single multipart POST or as a run of fixed-size chunks followed by a commit request.
 * doInBackground calls uploadChunk repeatedly while it returns -7. If a chunked request gets HTTP
 * 400, it falls back to one whole-file upload; a chunked upload that succeeds is then finalised by
 * commitChunkedUpload. The connection field is shared by the background thread and cancel, which
 * sets the cancelled flag and disconnects, so the copy loop stops and both request methods return
 * -5. Start, progress and the final code go to the UploadListener, and the setters are read while
 * the upload runs, so setting them after start races with it.
 */
package com.elvobex.totalmobile.sync.total;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.totalmobile.sync.SyncConnection;
import com.elvobex.totalmobile.sync.SyncTask;
import com.elvobex.totalmobile.sync.UploadListener;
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
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Async Task for uploading a file to a TOTAL MOBILE server. 
 */
@SuppressWarnings("unused")
public class FileUploadTask extends SyncTask implements SyncConnection {

	private static final TaggedLogger LOG = TaggedLogger.forTag("FileUpload");

	private UploadListener callback;
	private HttpsURLConnection connection;

	private File file;
	private String directory;
	private String fileName;
	private JSONObject responseJson;
	/**
	 * Set by cancel on the calling thread and polled by the background copy loop; once true,
	 * uploadChunk and commitChunkedUpload both return -5 whatever the server said.
	 */
	private boolean cancelled = false;
	private boolean overwrite = true;
	private Object tag = null;

	private long startTime;
	/**
	 * Minimum total time in milliseconds for a successful upload; zero or less disables the wait
	 * in doInBackground.
	 */
	private long throttleMillis = 0;
	private boolean sendLastModified = true;
	/**
	 * Zero means use the file's own modification time; onProgress stores an override.
	 */
	private long lastModified = 0;
	/**
	 * Server-side identifier of a chunked upload, taken from the "path" field of each chunk
	 * response and sent back with the next chunk and the commit.
	 */
	private String fileId = null;
	/**
	 * Chooses the form fields sent by uploadChunk and whether doInBackground commits; only
	 * setFileId sets it true.
	 */
	private boolean chunked = false;
	private long chunkSize = 128 * 1024;
	/**
	 * Byte offset of the first chunk, or -1 for a single whole-file upload to the non-chunked
	 * endpoint.
	 */
	private long offset;

	//================================== Public API ================================================

    /**
     * Create an upload for the indicated file object. 
     */
    public FileUploadTask(File file, UploadListener callback) {
        this.callback = callback;
        this.file = file;
        this.offset = -1;
        this.fileId = null;
        this.chunkSize = 128 * 1024;
    }
    
	/** Allows you to override the remote directory this file will live in. */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/** Allows you to override the name of the file when written on the server. The name will default
	 *  to the local file name otherwise. */
	public void setFileName(String name) {
		this.fileName = name;
	}

    /** Allows you to forcibly cancel the upload task. If no connection is open and the task has
     *  not been started, the listener is notified with the indicated reason code. */
    public void cancel(int rc) {
		if (LOG.isLoggable(Log.INFO)) {
			LOG.info("stop: " + file.getName());
		}
        this.cancelled = true;
        // With a request in flight, disconnecting makes its blocking read or write fail, which
        // ends the background work; the disconnect itself runs on a new thread rather than the
        // caller's.
        if (connection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the background thread's finally block nulls the field
                    // once a request ends.
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Throwable ig) { }
                    }
                }
            }).start();
        } else if (this.callback != null && getStatus() == Status.PENDING) {
            // Only when the task was never executed, so onPostExecute will not deliver a result
            // and the listener still hears that the upload ended.
            callback.onFileUploadDone(this, rc);
        }
    }
    
    /** Associates an arbitrary data item with this task, allowing higher-level synchronizer code
     *  to identify it. */
    @Override
    public void setData(Object tag) {
        this.tag = tag;
    }
    
    /** Returns the data item associated with this task. */
    @Override
    public Object getData() {
        return tag;
    }
    
	/** Returns whether an existing remote file may be overwritten. */
	@Override
	public boolean isConnected() {
		return overwrite;
	}

	/** Call to begin the upload. (UI thread). */
	@Override
	public void start() {
		execute();
	}

	/** Ensures the upload has stopped. (UI thread). */
	@Override
	public void stop() {
		cancel(-5);
	}

	//================================== Overrides =================================================

	/** Returns the sync type identifier. */
	@Override
	public String getUrl() { 
		return "total"; 
	}

	/** Returns the server response as a JSON string, or null if there is none. */
	@Override
	public String getName() {
		// Set by a successful non-chunked upload or by a successful commit, never by an individual
		// chunk response.
		return responseJson == null ? null : responseJson.toString();
	}

	/** Returns the name of the file being uploaded. */
	@Override
	public String getToken() {
		return LangUtils.isEmpty(fileName) ? file.getName() : fileName;
	}

	protected void onUploadComplete() { }
	protected void onCommitError(int rc) { }

	/**
	 * Called after each chunk of a chunked upload has been accepted by the server.
	 */
	protected void onChunkCommitted(long offset, String fileId) { }

	/** The modified time the upload sends in place of the file's own. */
	public void onProgress(long lastModified) { this.lastModified = lastModified; }

	private long sentLastModified() {
		// The same time is sent with every chunk and with the commit, so an override set through
		// onProgress applies to all of them.
		return lastModified != 0 ? lastModified : file.lastModified();
	}

	//================================== Support Methods ===========================================

	public void reset() {
		// Makes the next upload a whole-file, non-chunked one; doInBackground calls this before
		// falling back after a rejected chunk.
		this.offset = -1;
		this.fileId = null;
		this.chunked = false;
	}

	/** Returns the local file being uploaded. */
	public File getFile() {
		return this.file;
	}

	protected String getFilePath() {
		// Joins the directory and upload name with a backslash, adding one only when missing, e.g.
		// "docs" and "a.txt" give "docs\a.txt"; an empty directory yields the bare name.
		String path = directory;
		if (LangUtils.isEmpty(path))
			return getToken();
		else if (!path.endsWith("\\"))
			path += "\\" + getToken();
		else
			path += getToken();
		return path;
	}

	protected JSONObject getResponse() {
		return responseJson;
	}
	@Override protected void onPreExecute() {
		// startTime is used only to compute elapsed seconds at the end of the upload and the
		// commit.
		startTime = System.currentTimeMillis();
		super.onPreExecute();
		if (callback != null) {
			callback.onFileUploadStart(this);
		}
	}

	@Override protected void onPostExecute(Integer result) {
		if (callback != null) {
			callback.onFileUploadDone(this, result);
		}
	}

	@SuppressWarnings("StringConcatenationInLoop")
	private Integer uploadChunk(long offset) {
		// Checked before any connection is opened, so a missing file makes no network request.
		if (file == null || !file.exists())
			return 10;

		String path = TOTALMobilePreferences.getPreferences().getSyncUrl(false); 
		if (!path.endsWith("/")) {
			path += "/";
		}
		// Any offset of zero or more selects the chunked endpoint, while the chunked flag alone
		// chooses the form fields; setFileId sets both from the same offset so they agree.
		path += offset >= 0L ? "api/v1/files/chunked_upload" : "api/v1/files/upload";

		String url = path;
		int rc = -1;
		try { 
			connection = (HttpsURLConnection)new URL(path).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(60000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches (false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty ("Content-Type", "multipart/form-data; boundary=AaB03x");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");

			String data = "--AaB03x\r\n";
			data += "Content-Disposition: form-data; name=\"pairing_guid\"\r\n\r\n";
			data += PairingHelper.getPairingGuid();
			data += "\r\n";

			// The first chunk of a new chunked upload has no fileId yet, so the field is sent only
			// once the server has returned one.
			if (chunked) {
				data += "--AaB03x\r\n";
				data += "Content-Disposition: form-data; name=\"offset\"\r\n\r\n";
				data += Long.toString(offset);
				data += "\r\n";
				if (fileId != null) {
					data += "--AaB03x\r\n";
					data += "Content-Disposition: form-data; name=\"fileID\"\r\n\r\n";
					data += fileId;
					data += "\r\n";
				}
			} else {
				data += "--AaB03x\r\n";
				data += "Content-Disposition: form-data; name=\"overwrite\"\r\n\r\n";
				data += overwrite ? "true" : "false";
				data += "\r\n";
			}

			data += "--AaB03x\r\n";
			// The Last-Modified line sits inside the file part's headers, before
			// Content-Disposition.
			if (sendLastModified) {
				data += "Last-Modified:" + DateUtils.formatHttpDate(sentLastModified()) + "\r\n";
			}
			data += "Content-Disposition: form-data; name=\"upload[file]\"; filename=\"" + getFilePath() + "\"\r\n";
			data += "Content-Type: application/octet-stream\r\n" +
					"Content-Transfer-Encoding: binary\r\n\r\n";

			// Bytes in this request: a full chunk, or the rest of the file for the last one, e.g.
			// a 307200-byte file at offset 262144 with 131072-byte chunks sends 45056 bytes; a
			// whole-file upload sends file.length().
			long len = offset >= 0L ? (offset + chunkSize > file.length() ? file.length() - offset : chunkSize) : file.length();
			// Running count of file bytes sent including earlier chunks, so progress covers the
			// whole file and the final value tells whether chunks remain.
			long writeMax = offset > 0 ? offset : 0;
			byte[] prefix = data.getBytes("UTF-8");
			// 14 is the length of the closing boundary written after the file data
			long totalLen = prefix.length + 14 + len;
			connection.setRequestProperty("Content-Length", Long.toString(totalLen));
			// The declared length must equal the prefix, the chunk bytes and the closing boundary
			// exactly; if the file shrinks or a cancel ends the loop early, fewer bytes are
			// written than declared.
			connection.setFixedLengthStreamingMode((int)totalLen);

			OutputStream out = connection.getOutputStream();
			out.write(prefix);


			InputStream in = new BufferedInputStream(new FileInputStream(file), 32768);
			// Positions the stream at this chunk's first byte; each chunk reopens the file rather
			// than keeping one stream open.
			if (offset > 0L) {
				in.skip(offset);
			}
			byte[] buf = new byte[32768];
			int read = 0;
			while (!cancelled) {
				int howMuch = in.read(buf, 0, (int) Math.min(buf.length, len - read));
				// Stops at end of file or once len bytes are copied; the read size is capped at
				// len - read so a chunk never spills into the next one.
				if (howMuch <= 0 || read >= len) {
					break;
				}
				out.write(buf, 0, howMuch);
				read += howMuch;
				writeMax += howMuch;
				// Percentage of the whole file, e.g. 200000 of 400000 bytes reports 50.
				float progress = (float) writeMax / (float) file.length();
				if (callback != null) {
					callback.onFileUploadProgress(this, writeMax, (int)(progress * 100f));
				}
			}
			// this is last boundary, match final '--'.
			in.close();
			out.write("\r\n--AaB03x--\r\n".getBytes("UTF-8"));
			out.flush();
			out.close();

			// Read the SERVER RESPONSE
			rc = connection.getResponseCode();
			// Any 2xx status counts as success; the body is read as UTF-8 and its lines are
			// concatenated without separators before parsing as JSON.
			if (rc / 100 == 2) {
				InputStream is = connection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					builder.append(line);
				}
				rd.close();
				JSONObject jobj = new JSONObject(builder.toString());
				if (chunked) {
					fileId = jobj.getString("path");
					onChunkCommitted(writeMax, fileId);
					// -7 tells doInBackground to send the next chunk; reaching the file length
					// gives 0, which leads to the commit.
					if (writeMax < file.length()) {
						rc = -7;
					} else {
						rc = 0;
					}
				} else {
					responseJson = jobj;
					rc = 0;
				}
			} else if (rc == 400) {
				// A 400 maps to -8, which doInBackground answers with a non-chunked retry when
				// chunked.
				rc = -8;
			} else {
				rc = -1;
			}
		} catch(MalformedURLException mue) {
			LOG.error("MalformedURL: " + url);
			rc = -4;
		} catch(UnknownHostException uhe) {
			LOG.error("UnknownHost: " + url);
			rc = -4;
		} catch(IOException e) {
			LOG.exception("IOException", e);
			rc = -3;
		} catch (Throwable e) {
			LOG.exception("Local Exception", e);
			rc = -2;
		} finally {
			try { 
				if (connection != null) {
					connection.disconnect(); 
				}
			} catch (Throwable ig) { }
			connection = null;
		}
		// Cancellation wins over any code from the request, including success.
		return cancelled ? -5 : rc;
	}

	private Integer commitChunkedUpload() {
		String path = TOTALMobilePreferences.getPreferences().getSyncUrl(false); 
		if (!path.endsWith("/")) {
			path += "/";
		}
		path += "api/v1/files/commit_chunked_upload";

		String url = path;
		int rc = -4;
		try { 
			connection = (HttpsURLConnection)new URL(path).openConnection();

			connection.setConnectTimeout(20000);
			connection.setReadTimeout(60000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches (false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");

			StringBuffer data = new StringBuffer();
			data.append("pairing_guid").append("=").append(PairingHelper.getPairingGuid()).append("&");
			data.append("file_path").append("=").append(URLEncoder.encode(getFilePath())).append("&");
			// fileId comes from the last chunk response; offset is sent as the full file length,
			// marking every byte as uploaded.
			data.append("fileID").append("=").append(fileId).append("&");
			data.append("offset").append("=").append(Long.toString(file.length())).append("&");
			data.append("overwrite").append("=").append(overwrite ? "true" : "false");
			if (sendLastModified) {
				data.append("&");
				data.append("last_modified").append("=").append(URLEncoder.encode(DateUtils.formatHttpDate(sentLastModified())));
			}

			OutputStream out = connection.getOutputStream();
			out.write(data.toString().getBytes("UTF-8"));
			out.flush();
			out.close();

			rc = connection.getResponseCode();
			if (rc / 100 == 2) {
				InputStream is = connection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					builder.append(line);
				}
				rd.close();
				responseJson = new JSONObject(builder.toString());
				rc = 0;
			} else {
				LOG.error("commitChunked: " + rc);
				// A 400 maps to -8 as for chunks, but here there is no fallback; doInBackground
				// just reports it through onCommitError.
				rc = rc == 400 ? -8 : -1;
			}
		} catch(MalformedURLException mue) {
			LOG.error("MalformedURL: " + url);
			rc = -4;
		} catch(UnknownHostException uhe) {
			LOG.error("UnknownHost: " + url);
			rc = -4;
		} catch(IOException e) {
			LOG.exception("IOException", e);
			rc = -3;
		} catch (Throwable e) {
			LOG.exception("Local Exception", e);
			rc = -2;
		} finally {
			long elapsed = (System.currentTimeMillis() - startTime) / 1000L;
			try { 
				if (connection != null) {
					connection.disconnect(); 
				}
			} catch (Throwable ig) { }
			connection = null;
		}
		return cancelled ? -5 : rc;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);	
		// A local copy, so this.offset keeps the resume point; after each chunk it moves forward
		// by chunkSize, matching the offset the next uploadChunk call starts from.
		long offset = this.offset;
		long start = System.currentTimeMillis();
		Integer rc;
		do {
			rc = uploadChunk(offset);
			offset += chunkSize;
		} while (rc == -7);
		
		// Only the first non-(-7) result is checked here, so a 400 on any chunk restarts the whole
		// file from byte zero without chunking.
		if (chunked && rc == -8) {
			LOG.warn("FileUpload: invalid args response for chunked upload. Restarting using non-chunked.");
			onCommitError(rc);
			reset();
			rc = uploadChunk(-1L);
		}
		
		if (rc == 0) {
			// Reads the flag after a possible reset, so a fallback upload that succeeded is
			// complete without a commit.
			if (!chunked) {
				onUploadComplete();
			} else {
				rc = commitChunkedUpload();
				if (rc == 0) {
					onUploadComplete();
				} else {
					LOG.error("FileUpload: Unable to commit chunked upload.");
					onCommitError(rc);
				}
			}
			// Runs after any result that entered this block, including a failed commit, and only
			// pads whatever time remains, e.g. with 2000 ms set and 500 ms spent it sleeps 1500
			// ms.
			if (!cancelled && throttleMillis > 0) {
				long diff = System.currentTimeMillis() - start;
				if (diff < throttleMillis) {
					try {
						Thread.sleep(throttleMillis - diff);
					} catch (Throwable ig) { }
				}				
			}
		}
		long elapsed = (System.currentTimeMillis() - startTime) / 1000; 
		return rc;	
	}

	/**
	 * Sets the desired "min" throttle time for this upload.
	 */
	public void setThrottleMillis(long throttleMillis) {
		this.throttleMillis = throttleMillis;
	}

	/**
	 * Setting this to false will prevent the remote server from overwriting any file
	 * with this same name.
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public void setSendLastModified(boolean send) {
		this.sendLastModified = send;
	}

	/**
	 * Resumes a chunked upload with the supplied offset and fileId. Chunks are then uploaded
	 * serially and committed once all of them have been sent.
	 */
	public void setFileId(long offset, String fileId) {
		this.offset = offset;
		this.fileId = fileId;
		// Any offset of zero or more turns on chunked mode; passing -1 makes the next upload a
		// whole-file one, though a non-null fileId is still stored.
		this.chunked = offset > -1;
	}
}
