// Stand-in for the Drive (Titan) servers: sign-in token, report store and quick-list sync.
package com.elvobex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts added with addAccount sign in for a token (with no support contract); reports uploaded with a token are kept in a
 * folder (one file per ReportID) and listed and served again; quick lists are kept per database
 * with a version number that rises with each synced list. All Drive hosts are this one server:
 * the app's "drive.url" system property is origin().
 */
public class DriveStandIn extends StandInServer
{
	public final File folder;
	private final Map<String, JSONObject> reports = new LinkedHashMap<>();	// ReportID -> list entry
	public final Map<String, Map<String, JSONObject>> quickLists = new LinkedHashMap<>();	// database -> name -> list
	private int version = 0;

	public DriveStandIn(File folder) throws Exception
	{
		this.folder = folder;

		handle("/api/Authentication/CreateTFMAuthenticationToken", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> q = form(ex);
			String user = q.get("username");
			String token = signIn(user, q.get("password"));
			if (token == null)
			{
				sendJson(ex, 200, new JSONObject().put("StatusCode", "-4").put("Message", "The user name or password is incorrect."));
				return;
			}
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.0000000'Z", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The ids and number follow from the registered user name; the account has no support contract.
			int id = user.hashCode() & 0xffffff;
			sendJson(ex, 200, new JSONObject().put("StatusCode", "0").put("Result", new JSONObject()
					.put("Token", token).put("ExpirationTime", f.format(System.currentTimeMillis() + 3600000L))
					.put("AccountID", id).put("AccountOwnsSeat", true)
					.put("CustomerInfo", new JSONObject().put("PassportID", id).put("IsBeta", false).put("Email", user + "@example.com")
							.put("CustomerNumber", id).put("UserDisplayName", user).put("SupportHours", "")
							.put("SupportPhoneNumber", "").put("SupportContractName", "").put("UCExpirationDate", ""))));
		}});
		handle("/api/TFM/GetReports", new Handler() { public void handle(HttpExchange ex) throws Exception {
			if (user(form(ex).get("Token"), ex) == null)
				return;
			sendJson(ex, 200, new JSONObject().put("Result", new JSONArray(reports.values())));
		}});
		handle("/api/TFM/DownloadXAP", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> q = form(ex);
			if (user(q.get("Token"), ex) == null)
				return;
			File file = new File(folder, q.get("ReportID").replaceAll("[^A-Za-z0-9-]", ""));
			if (!reports.containsKey(q.get("ReportID")) || !file.isFile())
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}});
		handle("/api/TFM/UploadXAP", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> fields = new HashMap<>();
			Part xap = null;
			for (Part p : multipart(ex))
			{
				if (p.fileName != null)
					xap = p;
				else
					fields.put(p.name, p.text().replace("\"", ""));
			}
			if (user(fields.get("Token"), ex) == null)
				return;
			if (xap == null)
			{
				send(ex, 400, "text/plain", new byte[0]);
				return;
			}
			String id = fields.get("ReportID");
			JSONObject old = reports.get(id);
			if (old == null)
				id = UUID.randomUUID().toString();
			Files.write(new File(folder, id).toPath(), xap.data);
			reports.put(id, new JSONObject().put("ReportID", id).put("P2ID", id.substring(0, 8)).put("FileName", xap.fileName)
					.put("LastFileWriteTime", fields.get("LastFileWriteTime")).put("FileSize", Integer.toString(xap.data.length)));
			JSONObject result = new JSONObject().put("ReportID", id).put("MajorFormDescription", "Report")
					.put("LastFileWriteTime", fields.get("LastFileWriteTime"));
			if (old != null)
				result.put("PreviousLastFileWriteTime", old.getString("LastFileWriteTime"));
			sendJson(ex, 200, new JSONObject().put("Result", result));
		}});
		handle("/api/Quicklists/GetQuicklistDatabaseNames", new Handler() { public void handle(HttpExchange ex) throws Exception {
			if (user(form(ex).get("Token"), ex) == null)
				return;
			sendJson(ex, 200, new JSONObject().put("StatusCode", "0").put("Result", new JSONArray(quickLists.keySet())));
		}});
		handle("/api/QuickLists/GetQuickLists", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> q = form(ex);
			if (user(q.get("Token"), ex) == null)
				return;
			int since = Integer.parseInt(q.get("CurrentVersionNumber"));
			JSONArray result = new JSONArray();
			for (String db : quickLists.keySet())
				if (q.get("DatabaseName") == null || q.get("DatabaseName").equals(db))
					result.put(database(db, since));
			sendJson(ex, 200, new JSONObject().put("StatusCode", "0").put("Result", result));
		}});
		handle("/api/QuickLists/SyncQuickListFieldJSON", new Handler() { public void handle(HttpExchange ex) throws Exception {
			JSONObject request = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			if (userFor(request.optString("Token")) == null)
			{
				sendJson(ex, 200, new JSONObject().put("StatusCode", "-4"));
				return;
			}
			JSONArray result = new JSONArray();
			JSONObject databases = request.getJSONObject("Databases");
			for (String db : iterable(databases))
			{
				JSONObject sent = databases.getJSONObject(db);
				int since = sent.optInt("SyncVersionNumber");
				JSONObject lists = sent.optJSONObject("Quicklists");
				quickLists.putIfAbsent(db, new LinkedHashMap<String, JSONObject>());
				if (lists != null)
					for (String name : iterable(lists))
						putQuickList(db, name, lists.getJSONObject(name));
				result.put(database(db, since));
			}
			sendJson(ex, 200, new JSONObject().put("StatusCode", "0").put("Result", result));
		}});
	}

	/** Scheme, host and port without a trailing slash, as the Drive code joins its paths. */
	public String origin()
	{
		return "https://" + host();
	}

	/** A quick list as another device would have synced it. */
	public synchronized void putQuickList(String database, String name, JSONObject list) throws Exception
	{
		quickLists.putIfAbsent(database, new LinkedHashMap<String, JSONObject>());
		quickLists.get(database).put(name, list.put("SyncVersionNumber", ++version));
	}

	private JSONObject database(String db, int since) throws Exception
	{
		JSONObject lists = new JSONObject();
		for (Map.Entry<String, JSONObject> e : quickLists.get(db).entrySet())
			if (e.getValue().getInt("SyncVersionNumber") > since)
				lists.put(e.getKey(), e.getValue());
		return new JSONObject().put("DatabaseName", db).put("Quicklists", lists);
	}

	private String user(String token, HttpExchange ex) throws Exception
	{
		String user = userFor(token);
		if (user == null)
			send(ex, 401, "text/plain", new byte[0]);
		return user;
	}

	private static Iterable<String> iterable(final JSONObject o)
	{
		return new Iterable<String>() { public java.util.Iterator<String> iterator() { return o.keys(); } };
	}
}
