/*
 * Builds the SOAP body for an AuthenticateEx call from a user name and password. The constructor
 * fills the request string once, and getRequestXml returns that string unchanged.
 */
package com.elvobex.sketcher.sketchpro;

import com.elvobex.xml.XmlUtil;

public class AuthenticateRequest {
	private String requestXml;
	
	public AuthenticateRequest(String userName, String password) {
		buildRequest(userName, password);
	}
	
	/**
	 * Both credentials pass through XmlUtil.escapeXml before substitution. The PIN and both
	 * product IDs are sent as 0, and the IP address element is left empty.
	 */
	private void buildRequest(String userName, String password) {
	    String encodedUserName = XmlUtil.escapeXml(userName);
	    String encodedPassword = XmlUtil.escapeXml(password);
			
		requestXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><AuthenticateEx xmlns=\"http://tempuri.org/PassportPublic/Service1\"><szUserName>[user_name]</szUserName><szPassword>[password]</szPassword><nPIN>[pin]</nPIN><nPassProdFamilyID>[pass_prod_family_id]</nPassProdFamilyID><nPassProductID>[pass_product_id]</nPassProductID><szIPAddress>[ip_address]</szIPAddress></AuthenticateEx></soap:Body></soap:Envelope>"
				.replace("[user_name]", encodedUserName)
				.replace("[password]", encodedPassword)
				.replace("[pin]", "0")
				.replace("[pass_prod_family_id]", "0")
				.replace("[pass_product_id]", "0")
				.replace("[ip_address]", "");
	}

	public String getRequestXml() {
		return requestXml;
	}
}
