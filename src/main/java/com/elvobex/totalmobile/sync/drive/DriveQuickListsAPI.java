/*
 * Keeps quick lists in step between local JSON files and a remote HTTPS service. Files sit under
 * the quick lists directory, split by passport id, with one folder per database holding one JSON
 * file per list, and a "<database>_info.json" beside each folder holding that database's sync
 * queue, merge queue and highest sync version. The fetch methods download database names and
 * lists, persistQuickListDatabases writes them and raises the stored version, and syncQuickLists
 * uploads queued lists stripped of sync metadata. Every path depends on the current passport id,
 * and the token is kept in preferences per passport id.
 */
package com.elvobex.totalmobile.sync.drive;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.QuickList;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.FileUtil;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage quick lists sync
 */
public class DriveQuickListsAPI {

	private static final TaggedLogger LOG = TaggedLogger.forTag("DriveQuickListsAPI");

	/**
	 * Constants for use with the Drive Quick List API
	 */
	public static String quickListsPath = "/api/QuickLists/GetQuickLists";
	/**
	 * Each path is appended to the caller's base URL; the fields are public and not final, so an
	 * assignment anywhere changes every later request.
	 */
	public static String quickListDatabaseNamesPath = "/api/Quicklists/GetQuicklistDatabaseNames";
	public static String syncQuickListPath = "/api/QuickLists/SyncQuickListFieldJSON";

	/**
	 * Appended to a quick list name to form its file name, both when writing server data and when
	 * building the upload.
	 */
	public static String JSON_EXTENSION = ".json";

	/**
	 * Holds one database's info file as a JSONObject; each mutator edits it and writes the whole
	 * file back, so two instances for the same database open at once would overwrite each other's
	 * changes.
	 */
	public static class DatabaseSyncState {
		/**
		 * Keys of the info file: the highest stored sync version and the two arrays of quick list
		 * names.
		 */
		private static String SYNC_VERSION_NUMBER_KEY = "SyncVersionNumber";
		private static String QUICKLISTS_TO_SYNC_KEY = "QuickListsToSync";
		private static String QUICKLISTS_TO_MERGE_KEY = "QuickListsToMerge";

		private File infoFile;
		private JSONObject info;

		/**
		 * Every call rereads "<database>_info.json" from the passport directory. A missing file
		 * gives empty queues and version 0; malformed content throws JSONException, which every
		 * caller here swallows.
		 */
		public static DatabaseSyncState forDatabase(String database) throws JSONException {
			return new DatabaseSyncState(database);
		}

		/**
		 * The info file lives in the passport directory beside the database folders, not inside
		 * them, which is why listLocalDatabases counts only directories.
		 */
		private void load(String database) throws JSONException {
			infoFile = new File(getQuickListsDirectory(false), database + "_info.json");

			if (infoFile.exists()) {
				info = new JSONObject(FileUtil.readTextFile(infoFile));
			} else {
				info = new JSONObject();
			}
		}

		private DatabaseSyncState(String database) throws JSONException {
			load(database);
		}

		/**
		 * Appends a name to the merge queue unless it is already there, creating the array on
		 * first use, then saves. If the key holds something other than an array, the JSONException
		 * is swallowed and the file is left unchanged.
		 */
		public void addQuickListToMerge(String quickListName) {
			try {
				JSONArray newArray = new JSONArray();

				if (info.has(QUICKLISTS_TO_MERGE_KEY)) {
					JSONArray quickListsToSyncArray = info.getJSONArray(QUICKLISTS_TO_MERGE_KEY);
					boolean found_match = false;
					if ((quickListsToSyncArray != null) && (quickListsToSyncArray.length() > 0)) {
						for (int i = 0; i < quickListsToSyncArray.length(); i++) {
							// Duplicates are skipped, so each queue holds a name at most once and
							// keeps the order of first insertion.
							if (LangUtils.objectsEqual(quickListsToSyncArray.get(i), quickListName)) {
								found_match = true;
								break;
							}
						}
					}

					if (found_match == false) {
						// The array is the one held in info, so appending to it changes info and
						// save writes it out.
						quickListsToSyncArray.put(quickListName);
					}
				} else {
					newArray.put(quickListName);
					info.put(QUICKLISTS_TO_MERGE_KEY, newArray);
				}

				save();
			} catch (JSONException e) {
			}
		}

