/*
 * Keeps the app's settings in the default SharedPreferences behind one process-wide instance, with
 * typed getters and setters that read and write by string key and supply a fallback on every read.
 * initialize must run first: it builds the instance, which stores the SharedPreferences in a
 * static field and writes a fixed default set while the terms flag is unset, then fills in keys
 * still missing from an XML resource, derives the serial number and product id, and hands the
 * instance to ErrorLogContext. Once registerListener(true) is called, a changed key that is not in
 * the ignore map, and that changes outside an import, stamps a last-change time and is copied into
 * a JSON file in the settings directory. importPreferencesFrom reads that file back through one
 * editor. The static prefs, ignoreKeys, serialNumber and productId fields are shared by every
 * instance.
 */
package com.elvobex.totalmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvobex.log.ErrorLogContext;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Drawing;
import com.elvobex.model.Resettable;
import com.elvobex.totalmobile.fileeditor.menu.MenuDef;
import com.elvobex.totalmobile.preferences.IgnoreKeysMap;
import com.elvobex.totalmobile.preferences.KeyboardTypePref;
import com.elvobex.totalmobile.preferences.MapTypePref;
import com.elvobex.totalmobile.preferences.PhotoActionPref;
import com.elvobex.totalmobile.preferences.PhotoGridTypePref;
import com.elvobex.totalmobile.preferences.QuickListTypePref;
import com.elvobex.totalmobile.preferences.RegionPref;
import com.elvobex.totalmobile.preferences.RouteTypePref;
import com.elvobex.totalmobile.sync.SyncConstants;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.drive.DriveSession;
import com.elvobex.util.AppStorage;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Overrides the ErrorLogContext getters for customer number, serial, product id, log directory and
 * the rest. It is also the change listener, so registerListener(true) sends every edit through
 * onSharedPreferenceChanged.
 */
