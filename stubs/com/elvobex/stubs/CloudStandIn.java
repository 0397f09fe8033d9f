// Stand-in for the cloud sync server that links the app with the desktop program (pairing, files).
package com.elvobex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the account's files in a folder (remote path "dir\name" = folder/dir/name, the file's
 * modified time is the remote "modified"), takes whole and chunked uploads (without overwrite an
 * existing name is kept and the upload gets the next free one), serves downloads,
 * metadata, deletes and the list, and pairs devices: a request gets a code that the desktop side
 * confirms with confirmPairing(code) (or POST desktop/confirm, form "code"); an app pairs with an
 * id and key only when they were given with addAccount(id, key).
 */
public class CloudStandIn extends StandInServer
{
	public final File folder;
	private final File partial;
	private final Map<String, String> pendingCodes = new HashMap<>();	// TokenGUID -> Code
	private final Map<String, String> confirmed = new HashMap<>();		// TokenGUID -> PairingGUID
	private final Set<String> pairings = new HashSet<>();

	public CloudStandIn(File folder) throws Exception
	{
		this.folder = folder;
		partial = new File(folder, ".partial");
		partial.mkdirs();

		handle("/api/v1/pairing/request", new Handler() { public void handle(HttpExchange ex) throws Exception {
			form(ex);
			String token = UUID.randomUUID().toString();
			String code = String.format("%04d", new Random().nextInt(10000));
			pendingCodes.put(token, code);
			sendJson(ex, 200, new JSONObject().put("TokenGUID", token).put("Code", code));
		}});
		handle("/api/v1/pairing/status", new Handler() { public void handle(HttpExchange ex) throws Exception {
			String token = form(ex).get("token_guid");
			String guid = confirmed.remove(token);
			// 0 paired, 4 waiting for the desktop, 3 unknown request
			String reason = guid != null ? "0" : pendingCodes.containsKey(token) ? "4" : "3";
			if (guid != null)
				pendingCodes.remove(token);
			sendJson(ex, 200, new JSONObject().put("ReasonCode", reason).put("PairingGUID", guid == null ? "" : guid)
					.put("CustomerNumber", guid == null ? "" : customerNumber(guid)));
		}});
		handle("/api/v1/pairing/app", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> f = form(ex);
			if (signIn(f.get("app_id"), f.get("app_key")) == null)
			{
				sendJson(ex, 401, new JSONObject().put("error", "unknown app"));
				return;
			}
			String guid = UUID.randomUUID().toString();
			pairings.add(guid);
			sendJson(ex, 200, new JSONObject().put("PairingGUID", guid).put("CustomerNumber", customerNumber(guid)));
		}});
		handle("/api/v1/pairing/abort", new Handler() { public void handle(HttpExchange ex) throws Exception {
			String token = form(ex).get("token_guid");
			sendJson(ex, 200, new JSONObject().put("aborted", pendingCodes.remove(token) != null));
		}});
		handle("/api/v1/pairing/break", new Handler() { public void handle(HttpExchange ex) throws Exception {
			sendJson(ex, 200, new JSONObject().put("broken", pairings.remove(form(ex).get("pairing_guid"))));
		}});
		handle("/desktop/confirm", new Handler() { public void handle(HttpExchange ex) throws Exception {
			sendJson(ex, 200, new JSONObject().put("confirmed", confirmPairing(form(ex).get("code"))));
		}});

		handle("/api/v1/files/list", new Handler() { public void handle(HttpExchange ex) throws Exception {
			if (!paired(form(ex), ex))
				return;
			JSONArray list = new JSONArray();
			addFiles(folder, "", list);
			sendJson(ex, 200, list);
		}});
		handle("/api/v1/files/metadata", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> f = form(ex);
			if (!paired(f, ex))
				return;
			File file = file(f.get("file_path"));
			if (!file.isFile())
				send(ex, 404, "text/plain", new byte[0]);
			else
				sendJson(ex, 200, entry(f.get("file_path"), file));
		}});
		handle("/api/v1/files/download", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> f = form(ex);
			if (!paired(f, ex))
				return;
			File file = file(f.get("file_path"));
			if (!file.isFile())
			{
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName()
					+ "\"; modification-date=\"" + httpDate(file.lastModified()) + "\"; size=\"" + file.length() + "\"");
			send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}});
		handle("/api/v1/fileops/delete", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> f = form(ex);
			if (!paired(f, ex))
				return;
			File file = file(f.get("file_path"));
			if (!file.delete())
				sendJson(ex, 404, new JSONObject().put("error", "not found"));
			else
				sendJson(ex, 200, new JSONObject().put("deleted", f.get("file_path")));
		}});
		handle("/api/v1/files/upload", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, Part> parts = parts(ex);
			if (!paired(fields(parts), ex))
				return;
			Part upload = parts.get("upload[file]");
			if (upload == null || upload.fileName == null)
			{
				send(ex, 400, "text/plain", new byte[0]);
				return;
			}
			String path = "true".equals(parts.get("overwrite").text()) ? upload.fileName : freePath(upload.fileName);
			File file = file(path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), upload.data);
			long modified = parseHttpDate(upload.headers.get("last-modified"));
			file.setLastModified(modified > 0 ? modified : System.currentTimeMillis() / 1000 * 1000);
			sendJson(ex, 200, entry(path, file));
		}});
		handle("/api/v1/files/chunked_upload", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, Part> parts = parts(ex);
			if (!paired(fields(parts), ex))
				return;
			String id = parts.containsKey("fileID") ? parts.get("fileID").text() : UUID.randomUUID().toString();
			File chunks = new File(partial, id.replaceAll("[^A-Za-z0-9-]", ""));
			long offset = Long.parseLong(parts.get("offset").text());
			if (offset != (chunks.exists() ? chunks.length() : 0))
			{
				send(ex, 400, "text/plain", new byte[0]);
				return;
			}
			try (FileOutputStream out = new FileOutputStream(chunks, true))
			{
				out.write(parts.get("upload[file]").data);
			}
			sendJson(ex, 200, new JSONObject().put("path", id));
		}});
		handle("/api/v1/files/commit_chunked_upload", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> f = form(ex);
			if (!paired(f, ex))
				return;
			File chunks = new File(partial, f.get("fileID").replaceAll("[^A-Za-z0-9-]", ""));
			String path = "true".equals(f.get("overwrite")) ? f.get("file_path") : freePath(f.get("file_path"));
			File file = file(path);
			if (!chunks.isFile() || chunks.length() != Long.parseLong(f.get("offset")))
			{
				send(ex, 400, "text/plain", new byte[0]);
				return;
			}
			file.getParentFile().mkdirs();
			Files.move(chunks.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			long modified = parseHttpDate(f.get("last_modified"));
			file.setLastModified(modified > 0 ? modified : System.currentTimeMillis() / 1000 * 1000);
			sendJson(ex, 200, entry(path, file));
		}});
	}

	/** Without overwrite an upload keeps the stored file and takes the next free name, "name (n).ext". */
	private String freePath(String path)
	{
		int dot = path.lastIndexOf('.');
		String base = dot > 0 ? path.substring(0, dot) : path, ext = dot > 0 ? path.substring(dot) : "";
		for (int n = 1; file(path).exists(); n++)
			path = base + " (" + n + ")" + ext;
		return path;
	}

	/** The desktop side accepts the device showing this code. */
	public synchronized boolean confirmPairing(String code)
	{
		for (Map.Entry<String, String> e : pendingCodes.entrySet())
		{
			if (e.getValue().equals(code))
			{
				String guid = UUID.randomUUID().toString();
				pairings.add(guid);
				confirmed.put(e.getKey(), guid);
				return true;
			}
		}
		return false;
	}

	/** Each pairing's customer number, derived from its GUID. */
	private static String customerNumber(String pairingGuid)
	{
		return Integer.toString(pairingGuid.hashCode() & Integer.MAX_VALUE);
	}

	public synchronized boolean isPaired(String pairingGuid)
	{
		return pairings.contains(pairingGuid);
	}

	/** The stored file of a remote path "dir\name". */
	public File file(String remotePath)
	{
		File f = new File(folder, remotePath.replace('\\', '/'));
		try
		{
			if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || f.getCanonicalPath().startsWith(partial.getCanonicalPath()))
				throw new IllegalArgumentException(remotePath);
		}
		catch (java.io.IOException e)
		{
			throw new IllegalArgumentException(remotePath);
		}
		return f;
	}

	private boolean paired(Map<String, String> fields, HttpExchange ex) throws Exception
	{
		if (pairings.contains(fields.get("pairing_guid")))
			return true;
		sendJson(ex, 401, new JSONObject().put("error", "not paired"));
		return false;
	}

	private static Map<String, Part> parts(HttpExchange ex) throws Exception
	{
		Map<String, Part> map = new HashMap<>();
		for (Part p : multipart(ex))
			map.put(p.name, p);
		return map;
	}

	private static Map<String, String> fields(Map<String, Part> parts)
	{
		Map<String, String> map = new HashMap<>();
		for (Part p : parts.values())
			if (p.fileName == null)
				map.put(p.name, p.text());
		return map;
	}

	private void addFiles(File dir, String prefix, JSONArray list) throws Exception
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			if (f.equals(partial))
				continue;
			if (f.isDirectory())
				addFiles(f, prefix + f.getName() + "\\", list);
			else
				list.put(entry(prefix + f.getName(), f));
		}
	}

	private static JSONObject entry(String path, File f) throws Exception
	{
		return new JSONObject().put("path", path).put("modified", httpDate(f.lastModified())).put("size", Long.toString(f.length()));
	}
}