		/**
		 * Works like addQuickListToMerge but on the sync queue; processMergeQueue relies on its
		 * duplicate check.
		 */
		public void addQuickListToSync(String quickListName) {
			try {
				JSONArray newArray = new JSONArray();

				if (info.has(QUICKLISTS_TO_SYNC_KEY)) {
					JSONArray quickListsToSyncArray = info.getJSONArray(QUICKLISTS_TO_SYNC_KEY);
					boolean found_match = false;
					if ((quickListsToSyncArray != null) && (quickListsToSyncArray.length() > 0)) {
						for (int i = 0; i < quickListsToSyncArray.length(); i++) {
							if (LangUtils.objectsEqual(quickListsToSyncArray.get(i), quickListName)) {
								found_match = true;
								break;
							}
						}
					}

					if (found_match == false) {
						quickListsToSyncArray.put(quickListName);
					}
				} else {
					newArray.put(quickListName);
					info.put(QUICKLISTS_TO_SYNC_KEY, newArray);
				}

				save();
			} catch (JSONException e) {
			}
		}

		/**
		 * Replaces the queue with an empty array rather than removing the key, so getMergeQueue
		 * then returns an empty list.
		 */
		public void clearQuickListsToMerge() {
			try {
				info.put(QUICKLISTS_TO_MERGE_KEY, new JSONArray());
				save();
			} catch (JSONException e) {
			}
		}

		public void clearQuickListsToSync() {
			try {
				info.put(QUICKLISTS_TO_SYNC_KEY, new JSONArray());
				save();
			} catch (JSONException e) {
			}
		}

		/**
		 * Returns a new list, so editing it does not touch the queue; on a JSONException the names
		 * read so far are returned.
		 */
		public List<String> getMergeQueue() {
			List<String> mergeQueue = new ArrayList<>();
			try {
				if (info.has(QUICKLISTS_TO_MERGE_KEY)) {
					JSONArray quickListsToSyncArray = info.getJSONArray(QUICKLISTS_TO_MERGE_KEY);

					if ((quickListsToSyncArray != null) && (quickListsToSyncArray.length() > 0)) {
						for (int i = 0; i < quickListsToSyncArray.length(); i++) {
							mergeQueue.add(quickListsToSyncArray.getString(i));
						}
					}
				}
			} catch (JSONException e) {
			}

			return mergeQueue;
		}

		/**
		 * Works like getMergeQueue on the sync queue; listDatabasesWithQuickLists treats an empty
		 * result as nothing to upload.
		 */
		public List<String> getSyncQueue() {
			List<String> syncQueue = new ArrayList<>();
			try {
				if (info.has(QUICKLISTS_TO_SYNC_KEY)) {
					JSONArray quickListsToSyncArray = info.getJSONArray(QUICKLISTS_TO_SYNC_KEY);

					if ((quickListsToSyncArray != null) && (quickListsToSyncArray.length() > 0)) {
						for (int i = 0; i < quickListsToSyncArray.length(); i++) {
							syncQueue.add(quickListsToSyncArray.getString(i));
						}
					}
				}
			} catch (JSONException e) {
			}

			return syncQueue;
		}

		public int getStoredSyncVersionNumber() {
			int syncVersionNumber = 0;
			try {
				// A missing or non-integer value leaves the version at 0.
				syncVersionNumber = info.getInt(SYNC_VERSION_NUMBER_KEY);
			} catch (JSONException e) {
			}

			return syncVersionNumber;
		}

		/**
		 * Every merge entry is copied into the sync queue, with duplicates skipped, before the
		 * merge queue is cleared. Each add saves the file, so a failure part way leaves entries in
		 * both queues rather than losing them.
		 */
		public void processMergeQueue() {
			try {
				// When the merge key is absent nothing is moved and nothing is saved.
				if (info.has(QUICKLISTS_TO_MERGE_KEY)) {
					JSONArray quickListsToSyncArray = info.getJSONArray(QUICKLISTS_TO_MERGE_KEY);

					if ((quickListsToSyncArray != null) && (quickListsToSyncArray.length() > 0)) {
						// For example, a merge queue of [a, b] and a sync queue of [b] end as a
						// sync queue of [b, a] and an empty merge queue.
						for (int i = 0; i < quickListsToSyncArray.length(); i++) {
							addQuickListToSync(quickListsToSyncArray.get(i).toString());
						}
					}

					clearQuickListsToMerge();
					save();
				}
			} catch (JSONException e) {
			}
		}

