// Stand-in for the geocoding web service (GeocodeWithSource) and Google's reverse-geocoding JSON service.
package com.elvobex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Answers from the address table it is given (add). GeocodeWithSource finds the row with the
 * requested street and zip (or city and state) and replies with its XML PropertyInfo, MatchType 1;
 * no row gives MatchType 0. The reverse call returns the rows within 1 km of "latlng", nearest
 * first, as Google's geocode JSON. The app's "geocode.url" system property is url() +
 * "net/idc/idc.asmx", "reversegeocode.url" is url() + "maps/api/geocode/json".
 */
public class GeocodeStandIn extends StandInServer
{
	public static class Row
	{
		public String street, city, state, zip, county;
		public double latitude, longitude;
	}

	public final List<Row> table = new ArrayList<>();
	public final List<Map<String, String>> requests = new ArrayList<>();

	public GeocodeStandIn() throws Exception
	{
		handle("/net/idc/idc.asmx/GeocodeWithSource", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> query = form(ex);
			requests.add(query);
			Row row = find(query.get("address"), query.get("city"), query.get("state"), query.get("zip"));
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><PropertyInfo>");
			if (row == null)
				xml.append("<MatchType>0</MatchType>");
			else
			{
				xml.append("<Latitude>").append(row.latitude).append("</Latitude><Longitude>").append(row.longitude)
						.append("</Longitude><MatchType>1</MatchType><LogID>").append(requests.size()).append("</LogID>");
				element(xml, "Address", row.street);
				element(xml, "City", row.city);
				element(xml, "State", row.state);
				element(xml, "Zip", row.zip);
				element(xml, "County", row.county);
			}
			send(ex, 200, "text/xml", xml.append("</PropertyInfo>").toString().getBytes(StandardCharsets.UTF_8));
		}});
		handle("/maps/api/geocode/json", new Handler() { public void handle(HttpExchange ex) throws Exception {
			Map<String, String> query = form(ex);
			requests.add(query);
			// Only latlng is read; any other parameter, such as key, is ignored, unlike Google's
			// service, which answers REQUEST_DENIED when there is no valid API key.
			String[] latlng = query.get("latlng").split(",");
			final double lat = Double.parseDouble(latlng[0]), lng = Double.parseDouble(latlng[1]);
			List<Row> near = new ArrayList<>();
			for (Row row : table)
				if (meters(lat, lng, row) <= 1000)
					near.add(row);
			near.sort(Comparator.comparingDouble(row -> meters(lat, lng, row)));
			JSONArray results = new JSONArray();
			for (Row row : near)
			{
				JSONArray parts = new JSONArray();
				int space = row.street.indexOf(' ');
				component(parts, row.street.substring(0, space), "street_number");
				component(parts, row.street.substring(space + 1), "route");
				component(parts, row.city, "locality");
				component(parts, row.county, "administrative_area_level_2");
				component(parts, row.state, "administrative_area_level_1");
				component(parts, row.zip, "postal_code");
				results.put(new JSONObject().put("address_components", parts)
						.put("formatted_address", row.street + ", " + row.city + ", " + row.state + " " + row.zip)
						.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", row.latitude).put("lng", row.longitude))));
			}
			// Each result holds only address_components, formatted_address and geometry.location,
			// while Google's results also carry fields such as place_id and types.
			sendJson(ex, 200, new JSONObject().put("results", results).put("status", near.isEmpty() ? "ZERO_RESULTS" : "OK"));
		}});
	}

	public GeocodeStandIn add(String street, String city, String state, String zip, String county, double latitude, double longitude)
	{
		Row row = new Row();
		row.street = street;
		row.city = city;
		row.state = state;
		row.zip = zip;
		row.county = county;
		row.latitude = latitude;
		row.longitude = longitude;
		synchronized (this)
		{
			table.add(row);
		}
		return this;
	}

	/** The row whose street matches (case and spacing aside) and whose 5-digit zip, or city and state, match. */
	private Row find(String street, String city, String state, String zip)
	{
		for (Row row : table)
		{
			if (!same(row.street, street))
				continue;
			if (zip != null && zip.length() >= 5 && row.zip.startsWith(zip.substring(0, 5)))
				return row;
			if (same(row.city, city) && same(row.state, state))
				return row;
		}
		return null;
	}

	private static boolean same(String a, String b)
	{
		return a != null && b != null && a.trim().replaceAll("\\s+", " ").equalsIgnoreCase(b.trim().replaceAll("\\s+", " "));
	}

	private static double meters(double lat, double lng, Row row)
	{
		double dLat = Math.toRadians(row.latitude - lat), dLng = Math.toRadians(row.longitude - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(row.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static void element(StringBuilder xml, String name, String value)
	{
		if (value != null)
			xml.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(name).append('>');
	}

	private static void component(JSONArray parts, String name, String type) throws Exception
	{
		// short_name always repeats long_name here, whereas Google gives abbreviations there, such
		// as a two-letter state code.
		if (name != null)
			parts.put(new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type)));
	}
}
