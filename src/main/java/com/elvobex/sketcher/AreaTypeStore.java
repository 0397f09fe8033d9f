/*
 * Keeps a sorted map of category names to sorted maps of area names to calculation modes, and
 * reads and writes it as an XML tree of area_types, category and area elements. The constructor
 * and loadLast both go through load, which parses a file with XmlReader and falls back to the
 * bundled default resource when the file is missing, unreadable or malformed. The add, remove and
 * get methods then edit or query that map in place. save serializes the current map with writeXml,
 * and the static lastFilePath records the most recent file that parsed successfully.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Loads and saves area type definitions as XML.
 */
public class AreaTypeStore
{
    /**
     * One category's areas, keyed and iterated in ascending area-name order because the map is a
     * TreeMap wherever this class creates it.
     */
    public static class Category
    {
        public SortedMap<String, Area> areas;           // By area name
    }

    /**
     * Per-area settings; only the calculation mode is stored, written as the area's "default"
     * attribute.
     */
    public static class Area
    {
        public dvArea.CalcMode calcMode;
    }

    private static final String xmlNamespace = null;        // single-file XML hierarchy -- no need for namespace

    /**
     * Shared by every instance and set only when load parses a real file successfully; it stays
     * null until then, so loadLast falls back to the default resource.
     */
    private static String lastFilePath = null;

    private Context context;
    /**
     * Replaced with a fresh TreeMap each time an area_types element is parsed, so a successful
     * load discards whatever was held before.
     */
    private SortedMap<String, Category> categories;


    //////////////////////////////////////////////////////////////////////////////
    // Public interface
    //////////////////////////////////////////////////////////////////////////////
    public AreaTypeStore (Context context, String filePath)
    {
        this.context = context;
        // The context must be assigned before load, because the default-resource fallback needs it
        // to reach the resources.
        load(filePath);
    }

    public static AreaTypeStore loadLast(Context context)
    {
        // If no file has loaded successfully yet, the null path makes load skip straight to the
        // default resource.
        String lastFile = lastFilePath;

        return new AreaTypeStore(context, lastFile);
    }

    // Returns true if parse succeeded, false if failed
    private boolean parseDocument(XmlPullParser parser)
    {
        // A new reader per parse, so its currentCategory state never carries over from an earlier
        // document.
        XmlReader reader = new XmlReader();
        return reader.parse(parser);
    }

    /**
     * Writes categories and their areas in the maps' sorted key order; the caller owns the stream
     * and closes it, as save does.
     */
    private void writeXml(OutputStream out, String encoding) throws IOException, XmlPullParserException
    {
        XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
        serializer.setOutput(out, encoding);
        serializer.startDocument(encoding, null);

        serializer.startTag(xmlNamespace, "area_types");

        for (Map.Entry<String, Category> category : categories.entrySet()) {
            serializer.startTag(xmlNamespace, "category");
            serializer.attribute(xmlNamespace, "name", category.getKey());

            for (Map.Entry<String, Area> area : category.getValue().areas.entrySet()) {
                serializer.startTag(xmlNamespace, "area");
                serializer.attribute(xmlNamespace, "name", area.getKey());
                // The mode is stored as its enum ordinal, so a mode's position in the enum
                // determines the digit written; reading maps only "0" to "3" back to modes.
                serializer.attribute(xmlNamespace, "default", Integer.toString(area.getValue().calcMode.ordinal()));
                serializer.endTag(xmlNamespace, "area");
            }

            serializer.endTag(xmlNamespace, "category");
        }

        serializer.endTag(xmlNamespace, "area_types");
        serializer.endDocument();
    }

    public boolean addArea(String category, String areaName, dvArea.CalcMode calcMode)
    {
        // Creating the category first guarantees that catObj below is non-null, so adding to a new
        // category works in one call.
        addCategory(category);

        boolean bAdded = false;
        Category catObj = categories.get((category));
        if (catObj != null) {
            Area a = new Area();
            a.calcMode = calcMode;
            // An existing area of the same name is overwritten with the new mode, yet the method
            // reports false because put returned the previous entry.
            Area prev = catObj.areas.put(areaName, a);
            if (prev == null)
                bAdded = true;
        }

        return bAdded;
    }

    public boolean addCategory(String category)
    {
        boolean bAdded = false;

        if (categories.get(category) == null) {     // don't add duplicate

            Category cat = new Category();
            cat.areas = new TreeMap<>();
            categories.put(category, cat);
            bAdded = true;
        }

        return bAdded;
    }