		/**
		 * Every mutator calls this right away, so the file on disk always holds the latest queues
		 * and version.
		 */
		public void save() {
			FileUtil.writeTextFile(info.toString(), infoFile);
		}

		/**
		 * Overwrites the version unconditionally; persistQuickList makes the forward-only
		 * comparison before calling through setSyncVersionNumber.
		 */
		public void setStoredSyncVersionNumber(int syncVersionNumber) {
			try {
				info.put(SYNC_VERSION_NUMBER_KEY, syncVersionNumber);
				save();
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Clears quicklist session/token.
	 */
	public static void clearSession() {
		// Saving null clears the stored token for the current passport id.
		saveToken(null);

		onSessionCleared();
	}

	/**
	 * Prepares the folder for a server-supplied database name under the passport directory and
	 * refuses names that resolve outside it. Returns true when the folder already exists or mkdirs
	 * succeeds.
	 */
	private static boolean ensureDatabaseDirectory(String databaseName) {
		final int username = DriveSession.getInstance().getPassportId();
		String path = FilePaths.getDirectory(PathType.TitanQuickListsDirectory) + "/" + username;
		File file = new File(path, databaseName);

		if (!isWithinDirectory(new File(path), file)) {
			return false;
		}

		if (file.exists()) {
			return true;
		}

		return file.mkdirs();
	}

	private static boolean isWithinDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links before comparing, and the trailing
			// separator keeps a sibling such as ".../12" from matching a base of ".../1". A target
			// that resolves to the directory itself has no trailing separator and is rejected. An
			// IOException counts as outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Lists database names that have locally stored quick lists
	 */
	public static List<String> listLocalDatabases() {
		// Creates the passport directory if it is missing; names come back in listFiles order,
		// which File does not promise to sort.
		List<String> quickListDatabases = new ArrayList<String>();

		File quicklistsDirectory = new File(FilePaths.getDirectory(PathType.TitanQuickListsDirectory),
				Integer.toString(DriveSession.getInstance().getPassportId()));

		if (quicklistsDirectory.exists() == false) {
			quicklistsDirectory.mkdirs();
		}

		// listFiles returns null when the path is not a readable directory.
		if ((quicklistsDirectory.listFiles() != null) && (quicklistsDirectory.listFiles().length != 0)) {
			for (File f : quicklistsDirectory.listFiles()) {
				// Only subdirectories count as databases, so the "_info.json" files kept beside
				// them are ignored.
				if (f.isDirectory()) {
					quickListDatabases.add(f.getName());
				}
			}
		}

		return quickListDatabases;
	}

	/**
	 * Returns only databases whose sync queue is non-empty.
	 */
	public static List<String> listDatabasesWithQuickLists() {
		// Each database's info file is read afresh through getQuickListsToSync, so this reflects
		// what is on disk at call time.
		List<String> quickListDatabasesWithQuickLists = new ArrayList<String>();
		List<String> quickListDatabases = listLocalDatabases();

		if (quickListDatabases.isEmpty()) {
			return quickListDatabasesWithQuickLists;
		}

		for (String quickListDatabase : quickListDatabases) {
			List<String> quickListsInDatabase = getQuickListsToSync(quickListDatabase);

			if (quickListsInDatabase.isEmpty() == false) {
				quickListDatabasesWithQuickLists.add(quickListDatabase);
			}
		}

		return quickListDatabasesWithQuickLists;
	}

	/**
	 * Attempts to get the list of available quick list databases
	 * 
	 * @throws SyncException
	 */
	public static JSONObject fetchQuickListDatabaseNames(String url, String token) throws SyncException {

		// Sends a GET with the URL-encoded token as a query parameter and parses the whole body as
		// one JSON object. A body that is not an object throws JSONException, which is reported as
		// code -2.
		String apiRequest = (url + quickListDatabaseNamesPath);

		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("getQuickListDatabaseNames: " + apiRequest);
		}

		HttpsURLConnection connection = null;

		try {
			URL serviceURL = new URL(apiRequest + "?Token=" + URLEncoder.encode(token));
			connection = (HttpsURLConnection) serviceURL.openConnection();
			// Wait at most 20 s to connect and 30 s for each read.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");

			// On an error status getInputStream throws an IOException, so a server error surfaces
			// as code -3 here.
			final InputStream is = connection.getInputStream();

			final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			final StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks; JSON allows no raw newlines inside strings, so the
			// parsed result is unchanged.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			reader.close();

			final JSONObject json = new JSONObject(sb.toString());

			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("getQuickListDatabaseNames, returning:" + json);
			}

			return json;

		} catch (final MalformedURLException e) {
			// MalformedURLException and UnknownHostException are IOException subclasses, so their
			// catches must come before the IOException one. Both map to -4, other I/O failures
			// including timeouts to -3, and anything else, such as a parse error, to -2; every
			// request here uses the same mapping.
			throw new SyncException(-4, "Malformed URL: " + apiRequest);
		} catch (final UnknownHostException e) {
			throw new SyncException(-4, "Unknown host: " + apiRequest);
		} catch (final IOException e) {
			throw new SyncException(-3, "Timeout/IOException", e);
		} catch (final Throwable e) {
			throw new SyncException(-2, e.getClass().getName() + ":" + e.getMessage(), e);
		} finally {
			// Disconnecting in finally releases the connection on every path, and errors from it
			// are ignored so they cannot replace the result or the thrown SyncException.
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (final Throwable e) {
				}
			}
		}
	}

