/*
 * Signs a user in against the passport service on a background thread. doInBackground sends an
 * AuthenticateRequest over HTTPS, and handleResponse parses the reply with PassportResultParser.
 * When the numeric result is 1, handleResponse stores the passport ID and customer number in
 * LicenseStorage. onPostExecute delays delivery until at least 500 ms have passed since
 * onPreExecute, then passes the code to the listener.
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

public class PassportAuthenticateTask extends AsyncTask<String, Integer, Integer> {

	private Context context;
	private PassportResultListener listener;
	private HttpsURLConnection connection;
	private long startTime;
	
	public PassportAuthenticateTask(Context context, PassportResultListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Captures the text of the Result, PassportID and CustomerNumber elements, matched by local
	 * name. Each flag set in startElement is consumed by the next characters callback.
	 */
	private class PassportResultParser extends DefaultHandler {
		private String xmlText;
		private String passportId;
		private String customerNumber;
		private boolean flagPassportId = false;
		private long startMillis;
		private long elapsed;
		/**
		 * Stays -1 when no Result element is seen or when its text fails to parse.
		 */
		private int result = -1;
		private boolean flagResult = false;
		private boolean flagCustomerNumber = false;
		
		public PassportResultParser(String xmlText) {
			this.xmlText = xmlText;
		}
		
		public String getCustomerNumber() {
			return customerNumber;
		}
		
		public String getPassportId() {
			return passportId;
		}

		public void characters(char[] ch, int start, int length) {
			if (flagPassportId) {
				this.passportId = new String(ch, start, length);
				this.flagPassportId = false;
			} else if (flagCustomerNumber) {
				this.customerNumber = new String(ch, start, length);
				this.flagCustomerNumber = false;
			} else if (flagResult) {
				// A non-numeric Result throws NumberFormatException here. That ends parsing and
				// reaches the catch in parse, leaving result at its previous value.
				this.result = Integer.parseInt(new String(ch, start, length));
				this.flagResult = false;
			}
		}
		
		public void endDocument() {
			// Logs the time since startDocument, along with the parsed result and customer number.
			elapsed = System.currentTimeMillis() - startMillis;
			
			Log.d("Sketch", "PassportResultParser: endDocument: result=" + result + 
					", customerNumber=" + customerNumber + 
					", elapsed=" + elapsed);
		}

		public void endElement(String uri, String localName, String qName) {
		}

		public boolean parse() {
			ByteArrayInputStream source = null;
			
			try {
				source = new ByteArrayInputStream(this.xmlText.getBytes("UTF-8"));
				SAXParserFactory factory = SAXParserFactory.newInstance();
			    factory.setNamespaceAware(true);
			    SAXParser parser = factory.newSAXParser();
			    parser.parse(new InputSource(source), this);
			    return true;
			} catch (Throwable e) {
				Log.e("Sketch", "PassportResultParser: message=" + e.getMessage());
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
			if (name.equals("Result")) {
				this.flagResult = true;
			} else if (name.equals("PassportID")) {
				this.flagPassportId = true;
			} else if (name.equals("CustomerNumber")) {
				this.flagCustomerNumber = true;
			}
		}
		
		public int getResult() {
			return this.result;
		}
	}
	
	/**
	 * The return value of parse is ignored, so a failed parse returns whatever result was read
	 * before the failure, usually -1. The account details are written only for result 1.
	 */
	private int handleResponse(String xml) {
	    PassportResultParser parser = new PassportResultParser(xml);
	    parser.parse();
	    
	    int result = parser.getResult();
	    
	    // Store the account details on a successful login
		if (result == 1) {
			LicenseStorage.setPassportId(context, parser.getPassportId());
			LicenseStorage.setCustomerNumber(context, parser.getCustomerNumber());
		}
	    
	    return parser.getResult();
	}
	
	@Override
	protected void onPreExecute() {
		if (listener != null) {
			startTime = System.currentTimeMillis();
		}
	};
	
	@Override
	protected Integer doInBackground(String... args) {
		// Takes the user name, then the password. Fewer than two arguments, or an empty value,
		// returns 0. Network and HTTP failures return errorResult, which is 2 and so differs from
		// the 0 used for missing input.
		if (args.length < 2)
			return 0;
		
		String userName = args[0];
		String password = args[1];
		final int errorResult = 2;
		
		if (LangUtils.isEmpty(userName) || LangUtils.isEmpty(password)) {
			return 0;
		}
		
		AuthenticateRequest request = new AuthenticateRequest(userName, password);
		
		try {
			byte[] data = request.getRequestXml().getBytes("UTF-8");
			
			// The endpoint can be replaced through the passport.url system property.
			URL url = new URL(System.getProperty("passport.url", "https://svc.vendor.example/passport/passportpublic.asmx"));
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
			connection.setRequestProperty("SOAPAction", "http://tempuri.org/PassportPublic/Service1/AuthenticateEx");
			OutputStream os = connection.getOutputStream();
			os.write(data);
			os.close();
			
			if (connection.getResponseCode() != 200) {
				return errorResult;
			}
			
			InputStream in = connection.getInputStream();
			
			StringBuilder sb = new StringBuilder();
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			// Lines are joined without separators because readLine strips line terminators.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			
			reader.close();
			connection.disconnect();
			
			return handleResponse(sb.toString());
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			
			return errorResult;
		} catch (IOException ex) {
			ex.printStackTrace();
			
			return errorResult;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (listener != null) {
			long elapsed = System.currentTimeMillis() - startTime;
			
			// Pads to at least 500 ms since onPreExecute. For example, a reply after 200 ms sleeps
			// 300 ms, on the main thread where AsyncTask calls onPostExecute.
			if (elapsed < 500) {
				try {
					Thread.sleep(500 - elapsed);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			
			listener.onPassportResult(result.intValue());
		}
	}	
	
	/**
	 * Receives 1 on success, 0 for missing input, 2 for network or HTTP failures, -1 when no
	 * Result was read, or any other integer the service returns.
	 */
	public interface PassportResultListener {
	    void onPassportResult(int result);
	}
}
