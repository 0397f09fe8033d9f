/*
 * Reads a mapping file whose root holds Map elements into a HashMap from upper-cased WTFIELD to
 * upper-cased PATH, ignoring every other attribute. The map is kept per file path in a static
 * cache, so a second parse of the same path returns the same map without reading the file. Any
 * failure is rethrown as a ParserException and leaves nothing cached.
 */
package com.elvobex.model.forms;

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
 * Parses the OrderMap file and returns mappings from WT field names to paths.
 */
public class OrderMapXmlParser {

    private String filePath;

    /**
     * Shared by all instances and keyed by file path; nothing here removes entries.
     */
    private static Map<String, Map<String, String>> cache = new HashMap<>();

    public OrderMapXmlParser(String filePath) {
        this.filePath = filePath;
    }

    public Map<String, String> parse() throws ParserException {
        if (cache.containsKey(filePath))
            return cache.get(filePath);

        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(filePath), 8192);

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document document = builder.parse(stream);
            Element root = document.getDocumentElement();

            Map<String, String> map = new HashMap<>();
            NodeList children = root.getChildNodes();
            for (int idx = 0; idx < children.getLength(); idx++) {
                Node child = children.item(idx);
                // Only direct children of the root are read, and the element name matches in any
                // case.
                if (child.getNodeName().equalsIgnoreCase("Map")) {
                    NamedNodeMap attributes = child.getAttributes();
                    // Only the WTFIELD and PATH attributes are read
                    String path = XmlUtil.getAttribute(attributes, "PATH").toUpperCase();
                    String wtField = XmlUtil.getAttribute(attributes, "WTFIELD").toUpperCase();
                    // Keys and values are both upper-cased, so a later duplicate replaces an
                    // earlier one: WTFIELD "abc" with PATH "x" followed by WTFIELD "ABC" with PATH
                    // "y" leaves "ABC" mapped to "Y".
                    map.put(wtField, path);
                }
            }

            // Cached only after every Map element is read, so a failed parse is retried on the
            // next call.
            cache.put(filePath, map);
            return map;
        }
        catch (Throwable t) {
            throw new ParserException("OrderMapXmlParser.parse", t);
        }
        finally {
            if (stream != null)
                try { stream.close(); } catch (Throwable t) { }
        }
    }
}
