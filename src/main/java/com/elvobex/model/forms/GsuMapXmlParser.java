/*
 * Reads a mapping file whose root holds Map elements and builds a GSUMap keyed by the upper-cased
 * WTFIELD, with each entry pairing the upper-cased GSUFIELD with the VALUE as written. Results are
 * kept per file path in a static map, so a second load of the same path returns the same GSUMap
 * without reading the file. Any failure is rethrown as a ParserException, and nothing is cached
 * for it.
 */
package com.elvobex.model.forms;

import com.elvobex.model.GSUMap;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the GSUMap file and returns mappings from WT field names to GSU field names
 * and values.
 */
public class GsuMapXmlParser {

    private String filePath;

    /**
     * Shared by all instances and keyed by file path; nothing here removes entries.
     */
    private static Map<String, GSUMap> cache = new HashMap<>();

    public GsuMapXmlParser(String filePath) {
        this.filePath = filePath;
    }

    public synchronized GSUMap load() throws ParserException {
        if (cache.containsKey(filePath))
            return cache.get(filePath);

        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(filePath), 8192);

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document document = builder.parse(stream);
            Element root = document.getDocumentElement();

            GSUMap map = new GSUMap();
            NodeList children = root.getChildNodes();

            for (int idx = 0; idx < children.getLength(); idx++) {
                Node child = children.item(idx);
                // Only direct children of the root are read, and the element name matches in any
                // case.
                if (child.getNodeName().equalsIgnoreCase("Map")) {
                    NamedNodeMap attributes = child.getAttributes();
                    // Entries without a WTFIELD are skipped
                    if (LangUtils.isEmpty(XmlUtil.getAttribute(attributes, "WTFIELD")))
                        continue;
                    String wtField = XmlUtil.getAttribute(attributes, "WTFIELD").toUpperCase();

                    if (LangUtils.isEmpty(wtField))
                        continue;
                    // GSUFIELD is upper-cased like the key, but VALUE keeps its original case.
                    String gsuField = XmlUtil.getAttribute(attributes, "GSUFIELD").toUpperCase();
                    String value = XmlUtil.getAttribute(attributes, "VALUE");

                    // The mapping is keyed by the WTFIELD.
                    map.put(wtField, new GSUMap.NameValue(gsuField, value));
                }
            }


            // Cached only after every Map element is read, so a failed load is retried on the next
            // call.
            cache.put(filePath, map);
            return map;
        }
        catch (Throwable t) {
            throw new ParserException("GSUMapXmlParser.parse", t);
        }
        finally {
            if (stream != null)
                try { stream.close(); } catch (Throwable t) { }
        }
    }
}
