/*
 * Reads form_toc.xml from the features directory into a list of Layout objects, one for each
 * LAYOUT element in document order. Each Layout's Android LEVEL children are attached to it. The
 * list is static and shared by all instances. Once it holds any layout, parse returns it without
 * opening the file again, and any failure is rethrown as a ParserException.
 */
package com.elvobex.model.forms;

import com.elvobex.model.Layout;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a list of Layout forms from an XML <code>form_toc</code> file.
 */
public class LayoutTocParser {
    /**
     * Shared across instances and serving as the cache; an empty list means the file has not been
     * loaded yet.
     */
    private static List<Layout> layouts = new ArrayList<>();
    /**
     * Computed when each instance is created, from the features directory plus the fixed file
     * name.
     */
    private String tocPath = FilePaths.getDirectory(PathType.FeaturesDirectory) + "form_toc.xml";

    public List<Layout> parse() throws ParserException {
        BufferedInputStream stream = null;
        try {
            // A file with no LAYOUT elements leaves the list empty, so such a file is read again
            // on every call.
            if (layouts != null && !layouts.isEmpty()) return layouts;

            stream = new BufferedInputStream(new FileInputStream(tocPath), 8192);

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document document = builder.parse(stream);
            Element root = document.getDocumentElement();

            // Finds LAYOUT elements at any depth below the root, in document order, with an
            // exact-case tag match.
            NodeList layoutElements = root.getElementsByTagName("LAYOUT");
            for (int i = 0; i < layoutElements.getLength(); i++) {
                Node layoutNode = layoutElements.item(i);

                if (layoutNode.getNodeName().equalsIgnoreCase("LAYOUT")) {
                    NamedNodeMap attributes = layoutNode.getAttributes();

                    String layoutName = XmlUtil.getAttribute(attributes, "NAME");
                    String form = XmlUtil.getAttribute(attributes, "FORMCODE");
                    String size = XmlUtil.getAttribute(attributes, "FORMSIZE");
                    String owner = XmlUtil.getAttribute(attributes, "OWNER");
                    String region = XmlUtil.getAttribute(attributes, "REGION");
                    String layoutPath = XmlUtil.getAttribute(attributes, "PATH");
                    String messageTag = XmlUtil.getAttribute(attributes, "ID");
                    // The value held as security comes from the MESSAGE attribute, and messageTag
                    // comes from ID.
                    String security = XmlUtil.getAttribute(attributes, "MESSAGE");
                    // Defaults passed for absent values are false for INSPECTION, true for INDEXED
                    // and false for HASUNITS.
                    boolean inspection = XmlUtil.parseBoolean(XmlUtil.getAttribute(attributes, "INSPECTION"), false);
                    boolean indexed = XmlUtil.parseBoolean(XmlUtil.getAttribute(attributes, "INDEXED"), true);
                    boolean hasUnits = XmlUtil.parseBoolean(XmlUtil.getAttribute(attributes, "HASUNITS"), false);

                    Layout l = new Layout(
                            layoutName, form, size, owner, region,
                            layoutPath, messageTag, security, inspection, hasUnits);
                    // The indexed flag is not a constructor argument, so it is set here after
                    // construction.
                    l.setIndexed(indexed);

                    // Nested levels
                    if (layoutNode.hasChildNodes()) {
                        NodeList levelNodes = layoutNode.getChildNodes();
                        for (int k = 0; k < levelNodes.getLength(); k++) {
                            Node levelNode = levelNodes.item(k);
                            /* Check to see if the child is a LEVEL element */
                            if (LangUtils.stringsEqual("LEVEL", levelNode.getNodeName())) {
                                String OS = XmlUtil.getAttribute(levelNode.getAttributes(), "OS");
                                // Ignore any OS that isn't Android
                                if (LangUtils.stringsEqualIgnoreCase(OS, "Android")) {
                                    String desc = XmlUtil.getAttribute(levelNode.getAttributes(), "DESC");
                                    // A level's path is the element's whole text content, not an
                                    // attribute.
                                    String path = levelNode.getTextContent();
                                    Layout.Level level = new Layout.Level(desc, OS, path);
                                    l.addLevel(level);
                                }
                            }
                        }
                    }

                    // Appends to the shared static list, which the next call returns.
                    layouts.add(l);
                }
            }

            return layouts;
        }
        catch (Throwable t) {
            throw new ParserException("LayoutTOCParser.parse", t);
        }
        finally {
            if (stream != null)
                try { stream.close(); } catch (Throwable t) { }
        }
    }
}
