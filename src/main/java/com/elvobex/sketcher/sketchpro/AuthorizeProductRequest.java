/*
 * Builds the SOAP body for an AuthorizeProduct call from a passport ID and a customer number, once
 * in the constructor, and exposes it through getRequestXml.
 */
package com.elvobex.sketcher.sketchpro;

import android.os.Build;

public class AuthorizeProductRequest {
	private String requestXml;
	
	public AuthorizeProductRequest(String passportId, String customerId) {
		buildRequest(passportId, customerId);
	}
	
	private void buildRequest(String passportId, String customerId) {
		// Device token: manufacturer-model-release
		String model = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE;
		
		// The product token and the requested product are the same for every request, and the user
		// token element is always sent empty.
		final String requestingProductToken = "TFM";
		final String requestedProduct = "totalsketchpro";
		
		// Each placeholder occurs once in the template, so each replace fills one element. For
		// example, a device reporting manufacturer A, model B and release 10 sends A-B-10 as its
		// device token.
		requestXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><AuthorizeProduct xmlns=\"http://vendor.example/webservices\"><request><CustomerNumber>[customer_number]</CustomerNumber><RequestedProduct>[requested_product]</RequestedProduct><RequestingDeviceToken>[requesting_device_token]</RequestingDeviceToken><RequestingPassportID>[requesting_passport_id]</RequestingPassportID><RequestingProductToken>[requesting_product_token]</RequestingProductToken><RequestingUserToken>[requesting_user_token]</RequestingUserToken></request></AuthorizeProduct></soap:Body></soap:Envelope>"
				.replace("[customer_number]", customerId)
				.replace("[requested_product]", requestedProduct)
				.replace("[requesting_device_token]", model)
				.replace("[requesting_passport_id]", passportId)
				.replace("[requesting_product_token]", requestingProductToken)
				.replace("[requesting_user_token]", "");
	}

	public String getRequestXml() {
		return requestXml;
	}
}
