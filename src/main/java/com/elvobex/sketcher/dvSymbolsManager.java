/*
 * A process-wide singleton that finds symbol definitions in an ordered list of raw XML resources
 * and caches their shapes. Shapes are cached under lowercased "category.name" keys. getSymbol
 * searches the resources on the caller's thread and caches a shape with no lines yet. It then
 * hands the symbol XML to a background task, which fills in the lines and notifies the registered
 * listeners. The class also lists categories and names from the same resources, and keeps a
 * favorites list that is stored as XML in the default SharedPreferences.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import com.elvobex.xml.XmlUtil;

public class dvSymbolsManager {
	/**
	 * Every lookup walks these ids in this order, so the first resource that holds a match wins;
	 * later resources are read only when earlier ones return nothing.
	 */
	private static final int[] symbolResourceIds = { /* order determines precedence */
		SymbolResources.first,
		SymbolResources.second,
		SymbolResources.third,
		SymbolResources.fourth 
	};
	/**
	 * Null namespace for the favorites parser and serializer, so the attributes are plain
	 * unprefixed names.
	 */
	private static final String NO_NAMESPACE = null;

	/**
	 * Listeners are called from notifyListeners once a background parse has put lines into a
	 * shape.
	 */
	public interface EventListener {
		public enum Event { SYMBOL_DATA_UPDATED }
		public void onSymbolEvent(Event event, String category, String name);
	}

	/**
	 * An out-parameter that parseSymbolData fills from the attributes of the matched Symbol
	 * element; these defaults stay only if no matching element sets them.
	 */
	private class SymbolOptions {
		public boolean drawLines = true;
		public boolean transparent = true;
		public float scaleX = 1f;
		public float scaleY = 1f;
	}
	/**
	 * The params are category, name and the symbol XML text; doInBackground builds the lines off
	 * the main thread, and onPostExecute stores them and fires the event.
	 */
	private class SymbolParseTask extends AsyncTask<String, Void, ArrayList<dvSymbolLine>> {
		private String category;
		private String name;

		@Override
		protected ArrayList<dvSymbolLine> doInBackground(String... params) {
			category = params[0];
			name = params[1];
			ArrayList<dvSymbolLine> lines = new ArrayList<dvSymbolLine>();

			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(params[2]));
				String elName;
				PointF startLoc = null;
				PointF endLoc = null;
				float arcHeight = 0;
				float width = 1;
				int color = Color.BLACK;
				dvSymbolLine.LineStyle dashStyle = dvSymbolLine.LineStyle.LINESTYLE_SOLID;

				// The loop keeps state across events: a SymbolLine start tag resets both points
				// and reads the style, Start and End child tags set the points, and the SymbolLine
				// end tag emits a line only when both points were seen. A SymbolLine with only a
				// Start child adds nothing.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String tmp;
					switch (event) {
						case XmlPullParser.START_TAG :
							elName = parser.getName();
							// Matches the whole element name, for example "SymbolLine" or
							// "SymbolLine12", and is case-sensitive, unlike the start and end
							// checks below.
							if (elName.matches("SymbolLine[0-9]*")) {
								startLoc = null;
								endLoc = null;
								arcHeight = dvXML.parseFloatSafe(parser.getAttributeValue(dvXML.noNamespace, "ArcHeight"));
								// The parsed Width, or the 0.2 fallback passed to parseFloatOr, is
								// multiplied by 5, so Width="0.4" gives 2.0 and the fallback gives
								// 1.0.
								width = dvXML.parseFloatOr(parser.getAttributeValue(dvXML.noNamespace, "Width"), 0.2f) * 5;
								color = XmlUtil.parseArgb(parser.getAttributeValue(dvXML.noNamespace, "Color"), Color.BLACK);
								dashStyle = dvSymbolLine.parseLineStyle(parser.getAttributeValue(dvXML.noNamespace, "DashStyle"));
							} else if (elName.equalsIgnoreCase("start")) {
								tmp = parser.getAttributeValue(dvXML.noNamespace, "LocationX");
								float x = dvXML.parseFloatSafe(tmp);
								tmp = parser.getAttributeValue(dvXML.noNamespace, "LocationY");
								float y = dvXML.parseFloatSafe(tmp);
								startLoc = new PointF(x, y);
							} else if (elName.equalsIgnoreCase("end")) {
								tmp = parser.getAttributeValue(dvXML.noNamespace, "LocationX");
								float x = dvXML.parseFloatSafe(tmp);
								tmp = parser.getAttributeValue(dvXML.noNamespace, "LocationY");
								float y = dvXML.parseFloatSafe(tmp);
								endLoc = new PointF(x, y);
							}
							break;

						case XmlPullParser.END_TAG :
							elName = parser.getName();
							if (elName.matches("SymbolLine[0-9]*")) {
								if (startLoc != null && endLoc != null) {
									lines.add(new dvSymbolLine(startLoc, endLoc, arcHeight, width, color, dashStyle));
								}
								// Cleared so that a later SymbolLine with no Start or End child
								// cannot reuse these points.
								startLoc = null;
								endLoc = null;
							}
							break;
					}
				}
				return lines;

			} catch (Exception e2) { throw new RuntimeException(e2); }
		}

		@Override
		protected void onPostExecute(ArrayList<dvSymbolLine> lines) {
			// An empty list caches nothing and sends no event, so the shape placed by getSymbol
			// keeps no lines.
			if (lines != null && lines.size() > 0) {
				// getSymbol has normally cached a shape under this key already, so setLines fills
				// that same object and anyone already holding it sees the lines. getCachedSymbol
				// can also fall back to a name-only match in another category.
				SymbolShape shape = getCachedSymbol(category, name);
				if (shape == null) {
					shape = new SymbolShape(lines);
					cacheSymbol(category, name, shape); 
				} else {
					shape.setLines(lines);
				}
				notifyListeners(EventListener.Event.SYMBOL_DATA_UPDATED, category, name);
			}
		}
	}
	
	/**
	 * Built lazily by getCategories; the TreeSet keeps the names sorted and drops exact,
	 * case-sensitive duplicates.
	 */
	private SortedSet<String> categories = null;
	/**
	 * Null until initFavorites runs and again after saveAndClearFavorites; every favorites method
	 * does nothing while it is null.
	 */
	private ArrayList<SortKey> favorites = null;
	/**
	 * Keyed by the category string exactly as the caller passes it, not lowercased.
	 */
	private HashMap<String, ArrayList<String>> symbolNamesByCategory;
	/**
	 * Keys come from makeKey as lowercased "category.name", except those added through
	 * putCachedSymbol, which are stored verbatim.
	 */
	private HashMap<String, SymbolShape> symbolCache;
	/**
	 * Keeps listeners in registration order and ignores duplicates.
	 */
	private LinkedHashSet<EventListener> listeners;



	/**
	 * Private, so the only instance is the one built in Holder.
	 */
	private dvSymbolsManager() {
		symbolNamesByCategory = new HashMap<String, ArrayList<String>>();
		symbolCache = new HashMap<String, SymbolShape>();
		listeners = new LinkedHashSet<EventListener>();
	}

	private void cacheSymbol(String category, String name, SymbolShape shape) {
		String key = makeKey(category, name);
		symbolCache.put(key, shape);
	}

	/**
	 * Adds the Category of every Symbol element in one resource; the categories set must already
	 * exist, which getCategories ensures.
	 */
	private void loadCategories(Context context, int xmlResId) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			Resources r = context.getResources();
			InputStream is = r.openRawResource(xmlResId);
			parser.setInput(new InputStreamReader(is));
			String elName;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
					case XmlPullParser.START_TAG :
						elName = parser.getName();
						if (elName.equalsIgnoreCase("Symbol")) {
							String category = parser.getAttributeValue(dvXML.noNamespace, "Category");
							if (category != null) {
								categories.add(category);
							}
						}
						break;

					case XmlPullParser.END_TAG :
						elName = parser.getName();
						break;
				}
			}
		} catch (Exception e2) { throw new RuntimeException(e2); }
	}
	
	/**
	 * The holder class is initialized on first call, so the instance is created once and the JVM's
	 * class initialization makes that thread-safe.
	 */
	public static dvSymbolsManager getInstance() {
		return Holder.INSTANCE;
	}
	
	/**
	 * This is a suffix test on ".name". For example, "arrow" matches "walls.arrow" but not
	 * "walls.arrowhead". HashMap order is unspecified, so which of several matches is returned is
	 * not fixed.
	 */
	private SymbolShape findCachedSymbolByName(String name) {
		// Lowercased to match makeKey keys; a raw key added through putCachedSymbol that has
		// uppercase letters will not match.
		name = ("." + name).toLowerCase();
		Set<Map.Entry<String, SymbolShape>> entries = symbolCache.entrySet();

		for (Map.Entry<String, SymbolShape> entry : entries) {
			if (!entry.getKey().endsWith(name)) {
				continue;
			}
			return entry.getValue();
		}
		return null;
	}

	/**
	 * For example ("Walls", "Door") gives "walls.door", and a null category gives "null.door".
	 */
	private String makeKey(String category, String name) {
		return (category + "." + name).toLowerCase();
	}

	/**
	 * Appends to names the Name of each Symbol whose Category matches case-insensitively. A name
	 * found in several resources is appended once per resource.
	 */
	private void collectSymbolNames(Context context, String category,
			ArrayList<String> names, int xmlResId) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			Resources r = context.getResources();
			InputStream is = r.openRawResource(xmlResId);
			parser.setInput(new InputStreamReader(is));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
					case XmlPullParser.START_TAG :
						String elName = parser.getName();
						if (elName.equalsIgnoreCase("Symbol")) {
							String cat = parser.getAttributeValue(dvXML.noNamespace, "Category");
							// continue moves to the next parser event, skipping this element.
							if (cat == null || !cat.equalsIgnoreCase(category)) {
								continue;
							}

							String name = parser.getAttributeValue(dvXML.noNamespace, "Name");
							// nextText moves the parser to this Symbol's end tag and throws if the
							// element holds child elements. That exception is rethrown as a
							// RuntimeException.
							String data = parser.nextText();
							if (name != null && data != null) {
								names.add(name);
							}
						}
						break;
				}
			}
		} catch (Exception e2) { throw new RuntimeException(e2); }
	}

	/** return symbol XML */
	private String findSymbolData(Context context, String category, String name, SymbolOptions options) {
		/* first pass: look up by category and name */
		String data = null;
		// First pass: category and name must both match.
		for (int resId : symbolResourceIds) {
			data = parseSymbolData(context, category, name, resId, options);
			if (data != null) {
				break;
			}
		}
		/* second pass: if category fails, look up by name alone */
		if (data == null) {
			// Second pass: any category matches, but parseSymbolData then skips elements marked
			// Copy, so only a real definition can be returned.
			for (int resId : symbolResourceIds) {
				data = parseSymbolData(context, null, name, resId, options);
				if (data != null) {
					break;
				}
			}
		}
		/* if we have a copy reference, find matching data */
		if (data != null && data.equals("xxxSYMBOL_COPYxxx")) {
			for (int resId : symbolResourceIds) {
				data = parseSymbolData(context, null, name, resId, options);
				if (data != null) {
					break;
				}
			}
		}
		return data;
	} 

	/**
	 * Scans one resource for the first Symbol element that matches. It fills options from that
	 * element and returns one of three things: the element's text with newlines and tabs removed,
	 * the copy marker, or null.
	 */
	private String parseSymbolData(Context context, String category, String name, int xmlResId, SymbolOptions options) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			Resources r = context.getResources();
			InputStream is = r.openRawResource(xmlResId);
			parser.setInput(new InputStreamReader(is));
			String data = null;
			boolean found = false;
			String elName; 
			// Stops at the first match. A Copy element seen while category is null sets found back
			// to false, so scanning continues past it.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !found; event = parser.next()) {
				switch (event) {
					case XmlPullParser.START_TAG :
						elName = parser.getName();
						if (elName.equalsIgnoreCase("Symbol")) {
							String cat = parser.getAttributeValue(dvXML.noNamespace, "Category");
							String nam = parser.getAttributeValue(dvXML.noNamespace, "Name");
							
							/* validate category/name: check for nulls */
							if (cat == null || nam == null) {
								// Elements without both attributes can never match, so the scan
								// moves to the next event.
								continue;
							}
							
							/* match category only when one is given */ 
							if (category != null) {
								if (!cat.equalsIgnoreCase(category)) {
									continue;
								}
							}
							
							/* check name */
							if (!nam.equalsIgnoreCase(name)) {
								continue;
							}
							
							/* mark found */
							found = true;
							String copy, draw, transparent, sx, sy;
							copy = parser.getAttributeValue(dvXML.noNamespace, "Copy");
							draw = parser.getAttributeValue(dvXML.noNamespace, "Drawlines");
							transparent = parser.getAttributeValue(dvXML.noNamespace, "Transparent");
							sx = parser.getAttributeValue(dvXML.noNamespace, "ScaleX");
							sy = parser.getAttributeValue(dvXML.noNamespace, "ScaleY");
							boolean isCopy = (copy != null) ? dvXML.parseBoolean(copy, false) : false;
							options.drawLines = dvXML.parseBoolean(draw, true);
							options.transparent = dvXML.parseBoolean(transparent, true);
							options.scaleX = dvXML.parseFloatOr(sx, 1f);
							options.scaleY = dvXML.parseFloatOr(sy, 1f);
							if (isCopy) {
								if (category == null) {
									found = false;
								} else {
									data = "xxxSYMBOL_COPYxxx";
								}
							} else {
								// Only newlines and tabs are removed, not spaces, so "<a>\n\t<b/>"
								// becomes "<a><b/>".
								data = parser.nextText().replaceAll("(\n|\t)", "");
							}
						}
						break;
				}
			}
			return data;
		} catch (Exception e2) { throw new RuntimeException(e2); }
	} 

	/**
	 * Always replaces the list, so after this call favorites is non-null, and empty when the
	 * preference is absent. Entries missing either attribute are skipped.
	 */
	private void loadFavorites(Context context) {
		favorites = new ArrayList<SortKey>();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String xml = sp.getString("prefSymbolsFavorites", null);
		if (xml != null) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(xml));
				String elName;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					switch (event) {
						case XmlPullParser.START_TAG :
							elName = parser.getName();
							if (elName.equalsIgnoreCase("favorite")) {
								String code = parser.getAttributeValue(NO_NAMESPACE, "category");
								String name = parser.getAttributeValue(NO_NAMESPACE, "name");
								if (code == null || name == null) {
									continue;
								}
								favorites.add(new SortKey(code, name));
							}
							break;
					}
				}
			} catch (Exception e2) { throw new RuntimeException(e2); }
		}
	}

	/**
	 * Returns false without writing anything when favorites is null; otherwise it returns the
	 * result of commit.
	 */
	private boolean saveFavorites(Context context) {
		boolean success = false;
		if (favorites != null) {
			try {
				XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", Boolean.valueOf(true));
				serializer.startTag(NO_NAMESPACE, "favorites");
				for (SortKey key : favorites) {
					serializer.startTag(NO_NAMESPACE, "favorite");
					serializer.attribute(NO_NAMESPACE, "category", key.getCode());
					serializer.attribute(NO_NAMESPACE, "name", key.getName());
					serializer.endTag(NO_NAMESPACE, "favorite");
				}
				serializer.endTag(NO_NAMESPACE, "favorites");
				serializer.endDocument();
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("prefSymbolsFavorites", writer.toString());
				success = ed.commit();
			} catch (Exception e2) { throw new RuntimeException(e2); }
		}
		return success;
	}
	
	/**
	 * Replaces every registered listener with this one; a null listener is stored but skipped by
	 * notifyListeners.
	 */
	public void setEventListener(EventListener listener) {
		listeners.clear();
		listeners.add(listener);
	}
	
	/**
	 * Duplicates are detected with contains, which relies on SortKey.equals.
	 */
	public void addFavorite(String category, String name) {
		if (favorites != null) {
			SortKey key = new SortKey(category, name);
			if (!favorites.contains(key)) {
				favorites.add(key);
			}
		}
	}

	/**
	 * After this, the favorites methods do nothing until initFavorites loads the list again.
	 */
	public void saveAndClearFavorites(Context context) {
		saveFavorites(context);
		favorites = null;
	}

	/**
	 * Loaded only once; later calls return the same set and do not read the resources with the new
	 * context.
	 */
	public SortedSet<String> getCategories(Context context) {
		if (categories == null) {
			categories = new TreeSet<String>();
			for (int resId : symbolResourceIds) {
				loadCategories(context, resId);
			}
		}
		return categories;
	}

	/**
	 * Returns the category of the first favorite, in insertion order, whose name matches
	 * case-insensitively.
	 */
	public String getFavoriteCategory(String name) {
		if (favorites != null) {
			for (SortKey key : favorites) {
				if (key.getName().equalsIgnoreCase(name)) {
					return key.getCode();
				}
			}
		}
		return null;
	}

	public ArrayList<String> getFavoriteNames() {
		ArrayList<String> out = new ArrayList<String>();
		if (favorites != null) {
			for (SortKey key : favorites) {
				out.add(key.getName());
			}
		}
		return out;
	}

	/** returns null if the symbol is not found; listeners are notified once its lines are parsed */
	public SymbolShape getSymbol(Context context, String category, String name) {
		// A cache hit returns at once, even if its lines are still being parsed. On a miss, the
		// resources are searched on the caller's thread and a shape without lines is cached before
		// the task starts. Repeat calls therefore reuse it instead of starting another parse, and
		// onPostExecute finds it. AsyncTask.execute must be called from the main thread.
		String key = makeKey(category, name);
		SymbolShape shape = symbolCache.get(key) ;
		if (shape == null) {
			SymbolOptions options = new SymbolOptions();
			String mySymbolData = findSymbolData(context, category, name, options);
			if (mySymbolData != null) {
				shape = new SymbolShape();
				shape.setEnabled(options.drawLines);
				shape.setFilled(options.transparent);
				shape.setScaleX(options.scaleX);
				shape.setScaleY(options.scaleY);
				symbolCache.put(key, shape);
				/* parse the symbol lines in the background */
				new SymbolParseTask().execute(category, name, mySymbolData);
			}
		}
		// When the resources hold nothing, any cached shape whose key ends in ".name" is returned,
		// regardless of category.
		if (shape == null) {
			shape = findCachedSymbolByName(name);
		}
		return shape;
	}

	public SymbolShape getCachedSymbol(String category, String name) {
		String key = makeKey(category, name);
		SymbolShape shape = symbolCache.get(key);
		if (shape == null) {
			shape = findCachedSymbolByName(name);
		}
		return shape;
	}

	/**
	 * The key is used verbatim, so it must be the lowercased makeKey form to find entries cached
	 * by getSymbol.
	 */
	public SymbolShape getCachedSymbolByKey(String key) {
		return symbolCache.get(key);
	}

	public ArrayList<String> getSymbolNames(Context context, String category) {
		// Because of the exact-string key, "Walls" and "walls" are collected and stored
		// separately, although matching against the XML ignores case.
		ArrayList<String> names = symbolNamesByCategory.get(category);
		if (names == null) {
			names = new ArrayList<String>();
			for (int resId : symbolResourceIds) {
				collectSymbolNames(context, category, names, resId);
			}
			symbolNamesByCategory.put(category, names);
		}
		return names;
	}

	public boolean isFavorite(String category, String name) {
		boolean isFav = false;
		if (favorites != null) {
			isFav = favorites.contains(new SortKey(category, name));
		}
		return isFav;
	}

	/**
	 * Reached from onPostExecute, so listeners run on the main thread.
	 */
	protected void notifyListeners(EventListener.Event event, String category, String name) {
		for (EventListener entry : listeners) {
			if (entry != null) {
				entry.onSymbolEvent(event, category, name);
			}
		}		
	}
	/**
	 * Must run before the favorites methods do anything, since they all skip a null list.
	 */
	public void initFavorites(Context context) {
		loadFavorites(context);
	}
	
	public void removeEventListener(EventListener listener) {
		listeners.remove(listener);
	}
	
	public void removeFavorite(String category, String name) {
		if (favorites != null) {
			favorites.remove(new SortKey(category, name));
		}
	}
	
	public void removeCachedSymbol(String key) {
		symbolCache.remove(key);
	}
	
	/**
	 * The key is stored without lowercasing, unlike the keys from makeKey.
	 */
	public void putCachedSymbol(String key, SymbolShape shape) {
		symbolCache.put(key.toString(), shape);
	}
	
	private static final class Holder {
		final static dvSymbolsManager INSTANCE = new dvSymbolsManager();
	}
}
