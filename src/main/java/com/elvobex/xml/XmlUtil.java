/*
 * Holds static helpers for the XML tree: escaping and unescaping text, ARGB colour strings, GMT
 * timestamps for the MOD attribute, and lenient parsing of booleans and numbers that fall back to
 * a default instead of throwing.
 */
package com.elvobex.xml;

import com.elvobex.util.LangUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtil{

	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized in
	 * currentTimestamp.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	static {
		timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public static String toArgbString(int color) {
		String cs = "ARGB(";
		// Each byte is printed in decimal from alpha down to blue, so 0x80FF0000 gives
		// "ARGB(128,255,0,0)".
		cs += Integer.toString((color >> 24) & 0xFF) + ",";
		cs += Integer.toString((color >> 16) & 0xFF) + ",";
		cs += Integer.toString((color >> 8) & 0xFF) + ",";
		cs += Integer.toString(color & 0xFF) + ")";
		return cs;
	}

	public static int parseArgb(String text, int defaultValue) {
		// Thirteen is the length of the shortest full form, "ARGB(0,0,0,0)".
		if (text == null || text.length() < 13) return defaultValue;

		int color = 0;
		try {
			// The first five characters and the last character are dropped without checking that
			// they read "ARGB(" and ")".
			text = text.substring(5, text.length() - 1);
			StringTokenizer st = new StringTokenizer(text, ",");

			int count = 1;
			while (st.hasMoreTokens()) {
				if (count == 1)  color = Integer.parseInt(st.nextToken()) << 24;
				else if (count == 2) color |= Integer.parseInt(st.nextToken()) << 16;
				else if (count == 3) color |= Integer.parseInt(st.nextToken()) << 8;
				else if (count == 4) color |= Integer.parseInt(st.nextToken());
				else return defaultValue;

				count++;
			}
		} catch (Throwable e){
			return defaultValue;
		}

		return color;
	}

	/**
	 * Replaces each "_xHHHH_" escape with the character of that hex code, so "a_x0041_b" becomes
	 * "aAb".
	 */
	private static String decodeXHex(String text) {
		final String BEGIN = "_x";
		final int contentLength = BEGIN.length() + 4; // by spec 4 hex digits
		int length = text.length();
		StringBuffer sb = new StringBuffer();
		int last = 0, pos, end;
		boolean done;

		do {
			done = true;

			pos = text.indexOf(BEGIN, last);
			if (pos != -1) {
				sb.append(text, last, pos);
				end = pos + contentLength;
				// The closing '_' must fall inside the string. A sequence cut off near the end is
				// copied unchanged, along with everything after it.
				if (end < length) {
					// Without a closing '_', only the underscore is copied and the scan resumes
					// one character later.
					if (text.charAt(end) != '_') {
						sb.append(text.charAt(pos));
						last = pos + 1;
						done = false;
						continue;
					}
					try {
						sb.append((char) Integer.parseInt(text.substring(pos + BEGIN.length(), end), 16));
						// Skips "_x", the four digits and the closing underscore, which is seven
						// characters.
						last = pos + BEGIN.length() + 5;
						done = false;
					} catch (Throwable e){
						// For non-hex digits, such as "_x00zz_", the six characters are kept as
						// they are and the trailing '_' is copied on the next pass.
						sb.append(text, pos, end);
						last = end;
						done = false;
					}
				} else {
					sb.append(text.substring(pos));
				}
			} else {
				sb.append(text.substring(last));
			}
		} while (!done);

		return sb.toString();
	}

	private static Pattern aposPattern = Pattern.compile("&apos;");
	private static Pattern quotPattern = Pattern.compile("&quot;");
	private static Pattern gtPattern = Pattern.compile("&gt;");
	private static Pattern ltPattern = Pattern.compile("&lt;");
	private static Pattern ampPattern = Pattern.compile("&amp;");

	public static String unescapeXml(String text){
		if (text == null || text.length() == 0) return "";

		try {
			text = decodeXHex(text);
		} catch (Throwable e){
			// skip hex conversion
		}

		text = gtPattern.matcher(text).replaceAll(">");
		text = ltPattern.matcher(text).replaceAll("<");
		text = aposPattern.matcher(text).replaceAll("'");
		text = quotPattern.matcher(text).replaceAll("\"");
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" instead of "<".
		text = ampPattern.matcher(text).replaceAll("&");

		return text;

	}

	/**
	 * Replaces the five markup characters and drops everything outside 0x20..0x7f, including tab,
	 * newline and non-ASCII. "a<b\né" gives "a&lt;b".
	 */
	public static String escapeXml(String input){
		if (LangUtils.isEmpty(input))
			return "";

		StringBuilder sb = new StringBuilder(input.length() * 2);
		int i = 0, len = input.length();
		char c;
		while (i < len) {
			c = input.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else if (c == '\'') {
				sb.append("&apos;");
			} else if (c >= (char) 0x20 && c <= (char) 0x7f) {
				sb.append(c);
			}

			i++;
		}

		return sb.toString();
	}

	public static String getAttribute(NamedNodeMap attributes, String name) {
		Node n = attributes.getNamedItem(name);
		// Returns null when the attribute is absent.
		return n == null ? null : n.getNodeValue();
	}

	public static String currentTimestamp(){
		synchronized (timestampFormat) {
			return timestampFormat.format(new Date());
		}
	}

	public static boolean parseBoolean(String val, boolean defaultValue) {
		if (val == null) return defaultValue;

		int i, len = val.length();
		char ch = '\0';
		i = 0;
		// Skips leading spaces, tabs, CR and LF to find the first significant character.
		while (i < len && ch == '\0') {
			ch = val.charAt(i++);
			if (ch == '\t' || ch == '\n' || ch == '\r' || ch == ' ') ch = '\0';
		}

		// A null value or one made only of whitespace gives the default.
		if (ch == '\0') return defaultValue;

		// Only the first character decides: " yes", "True" and "1" are true, while "no", "0" and
		// "x" are false.
		return ch == 'Y' || ch == 'y' || ch == 't' || ch == 'T' || ch == '1';
	}

	public static float parseFloat(String val, float defaultValue) {
		// The text is not trimmed, so " 5" or "1.5" given to parseInt returns the default.
		if (LangUtils.isEmpty(val)) return defaultValue;

		try {
			return Float.parseFloat(val);
		} catch(Throwable e) {
			// skip
		}

		return defaultValue;
	}

	public static int parseInt(String val, int defaultValue) {
		if (LangUtils.isEmpty(val)) return defaultValue;

		try {
			return Integer.parseInt(val);
		} catch(Throwable e) {
			// skip
		}

		return defaultValue;
	}
}
