// Stand-in for the inspection portal (AppraisalPort): bearer tokens and order document uploads.
package com.elvobex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts added with addAccount get a bearer token (POST api/token, password grant); documents
 * posted with it to api/orders/{order}/documents are kept in folder/{order}/ under their file
 * names, and documentType(order, file) gives the type code each came with. The app's
 * "inspectionporthost" setting is host().
 */
public class PortalStandIn extends StandInServer
{
	public final File folder;
	private final Map<String, String> types = new HashMap<>();

	public PortalStandIn(final File folder) throws Exception
	{
		this.folder = folder;

		handle("/api/token", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> f = form(ex);
			String token = "password".equals(f.get("grant_type")) ? signIn(f.get("username"), f.get("password")) : null;
			if (token == null)
			{
				sendJson(ex, 400, new JSONObject().put("error", "invalid_grant"));
				return;
			}
			sendJson(ex, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", "86400"));
		}});
		handle("/api/orders/", new Handler() { public void handle(HttpExchange ex) throws Exception {
			String[] path = ex.getRequestURI().getPath().split("/");	// "", api, orders, {order}, documents
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || userFor(auth.replace("Bearer ", "")) == null)
			{
				sendJson(ex, 401, new JSONObject().put("errormsg", "Authorization has been denied for this request."));
				return;
			}
			if (path.length != 5 || !"documents".equals(path[4]) || !path[3].matches("[A-Za-z0-9-]+"))
			{
				sendJson(ex, 404, new JSONObject().put("errormsg", "Unknown order"));
				return;
			}
			File dir = new File(folder, path[3]);
			dir.mkdirs();
			JSONArray saved = new JSONArray();
			for (Part p : multipart(ex))
			{
				String name = new File(p.fileName).getName();
				Files.write(new File(dir, name).toPath(), p.data);
				types.put(path[3] + "/" + name, p.name);
				saved.put(name);
			}
			sendJson(ex, 200, new JSONObject().put("orderId", path[3]).put("documents", saved));
		}});
	}

	public synchronized String documentType(String order, String fileName)
	{
		return types.get(order + "/" + fileName);
	}
}
