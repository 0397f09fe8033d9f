/*
 * Reads a tab-mapping XML file into a DOM document and turns every "Tab" element under the root
 * into a DataFormMapping built from its Key, Text and Form attributes. Parsed documents are kept
 * in a static cache keyed by path, so later parse calls for the same path, from any instance, skip
 * the file and reuse the cached tree. Any failure, from opening the file to reading attributes, is
 * rethrown as a ParserException.
 */
package com.elvobex.model.forms;

import com.elvobex.model.DataFormMapping;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML which maps data forms with FormGroup files.
 */
public class DataFormMappingParser extends DefaultHandler
{
    /**
     * Shared by all instances and keyed by the exact path string; nothing in this class removes
     * entries, so once a path is cached, changes to that file on disk are not seen by later
     * parses.
     */
    private static Map<String, Document> documentCache = new HashMap<String, Document>();

    private String path;

    public DataFormMappingParser(String path)
    {
        super();
        this.path = path;
    }

    /**
     * Parses data form config xml file.
     * @return List of data form to form group mappings.
     * @throws ParserException
     */
    public List<DataFormMapping> parse() throws ParserException
    {
        BufferedInputStream bIStream = null;
        List<DataFormMapping> retList = new ArrayList<DataFormMapping>();
        try
        {
            Document doc = null;
            // On a cache hit no stream is opened, so bIStream stays null and the finally block has
            // nothing to close.
            if (documentCache.containsKey(path))
            {
                doc = documentCache.get(path);
            }
            else
            {
                bIStream = new BufferedInputStream(new FileInputStream(path), 8192);
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bIStream);
                documentCache.put(path, doc);
            }
            Element e = doc.getDocumentElement();
            // getElementsByTagName searches all descendants of the root in document order, so Tab
            // elements nested at any depth are included, not only direct children.
            NodeList tabsNodeList = e.getElementsByTagName("Tab");
            for (int ii = 0; ii < tabsNodeList.getLength(); ii++)
            {
                Node tempNode = tabsNodeList.item(ii);
                String nodeName = tempNode.getNodeName();
                if (nodeName.equalsIgnoreCase("Tab"))
                {
                    NamedNodeMap nodeAttributes = tempNode.getAttributes();
                    String key = XmlUtil.getAttribute(nodeAttributes, "Key");
                    String label = XmlUtil.getAttribute(nodeAttributes, "Text");
                    String formGroupPath = XmlUtil.getAttribute(nodeAttributes, "Form");
                    // A null or empty Form attribute yields an empty path rather than "Data/". For
                    // example, Form="Site.xml" becomes "Data/Site.xml".
                    if (formGroupPath != null && formGroupPath.length() > 0)
                    {
                        formGroupPath = "Data/" + formGroupPath;
                    }
                    else
                    {
                        formGroupPath = "";
                    }
                    DataFormMapping form = new DataFormMapping(key, label, formGroupPath);
                    retList.add(form);
                }
            }
        }
        catch (Throwable ex)
        {
            // Catching Throwable wraps every failure, including I/O and parser configuration
            // errors, in one exception type for callers.
            throw new ParserException("DataFormMappingXmlParser.parse", ex);
        }
        finally
        {
            if (bIStream != null)
            {
                // Close failures are ignored so they cannot replace the parse result or the
                // exception already being thrown.
                try { bIStream.close(); } catch (Throwable ex) { }
            }
        }
        return retList;
    }
}
