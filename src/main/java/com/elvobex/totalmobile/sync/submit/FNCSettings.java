/*
 * Stores the portal login and its bearer token in the app's shared preferences, and registers the
 * "fnc" sync service. A token is kept beside an absolute expiry time, and both are dropped when
 * the password changes or the credentials are cleared. The service is available only while a
 * username and a password are both set. It turns a failed submit's JSON reply into its error text.
 */
package com.elvobex.totalmobile.sync.submit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SendFileHelper;
import com.elvobex.totalmobile.sync.SyncService;
import com.elvobex.totalmobile.sync.SyncServiceRegistry;
import com.elvobex.totalmobile.sync.SyncTask;
import com.elvobex.util.LangUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Inspection portal (AppraisalPort) account: the user's credentials and the bearer token, kept in
 * the app's preferences, and the "fnc" service that submits orders.
 */
public class FNCSettings
{
	public static final String usernameKey = "fnc.username";
	private static final String passwordKey = "fnc.password";
	private static final String tokenKey = "fnc.token";
	private static final String tokenExpiresKey = "fnc.token.expires";

	/** %HOST_URL% is the "inspectionporthost" setting. */
	public static final String tokenUrlTemplate = "https://%HOST_URL%/api/token";
	/**
	 * Needs both %HOST_URL% and %ORDER_ID% replaced, while the token URL needs only the host.
	 */
	public static final String uploadUrlTemplate = "https://%HOST_URL%/api/orders/%ORDER_ID%/documents";

	private static SharedPreferences prefs()
	{
		return TOTALMobilePreferences.getPreferences().getSharedPreferences();
	}

	public static String getUsername() { return prefs().getString(usernameKey, null); }

	public static String getPassword() { return prefs().getString(passwordKey, null); }

	public static void setUsername(String username) { prefs().edit().putString(usernameKey, username).apply(); }

	/** A new password drops the token issued for the old one. */
	public static void setPassword(String password)
	{
		prefs().edit().putString(passwordKey, password).remove(tokenKey).remove(tokenExpiresKey).apply();
	}

	public static String getBearerToken() { return prefs().getString(tokenKey, null); }

	/** Expiry time in milliseconds, 0 when no token is stored. */
	public static long getTokenExpires() { return prefs().getLong(tokenExpiresKey, 0); }

	public static void saveBearerToken(String token, int expiresInSeconds)
	{
		// Stores an absolute expiry: with expiresInSeconds 3600 it is now plus 3,600,000 ms. The
		// 1000L keeps the product a long, since an int product would overflow past 2,147,483
		// seconds.
		prefs().edit().putString(tokenKey, token)
				.putLong(tokenExpiresKey, System.currentTimeMillis() + expiresInSeconds * 1000L).apply();
	}

	public static boolean hasCredentials()
	{
		// Only the username and password count; a stored token alone does not make the account
		// usable.
		return !LangUtils.isEmpty(getUsername()) && !LangUtils.isEmpty(getPassword());
	}

	public static void clearCredentials()
	{
		// Removes all four keys in one edit, so no token is left without its credentials.
		prefs().edit().remove(usernameKey).remove(passwordKey).remove(tokenKey).remove(tokenExpiresKey).apply();
	}

	/**
	 * Registers the "fnc" service: it lists nothing, shares files with the send dialog and turns a
	 * failed submit into the portal's message.
	 */
	public static void registerShareHandler()
	{
		SyncServiceRegistry.registerService("fnc", new SyncService()
		{
			@Override
			public boolean isAvailable() { return hasCredentials(); }

			@Override
			public boolean handleFile(Activity ctx, File file)
			{
				// Always reports the file as handled once the send dialog is started.
				SendFileHelper.sendFile(ctx, file);
				return true;
			}

			@Override
			public Class<? extends SyncTask> getActivityClass() { return null; }

			@Override
			public SyncServiceRegistry.ServiceActionHandler getActionHandler()
			{
				return new SyncServiceRegistry.ServiceActionHandler()
				{
					@Override
					public String performAction(Context ctx, FileItem file, int option, String tag)
					{
						// tag is the portal's reply to the failed submit, when there was one.
						try
						{
							// A reply like {"errormsg":"Order closed"} yields "Order closed"; a
							// null tag, text that is not JSON or a missing key all throw and give
							// null.
							return new JSONObject(tag).getString("errormsg");
						}
						catch (Throwable t)
						{
							return null;
						}
					}
				};
			}
		});
	}
}