    /**
     * Searches categories in ascending name order and returns the first match, so a name present
     * in two categories takes the mode from the alphabetically first one; returns null when no
     * category has it.
     */
    public dvArea.CalcMode getCalcMode(String areaName)
    {

        dvArea.CalcMode calcMode = null;

        if (categories != null && categories.entrySet() != null) {
            for (Map.Entry<String, Category> category : categories.entrySet()) {
                if (category != null && category.getValue() != null && category.getValue().areas != null) {
                    Area a = category.getValue().areas.get(areaName);
                    if (a != null) {
                        calcMode = a.calcMode;
                        break;
                    }
                }
            }
        }

        return calcMode;
    }

    public SortedMap<String, Category> getCategories()
    {
        return categories;
    }

    public String getCategoryForArea(String areaName)
    {

        // Returned unchanged when several categories exist and none contains the area.
        String parentCategory = "";

        if (categories != null && categories.entrySet() != null) {
            // With a single category, every area belongs to it
            if (categories.keySet().size() == 1) {
                parentCategory = categories.keySet().toArray()[0].toString();
            } else {
                for (Map.Entry<String, Category> category : categories.entrySet()) {
                    if (category != null && category.getValue() != null && category.getValue().areas != null) {
                        for (Map.Entry<String, Area> area : category.getValue().areas.entrySet()) {
                            // compareTo equal to zero is an exact, case-sensitive match on the
                            // area name.
                            if ((area.getKey()).compareTo(areaName) == 0) {
                                return category.getKey();
                            }
                        }
                    }
                }
            }
        }

        return parentCategory;
    }

    /**
     * Maps "first floor" through "seventh floor", in any letter case, to 1 through 7; any other
     * text, such as "Eighth Floor" or "Basement", yields 1.
     */
    public static int parseFloorNumber(String floorNameWithNumber)
    {
        // parse the text of the string for the floor name
        String floorName = floorNameWithNumber.toLowerCase();
        // Starting at 1 makes the first-floor branch and the unmatched case give the same result.
        int floorNumber = 1;
        if ("first floor".equals(floorName))
            floorNumber = 1;
        else if ("second floor".equals(floorName))
            floorNumber = 2;
        else if ("third floor".equals(floorName))
            floorNumber = 3;
        else if ("fourth floor".equals(floorName))
            floorNumber = 4;
        else if ("fifth floor".equals(floorName))
            floorNumber = 5;
        else if ("sixth floor".equals(floorName))
            floorNumber = 6;
        else if ("seventh floor".equals(floorName))
            floorNumber = 7;

        return floorNumber;
    }

