/*
 * Checks the stored passport against the license service on a background thread and records the
 * outcome. doInBackground posts an AuthorizeProductRequest over HTTPS, reads the whole reply and
 * hands it to handleResponse. handleResponse runs LicenseResultParser and writes the parsed fields
 * into LicenseStorage. onPreExecute records a start time, and onPostExecute uses it to hold the
 * result back to at least 1.5 seconds before passing the integer code to the listener.
 */
package com.elvobex.sketcher.sketchpro;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elvobex.util.LangUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class LicenseAuthorizeTask extends AsyncTask<String, Integer, Integer> {

	private Context context;
	private LicenseResultListener listener;
	private HttpsURLConnection connection;
	/**
	 * Set only when a listener exists, and read only in onPostExecute under the same condition.
	 */
	private long startTime;
	
	public LicenseAuthorizeTask(Context context, LicenseResultListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * SAX handler that captures the text of eight known elements by local name. startElement
	 * raises the flag for a matching element, and the next characters callback copies the text and
	 * clears the flag, so only that first text chunk is kept.
	 */
	private class LicenseResultParser extends DefaultHandler {
		
		private String xmlText;
		private String warningDays;
		private String verificationTimeout;
		private String expirationDate;
		private boolean demo;
		private String productCode;
		private boolean valid;		
		/**
		 * Starts empty, so getResultCode returns an empty string rather than null when no Result
		 * element appears.
		 */
		private String resultCode = "";
		private String serverDateTime;
		
		private boolean flagWarningDays = false;
		private boolean flagVerificationTimeout = false;
		private boolean flagExpirationDate = false;
		private boolean flagDemo = false;
		private boolean flagProductCode = false;
		private boolean flagValid = false;
		private boolean flagResultCode = false;
		private boolean flagServerDateTime = false;
		
		private long startMillis;

		public LicenseResultParser(String xmlText) {
			this.xmlText = xmlText;
		}
		
		public String getExpirationDate() {
			return expirationDate;
		}

		public String getWarningDays() {
			return warningDays;
		}

		public String getProductCode() {
			return productCode;
		}

		public void characters(char[] ch, int start, int length) {
			String value = new String(ch, start, length);
			
			if (flagWarningDays) {
				this.warningDays = value;
				this.flagWarningDays = false;
			} else if (flagVerificationTimeout) {
				this.verificationTimeout = value;
				this.flagVerificationTimeout = false;
			} else if (flagExpirationDate) {
				this.expirationDate = value;
				this.flagExpirationDate = false;
			} else if (flagDemo) {
				// Boolean.valueOf is true only for the text true in any letter case, so any other
				// text, such as 1, leaves demo false. Valid is parsed the same way.
				this.demo = Boolean.valueOf(value);
				this.flagDemo = false;
			} else if (flagProductCode) {
				this.productCode = value;
				this.flagProductCode = false;
			} else if (flagValid) {
				this.valid = Boolean.valueOf(value);
				this.flagValid = false;
			} else if (flagServerDateTime) {
				this.serverDateTime = value;
				this.flagServerDateTime = false;
			} else if (flagResultCode) {
				this.resultCode = value;
				this.flagResultCode = false;
			}
		}

		public String getResultCode() {
			return resultCode;
		}
		
		public String getServerDateTime() {
			return serverDateTime;
		}
		
		public void endDocument() {
			System.currentTimeMillis();
		}

		public void endElement(String uri, String localName, String qName) {
		}

		public String getVerificationTimeout() {
			return verificationTimeout;
		}

		public boolean isDemo() {
			return demo;
		}

		public boolean isValid() {
			return valid;
		}

		/**
		 * Parses the stored text as UTF-8 with namespace awareness on, which makes the name passed
		 * to startElement the local name without any prefix. Any error is logged and turns into
		 * false, and fields set before the error keep their values.
		 */
		public boolean parse() {
			ByteArrayInputStream source = null;
			
			try {
				source = new ByteArrayInputStream(xmlText.getBytes("UTF-8"));
				SAXParserFactory factory = SAXParserFactory.newInstance();
			    factory.setNamespaceAware(true);
			    SAXParser parser = factory.newSAXParser();
			    parser.parse(new InputSource(source), this);
			    return true;
			} catch (Throwable e) {
				Log.e("Sketch", "LicenseResultParser: message=" + e.getMessage());
				return false;
			} finally {
				try {
					if (source != null)
						source.close();
				} catch (Throwable e) {
					
				}
			}
		}

		public void startDocument() {
			startMillis = System.currentTimeMillis();
		}

		public void startElement(String uri, String name, String qName, Attributes atts) {
			if (name.equals("ExpirationWarningTriggerDaysRemaining")) {
				flagWarningDays = true;
			} else if (name.equals("VerificationTimeoutDays")) {
				flagVerificationTimeout = true;
			} else if (name.equals("ExpirationDate")) {
				flagExpirationDate = true;
			} else if (name.equals("IsDemo")) {
				flagDemo = true;
			} else if (name.equals("ProductCode")) {
				flagProductCode = true;
			} else if (name.equals("Valid")) {
				flagValid = true;
			} else if (name.equals("ServerDateTime")) {
				flagServerDateTime = true;
			} else if (name.equals("Result")) {
				flagResultCode = true;
			}
		}
	}
	
	// Result codes: 0 failed, 1 success, 2 no licenses available, 3 none, 4 expired
	private int handleResponse(String xml) {
	    // Maps the Result text to a code and stores it. For example, NoLicensesAvailable yields 2,
	    // clears the activation, stores the code and returns before any detail is written. An
	    // unknown non-empty code stays 0 and also returns early. A missing Result stores Failed,
	    // yet still writes the details and returns 0. A parse failure stores nothing.
	    int result = 0;
	    LicenseResultParser parser = new LicenseResultParser(xml);
	    
	    if (parser.parse()) {
	    	// Before evaluating false on each parse field, check the response code first
	    	String resultCode = parser.getResultCode();
	    	
	    	// Deal with common states
			if (!LangUtils.isEmpty(resultCode)) {
				if (resultCode.equals("Success")) {
					result = 1;
				} else if (resultCode.equals("NoLicensesAvailable")) {
					result = 2;
					
					LicenseStorage.clearActivation(context);
				} else if (resultCode.equals("LicenseExpired")) {
					result = 4;
					
					LicenseStorage.clearActivation(context);
				} else if (resultCode.equals("None")) {
					result = 3;
				} else if (resultCode.equals("Failed")) {
					result = 0;
				}
					
				LicenseStorage.setResultCode(context, resultCode);
				
				if (result != 1)
					return result;
			} else {
				LicenseStorage.setResultCode(context, "Failed");
			}
				
			// Store the remaining license details
			if (!LangUtils.isEmpty(parser.getWarningDays()))
				LicenseStorage.setWarningDays(context, parser.getWarningDays());
			
			if (!LangUtils.isEmpty(parser.getVerificationTimeout()))
				LicenseStorage.setVerificationTimeout(context, parser.getVerificationTimeout());
			
			if (!LangUtils.isEmpty(parser.getExpirationDate()))
				LicenseStorage.setExpirationDate(context, parser.getExpirationDate());
			
			// Demo and valid are written even when absent from the reply, and in that case both
			// store false.
			LicenseStorage.setDemo(context, parser.isDemo());
			
			if (!LangUtils.isEmpty(parser.getProductCode()))
				LicenseStorage.setProductCode(context, parser.getProductCode());
			
			LicenseStorage.setValid(context, parser.isValid());
			
			if (!LangUtils.isEmpty(parser.getServerDateTime()))
				LicenseStorage.setServerDateTime(context, parser.getServerDateTime());
	    }
	    
	    return result;
	}
	
	@Override
	protected void onPreExecute() {
		if (listener != null) {
			startTime = System.currentTimeMillis();
		}
	};
	
	@Override
	protected Integer doInBackground(String... args) {
		// Expects exactly two arguments, in order: passport ID, then customer number. Any other
		// count, or an empty value, returns 0 without a network call.
		if (args.length != 2)
			return 0;
		
		String passportId = args[0];
		String customerId = args[1];
		
		if (LangUtils.isEmpty(customerId) || LangUtils.isEmpty(passportId)) {
			return 0;
		}
		
		AuthorizeProductRequest request = new AuthorizeProductRequest(passportId, customerId);
		
		try {
			byte[] data = request.getRequestXml().getBytes("UTF-8");

			// The endpoint can be replaced through the license.url system property. Both timeouts
			// are 10 seconds.
			URL url = new URL(System.getProperty("license.url", "https://svc.vendor.example/aps/apswsa.asmx"));
			connection = (HttpsURLConnection)url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Host", url.getHost());
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("Content-Length", Long.toString(data.length));
			connection.setRequestProperty("SOAPAction", "http://vendor.example/webservices/AuthorizeProduct");
			OutputStream os = connection.getOutputStream();
			os.write(data);
			os.close();
			
			// Any status other than 200 returns 0 without reading the body or storing anything.
			if (connection.getResponseCode() != 200) {
				return 0;
			}

			InputStream in = connection.getInputStream();
			
			StringBuilder sb = new StringBuilder();
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			// readLine drops line terminators, so the reply is joined into one string with no
			// newlines before parsing.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			
			reader.close();
			connection.disconnect();
			
			return handleResponse(sb.toString());
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			
			return 0;
		} catch (IOException ex) {
			ex.printStackTrace();
			
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (listener != null) {
			long elapsed = System.currentTimeMillis() - startTime;
			
			// Pads the total time since onPreExecute to at least 1500 ms. For example, a reply
			// after 400 ms sleeps 1100 ms. The sleep runs in onPostExecute, which AsyncTask calls
			// on the main thread.
			if (elapsed < 1500) {
				try {
					Thread.sleep(1500 - elapsed);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			
			listener.onLicenseResult(result);
		}
	}	
	
	/**
	 * Receives 0 to 4 as listed above handleResponse. Argument, network and parse failures all
	 * arrive as 0.
	 */
	public interface LicenseResultListener {
		public void onLicenseResult(int result);
	}
}
