/*
 * Sends a geocoding request to a web service over HTTP GET and turns its XML reply into a GeoCode.
 * geocode builds the query parameters, fetchXml turns them into a URL through buildUrl, opens the
 * connection and parses the body with SaxXmlParser, and GeoCode.fillFromXml copies the values.
 * geocode throws nothing: any exception leaves match type "0" on the result.
 */
package com.elvobex.webservice;

import com.elvobex.util.LangUtils;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.SaxXmlParser;
import com.elvobex.xml.XMLNode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class GeocodeClient
{
    /**
     * Uses a 20 s connect and 60 s read timeout; I/O and parser exceptions reach the caller
     * unchanged, and an empty base URL makes buildUrl return null, so openConnection raises a
     * NullPointerException.
     */
    public static XMLNode fetchXml(String webserviceURL, String method, Map<String, String> params, boolean encodeAndSendEmptyParams)
            throws ParserException, IOException
    {
        SaxXmlParser parser = null;
        HttpURLConnection connection = null;
        URL url = null;
        XMLNode rootNode = null;
        try {
            url = buildUrl(webserviceURL, method, params, encodeAndSendEmptyParams);
            parser = new SaxXmlParser();
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            // The whole stream is parsed before the finally block disconnects.
            rootNode = parser.parseStream(connection.getInputStream());
        } catch (MalformedURLException error) {
            throw error;
        } catch (IOException error) {
            throw error;
        } catch (ParserException error) {
            throw error;
        } finally {
            if (connection != null) {
                // Errors from disconnect are swallowed so they cannot replace the result or an
                // exception already in flight.
                try { connection.disconnect(); } catch (Exception error) {}
            }
        }
        return rootNode;
    }

    public static GeoCode geocode(String CustomerNumber, String source, String address, String city, String state, String zip) {
        // An empty customer number is replaced with a fixed default value.
        CustomerNumber = LangUtils.isEmpty(CustomerNumber) ? "8888888888" : CustomerNumber;

        Map<String, String> params = new HashMap<String, String>();
        params.put("CustomerNumber", CustomerNumber);
        params.put("address", address);
        params.put("city", city);
        params.put("state", state);
        params.put("zip", zip);
        // Null values still go out as empty parameters, because fetchXml is called with
        // encodeAndSendEmptyParams true.
        params.put("source", source);

        GeoCode result = new GeoCode();
        try {
            // The geocode.url system property overrides the default endpoint.
            XMLNode rootNode = GeocodeClient.fetchXml(System.getProperty("geocode.url", "https://service.example/net/idc/idc.asmx"), "GeocodeWithSource", params, true);
            GeoCode.fillFromXml(result, rootNode);
            // Only for match type "1", address fields left empty in the reply are filled from the
            // caller's own input.
            if (result.geocodeMatchType != null && result.geocodeMatchType.equals("1")) {
                if (LangUtils.isEmpty(result.street)) result.street = address;
                if (LangUtils.isEmpty(result.city)) result.city = city;
                if (LangUtils.isEmpty(result.state)) result.state = state;
                if (LangUtils.isEmpty(result.zip)) result.zip = zip;
            }
        } catch (Exception error) {
            // Network, parse and other errors all surface as match type "0"; fields set before the
            // failure keep their values.
            result.geocodeMatchType = "0";
        }
        return result;
    }

    private static URL buildUrl(String webserviceURL, String method, Map<String, String> params, boolean encodeAndSendEmptyParams) throws MalformedURLException {
        if (webserviceURL == null || webserviceURL.length() == 0) return null;
        // Appends the method as a path segment, adding a slash only when the base lacks one:
        // "base" gives "base/GeocodeWithSource", and "base/" gives the same.
        webserviceURL = webserviceURL.endsWith("/") ? webserviceURL + method : webserviceURL + "/" + method;
        if (params == null || params.size() == 0) return new URL(webserviceURL);
        int i = 0;
        // Pairs follow HashMap iteration order, which is unspecified; i grows only for pairs
        // appended, so the first one written gets "?" and the rest "&".
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value == null && !encodeAndSendEmptyParams) continue;
            value = value == null ? "" : value;
            // URLEncoder.encode(String) uses the platform default charset and turns spaces into
            // "+", so "1 Main St" becomes "1+Main+St"; keys are appended unencoded.
            webserviceURL += (i++ == 0 ? "?" : "&") + key + "=" + URLEncoder.encode(value);
        }
        return new URL(webserviceURL);
    }

}
