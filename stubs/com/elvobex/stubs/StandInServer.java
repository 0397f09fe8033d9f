// Stand-in for the vendor's HTTPS web servers: base of the local replacements in this package.
package com.elvobex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on localhost (free port) with a self-signed certificate for "localhost" made by
 * the JDK's keytool at first use; starting one makes this JVM trust that certificate.
 * Subclasses add their handlers with handle(path, handler).
 */
public abstract class StandInServer
{
	private static SSLContext ssl;
	protected final HttpsServer server;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();		// token -> user

	protected StandInServer() throws Exception
	{
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
	}

	public StandInServer start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Base URL, ending with "/". */
	public String url()
	{
		return "https://localhost:" + server.getAddress().getPort() + "/";
	}

	public synchronized void addAccount(String user, String password)
	{
		passwords.put(user, password);
	}

	/** A new token when password is the user's account password, else null. */
	protected String signIn(String user, String password)
	{
		if (user == null || !password.equals(passwords.get(user)))
			return null;
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return token;
	}

	/** The user a token was given to, or null. */
	protected String userFor(String token)
	{
		return tokens.get(token);
	}

	/** Host and port, for settings that take a host name. */
	public String host()
	{
		return "localhost:" + server.getAddress().getPort();
	}

	protected void handle(String path, final Handler handler)
	{
		server.createContext(path, new HttpHandler()
		{
			@Override
			public void handle(HttpExchange ex) throws IOException
			{
				try
				{
					synchronized (StandInServer.this)
					{
						handler.handle(ex);
					}
				}
				catch (Throwable t)
				{
					send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					ex.close();
				}
			}
		});
	}

	protected interface Handler
	{
		void handle(HttpExchange ex) throws Exception;
	}

	//------------------------------------------------------------------ TLS

	private static synchronized SSLContext sslContext() throws Exception
	{
		if (ssl == null)
		{
			// One key per JVM (kept in a system property), so every class loader of a test run serves and trusts the same one.
			File store = new File(System.getProperty("standin.keystore", "/nonexistent"));
			if (!store.isFile())
			{
				store = File.createTempFile("standin", ".p12");
				store.delete();
				store.deleteOnExit();
				Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
						"-storetype", "PKCS12", "-keystore", store.getPath(),
						"-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
				readAll(p.getInputStream());
				if (p.waitFor() != 0)
					throw new IOException("keytool failed");
				System.setProperty("standin.keystore", store.getPath());
			}

			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store))
			{
				ks.load(in, "standin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "standin".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		SSLContext.setDefault(ssl);
		return ssl;
	}

	//------------------------------------------------------------------ request and reply helpers

	protected static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[32768];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Fields of a urlencoded body, or of the query string when there is no body. */
	protected static Map<String, String> form(HttpExchange ex) throws IOException
	{
		String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		if (text.isEmpty() && ex.getRequestURI().getRawQuery() != null)
			text = ex.getRequestURI().getRawQuery();
		Map<String, String> map = new HashMap<>();
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	/** One part of a multipart body: its headers (lower-case names), field name, file name and bytes. */
	protected static class Part
	{
		public Map<String, String> headers = new HashMap<>();
		public String name, fileName;
		public byte[] data;

		public String text() { return new String(data, StandardCharsets.UTF_8); }
	}

	protected static List<Part> multipart(HttpExchange ex) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		for (String chunk : body.split(java.util.regex.Pattern.quote(boundary)))
		{
			int split = chunk.indexOf("\r\n\r\n");
			if (chunk.startsWith("--") || split < 0)
				continue;
			Part part = new Part();
			for (String line : chunk.substring(0, split).trim().split("\r\n"))
			{
				int colon = line.indexOf(':');
				if (colon > 0)
					part.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
			String cd = part.headers.get("content-disposition");
			part.name = param(cd, "name");
			part.fileName = param(cd, "filename");
			String content = chunk.substring(split + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			part.data = content.getBytes(StandardCharsets.ISO_8859_1);
			parts.add(part);
		}
		return parts;
	}

	private static String param(String header, String name)
	{
		if (header == null)
			return null;
		for (String item : header.split(";"))
		{
			item = item.trim();
			if (item.startsWith(name + "="))
				return new String(item.substring(name.length() + 1).replace("\"", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
		return null;
	}

	protected static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	protected static void sendJson(HttpExchange ex, int code, Object json) throws IOException
	{
		send(ex, code, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
	}

	/** RFC 1123 date in the form the app writes and reads ("+0000" zone). */
	protected static String httpDate(long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(millis);
	}

	protected static long parseHttpDate(String date)
	{
		try
		{
			SimpleDateFormat f = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			return f.parse(date).getTime();
		}
		catch (Throwable t)
		{
			return 0;
		}
	}
}
