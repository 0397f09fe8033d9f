package com.elvobex.model.forms;

import com.elvobex.xml.ParserException;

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
 * The NewFieldDataFormXmlParser is a SAX-based XML parser which will only pick up the major form's
 * list of fields, which then allows us to build the DataDictionary and the fields list.
 *
 * The results of this parser are cached so that subsequent readers do not require a
 * full round of parsing.
 *
 * Only one feature may be parsed at a time, but subsequent requests for that same feature
 * will be served from cache, which will avoid processor-intensive parsing.
 */
public class NewFieldDataFormXmlParser extends HandlerBase {

    private String filePath;
    private boolean inFields = false;          // Flags whether we're in the fields section of the document
    private ArrayList<String> fieldNames; // The list of field *NAMES* only, preserved in the order that they're on-screen
    private boolean forceReload = false;

    /**
     * Static cache keyed by file path. Every caller receives the same cached list instance.
     */
    private static Map<String, List<String>> cache = new HashMap<>();

    public NewFieldDataFormXmlParser(String path) {
        this.filePath = path;
    }

    /**
     * The instance is the SAX handler itself, so inFields and fieldNames belong to one parse at a
     * time.
     */
    public synchronized List<String> parse() throws ParserException {
        if (cache.containsKey(filePath) && !forceReload)
            return cache.get(filePath);

        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(filePath), 16384);
            // The list starts with room for 400 names and is trimmed before it is cached.
            fieldNames = new ArrayList<>(400);
            InputSource source = new InputSource(stream);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, this);
            fieldNames.trimToSize();
            cache.put(filePath, fieldNames);
            return fieldNames;
        }
        catch (Throwable t) {
            throw new ParserException("NewFieldDataFormXmlParser.parse", t);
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
        // FORM gets no special handling here, unlike in MajorFormXmlParser. Only the FIELDS flag
        // matters.
        if (name.equalsIgnoreCase("FIELDS")) {
            inFields = true;
        }
        else {
            // Every element that starts inside FIELDS is recorded by name, including nested
            // elements. Duplicates are kept in order.
            if (inFields) {
                fieldNames.add(name);
            }
        }
    }
}
