package com.elvobex.model.forms;

import com.elvobex.xml.ParserException;
import com.elvobex.xml.XMLNode;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;

/**
 * The MajorFormXmlParser is a SAX-based XML parser which will only pick up the major form's
 * list of fields, which then allows us to build the DataDictionary and the fields list.
 *
 * The results of this parser are cached so that subsequent readers do not require a
 * full round of parsing.
 *
 * Only one feature may be parsed at a time, but subsequent requests for that same feature
 * will be served from cache, which will avoid processor-intensive parsing.
 */
public class MajorFormXmlParser extends HandlerBase {

    private String filePath;
    private boolean inFields = false;          // Flags whether we're in the fields section of the document
    private XMLNode root;
    private List<String> fieldNames;        // The list of field *NAMES* only, preserved in the order that they're on-screen
    private boolean forceReload = false;

    /**
     * Both caches are written together after a successful parse. So a path in fieldCache also has
     * its root in nodeCache.
     */
    private static Map<String, List<String>> fieldCache = new HashMap<>();
    private static Map<String, XMLNode> nodeCache = new HashMap<>();

    public MajorFormXmlParser(String path) {
        this.filePath = path;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public XMLNode getRoot() {
        return root;
    }

    /**
     * This fills fieldNames and root, either from the cache or by parsing. Both getters return
     * null until load() has run.
     */
    public synchronized void load() throws ParserException {
        if (fieldCache.containsKey(filePath) && !forceReload) {
            fieldNames = fieldCache.get(filePath);
            root = nodeCache.get(filePath);
            return;
        }

        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(filePath), 16384);
            root = new XMLNode("FORM");
            // The list starts with room for 600 names and is trimmed after parsing, because it
            // stays cached for the life of the process.
            fieldNames = new ArrayList<>(600);
            InputSource source = new InputSource(stream);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, this);
            ((ArrayList<String>) fieldNames).trimToSize();
            fieldCache.put(filePath, fieldNames);
            nodeCache.put(filePath, root);
        }
        catch (Throwable t) {
            throw new ParserException("MajorFormXmlParser.parse", t);
        }
        finally {
            if (stream != null)
                try { stream.close(); } catch (Throwable t) { }
        }
    }

    @Override
    public void endElement(String name) {
        // Closing any FIELDS element stops recording, even one nested inside another FIELDS.
        if (name.equalsIgnoreCase("FIELDS")) {
            inFields = false;
        }
    }

    @Override
    public void startElement(String name, AttributeList attributes) {
        // Only the attributes of FORM are copied onto root. Its name is matched ignoring case.
        if (name.equalsIgnoreCase("FORM")) {
            // add all attributes
            for (int i = 0; i < attributes.getLength(); i++) {
                root.setAttribute(attributes.getName(i), attributes.getValue(i));
            }
        }
        else if (name.equalsIgnoreCase("FIELDS")) {
            inFields = true;
        }
        else {
            // Every element that starts inside FIELDS is recorded by name, including nested
            // elements. Duplicates are kept in on-screen order.
            if (inFields) {
                fieldNames.add(name);
            }
        }
    }
}
