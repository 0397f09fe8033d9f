/*
 * Wraps the cloud server's pairing and file-list endpoints. Each public method builds a
 * URL-encoded form, hands it to post(), and parses the reply text as a JSONObject, or as a
 * JSONArray for the file list. post() joins the base URL and the API path and sends the form. It
 * turns a non-2xx status into a SyncException carrying that status, turns any other failure into
 * one with code -3, and always disconnects afterwards. A request's TokenGUID is used with
 * getPairingStatus until it is paired, or with abortPairRequest to give up.
 */
package com.elvobex.totalmobile.sync.total;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.sync.SyncServiceRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairing and file-list calls to the cloud server. Each call POSTs a form to the server URL plus
 * "api/v1/..." and returns the JSON reply; any failure throws.
 */
public class MobileCloudAPI
{
	private static final TaggedLogger log = TaggedLogger.forTag("MobileCloudAPI");

	/**
	 * The ordinal is sent as device_type, so DESKTOP goes as 0 and MOBILE as 1; reordering the
	 * constants changes what the server receives.
	 */
	public enum DeviceType
	{
		DEVICETYPE_DESKTOP,
		DEVICETYPE_MOBILE
	}

	/**
	 * Registers the cloud service, whose file list and transfers are available once paired.
	 */
	public static void registerSyncProvider()
	{
		// The handler is registered under the key "total".
		SyncServiceRegistry.registerService("total", new TotalSyncHandler());
	}

	/**
	 * @return TokenGUID (kept until the request is paired or aborted) and the Code shown to the user.
	 */
	public static JSONObject requestPairing(String url, String deviceName, DeviceType deviceType) throws SyncException, JSONException
	{
		return new JSONObject(post(url, "api/v1/pairing/request",
				"device_name=" + URLEncoder.encode(deviceName) + "&device_type=" + deviceType.ordinal()));
	}

	/**
	 * @return ReasonCode (0 paired, 4 or 17 still pending), PairingGUID and CustomerNumber.
	 */
	public static JSONObject getPairingStatus(String url, String tokenGuid) throws SyncException, JSONException
	{
		return new JSONObject(post(url, "api/v1/pairing/status", "token_guid=" + URLEncoder.encode(tokenGuid)));
	}

	/**
	 * @return PairingGUID and CustomerNumber of the pairing made with an app's own id and key.
	 */
	public static JSONObject pair(String url, String appId, String appKey) throws SyncException, JSONException
	{
		return new JSONObject(post(url, "api/v1/pairing/app", "app_id=" + URLEncoder.encode(appId) + "&app_key=" + URLEncoder.encode(appKey)));
	}

	public static JSONObject abortPairRequest(String url, String tokenGuid) throws SyncException, JSONException
	{
		return new JSONObject(post(url, "api/v1/pairing/abort", "token_guid=" + URLEncoder.encode(tokenGuid)));
	}

	public static JSONObject breakPairing(String url, String pairingGuid, String deviceName) throws SyncException, JSONException
	{
		return new JSONObject(post(url, "api/v1/pairing/break",
				"pairing_guid=" + URLEncoder.encode(pairingGuid) + "&device_name=" + URLEncoder.encode(deviceName)));
	}

	/**
	 * @return One {path, modified, size} object per file of the paired account.
	 */
	public static JSONArray listFiles(String url, String pairingGuid) throws SyncException, JSONException
	{
		// The reply must be a JSON array; an object reply makes the constructor throw
		// JSONException.
		return new JSONArray(post(url, "api/v1/files/list", "pairing_guid=" + URLEncoder.encode(pairingGuid)));
	}

	private static String post(String baseUrl, String api, String form) throws SyncException
	{
		String url = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + api;
		if (log.isLoggable(Log.DEBUG))
			log.debug("post: " + url);

		HttpsURLConnection connection = null;
		try
		{
			connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(20000);
			// Connect and read share the same 20-second limit, which is shorter than the upload
			// task's 60-second read.
			connection.setReadTimeout(20000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "*/*");

			OutputStream os = connection.getOutputStream();
			// The callers have already URL-encoded the form, so its UTF-8 bytes are plain ASCII.
			os.write(form.getBytes("UTF-8"));
			os.close();

			int code = connection.getResponseCode();
			// For example, a 404 becomes SyncException(404, "HTTP 404: " + url), which the catch
			// below passes on unchanged.
			if (code / 100 != 2)
				throw new SyncException(code, "HTTP " + code + ": " + url);

			BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks, so a multi-line reply is joined into one line; JSON
			// still parses because it needs no newlines between tokens.
			while ((line = br.readLine()) != null)
				sb.append(line);
			br.close();
			return sb.toString();
		}
		catch (SyncException e)
		{
			// Rethrown as it is, so the HTTP status is not replaced by the generic -3.
			throw e;
		}
		catch (Throwable t)
		{
			// Timeouts, I/O errors and bad URLs all become code -3, with the cause's class name
			// and message kept.
			throw new SyncException(-3, t.getClass().getName() + ":" + t.getMessage(), t);
		}
		finally
		{
			if (connection != null)
				try { connection.disconnect(); } catch (Throwable ignored) {}
		}
	}
}
