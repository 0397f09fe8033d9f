/*
 * Keeps the Drive account state in shared preferences under keys prefixed "drive." and talks to
 * the Drive service. getAccessToken and getOrRefreshToken reuse the stored token until one minute
 * before it expires. Otherwise they call requestToken, which runs a GetTokenTask and blocks until
 * it finishes. fetchFileList sends that token and returns the server's "Result" array, which
 * FileList turns into file items. The token methods are static synchronized, so they share one
 * class-wide lock, and every failure reaches the caller as a SyncException carrying a numeric
 * code.
 */
package com.elvobex.totalmobile.sync.drive;

import android.content.SharedPreferences;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.SyncConstants;
import com.elvobex.totalmobile.sync.SyncServiceRegistry;
import com.elvobex.util.LangUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveApi
{
	public static String PREF_PREFIX = "drive.";

	public static String usernameKey = PREF_PREFIX + "username";
	public static String passwordKey = PREF_PREFIX + "password";

	public static String tokenKey = PREF_PREFIX + "token";
	public static String tokenExpiresKey = PREF_PREFIX + "tokenexpires";

	/**
	 * These account and support fields are reset together with the credentials by clearCredentials
	 * and listed by keysWithValue.
	 */
	public static String titanAccountIdKey = PREF_PREFIX + "titan_accountid";
	public static String ownsSeatKey = PREF_PREFIX + "owns_seat";
	public static String passportIdKey = PREF_PREFIX + "passportid";
	public static String isBetaKey = PREF_PREFIX + "isbeta";
	public static String emailKey = PREF_PREFIX + "email";
	public static String supportHoursKey = PREF_PREFIX + "support_hours";
	public static String customerNumberKey = PREF_PREFIX + "customernumber";
	public static String displayNameKey = PREF_PREFIX + "displayname";
	public static String supportPhoneKey = PREF_PREFIX + "support_phonenumber";
	public static String supportContractKey = PREF_PREFIX + "support_contractname";
	public static String contractExpirationKey = PREF_PREFIX + "uc_contract_expirationdate";

	/**
	 * tokenPath starts with a slash and the TFM paths do not; fetchFileList supplies the slash
	 * between base URL and reportsPath itself.
	 */
	public static String tokenPath = "/api/Authentication/CreateTFMAuthenticationToken";
	public static String reportsPath = "api/TFM/GetReports";
	public static String downloadPath = "api/TFM/DownloadXAP";
	public static String uploadPath = "api/TFM/UploadXAP";

	private static String parseDatePattern = "yyyy-MM-dd'T'HH:mm:ss";
	private static String formatDatePattern = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Preference slot that setSyncMethod writes alongside the per-passport slot, so the method is
	 * also stored under passport id 0.
	 */
	private static int legacySyncMethod = 0;

	private static final TaggedLogger LOG = TaggedLogger.forTag("DriveAPI");

	/**
	 * True only when the showElogs build flag is on, both username and password are stored, and
	 * the sync method saved for the current passport id is TitanDrive.
	 */
	public static boolean isTitanDriveActive()
	{
		return TOTALMobileConstants.showElogs
				&& hasCredentials()
				&& (DriveApi.getSyncMethod() == SyncConstants.SyncMethod.TitanDrive);
	}
	
	/**
	 * Each key is written and committed on its own, so a failure partway leaves the earlier keys
	 * already cleared. Passing false keeps the username so that only the password has to be
	 * entered again. The method finishes by clearing the quick-lists session.
	 */
	public static void clearCredentials(boolean clearUsername)
	{
		SharedPreferences pref = TOTALMobilePreferences.getPreferences().getSharedPreferences();

		if (clearUsername)
			pref.edit().putString(usernameKey, null).commit();

		pref.edit().putString(passwordKey, null).commit();
		pref.edit().putString(tokenKey, null).commit();
		pref.edit().putLong(tokenExpiresKey,  0).commit();

		pref.edit().putInt(titanAccountIdKey, 0).commit();
		pref.edit().putBoolean(ownsSeatKey, false).commit();
		pref.edit().putInt(passportIdKey, 0).commit();
		pref.edit().putBoolean(isBetaKey, false).commit();

		pref.edit().putString(emailKey, null).commit();
		pref.edit().putString(customerNumberKey, null).commit();
		pref.edit().putString(displayNameKey, null).commit();
		pref.edit().putString(supportPhoneKey, null).commit();
		pref.edit().putString(supportContractKey, null).commit();
		pref.edit().putString(contractExpirationKey, null).commit();

		DriveQuickListsAPI.clearSession();
	}

	/**
	 * Only drops the in-memory token on the shared DriveSession; the token saved in preferences
	 * stays until clearCredentials runs.
	 */
	public static void clearSession()
	{
		DriveSession.getInstance().setToken(null);
	}
	
	/**
	 * Both values must be non-empty; a stored username with an empty password counts as having no
	 * credentials.
	 */
	public static boolean hasCredentials()
	{
		SharedPreferences pref = TOTALMobilePreferences.getPreferences().getSharedPreferences();
		String username = pref.getString(usernameKey, null);
		if (LangUtils.isEmpty(username))
			return false;

		String password = pref.getString(passwordKey, null);
		return !LangUtils.isEmpty(password);
	}
	
	/**
	 * Formats in GMT with no zone suffix, for example time 0 gives "1970-01-01T00:00:00".
	 */
	public static String formatHttpDate(long time)
	{
		Date date = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat(formatDatePattern, Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(date);
	}
	
	/**
	 * Reads the string as GMT, so "1970-01-01T00:00:10" gives 10000 ms. An unparseable string
	 * returns 0, which callers cannot tell apart from the epoch itself.
	 */
	public static long parseHttpDate(String date)
	{
		long result = 0;
		
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat(parseDatePattern);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date aDate = formatter.parse(date);
			result = aDate.getTime();
		}
		catch (ParseException pe)
		{
		}
		
		return result;
	}
	
	/**
	 * The Drive host to call: the "drive.url" system property when it is set (a server on this
	 * machine), else the given one.
	 */
	public static String host(String url)
	{
		return System.getProperty("drive.url", url);
	}

	public static void registerProvider()
	{
		SyncServiceRegistry.registerService("drive", new DriveSyncProvider());
	}

	/**
	 * Builds a map of the same fourteen keys that clearCredentials resets, each mapped to the
	 * given value.
	 */
	public static Map<String, Integer> keysWithValue(int keyValue)
	{
		Map<String, Integer> map = new HashMap<>();
		map.put(usernameKey, keyValue);
		map.put(passwordKey, keyValue);
		map.put(tokenKey, keyValue);
		map.put(tokenExpiresKey, keyValue);
		map.put(titanAccountIdKey, keyValue);
		map.put(ownsSeatKey, keyValue);
		map.put(passportIdKey, keyValue);
		map.put(isBetaKey, keyValue);
		map.put(emailKey, keyValue);
		map.put(customerNumberKey, keyValue);
		map.put(displayNameKey, keyValue);
		map.put(supportPhoneKey, keyValue);
		map.put(supportContractKey, keyValue);
		map.put(contractExpirationKey, keyValue);
		return map;
	}
	
	/**
	 * Uses the default logging callback and blocks until the token task completes.
	 */
	public static synchronized DriveSession getToken(String username, String password) throws SyncException
	{
		return requestToken(username, password, null);
	}
	
	/**
	 * Empty arguments fall back to the stored username and password, and error 22 is thrown when
	 * either is still empty. The method holds the class lock while it waits on task.get(), so
	 * concurrent token requests run one at a time.
	 */
	public static synchronized DriveSession requestToken(String username, String password, GetTokenTask.TokenCallback callback) throws SyncException
	{
		SharedPreferences pref = TOTALMobilePreferences.getPreferences().getSharedPreferences();

		if (LangUtils.isEmpty(username))
			username = pref.getString(usernameKey, null);
			
		if (LangUtils.isEmpty(password))
			password = pref.getString(passwordKey, null);

		if (LangUtils.isEmpty(username) || LangUtils.isEmpty(password))
			throw new SyncException(22, "Missing username or password");

		try
		{
			if (LOG.isLoggable(Log.DEBUG))
				LOG.debug("Missing or expired token");
			
			if (callback == null)
			{
				callback = new GetTokenTask.TokenCallback()
				{
					// default callback only logs a successful result
					@Override
					public void onTokenResult(int error, JSONObject json)
					{
						try
						{
							if (error == 0)
							{
								if (json.has("Result"))
								{
									if (LOG.isLoggable(Log.DEBUG))
										LOG.debug("Store new token");
								}
							}
						}
						catch (Throwable t) { }
					}
				};
			}

			GetTokenTask task = new GetTokenTask(username, password, callback);
			task.start();
			// Blocks until the task reports a result code; any non-zero code is thrown with that
			// same value.
			Integer result = task.get();
			if (result != 0)
				throw new SyncException(result, "Failed to get token from server");
			
			if (LOG.isLoggable(Log.DEBUG))
				LOG.debug("Returning new token");
			
			return task.getToken();
		}
		catch (ExecutionException e)
		{
			throw new SyncException(-2, "Exception in GetToken", e);
		}
		catch (InterruptedException e)
		{
			throw new SyncException(-5, "Exception in GetToken", e);
		}
		
	}
	
	public static String getUsername()
	{
		SharedPreferences pref = TOTALMobilePreferences.getPreferences().getSharedPreferences();
		String username = pref.getString(usernameKey, null);
		return username;
	}
	
	public static JSONArray fetchFileList(String baseUrl, String token, int days) throws SyncException
	{
		String url = baseUrl;
		
		if (!baseUrl.endsWith("/"))
			url += "/";
		
		url += reportsPath;
		String reportsUrl = url;
		
		url += "?Token=" + URLEncoder.encode(token);
		url += "&Days=" + days;

		// Only the part before the query is logged, so the token does not appear in the log.
		if (LOG.isLoggable(Log.DEBUG))
			LOG.debug("file_list: " + reportsUrl);
		
		HttpsURLConnection conn = null;
		
		try
		{
			URL urlObj = new URL(url);
			
			conn = (HttpsURLConnection) urlObj.openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			// Timeouts are 20 s to connect and 30 s to read; an expired timeout surfaces as an
			// IOException and maps to -3.
			conn.setRequestProperty("Accept", "*/*");			

			InputStream is = conn.getInputStream();
			
			BufferedReader rd = new BufferedReader (new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null)
				sb.append(line);
			
			rd.close();
			
			// The body is read line by line and the lines are joined without separators before
			// parsing; JSON does not depend on the newlines.
			JSONObject json = new JSONObject(sb.toString());
			
			if (LOG.isLoggable(Log.DEBUG))
				LOG.debug(json.toString());
			
			if (!json.has("Result"))
			{
				LOG.warn("Response from Titan does not include the Result field");
				// fall through to return null
			}
			else
			{
				return json.getJSONArray("Result");
			}
			
		}
		catch (MalformedURLException e)
		{
			throw new SyncException(-4, "Malformed URL: " + reportsUrl);
		}
		catch (UnknownHostException e)
		{
			throw new SyncException(-4, "Unknown host: " + reportsUrl);
		}
		catch (IOException e)
		{
			throw new SyncException(-3, "Timeout/IOException", e);
		}
		catch (Throwable t)
		{
			throw new SyncException(-2, t.getClass().getName() + ":" + t.getMessage(), t);
		}
		finally
		{
			// The connection is disconnected on every path, and errors from disconnect are ignored
			// so they cannot hide the real outcome.
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (Throwable t) { }
			}
		}

		return null;
	}
	
	/**
	 * The sync method is looked up per passport id, so it changes when a different account is
	 * loaded into the DriveSession.
	 */
	public static SyncConstants.SyncMethod getSyncMethod()
	{
		return TOTALMobilePreferences.getPreferences().getSyncMethod(DriveSession.getInstance().getPassportId());
	}
	
	public static synchronized String getAccessToken() throws SyncException
	{
		return getOrRefreshToken(null, null);
	}
	
	/**
	 * Reuses the token when it is set, has a non-zero expiry, and now is at or before expiry minus
	 * 60000 ms. For example, with an expiry of 1,000,000 the token is reused up to time 940,000;
	 * at 950,000 a new one is requested. Null arguments make requestToken fall back to the stored
	 * credentials.
	 */
	public static synchronized String getOrRefreshToken(String username, String password) throws SyncException
	{
		SharedPreferences pref = TOTALMobilePreferences.getPreferences().getSharedPreferences();
		
		// first check if we have an unexpired token
		String token = pref.getString(tokenKey, null);
		long tokenExpires = 0;
		
		try
		{
			// The expiry is read only when a token exists; a read that throws leaves it at 0,
			// which forces a new request.
			if (token != null)
				tokenExpires = pref.getLong(tokenExpiresKey, 0);
		}
		catch (Throwable t) { }
		
		// reuse the token unless it expires within a minute
		if (!LangUtils.isEmpty(token) && tokenExpires != 0 && System.currentTimeMillis() <= (tokenExpires - 60000))
		{
			return token;
		}
		
		String accessToken = null;
		DriveSession response = requestToken(username, password, null);
		
		if (response != null)
		{
			accessToken = response.getToken();
		}
		
		return accessToken;
	}
	
	/**
	 * Saves the method twice: once in the legacy slot and once for the current passport id. The
	 * Drive provider is registered only when TitanDrive is chosen and credentials are stored.
	 */
	public static void setSyncMethod(SyncConstants.SyncMethod method)
	{
		TOTALMobilePreferences.getPreferences().setSyncMethod(method, legacySyncMethod);
		TOTALMobilePreferences.getPreferences().setSyncMethod(method, DriveSession.getInstance().getPassportId());

		if ((method == SyncConstants.SyncMethod.TitanDrive) && hasCredentials())
			registerProvider();
	}
	
	/**
	 * Unlike requestToken, this starts the token task and returns without waiting for it, so the
	 * result arrives only through the callback. Error 22 is thrown when no credentials are stored,
	 * and any exception while starting the task becomes -2.
	 */
	public static synchronized void refreshToken(GetTokenTask.TokenCallback callback) throws SyncException
	{
		SharedPreferences pref = TOTALMobilePreferences.getPreferences().getSharedPreferences();
		String username = pref.getString(usernameKey, null);
		String password = pref.getString(passwordKey, null);

		if (LangUtils.isEmpty(username) || LangUtils.isEmpty(password))
			throw new SyncException(22, "Missing username or password");

		try
		{
			if (LOG.isLoggable(Log.DEBUG))
				LOG.debug("Missing or expired token");

			if (callback == null)
			{
				callback = new GetTokenTask.TokenCallback()
				{
					// default callback only logs a successful result
					@Override
					public void onTokenResult(int error, JSONObject json)
					{
						try
						{
							if (error == 0)
							{

								if (json.has("Result"))
								{
									if (LOG.isLoggable(Log.DEBUG))
										LOG.debug("Store new token");
								}
							}
						}
						catch (Throwable t) { }
					}
				};
			}

			GetTokenTask task = new GetTokenTask(username, password, callback);
			task.start();

			if (LOG.isLoggable(Log.DEBUG))
				LOG.debug("Returning new token");

			return;
		}
		catch (Throwable e)
		{
			throw new SyncException(-2, "Exception in GetToken", e);
		}

	}
}