public class TOTALMobilePreferences extends ErrorLogContext implements Resettable, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Stored by name() under "textnote_fontsize", so renaming a constant makes values already
	 * saved unreadable.
	 */
	public enum TextNoteFontSize { FONTSIZE_SMALL, FONTSIZE_MEDIUM, FONTSIZE_LARGE }
	
	private static final TaggedLogger LOG = TaggedLogger.forTag("TOTALMobilePreferences");
	/**
	 * Assigned in every constructor and read by every instance method, so building a second
	 * instance rebinds it for all of them.
	 */
	private static SharedPreferences prefs;
	/**
	 * Set only by initialize, so getPreferences returns null until initialize has run.
	 */
	private static TOTALMobilePreferences instance = null;
	/**
	 * Computed once per process in initialize. A later initialize keeps the first value because of
	 * the null check.
	 */
	private static String serialNumber = null;
	private static String productId = null;

	/**
	 * True only while importPreferencesFrom runs, so edits seen by the listener in that window
	 * skip the timestamp and the JSON mirroring.
	 */
	private boolean importing = false;
	/**
	 * Maps a key to an action code (0, 1 or 2) that onSharedPreferenceChanged reads. Each
	 * initialize replaces it with a new map, and setSyncMethod and setSyncQuickListDatabase add
	 * their keys with code 0.
	 */
	private static IgnoreKeysMap ignoreKeys;

	public static synchronized TOTALMobilePreferences getPreferences() { return instance; }

	/**
	 * Defaults are written only while "tos" is false. Until setTosAccepted(true) is stored, every
	 * construction resets those keys to their fixed values.
	 */
	public TOTALMobilePreferences(@NonNull Context context)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (!isTosAccepted())
			setDefaults();
	}

	/**
	 * Overwrites the file with the JSON indented four spaces per level. Any failure is printed and
	 * swallowed, so callers cannot tell whether the write happened.
	 */
	private void writeJsonFile(@NonNull File file, @NonNull JSONObject jsonObject)
	{
		try
		{
			FileWriter jsonFileWriter = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(jsonFileWriter);

			bw.write(jsonObject.toString(4));
			bw.close();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Expects the {"type": ..., "value": ...} shape written by exportPreferences and persistKey,
	 * where type is the Java simple class name. A missing field leaves type or value null and the
	 * key is skipped. Only the four cases below are restored; any other type name, such as Float,
	 * is ignored. A value whose class does not match its type throws ClassCastException, which
	 * reaches the catch in importPreferencesFrom.
	 */
	private void applyPreference(@NonNull SharedPreferences.Editor prefsEditor, @Nullable String key, @Nullable JSONObject jsonObject)
	{
		if (jsonObject == null)
			return;

		String preferenceType = null;
		Object value = null;

		try
		{
			preferenceType = jsonObject.getString("type");
			value = jsonObject.get("value");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		boolean nullOrEmptyPreference = LangUtils.isEmpty(key) || LangUtils.isEmpty(preferenceType) || value == null;

		if (nullOrEmptyPreference)
			return;

		//noinspection ConstantConditions
		switch (preferenceType)
		{
			case "String":
				prefsEditor.putString(key, (String)value);
				break;

			case "Integer":
				prefsEditor.putInt(key, (Integer)value);
				break;

			case "Long":
				// The JSON parser returns small numbers as Integer, so a stored long 5 comes back
				// as Integer 5 and is widened here; larger values arrive as Long and are cast
				// directly.
				Long longValue = value instanceof Integer ? (long) (int) (Integer) value : (Long) value;
				prefsEditor.putLong(key, longValue);
				break;

			case "Boolean":
				prefsEditor.putBoolean(key, (Boolean) value);
				break;
		}
	}

	/**
	 * Rewrites the whole mirror file for one key: it reads the file, changes one entry and writes
	 * it all back. Any exception along the way is printed and the file is left as it was.
	 */
	private void persistKey(@NonNull SharedPreferences prefs, @NonNull String key)
	{
		File jsonFile = new File(FilePaths.getDirectory(PathType.SettingsDirectory) + "preferences.android.json");

		try
		{
			// Create the json file if it doesn't exist
			if (!jsonFile.exists())
				exportAllToFile();

			// When the file was just created by exportAllToFile it already holds this key, so the
			// branch below only refreshes it.
			JSONObject jsonObject = readJsonFile(jsonFile);
			JSONObject jsonPreferenceObject = null;

			// Check if the json file already contains this key
			if (jsonObject.has(key))
				jsonPreferenceObject = jsonObject.getJSONObject(key);

			if (jsonPreferenceObject == null)
				jsonPreferenceObject = new JSONObject();

			Map<String, ?> allPreferences = prefs.getAll();

			// getAll reflects the state after the change, so a key removed from SharedPreferences
			// is absent here and its entry leaves the file.
			if (!allPreferences.containsKey(key))
			{
				// Keys that are no longer set are removed from the file
				jsonObject.remove(key);
			}
			else
			{
				Object value = allPreferences.get(key);

				if (value == null)
				{
					jsonObject.remove(key);
				}
				else
				{
					// The value object from getAll is stored as is, and its simple class name
					// becomes the type, for example "Boolean" or "Long". Only String, Integer,
					// Long and Boolean are read back by applyPreference.
					jsonPreferenceObject.put("value", value);

					Class cls = value.getClass();
					if (cls != null)
						jsonPreferenceObject.put("type", cls.getSimpleName());

					jsonObject.put(key, jsonPreferenceObject);
				}
			}

			writeJsonFile(jsonFile, jsonObject);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is null or missing, or when reading fails. Unparseable text
	 * throws JSONException to the caller. The file is read in chunks of 8192 chars until read
	 * reports the end.
	 */
	private static JSONObject readJsonFile(@Nullable File jsonFile) throws JSONException
	{
		JSONObject jsonObject = null;
		if (jsonFile != null && jsonFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(jsonFile);
				Reader reader = new BufferedReader(new InputStreamReader(fis));

				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[8192];

				int read;
				while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
					builder.append(buffer, 0, read);
				}

				String raw = builder.toString();
				jsonObject = new JSONObject(raw);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return jsonObject;
	}

	/**
	 * Order matters here. The app context goes first. ignoreKeys is recreated before the listener
	 * can use it. The constructor sets the static prefs before loadDefaultPrefs reads it.
	 */
	public static void initialize(@NonNull Context c)
	{
		ErrorLogContext.setAppContext(c);

		ignoreKeys = new IgnoreKeysMap();

		instance = new TOTALMobilePreferences(c);

		loadDefaultPrefs(c);

		if (serialNumber == null)
		{
			try
			{
				// The serial number is the reversed ANDROID_ID
				StringBuffer serial = new StringBuffer(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
				// The loop swaps mirror positions up to the middle, so "abc123" becomes "321cba"
				// and an odd-length middle char stays put. A null ANDROID_ID makes the
				// StringBuffer constructor throw, and the catch stores "errorid".
				int l = serial.length();
				for (int i = 0, j = l - 1; i < l / 2; i++, j--)
				{
					char temp = serial.charAt(j);
					serial.setCharAt(j, serial.charAt(i));
					serial.setCharAt(i, temp);
				}
				serialNumber = serial.toString();
			}
			catch (Throwable e)
			{
				serialNumber = "errorid";
			}
		}

		// Extra-large screens get "32", others of 600 dp or more "31", and smaller ones keep "29".
		if (productId == null)
		{
			productId = "29";
			if (DeviceUtils.isXLargeScreen(c))
				productId = "32";
			else if (!DeviceUtils.isSmallScreen(c))
				productId = "31";
		}

		// Register the instance with ErrorLogContext
		ErrorLogContext.setInstance(instance);
	}

	/**
	 * Walks the pull-parser events and keeps only Preference tags, matched case-insensitively,
	 * that have key, type and value attributes. A "boolean" type goes through
	 * Boolean.parseBoolean, so any text other than "true" in any case becomes false. A "String"
	 * type is kept verbatim and other types are dropped. A parse error ends the walk and keeps the
	 * entries gathered so far.
	 */
	@Nullable
	private static HashMap<String, Object> parseDefaults(@NonNull XmlResourceParser xml)
	{
		HashMap<String,Object> defaults = new HashMap<>();

		try
		{
			final String ATTR_KEY = "key";
			final String ATTR_TYPE = "type";
			final String ATTR_VALUE = "value";
			final String TYPE_BOOLEAN = "boolean";
			final String TYPE_STRING = "String";

			int eventType = xml.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if(eventType == XmlPullParser.START_TAG)
				{
					String tagName = xml.getName();
					if(tagName.equalsIgnoreCase("Preference"))
					{
						String key = xml.getAttributeValue(null, ATTR_KEY);
						String type = xml.getAttributeValue(null, ATTR_TYPE);
						String value = xml.getAttributeValue(null, ATTR_VALUE);

						if ((key != null) && (type != null) && (value != null))
						{
							if (type.equalsIgnoreCase(TYPE_BOOLEAN))
							{
								boolean boolVal = Boolean.parseBoolean(value);
								defaults.put(key, boolVal);
							}
							else if (type.equalsIgnoreCase(TYPE_STRING))
							{
								defaults.put(key, value);
							}
						}
					}
				}
				eventType = xml.next();
			}
		}
		catch (@NonNull XmlPullParserException | IOException e)
		{
			e.printStackTrace();
		}
		catch (@NonNull Exception e)
		{
			e.printStackTrace();
		}

		return defaults;
	}

	/**
	 * Builds a snapshot of every entry with a non-empty key and a non-null value as {key: {type,
	 * value}}. A JSONException on one entry drops only that key.
	 */
	private JSONObject exportPreferences()
	{
		JSONObject jsonObject = new JSONObject();

		for (Map.Entry<String, ?> item : prefs.getAll().entrySet())
		{
			if (LangUtils.isEmpty(item.getKey()) || item.getValue() == null || item.getValue().getClass() == null)
				continue;

			JSONObject jsonPreference = new JSONObject();

			try
			{
				jsonPreference.put("type", item.getValue().getClass().getSimpleName());
				jsonPreference.put("value", item.getValue());

				jsonObject.put(item.getKey(), jsonPreference);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return jsonObject;
	}

	/**
	 * Replaces the mirror file with a full snapshot. persistKey calls it when the file does not
	 * exist yet.
	 */
	private void exportAllToFile()
	{
		String pathToJsonPrefsFile = FilePaths.getDirectory(PathType.SettingsDirectory) + "preferences.android.json";

		JSONObject jsonObject = exportPreferences();

		File preferencesJsonFile = new File(pathToJsonPrefsFile);
		writeJsonFile(preferencesJsonFile, jsonObject);
	}

	/**
	 * Converts the old photo.resolution value (0.25, 0.75, 1.0) to its photo.resolution2 equivalent
	 * so the user does not have to select it again
	 */
	private static void migratePhotoResolution()
	{
		// After the first pass "photo.resolution2" exists, so this runs at most once per install.
		// An unlisted old value, such as "0.5", maps to "1800x2400".
		if (!prefs.contains("photo.resolution2") && prefs.contains("photo.resolution"))
		{
			String oldValue = prefs.getString("photo.resolution", "");

			if (LangUtils.stringsEqual(oldValue, "0.25"))
				prefs.edit().putString("photo.resolution2", "1200x1600").apply();
			else if (LangUtils.stringsEqual(oldValue, "0.75"))
				prefs.edit().putString("photo.resolution2", "2016x3040").apply();
			else if (LangUtils.stringsEqual(oldValue, "1.0"))
				prefs.edit().putString("photo.resolution2", "Original").apply();
			else
				prefs.edit().putString("photo.resolution2", "1800x2400").apply();
		}
	}

	/**
	 * Only keys absent from the current preferences are written, so XML defaults fill keys new to
	 * an install and never overwrite a user's choice. A missing or unreadable resource returns
	 * early and also skips the photo resolution migration.
	 */
	private static void loadDefaultPrefs(@NonNull Context context)
	{
		XmlResourceParser xml;
		HashMap<String, Object> defaults;

		try
		{
			xml = context.getResources().getXml(R.xml.defaultprefs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		//noinspection ConstantConditions
		defaults = parseDefaults(xml);

		if (defaults == null || defaults.isEmpty())
			return;
		final HashMap<String, ?> currentPrefs = (HashMap<String, ?>) prefs.getAll();
		for (Map.Entry<String,Object> entry : defaults.entrySet())
		{
			if (!currentPrefs.containsKey(entry.getKey()))
			{
				// Only Boolean and String values can come from parseDefaults, so these two
				// branches cover everything it returns.
				if(entry.getValue() instanceof Boolean)
				{
					boolean value = (Boolean) entry.getValue();
					prefs.edit().putBoolean(entry.getKey(), value).apply();
				}
				else if (entry.getValue() instanceof String)
				{					
					prefs.edit().putString(entry.getKey(), (String)entry.getValue()).apply();
				}
			}
		}

		migratePhotoResolution();
	}

	/**
	 * Picks the placeholder through getPhotoDrawableId, so it follows the camera availability and
	 * photo action rules there.
	 */
	public @NonNull Drawable getPhotoDrawable(@NonNull final Context context)
	{
		return context.getResources().getDrawable(getPhotoDrawableId(context));
	}

	/**
	 * A blank or whitespace-only stored value skips the trimming below, and the fallback is chosen
	 * by showElogs. Otherwise, without params, everything from the first '&' is cut and a trailing
	 * slash is ensured. For example, "abc&testing=true" becomes "abc/", while with includeParams
	 * it becomes "abc&testing=true/".
	 */
	public @NonNull String getSyncUrl(boolean includeParams)
	{
		final String PRODUCTION_URL = "https://sync.vendor.example/cloud/";
		String url = prefs.getString("syncurl", PRODUCTION_URL);
		if (url == null || url.trim().length() == 0)
		{
			if (TOTALMobileConstants.showElogs)
				return "https://sync-qa.vendor.example/cloud/";
			else
				return PRODUCTION_URL;
		}

		if (!includeParams && url.contains("&"))
			url = url.substring(0, url.indexOf('&'));

		if (!url.endsWith("/"))
			url += "/";

		return url;
	}

	public @NonNull Drawable getSplitPhotoDrawable(@NonNull final Context context)
	{
		return context.getResources().getDrawable(getSplitPhotoDrawableId(context));
	}

	/**
	 * A missing key reads as FONTSIZE_MEDIUM, but a stored name that matches no constant falls
	 * back to FONTSIZE_SMALL.
	 */
	public @NonNull TextNoteFontSize getTextNoteFontSize()
	{
		String fontSize = prefs.getString("textnote_fontsize", TextNoteFontSize.FONTSIZE_MEDIUM.name());
		TextNoteFontSize tnFontSize;

		try
		{
			tnFontSize = TextNoteFontSize.valueOf(fontSize);
		}
		catch (Throwable t)
		{
			tnFontSize = TextNoteFontSize.FONTSIZE_SMALL;
		}

		return tnFontSize;
	}

	public @Nullable String getLibraryFieldsMd5()
	{
		return prefs.getString("key_library_fields_md5", null);
	}

	/**
	 * Each task id has its own key, so task 7 reads "key_sync_using_quicklist_database_7". It is
	 * written by setSyncQuickListDatabase.
	 */
	public @Nullable String getSyncQuickListDatabase(final int taskId)
	{
		String key = "key_sync_using_quicklist_database_" + taskId;
		String value = prefs.getString(key, null);
		return value;
	}

	public boolean isAutoAddressLookup()
	{
		return prefs.getBoolean("geocode.autoaddresslookup", true);
	}

	public boolean isTosAccepted()
	{
		return prefs.getBoolean("tos", false);
	}

	public boolean isUseZip4()
	{
		return prefs.getBoolean("geocode.usezip4", true);
	}

	public boolean isRoomsUpdateCount() { return prefs.getBoolean("rooms_update_count", true); }

	public boolean isIncludeCityStateZip() { return prefs.getBoolean("newfile.include_city_state_zip", false); }

	public @NonNull String getInspectionPortHost() { return prefs.getString("inspectionporthost", "www.appraisalport.com"); }

	/**
	 * Tests membership in the comma-separated "upgrades" value, element by element. With "a,b"
	 * stored, "b" matches but "a,b" does not.
	 */
	public boolean hasUpgrade(@NonNull String upgrade)
	{
		String str = prefs.getString("upgrades", "");
		Set<String> upgrades = new HashSet<>(Arrays.asList(str.split(",")));

		// Make sure there's an actual value to iterate over before doing so
		if (upgrades.isEmpty())
			return false;

		for (String u : upgrades)
		{
			if (LangUtils.stringsEqual(u, upgrade))
				return true;
		}

		return false;
	}

	public boolean isRouteAvoidTolls() { return prefs.getBoolean("route_avoid_tolls", true); }

	public boolean isRouteAvoidHighways() { return prefs.getBoolean("route_avoid_highways", false); }

	public boolean isNearbyCompPromptEnabled() { return prefs.getBoolean("nearby_comp_prompt", false); }

	public boolean isGeofencingEnabled() { return prefs.getBoolean("geofencing", false); }

	public boolean isKeepScreenOn() { return prefs.getBoolean("keep_screen_on", false); }

	/**
	 * Checks the URL with its params, so a "testing=true" placed after the '&' still counts.
	 */
	public boolean isTestingSync() { return getSyncUrl(true).contains("testing=true"); }

	public boolean isKillSharing() { return prefs.getBoolean("pdc.killsharing", false); }

	/**
	 * Uses the same path that persistKey and exportAllToFile write, so this restores what the
	 * listener mirrored.
	 */
	public void importPreferences()
	{
		String pathToJsonPrefsFile = FilePaths.getDirectory(PathType.SettingsDirectory) + "preferences.android.json";
		File preferencesJsonFile = new File(pathToJsonPrefsFile);

		importPreferencesFrom(preferencesJsonFile);
	}

	public int getLastSort()
	{
		return prefs.getInt("lastsort", 0);
	}

	/**
	 * Every entry is staged on one editor and applied once at the end, even if an exception stops
	 * the loop partway, so the keys already staged still land. Keys missing from the file are left
	 * untouched rather than cleared.
	 */
	public void importPreferencesFrom(@NonNull File preferencesJsonFile)
	{
		importing = true;
		SharedPreferences.Editor prefsEditor = prefs.edit();

		try
		{
			JSONObject jsonObject = readJsonFile(preferencesJsonFile);

			if (jsonObject != null)
			{
				Iterator<String> keys = jsonObject.keys();

				while (keys.hasNext())
				{
					String key = keys.next();
					// getJSONObject throws for an entry that is not an object, which ends the loop
					// at that key.
					JSONObject jsonPreference = jsonObject.getJSONObject(key);

					applyPreference(prefsEditor, key, jsonPreference);
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		// The single apply happens before importing is reset, so edits the listener sees from this
		// import are not mirrored back.
		prefsEditor.apply();
		importing = false;
	}

	public @NonNull String getLastLayout()
	{
		return prefs.getString("lastlayout", "1004 [UAD]");
	}

	public long getLastPreferencesChange()
	{
		return prefs.getLong("last_preferences_change", 0);
	}

	public long getLastQlSync()
	{
		return prefs.getLong("lastqlsync", 0);
	}

	public @Nullable String getLastReport()
	{
		return prefs.getString("lastreport", null);
	}

	/**
	 * Overwrites every listed key unconditionally. Putting null for "customernumber" removes that
	 * key in Android SharedPreferences.
	 */
	public void setDefaults()
	{
		SharedPreferences.Editor prefEditor = prefs.edit();

		prefEditor.putString("keyboardtype", KeyboardTypePref.Alpha.toString());
		prefEditor.putBoolean("allcaps", false);
		prefEditor.putBoolean("autocorrect", false);
		prefEditor.putBoolean("files.expandonclick", true);
		prefEditor.putBoolean("photo.store", false);
		prefEditor.putBoolean("qlpopup", true);
		prefEditor.putBoolean("rooms_update_count", true);
		prefEditor.putBoolean("total_area_auto_update", true);
		prefEditor.putBoolean("photo.comp.top", true);
		// Numeric settings such as quality and the timeouts are stored as strings, and their
		// getters parse them back with Integer.parseInt.
		prefEditor.putString("photo.quality", Integer.toString(83));
		// Check migratePhotoResolution() if you change the resolution name
		prefEditor.putString("photo.resolution2", "1200x1600");
		prefEditor.putString("syncurl", "https://sync.vendor.example/cloud/");
		prefEditor.putString("settings.url", "https://download.vendor.example/settings/");
		prefEditor.putString("inspectionporthost", "www.appraisalport.com");
		prefEditor.putString("maptype", MapTypePref.Standard.toString());
		prefEditor.putString("region", RegionPref.USA.toString());
		prefEditor.putString("quicklisttype", QuickListTypePref.DaVinci.toString());
		prefEditor.putString("customernumber", null);
		prefEditor.putString("photo.form.comp", "PICPIX?CR");
		prefEditor.putString("photo.form.rental", "DLSTRNT?DS$R");
		prefEditor.putString("photo.form.listing", "DLSTRNT?DS#R");
		prefEditor.putString("photo.form.room", "PICPIX?SI");
		prefEditor.putString("photo.form.comp.can", "CDSUBCOM?CDS%R");
		prefEditor.putString("photo.form.room.can", "CDSUBCOM?CDSSIR");
		prefEditor.putString("photo.defaultaction", PhotoActionPref.Camera.toString());
		prefEditor.putString("photo.gridtype", PhotoGridTypePref.ByForm.toString());
		prefEditor.putBoolean("photo.systemcamera", true);
		prefEditor.putString("recovery.timeout2", Integer.toString(4));
		prefEditor.putString("logs.timeout", Integer.toString(10));
		prefEditor.putBoolean("keep_screen_on", false);
		prefEditor.putBoolean("comp.autoload", false);
		prefEditor.apply();
	}

	public @NonNull String getLastRunVersion()
	{
		return prefs.getString("lastrunversion", "0");
	}

	public boolean isRouteSubjectFirst() { return prefs.getBoolean("route_subject_first", true); }

	public @Nullable String getLibraryLayoutsMd5()
	{
		return prefs.getString("key_library_layouts_md5", null);
	}

	public void setCreateFrom(boolean createFrom)
	{
		prefs.edit().putBoolean("newfile.create_from", createFrom).apply();
	}

	/**
	 * Splits on a literal '?', escaped because split takes a regex, so a value "A?B" gives ["A",
	 * "B"] and a value without '?' gives one element. Any exception, such as a non-string value
	 * under the key, returns the built-in default split the same way.
	 */
	public @NonNull String[] getListingForm()
	{
		try
		{
			return prefs.getString("photo.form.listing", "DLSTRNT?DS#R").split("\\?");
		}
		catch (Throwable e)
		{
			return "DLSTRNT?DS#R".split("\\?");
		}
	}

	/**
	 * An empty string removes the key, so getStoredCustomerNumber then returns null rather than
	 * "".
	 */
	public void setCustomerNumber(@Nullable String customerNumber)
	{
		if (customerNumber == null || customerNumber.length() == 0)
			prefs.edit().remove("customernumber").apply();
		else
			prefs.edit().putString("customernumber", customerNumber).apply();
	}

	/**
	 * A non-numeric stored string makes parseInt throw, and the timeout falls back to 10.
	 */
	public int getLogsTimeout()
	{
		int timeout;
		try
		{
			timeout = Integer.parseInt(prefs.getString("logs.timeout", Integer.toString(10)));
		}
		catch (Throwable e)
		{
			timeout = 10;
		}
		return timeout;
	}

	/**
	 * Uses commit, which writes synchronously, unlike most setters here that use apply.
	 */
	public void setLibraryFieldsMd5(@Nullable String md5)
	{
		prefs.edit().putString("key_library_fields_md5", md5).commit();
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored name that is not a MapTypePref
	 * constant; no fallback is applied here.
	 */
	public @NonNull MapTypePref getMapType()
	{
		return MapTypePref.valueOf(prefs.getString("maptype", MapTypePref.Standard.toString()));
	}

	public void setKillSharing(boolean killSharing)
	{
		prefs.edit().putBoolean("pdc.killsharing", killSharing).apply();
	}

	public void setLastSort(int lastSort)
	{
		prefs.edit().putInt("lastsort", lastSort).apply();
	}

	public boolean isSameAsAddress()
	{

		return prefs.getBoolean("newfile.sameas_address", true);
	}

	public void setLastLayout(@Nullable String lastLayout)
	{
		if (LangUtils.isEmpty(lastLayout))
			prefs.edit().remove("lastlayout").apply();
		else
			prefs.edit().putString("lastlayout", lastLayout).apply();
	}

	public @Nullable String getPairingCode()
	{
		return prefs.getString("pairingcode", null);
	}

	public void setLastPreferencesChange(long lastPreferencesChange)
	{
		prefs.edit().putLong("last_preferences_change", lastPreferencesChange).apply();
	}

	public @Nullable String getPairingGuid()
	{
		return prefs.getString("pairingguid", null);
	}

	public void setLastQlSync(long lastQlSync)
	{
		prefs.edit().putLong("lastqlsync", lastQlSync).apply();
	}

	public int getPenColor()
	{
		return prefs.getInt("pencolor", Color.BLACK);
	}

	public void setLastReport(@Nullable String lastReport)
	{
		if (LangUtils.isEmpty(lastReport))
			prefs.edit().remove("lastreport").apply();
		else
			prefs.edit().putString("lastreport", lastReport).apply();
	}

	public int getPenSize()
	{
		return prefs.getInt("pensize", Drawing.Line.DEFAULT_WIDTH);
	}

	public void setLastRunVersion(@NonNull String lastRunVersion)
	{
		prefs.edit().putString("lastrunversion", lastRunVersion).apply();
	}

	/**
	 * A non-empty customer number from the DriveSession takes priority over the one stored in
	 * preferences.
	 */
	@Override
	@Nullable
	public String getCustomerNumber()
	{
		String cardCustomerNumber = DriveSession.getInstance().getCustomerNumber();
		if (!LangUtils.isEmpty(cardCustomerNumber))
			return cardCustomerNumber;

		return getStoredCustomerNumber();
	}

	/**
	 * Without a camera the gallery placeholder is used whatever the photo action is; the camera
	 * image appears only when the action is Camera.
	 */
	public int getSplitPhotoDrawableId(@NonNull final Context context)
	{
		if (!DeviceUtils.hasCamera(context))
			return R.drawable.blankphoto_split_gallery;

		if (getPhotoAction() == PhotoActionPref.Camera)
			return R.drawable.blankphoto_split_camera;

		return R.drawable.blankphoto_split_gallery;
	}

	public void setLibraryLayoutsMd5(@Nullable String md5)
	{
		prefs.edit().putString("key_library_layouts_md5", md5).commit();
	}

	/**
	 * Returns the resource id as decimal text, so 42 becomes "42".
	 */
	@Override
	@NonNull
	public String getContextCode(int resId)
	{
		return Integer.toString(resId);
	}

	/**
	 * Same rule as getSplitPhotoDrawableId, but it returns the full-size placeholders.
	 */
	public int getPhotoDrawableId(@NonNull final Context context)
	{
		if (!DeviceUtils.hasCamera(context))
			return R.drawable.blankphoto_gallery;

		if (getPhotoAction() == PhotoActionPref.Camera)
			return R.drawable.blankphoto_camera;

		return R.drawable.blankphoto_gallery;
	}

	public void setSameAsAddress(boolean sameAsAddress)
	{
		prefs.edit().putBoolean("newfile.sameas_address", sameAsAddress).apply();
	}

	public int getPhotoQuality()
	{
		int quality;
		try
		{
			quality = Integer.parseInt(prefs.getString("photo.quality", Integer.toString(83)));
		}
		catch (Throwable e)
		{
			quality = 83;
		}
		return quality;
	}

	public void setPairingCode(@Nullable String pairingCode)
	{
		if (pairingCode == null || pairingCode.length() == 0)
			prefs.edit().remove("pairingcode").apply();
		else
			prefs.edit().putString("pairingcode", pairingCode).apply();
	}

	@Override
	@Nullable
	public String getSerialNumber() { return serialNumber; }

	@NonNull
	public String getPhotoResolution()
	{
		return prefs.getString("photo.resolution2", "1200x1600");
	}

	/**
	 * Photos are resized to the chosen resolution unless it is "Original".
	 */
	public boolean isResizePhotos()
	{
		// Matches in any case, so the "Original" value written by the migration turns resizing
		// off.
		return !LangUtils.stringsEqualIgnoreCase("original", getPhotoResolution());
	}

	public void setPairingGuid(@Nullable String pairingGuid)
	{
		if (pairingGuid == null || pairingGuid.length() == 0)
			prefs.edit().remove("pairingguid").apply();
		else
			prefs.edit().putString("pairingguid", pairingGuid).apply();
	}

	public void setPenColor(int penColor)
	{
		prefs.edit().putInt("pencolor", penColor).apply();
	}

	@Override
	@NonNull
	public File getLogDirectory()
	{
		return new File(FilePaths.getDirectory(PathType.Logs));
	}

	public boolean isQlMultilevel() { return prefs.getBoolean("ql_multilevel", true); }

	public boolean isCompactQuickListEnabled() { return prefs.getBoolean("ql_compact", false); }

	public boolean getMultiDelimiterSpace() { return prefs.getBoolean("ql_multidelim_space", false); }

	public void setPenSize(int penSize)
	{
		prefs.edit().putInt("pensize", penSize).apply();
	}

	@Override
	public @Nullable String getProductId()
	{
		return productId;
	}

	public boolean isQlPaneRight() { return prefs.getBoolean("qlpane_right", false); }

	public void setWhatsNew(boolean whatsNewVisible)
	{
		prefs.edit().putBoolean("whatsnew.796", whatsNewVisible).apply();
	}

	/**
	 * Falls back to an empty string when no pairing GUID is stored, so callers never get null.
	 */
	@Override
	public @NonNull String getServerSerialNumber()
	{
		String guid = getPairingGuid();

		return guid == null ? "" : guid;
	}

	public void setSettingsUpdateTimestamp(long timestamp)
	{
		prefs.edit().putLong("settingsupdate.timestamp", timestamp).apply();
	}

	public boolean isSettingsUpdateRequired() { return prefs.getBoolean("settingsupdate.required", false); }

	public boolean isDefaultPairingEnabled() { return prefs.getBoolean("default_pairing", false); }

	@Override
	public @Nullable String getProductUpdateNumber()
	{
		return TOTALMobileConstants.buildNumber;
	}

	public void setLoginVersionShown(boolean shown)
	{
		prefs.edit().putBoolean("login_version_shown.1170", shown).apply();
	}

	public void setStatusGuid(@Nullable String statusGuid)
	{
		if (statusGuid == null || statusGuid.length() == 0)
			prefs.edit().remove("statusguid").apply();
		else
			prefs.edit().putString("statusguid", statusGuid).apply();
	}

	/**
	 * A stored 3 is promoted to 4, and a non-numeric value also gives 4. For example, "3" gives 4,
	 * "x" gives 4 and "7" gives 7.
	 */
	public int getRecoveryTimeout()
	{
		int timeout;
		try
		{
			timeout = Integer.parseInt(prefs.getString("recovery.timeout2", Integer.toString(4)));
		}
		catch (Throwable e)
		{
			timeout = 4;
		}
		if (timeout == 3) timeout = 4;
		return timeout;
	}

	public boolean isQlPopup()
	{
		return prefs.getBoolean("qlpopup", false);
	}

	/**
	 * The key is registered with code 0 before the write, so the listener neither stamps a change
	 * time nor mirrors this per-task value. commit makes the write synchronous.
	 */
	public void setSyncMethod(@NonNull SyncConstants.SyncMethod method, int taskId)
	{
		String key = "key_sync_method_" + taskId;
		ignoreKeys.put(key, 0);
		prefs.edit().putString(key, method.name()).commit();
	}

	/**
	 * The HashSet drops duplicates, so adding an upgrade already present leaves the list unchanged
	 * apart from its order.
	 */
	public void addUpgrade(@NonNull String upgrade)
	{
		String str = prefs.getString("upgrades", "");
		Set<String> upgrades = new HashSet<>(Arrays.asList(str.split(",")));
		upgrades.add(upgrade);
		prefs.edit().putString("upgrades", LangUtils.joinWithComma(upgrades, ",")).apply();
	}

	public @NonNull RegionPref getRegion()
	{
		return RegionPref.valueOf(prefs.getString("region", RegionPref.USA.toString()));
	}

	public void setTextNoteFontSize(TextNoteFontSize fontSizeTitle)
	{
		prefs.edit().putString("textnote_fontsize", fontSizeTitle.name()).apply();
	}

	public @NonNull String[] getRentalForm()
	{
		try
		{
			return prefs.getString("photo.form.rental", "DLSTRNT?DS$R").split("\\?");
		}
		catch (Throwable e)
		{
			return "DLSTRNT?DS$R".split("\\?");
		}
	}

	public void setSyncQuickListDatabase(String database, int taskId)
	{
		String key = "key_sync_using_quicklist_database_" + taskId;
		ignoreKeys.put(key, 0);
		prefs.edit().putString(key, database).commit();
	}

	/**
	 * The region comes from the singleton instance, which reads the same static prefs. USA and
	 * Canada read their own keys; any other region, or an exception while reading, gets the
	 * built-in default for its region.
	 */
	public @NonNull String[] getRoomForm()
	{
		TOTALMobilePreferences prefs = getPreferences();
		RegionPref region = prefs.getRegion();
		try
		{
			if (region == RegionPref.USA)
			{
				return this.prefs.getString("photo.form.room", "PICPIX?SI").split("\\?");
			}
			else if (region == RegionPref.Canada)
			{
				return this.prefs.getString("photo.form.room.can", "CDSUBCOM?CDSSIR").split("\\?");
			}
		}
		catch (Throwable e) {}
		if(region == RegionPref.Canada) return "CDSUBCOM?CDSSIR".split("\\?");
		return "PICPIX?SI".split("\\?");
	}

	public void setTosAccepted(boolean accepted)
	{
		prefs.edit().putBoolean("tos", accepted).apply();
	}

	/**
	 * Same region choice as getRoomForm, but it returns the stored text without splitting it.
	 */
	public String getRoomFormString(RegionPref region)
	{
		try
		{
			if (region == RegionPref.USA)
			{
				return prefs.getString("photo.form.room", "PICPIX?SI");
			}
			else if (region == RegionPref.Canada)
			{
				return prefs.getString("photo.form.room.can", "CDSUBCOM?CDSSIR");
			}
		}
		catch (Throwable e) {}
		if(region == RegionPref.Canada) return "CDSUBCOM?CDSSIR";
		return "PICPIX?SI";
	}

	/**
	 * Replaces the whole upgrade list; addUpgrade reads this comma-joined form back.
	 */
	public void setUpgrades(Set<String> upgrades)
	{
		String str = LangUtils.joinWithComma(upgrades, ",");
		prefs.edit().putString("upgrades", str).apply();
	}

	/**
	 * An ignore-map code other than 0, 1 or 2 does nothing. Keys with the Drive prefix are
	 * forwarded to the DriveSession even during an import or when the key is in the ignore map.
	 */
	@Override
	public void onSharedPreferenceChanged(@NonNull final SharedPreferences prefs, @NonNull final String key)
	{
		if (!importing)
		{
			if (!ignoreKeys.containsKey(key)) {
				setLastPreferencesChange(System.currentTimeMillis());
				persistKey(prefs, key);
			}
			else {
				int action = ignoreKeys.get(key);
				switch (action) {
					case 0: // ignore the change
						if (LOG.isLoggable(Log.DEBUG)) LOG.debug("Ignoring key=" + key);
						break;
					case 1: // persist only
						persistKey(prefs, key);
						break;
					case 2: // only bump the change timestamp
						setLastPreferencesChange(System.currentTimeMillis());
						break;
				}
			}
		}

		if (key.startsWith(DriveApi.PREF_PREFIX))
			DriveSession.getInstance().updateFromPreference(prefs, key);
	}

	/**
	 * Does nothing until a constructor has set the static prefs. Passing false detaches this
	 * instance, which stops the mirroring and the Drive forwarding.
	 */
	public void registerListener(boolean b)
	{
		if (prefs == null) return;
		if (b) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
		else {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	public boolean isPhotoRoomTop()
	{
		return prefs.getBoolean("photo.room.top", false);
	}

	public void setIncludeCityStateZip(boolean newValue)
	{
		prefs.edit().putBoolean("newfile.include_city_state_zip", newValue).apply();
	}

	public boolean isAllCaps()
	{
		return prefs.getBoolean("allcaps", false);
	}

	public @NonNull RouteTypePref getRouteType()
	{
		return RouteTypePref.valueOf(prefs.getString("route_type", RouteTypePref.Fastest.toString()));
	}

	public boolean isAutoCorrect()
	{
		return prefs.getBoolean("autocorrect", false);
	}

	public boolean isWhatsNew()
	{
		return prefs.getBoolean("whatsnew.796", false);
	}

	public boolean isTotalAreaAutoUpdate() { return prefs.getBoolean("total_area_auto_update", true); }

	public @NonNull String getSettingsUrl()
	{
		return prefs.getString("settings.url", "https://download.vendor.example/settings/");
	}

	public boolean isPhotoQuickCapture()
	{
		return prefs.getBoolean("photo.quickcapture", true);
	}

	public SharedPreferences getSharedPreferences()
	{
		return prefs;
	}

	public boolean isSystemCamera()
	{
		// Always use the system camera below API 21
		if (Build.VERSION.SDK_INT < 21)
			return true;
		
		return prefs.getBoolean("photo.systemcamera", true);
	}

	/**
	 * Chooses the key by region in the same way as getRoomForm, using the comparable-photo keys
	 * and defaults.
	 */
	public @NonNull String[] getCompForm()
	{
		TOTALMobilePreferences prefs = getPreferences();
		RegionPref region = prefs.getRegion();
		try
		{
			if (region == RegionPref.USA)
			{
				return this.prefs.getString("photo.form.comp", "PICPIX?CR").split("\\?");
			}
			else if (region == RegionPref.Canada)
			{
				return this.prefs.getString("photo.form.comp.can", "CDSUBCOM?CDS%R").split("\\?");
			}
		}
		catch (Throwable e) {}
		if(region == RegionPref.Canada) return "CDSUBCOM?CDS%R".split("\\?");
		return "PICPIX?CR".split("\\?");
	}

	public boolean isLoginVersionShown()
	{
		return prefs.getBoolean("login_version_shown.1170", false);
	}

	public boolean isInspectionMode() { return prefs.getBoolean("inspection_mode", false); }

	public boolean useStandardMenuLayout() { return prefs.getBoolean("standard_menu_layout", true); }

	public void setResourceUpdateRequested(boolean requested)
	{
		prefs.edit().putBoolean("resource_update_requested", requested).apply();
	}

	public void setShowThumbnailHelp(boolean show)
	{
		prefs.edit().putBoolean("show_thumbnail_help", show).apply();
	}

	/**
	 * Once storage permission is granted, creates the storage folder that could not be made
	 * before it.
	 */
	public void applyStorageLocation()
	{
		// Does nothing when there is no AppStorage instance or path. Otherwise mkdirs also creates
		// any missing parent folders.
		AppStorage storage = AppStorage.getExistingInstance();
		if (storage == null || storage.getPath() == null) return;

		File directory = new File(storage.getPath());
		if (!directory.exists())
			directory.mkdirs();
	}

	/**
	 * Unsplit counterpart of getCompForm, for a region the caller supplies.
	 */
	public String getCompFormString(RegionPref region)
	{
		try
		{
			if (region == RegionPref.USA)
			{
				return prefs.getString("photo.form.comp", "PICPIX?CR");
			}
			else if (region == RegionPref.Canada)
			{
				return prefs.getString("photo.form.comp.can", "CDSUBCOM?CDS%R");
			}
		}
		catch (Throwable e) {}
		if(region == RegionPref.Canada) return "CDSUBCOM?CDS%R";
		return "PICPIX?CR";
	}

	/**
	 * valueOf throws for a stored name that is not a MenuItem constant.
	 */
	public @NonNull MenuDef.MenuItem getStartupTab()
	{
		return MenuDef.MenuItem.valueOf(prefs.getString("startup_tab", MenuDef.MenuItem.CriticalItems.toString()));
	}

	public boolean isPhotoCompTop()
	{
		return prefs.getBoolean("photo.comp.top", true);
	}

	@Nullable
	public String getStatusGuid() { return prefs.getString("statusguid", null); }

	public boolean isCreateFrom() { return prefs.getBoolean("newfile.create_from", true); }

	public boolean isPhotoStore()
	{
		return prefs.getBoolean("photo.store", false);
	}

	@Nullable
	public String getStoredCustomerNumber()
	{
		return prefs.getString("customernumber", null);
	}

	/**
	 * Unless showElogs is set, the stored value is ignored and cloud sync is returned. A missing
	 * or empty value also gives cloud sync, and an unknown name makes valueOf throw.
	 */
	@NonNull
	public SyncConstants.SyncMethod getSyncMethod(final int taskId)
	{
		if (!TOTALMobileConstants.showElogs)
			return SyncConstants.SyncMethod.TotalForMobileCloud;

		SyncConstants.SyncMethod syncMethod = SyncConstants.SyncMethod.TotalForMobileCloud;
		String key = "key_sync_method_" + taskId;
		String value = prefs.getString(key, null);
		if (!LangUtils.isEmpty(value)) {
			syncMethod = SyncConstants.SyncMethod.valueOf(value);
		}
		return syncMethod;
	}

	public @NonNull PhotoActionPref getPhotoAction()
	{
		return PhotoActionPref.valueOf(prefs.getString("photo.defaultaction", PhotoActionPref.Camera.toString()));
	}

	@NonNull
	public String getSyncUrlStripped()
	{
		return getSyncUrl(false);
	}

	/**
	 * This flag and the ones that follow are fixed answers that do not read any stored preference.
	 */
	public boolean isTestBuild() { return false; }

	public boolean isSendLogs() { return true; }

	@NonNull
	public String getPathSeparator()
	{
		return "/";
	}

	@NonNull
	public String getListSeparator()
	{
		return ",";
	}

	public boolean isCrashReportingEnabled() { return false; }
}