	/**
	 * Attempts to get the quick lists from the server.
	 * 
	 * @param syncVersionNumber
	 * @throws SyncException
	 */
	public static JSONObject fetchQuickLists(String url, String token, String databaseName, int syncVersionNumber)
			throws SyncException {

		// Uses the same request settings, parsing and error codes as fetchQuickListDatabaseNames,
		// with a longer query.
		String apiRequest = (url + quickListsPath);

		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("getQuickLists: " + apiRequest);
		}

		HttpsURLConnection connection = null;

		try {

			String encodedToken = URLEncoder.encode(token);

			// For token t, version 5 and database d, the URL ends in
			// "?Token=t&CurrentVersionNumber=5&DatabaseName=d".
			StringBuilder sb = new StringBuilder();
			sb.append(apiRequest);
			sb.append("?Token=");
			sb.append(encodedToken);
			sb.append("&CurrentVersionNumber=");
			sb.append(syncVersionNumber);

			// An empty or null name sends the request without the DatabaseName parameter.
			if (!LangUtils.isEmpty(databaseName)) {
				String encodedDBName = URLEncoder.encode(databaseName);
				sb.append("&DatabaseName=");
				sb.append(encodedDBName);
			}

			URL serviceURL = new URL(sb.toString());
			connection = (HttpsURLConnection) serviceURL.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");

			final InputStream is = connection.getInputStream();

			final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			final StringBuilder sbResults = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sbResults.append(line);
			}

			reader.close();