    /**
     * Sets useDefaultScheme to false only when the file exists, is readable and parses fully; an
     * exception or a false result from the parse leaves it true.
     */
    public void load(String filePath)
    {
        boolean useDefaultScheme = true;

        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists() && file.canRead()) {
                try {
                    InputStream in = new FileInputStream(file);

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    // A null encoding lets the parser detect the encoding from the document
                    // itself.
                    parser.setInput(in, null);
                    useDefaultScheme = !parseDocument(parser);
                } catch (XmlPullParserException e) {
                    Log.e("Xml", e.toString());
                } catch (IOException e) {
                    Log.e("Xml", e.toString());
                }
            } // else try to load the default
        }

        if (useDefaultScheme) {
            // If we couldn't read our last scheme, load the default
            XmlResourceParser resParser = context.getResources().getXml(KeyboardLayouts.default_area_types);
            // The bundled resource is the last fallback, so failing to parse it is treated as
            // unrecoverable and thrown rather than logged.
            if (!parseDocument(resParser))
                throw new RuntimeException("Failed to parse default area types file");
        } else {
            // Only a successfully parsed file path is remembered; a fallback load leaves the
            // previous lastFilePath in place.
            lastFilePath = filePath;
        }
    }

    /**
     * Returns false when either the category or the area is absent; the category itself is kept
     * even after its last area is removed.
     */
    public boolean removeArea(String category, String areaName)
    {
        boolean bRemoved = false;
        Category catObj = categories.get((category));
        if (catObj != null) {
            if (catObj.areas.remove(areaName) != null)
                bRemoved = true;
        }

        return bRemoved;
    }

    /**
     * Drops the category together with all its areas.
     */
    public boolean removeCategory(String category)
    {
        boolean bRemoved = false;

        if (categories.remove(category) != null)
            bRemoved = true;

        return bRemoved;
    }

    /**
     * Errors are logged rather than thrown, and a file that exists but cannot be written is
     * skipped without writing, so callers get no signal that nothing was saved.
     */
    public void save(String filePath)
    {
        try {
            File file = new File(filePath);
            // Creating the file first lets canWrite below test a real file on the first save to a
            // new path.
            if (!file.exists())
                file.createNewFile();
            if (file.exists() && file.canWrite()) {
                OutputStream out = new FileOutputStream(file);
                try {
                    writeXml(out, "UTF-8");
                } finally {
                    out.close();
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("Xml", e.toString());
        } catch (IOException e) {
            Log.e("Xml", e.toString());
        }
    }


    /**
     * Recursive-descent reader: parse expects the root area_types element, readAreaTypes reads
     * category children, and readCategory reads area children. Each level consumes its own end
     * tag, so the END_TAG seen by the level above is that level's closing tag.
     */
    private class XmlReader
    {
        /**
         * Set by readCategory before any of its areas are read and cleared afterwards; readArea
         * depends on it being non-null.
         */
        Category currentCategory;

        private void readArea(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            Area area = new Area();
            String areaName = parser.getAttributeValue(xmlNamespace, "name");
            String areaDefault = parser.getAttributeValue(xmlNamespace, "default");
            // A missing default aborts the whole parse, which sends load to its fallback.
            if (areaDefault == null)
                throw new IOException("Missing default attribute in area " + areaName);

            // Any digit other than 0 to 3, for example "7", leaves the mode as LIVING.
            area.calcMode = dvArea.CalcMode.LIVING;
            if (areaDefault.equals("0"))
                area.calcMode = dvArea.CalcMode.LIVING;
            else if (areaDefault.equals("1"))
                area.calcMode = dvArea.CalcMode.NON_LIVING;
            else if (areaDefault.equals("2"))
                area.calcMode = dvArea.CalcMode.SUBTRACT;
            else if (areaDefault.equals("3"))
                area.calcMode = dvArea.CalcMode.NO_CALC;

            // An area must be empty: even whitespace between its start and end tags produces a
            // TEXT event and fails the parse.
            int eventType = parser.next();
            if (XmlPullParser.END_TAG != eventType) {
                throw new IOException("Unexpected XML parser event in area: " + parser.TYPES[eventType]);
            }

            // Areas are put into the category as they are read; a repeated area name inside a
            // category keeps only the last one.
            currentCategory.areas.put(areaName, area);
        }

        private void readAreaTypes(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            // Replacing the outer map here is what clears data left over from an earlier load or a
            // failed partial parse.
            categories = new TreeMap<>();

            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("category"))
                        readCategory(parser);
                    else {
                        throw new IOException("Unexpected XML tag " + parser.getName());
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (!parser.isWhitespace()) {
                        throw new IOException("Unexpected text in area_types: " + parser.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Because readCategory consumes each category's end tag, the END_TAG reached
                    // here is the one closing area_types.
                    break;
                } else {
                    throw new IOException("Unexpected XML parser event in area_types: " + parser.TYPES[eventType]);
                }
            }

        }

        /**
         * Non-whitespace text or any tag other than area inside a category aborts the parse, and
         * so does any event other than a start tag, text or end tag.
         */
        private void readCategory(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            currentCategory = new Category();
            String categoryName = parser.getAttributeValue(xmlNamespace, "name");
            currentCategory.areas = new TreeMap<>();

            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("area"))
                        readArea(parser);
                    else {
                        throw new IOException("Unexpected XML tag " + parser.getName());
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (!parser.isWhitespace()) {
                        throw new IOException("Unexpected text in category: " + parser.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    break;
                } else {
                    throw new IOException("Unexpected XML parser event in category: " + parser.TYPES[eventType]);
                }
            }

            // Record this category
            categories.put(categoryName, currentCategory);
            // Cleared so that readArea is only ever used inside a category.
            currentCategory = null;
        }

        /**
         * Returns false, after logging, on any structural or parser error; categories may then be
         * partly filled until the next parse replaces them.
         */
        public boolean parse(XmlPullParser parser)
        {
            try {
                int eventType = parser.getEventType();
                // The parser must still be at the start of the document, so a parser that has
                // already been advanced is rejected.
                if (eventType != XmlPullParser.START_DOCUMENT) {
                    throw new IOException("Unexpected XML parser event " + parser.TYPES[eventType]);
                }

                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("area_types")) {
                            readAreaTypes(parser);
                        } else {
                            throw new IOException("Unexpected XML tag " + parser.getName());
                        }
                    } else if (eventType != XmlPullParser.START_DOCUMENT) {
                        throw new IOException("Unexpected XML parser event " + parser.TYPES[eventType]);
                    }
                }

            } catch (XmlPullParserException e) {
                Log.e("Xml", e.toString());
                return false;
            } catch (IOException e) {
                Log.e("Xml", e.toString());
                return false;
            }

            return true;
        }

    }

}
