// Stand-in for the vendor's e-log (error and activity log) web service.
package com.elvobex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps every record sent to elogsvc/logging.asmx/InserteLog (its query fields) and answers with an
 * XML string; the app's "elog.url" system property is url() + "elogsvc/logging.asmx".
 */
public class ELogStandIn extends StandInServer
{
	public final List<Map<String, String>> records = new ArrayList<>();

	public ELogStandIn() throws Exception
	{
		handle("/elogsvc/logging.asmx/InserteLog", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> record = form(ex);
			records.add(record);
			send(ex, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><string>" + records.size() + "</string>")
					.getBytes(StandardCharsets.UTF_8));
		}});
	}

	public synchronized List<Map<String, String>> records()
	{
		return new ArrayList<>(records);
	}
}