			final JSONObject json = new JSONObject(sbResults.toString());

			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.debug("getQuickLists, returning:" + json);
			}

			return json;

		} catch (final MalformedURLException e) {
			throw new SyncException(-4, "Malformed URL: " + apiRequest);
		} catch (final UnknownHostException e) {
			throw new SyncException(-4, "Unknown host: " + apiRequest);
		} catch (final IOException e) {
			throw new SyncException(-3, "Timeout/IOException", e);
		} catch (final Throwable e) {
			throw new SyncException(-2, e.getClass().getName() + ":" + e.getMessage(), e);
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (final Throwable e) {
				}
			}
		}
	}

	/**
	 * Returns the merge queue from a fresh read of the info file, or an empty list if the file
	 * cannot be parsed.
	 */
	public static List<String> getQuickListsToMerge(String databaseName) {
		File quicklistsDirectory = new File(getQuickListsDirectory(false));
		if (quicklistsDirectory.exists() == false) {
			quicklistsDirectory.mkdirs();
		}
		List<String> quickListsToMerge = new ArrayList<>();
		try {
			quickListsToMerge = DatabaseSyncState.forDatabase(databaseName).getMergeQueue();
		} catch (JSONException e) {

		}

		return quickListsToMerge;
	}

	public static List<String> getQuickListsToSync(String databaseName) {
		File quicklistsDirectory = new File(getQuickListsDirectory(false));

		if (quicklistsDirectory.exists() == false) {
			quicklistsDirectory.mkdirs();
		}

		List<String> quickListsToSync = new ArrayList<String>();
		try {
			quickListsToSync = DatabaseSyncState.forDatabase(databaseName).getSyncQueue();
		} catch (JSONException e) {

		}

		return quickListsToSync;
	}

	/**
	 * Gives 0 when the file is missing, cannot be parsed or has no version, so a new database
	 * starts from 0.
	 */
	public static int getSyncVersionNumber(String databaseName) {
		int syncVersionNumber = 0;

		try {
			syncVersionNumber = DatabaseSyncState.forDatabase(databaseName).getStoredSyncVersionNumber();
		} catch (JSONException e) {

		}

		return syncVersionNumber;
	}

	/**
	 * The key becomes the file name, for example key "abc" gives ".../abc.json".
	 */
	public static String getDefaultsFilePath(String key) {
		File file = new File(FilePaths.getDirectory(PathType.TitanQuickListsDefaultsDirectory));
		if (!file.exists()) {
			file.mkdirs();
		}

		String path = file.getAbsolutePath();
		// The separator is added only when missing, so the result has exactly one "/" before the
		// key.
		if (!path.endsWith("/")) {
			path = path + "/";
		}

		path += key + ".json";

		return path;
	}

	/**
	 * Creates the passport directory, and the token subfolder when asked, if they do not exist
	 * yet.
	 */
	public static String getQuickListsDirectory(boolean useTokenSubFolder) {
		// Split the quicklists directory by passport id
		final int username = DriveSession.getInstance().getPassportId();

		String path = FilePaths.getDirectory(PathType.TitanQuickListsDirectory) + "/" + username;
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		if (!useTokenSubFolder) {
			return path;
		}

		// The token read from preferences becomes a folder name under the passport directory.
		path += "/" + DriveQuickListsAPI.getToken();
		dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		return path;
	}

	/**
	 * Reads the value stored by saveToken for the current passport id, so another passport id
	 * gives another token.
	 */
	public static String getToken() {
		return TOTALMobilePreferences.getPreferences().getSyncQuickListDatabase(DriveSession.getInstance().getPassportId());
	}

	/**
	 * Looks only at the merge queue, not at whether a file exists.
	 */
	public static boolean hasQuickList(String databaseName, String quickListName) {
		List<String> quickLists = getQuickListsToMerge(databaseName);
		for (String list : quickLists) {
			if (LangUtils.stringsEqual(list, quickListName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Queues a list for merge; while it stays in this queue, persistQuickList merges server data
	 * into the local file instead of replacing it.
	 */
	public static void markQuickListForMerge(String databaseName, String quickListName) {
		File quicklistsDirectory = new File(getQuickListsDirectory(false));
		if (quicklistsDirectory.exists() == false) {
			quicklistsDirectory.mkdirs();
		}

		try {
			DatabaseSyncState.forDatabase(databaseName).addQuickListToMerge(quickListName);
		} catch (JSONException e) {

		}
	}

	/**
	 * Queues a list for upload; buildSyncPayload sends it whenever its file exists, until
	 * clearQuickListsToSync empties the queue.
	 */
	public static void markQuickListForSync(String databaseName, String quickListName) {
		File quicklistsDirectory = new File(getQuickListsDirectory(false));
		if (quicklistsDirectory.exists() == false) {
			quicklistsDirectory.mkdirs();
		}

		try {
			DatabaseSyncState.forDatabase(databaseName).addQuickListToSync(quickListName);
		} catch (JSONException e) {

		}
	}

	public static void onSessionCleared() {
	}

	/**
	 * Writes or merges one server quick list, then raises the database's stored version. Returns
	 * false only for a refused path or a failed plain write; a merge or a caught exception leaves
	 * the result true.
	 */
	private static boolean persistQuickList(String databaseName, String quickListName, JSONObject quickListJSON) {
		String path = FilePaths.getDirectory(PathType.TitanQuickListsDirectory);
		path += "/" + DriveSession.getInstance().getPassportId();
		File rootDirectory = new File(path);

		File databaseDirectory = new File(rootDirectory, databaseName);
		File outputFile = new File(databaseDirectory, quickListName + JSON_EXTENSION);

		// Both hops are checked because either name can come from the server and could hold
		// separators or ".."; a name that escapes the passport directory is refused before any
		// file is read or written.
		if (!isWithinDirectory(rootDirectory, databaseDirectory) || !isWithinDirectory(databaseDirectory, outputFile)) {
			LOG.error("persistQuickList: invalid quick list location: " + databaseName + "/" + quickListName);
			return false;
		}

		// Captured before any write so that it reflects the state on disk before this call.
		final boolean fileAlreadyExists = outputFile.exists();

		boolean result = true;

		try {
			// If the server object lacks SyncVersionNumber, getInt throws, nothing is written and
			// the stored database version is left unchanged.
			final int syncVersionNumber = quickListJSON.getInt("SyncVersionNumber");
			// The local file is kept and merged only when it exists and is queued for merge; in
			// every other case the server copy replaces the file as is.
			if (fileAlreadyExists && hasQuickList(databaseName, quickListName)) {

				final JSONObject json = new JSONObject(FileUtil.readTextFile(outputFile));

				// A local file without a version counts as -1, so any server version of 0 or more
				// is newer. For example, local 4 and server 7 merges; local 7 and server 7 leaves
				// the local file untouched.
				int localSyncVersionNumber = -1;
				if (json.has("SyncVersionNumber"))
					localSyncVersionNumber = json.getInt("SyncVersionNumber");

				if (localSyncVersionNumber < syncVersionNumber) {
					// the local copy is queued for merge and older than the
					// server's; merge the server version into it
					QuickList.mergeJson(
							new QuickList("", quickListName, databaseDirectory, QuickList.QuickListType.Titan),
							quickListJSON);
				}
			} else {
				result = FileUtil.writeTextFile(quickListJSON.toString(), outputFile);
			}

			// The stored database version only moves forward. With 10 stored and a list at 8 it
			// stays 10; a list at 12 raises it to 12.
			int existingSyncVersionNumber = getSyncVersionNumber(databaseName);
			if (existingSyncVersionNumber < syncVersionNumber) {
				setSyncVersionNumber(databaseName, syncVersionNumber);
			}
		} catch (JSONException e) {
			LOG.errorWithThrowable("DriveQuickListsAPI", "persistQuickList: error getting SyncVersionNumber: " + quickListName, e);
		} catch (Exception e) {
			LOG.errorWithThrowable("DriveQuickListsAPI", "persistQuickList", e);
		}

		return result;
	}

	/**
	 * Expects an object with "DatabaseName" and a "Quicklists" object keyed by list name; a
	 * missing key throws JSONException, which is logged, and the method returns false.
	 */
	public static boolean persistQuickListDatabase(JSONObject quickListDatabase) {
		boolean result = false;

		String databaseName = null;

		try {
			databaseName = quickListDatabase.getString("DatabaseName");

			if (LangUtils.isEmpty(databaseName)) {
				// An empty name returns false before any directory is created.
				return result;
			}

			boolean directoryReady = ensureDatabaseDirectory(databaseName);

			JSONObject quickListsJSON = quickListDatabase.getJSONObject("Quicklists");
			// The non-short-circuit "&" makes persistQuickLists run even when the directory could
			// not be prepared; the result is then false either way.
			result = directoryReady & persistQuickLists(databaseName, quickListsJSON);
		} catch (JSONException e) {
			LOG.errorWithThrowable("DriveQuickListsAPI", "persistQuickListDatabase: name=" + databaseName, e);
		}

		return result;
	}

	/**
	 * Each element is handled on its own, so an element that is not an object is logged and
	 * skipped.
	 */
	public static boolean persistQuickListDatabases(JSONArray quickListDatabases) {
		boolean result = true;
		for (int i = 0; i < quickListDatabases.length(); i++) {
			try {
				// Each iteration overwrites result, so the returned value reflects the last
				// database only; an empty array returns true.
				result = persistQuickListDatabase(quickListDatabases.getJSONObject(i));
			} catch (JSONException e) {
				LOG.errorWithThrowable("DriveQuickListsAPI", "persistQuickListDatabaseList", e);
			}
		}

		return result;
	}

	/**
	 * A JSONException, such as a value that is not an object, ends the loop, so the keys not yet
	 * reached are not written.
	 */
	private static boolean persistQuickLists(String databaseName, JSONObject quickLists) {
		boolean result = true;

		try {
			@SuppressWarnings("unchecked")
			Iterator<String> iterator = quickLists.keys();

			String quickListName = null;
			while (iterator.hasNext()) {
				quickListName = iterator.next();
				// As with the databases, result reflects only the last quick list written.
				result = persistQuickList(databaseName, quickListName, quickLists.getJSONObject(quickListName));
			}
		} catch (JSONException e) {
			LOG.errorWithThrowable("DriveQuickListsAPI", "persistQuickLists", e);
		}

		return result;
	}

	/**
	 * Moves every local database's merge queue into its sync queue; a database whose info file
	 * cannot be parsed is skipped.
	 */
	public static void processAllMergeQueues() {
		List<String> databases = listLocalDatabases();

		for (String database : databases) {
			try {
				DatabaseSyncState.forDatabase(database).processMergeQueue();
			} catch (JSONException e) {

			}
		}
	}

	/**
	 * Removes server bookkeeping fields from the top level and from each entry of the Quicklists
	 * array. It changes the object passed in and returns that same object.
	 */
	private static JSONObject stripSyncMetadata(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("Message")) {
			jsonObject.remove("Message");
		}

		if (jsonObject.has("SyncVersionNumber")) {
			jsonObject.remove("SyncVersionNumber");
		}

		if (jsonObject.has("ErrorCode")) {
			jsonObject.remove("ErrorCode");
		}

		if (jsonObject.has("Success")) {
			jsonObject.remove("Success");
		}

		// Quicklists must be an array here; any other type throws JSONException, which ends
		// payload building.
		if (jsonObject.has("Quicklists")) {
			JSONArray array = jsonObject.getJSONArray("Quicklists");
			for (int i = 0; i < array.length(); i++) {
				JSONObject quicklistObject = array.getJSONObject(i);

				if (quicklistObject.has("Deleted")) {
					quicklistObject.remove("Deleted");
				}

				if (quicklistObject.has("QuicklistID")) {
					quicklistObject.remove("QuicklistID");
				}

				if (quicklistObject.has("SyncVersionNumber")) {
					quicklistObject.remove("SyncVersionNumber");
				}
			}
		}

		return jsonObject;
	}

	/**
	 * Writes the version as given; persistQuickList compares with the stored value before calling
	 * here.
	 */
	public static void setSyncVersionNumber(String databaseName, int syncVersionNumber) {
		File quicklistsDirectory = new File(getQuickListsDirectory(false));
		if (quicklistsDirectory.exists() == false) {
			quicklistsDirectory.mkdirs();
		}

		try {
			DatabaseSyncState.forDatabase(databaseName).setStoredSyncVersionNumber(syncVersionNumber);
		} catch (JSONException e) {

		}
	}

	/**
	 * Stored per passport id; clearSession passes null.
	 */
	public static void saveToken(String token) {
		TOTALMobilePreferences.getPreferences().setSyncQuickListDatabase(token, DriveSession.getInstance().getPassportId());
	}

	/**
	 * Builds the payload, then POSTs it as UTF-8 JSON. Returns null both when there is nothing to
	 * send and on a non-2xx status, and the parsed response otherwise.
	 */
	public static JSONObject syncQuickLists(String url, String token, List<String> quickListDatabases)
			throws SyncException {
		JSONObject jsonObject = null;

		// assemble json and post
		JSONObject requestJSON = buildSyncPayload(token, quickListDatabases);

		// An empty database list still gives a payload with an empty Databases object, so this
		// check does not stop such a request.
		if (requestJSON == null || requestJSON.length() == 0) {
			// nothing to sync
			return null;
		}

		String apiRequest = (url + syncQuickListPath);

		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("syncQuickList: " + apiRequest);
		}
		HttpsURLConnection connection = null;

		try {
			URL serviceURL = new URL(apiRequest);
			connection = (HttpsURLConnection) serviceURL.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");

			// The body must be written before getResponseCode, which completes the request and
			// reads the status.
			final OutputStream os = connection.getOutputStream();
			final byte[] outputInBytes = requestJSON.toString().getBytes("UTF-8");
			os.write(outputInBytes);
			os.flush();
			os.close();

			final int responseCode = connection.getResponseCode();
			// Integer division groups status codes, for example 204 becomes "2xx" and 404 becomes
			// "4xx". Any non-2xx status is logged and yields null without an exception, the same
			// result as having nothing to send.
			final String responseClass = responseCode / 100 + "xx";
			if (responseClass.equals("2xx")) {

				final InputStream is = connection.getInputStream();

				final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				final StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				reader.close();

				jsonObject = new JSONObject(sb.toString());

				if (LOG.isLoggable(Log.DEBUG)) {
					LOG.debug("syncQuickListDatabases, returning:" + jsonObject);
				}
			} else {
				LOG.error("syncQuickListDatabases: " + responseCode);
			}
		} catch (final MalformedURLException e) {
			throw new SyncException(-4, "Malformed URL: " + apiRequest);
		} catch (final UnknownHostException e) {
			throw new SyncException(-4, "Unknown host: " + apiRequest);
		} catch (final IOException e) {
			throw new SyncException(-3, "Timeout/IOException", e);
		} catch (final Throwable e) {
			throw new SyncException(-2, e.getClass().getName() + ":" + e.getMessage(), e);
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (final Throwable e) {
				}
			}
		}

		return jsonObject;
	}

	/**
	 * For database d at version 3 with queued list a whose file exists, the payload is
	 * {"Token":t,"Databases":{"d":{"SyncVersionNumber":3,"Quicklists":{"a":{...}}}}}.
	 */
	private static JSONObject buildSyncPayload(String token, List<String> quickListDatabases) {
		JSONObject result = new JSONObject();

		try {
			result.put("Token", token);

			JSONObject databases = new JSONObject();

			for (String database : quickListDatabases) {
				JSONObject databaseJSON = new JSONObject();

				// Every requested database sends its version even when its sync queue is empty;
				// "Quicklists" is added only when at least one file was found.
				int syncVersionNumber = getSyncVersionNumber(database);

				databaseJSON.put("SyncVersionNumber", syncVersionNumber);

				File databaseFolder = new File(getQuickListsDirectory(false), database);
				if (!databaseFolder.exists()) {
					// Creating the folder here makes the database show up in listLocalDatabases
					// afterwards, even when it has nothing queued.
					databaseFolder.mkdirs();
				}

				List<String> quickListNames = getQuickListsToSync(database);

				JSONObject quicklists = new JSONObject();

				for (String quickListName : quickListNames) {

					File quickListFile = new File(databaseFolder, quickListName + JSON_EXTENSION);

					// A queued name without a file on disk is skipped without error.
					if (!quickListFile.exists()) {
						continue;
					}

					final JSONObject json = new JSONObject(FileUtil.readTextFile(quickListFile));
					// The file's JSON is changed in place before upload; the file on disk keeps
					// its fields.
					stripSyncMetadata(json);
					quicklists.put(quickListName, json);
				}

				if (quicklists.length() > 0) {
					databaseJSON.put("Quicklists", quicklists);
				}

				databases.put(database, databaseJSON);
			}

			// A JSONException in the loop skips this line, so the payload then carries only the
			// token.
			result.put("Databases", databases);
		} catch (JSONException e) {

		}

		return result;
	}

	/**
	 * Empties the sync queue without touching the list files or the merge queue, so those lists
	 * are not uploaded again until they are queued again.
	 */
	public static void clearQuickListsToSync(String databaseName) {
		File quicklistsDirectory = new File(getQuickListsDirectory(false));
		if (quicklistsDirectory.exists() == false) {
			quicklistsDirectory.mkdirs();
		}

		try {
			DatabaseSyncState.forDatabase(databaseName).clearQuickListsToSync();
		} catch (JSONException e) {

		}
	}
}
