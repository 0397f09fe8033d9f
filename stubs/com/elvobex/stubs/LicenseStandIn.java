// Stand-in for the vendor's passport (sign-in) and licence (product authorisation) SOAP servers: it always refuses.
package com.elvobex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers AuthenticateEx with Result 0 (no passport) and AuthorizeProduct with Result Failed, Valid false.
 * The app's "passport.url" is url() + "passport/passportpublic.asmx", its "license.url" url() + "aps/apswsa.asmx".
 * requests() = the SOAPAction and body of every request received.
 */
public class LicenseStandIn extends StandInServer
{
	private final List<String> requests = new ArrayList<>();

	public LicenseStandIn() throws Exception
	{
		handle("/passport/passportpublic.asmx", new Handler() { public void handle(HttpExchange ex) throws Exception {
			reply(ex, "<AuthenticateExResponse xmlns=\"http://tempuri.org/PassportPublic/Service1\"><AuthenticateExResult>"
					+ "<Result>0</Result><PassportID></PassportID><CustomerNumber></CustomerNumber>"
					+ "</AuthenticateExResult></AuthenticateExResponse>");
		}});
		handle("/aps/apswsa.asmx", new Handler() { public void handle(HttpExchange ex) throws Exception {
			reply(ex, "<AuthorizeProductResponse><AuthorizeProductResult><Result>Failed</Result><Valid>false</Valid>"
					+ "<IsDemo>false</IsDemo></AuthorizeProductResult></AuthorizeProductResponse>");
		}});
	}

	private void reply(HttpExchange ex, String body) throws Exception
	{
		requests.add(ex.getRequestHeaders().getFirst("SOAPAction") + " "
				+ new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "
				+ "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	public synchronized List<String> requests()
	{
		return new ArrayList<>(requests);
	}
}
