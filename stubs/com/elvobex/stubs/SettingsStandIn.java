// Stand-in for the vendor's settings download server (TFMSettings.json and other settings files).
package com.elvobex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;

/**
 * Serves the files of a folder under "settings/" (GET, or POST as Android sends it): the app's
 * "settings.url" is url() + "settings/". A missing file is a 404.
 */
public class SettingsStandIn extends StandInServer
{
	public final File folder;

	public SettingsStandIn(final File folder) throws Exception
	{
		this.folder = folder;
		handle("/settings/", new Handler() { public void handle(HttpExchange ex) throws Exception {
			readAll(ex.getRequestBody());
			File file = new File(folder, ex.getRequestURI().getPath().substring("/settings/".length()));
			if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, "application/json", Files.readAllBytes(file.toPath()));
		}});
	}
}
