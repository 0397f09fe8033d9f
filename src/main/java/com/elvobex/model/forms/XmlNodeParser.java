/*
 * Turns an XML file into an XMLNode tree through SAX callbacks on this instance. startElement
 * creates a node with its attributes, attaches it under currentNode and descends into it;
 * characters collect text into textBuffer; endElement stores that text on the node and climbs back
 * to its parent. The first element becomes rootNode. Finished trees can be cached per path in a
 * static map, and because the tree-building state lives on the instance, one instance handles one
 * parse at a time.
 */
package com.elvobex.model.forms;

import com.elvobex.xml.ParserException;
import com.elvobex.xml.XMLNode;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlNodeParser extends HandlerBase
{
    /**
     * Shared by all instances; a cache hit returns the very same XMLNode object to every caller.
     */
    private static Map<String, XMLNode> nodeCache = new HashMap<String, XMLNode>();

    private XMLNode rootNode;
    private XMLNode currentNode;
    private StringBuilder textBuffer;

    public XMLNode parse(String path) throws ParserException
    {
        return parseFile(path, true);
    }

    /**
     * Parses file and converts to XNode body.
     * @param filePath Input file
     * @param useCache <code>true</code> if cached nodes are actual.
     * @return File XNode body. Cache file body if caching is enabled.
     * @throws ParserException
     */
    public XMLNode parseFile(String filePath, boolean useCache) throws ParserException
    {
        XMLNode retNode = null;
        // With useCache false the cache is neither read nor written, so the file is always
        // re-parsed.
        if (useCache && nodeCache.containsKey(filePath))
        {
            return nodeCache.get(filePath);
        }
        BufferedInputStream bIStream = null;
        try
        {
            bIStream = new BufferedInputStream(new FileInputStream(filePath), 8192);
            // Reset so a reused instance builds a new tree instead of attaching to the previous
            // one.
            rootNode = null;
            currentNode = null;
            
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(bIStream), this);
            // A file that produced no root element is never cached.
            if(useCache && rootNode != null)
            {
                nodeCache.put(filePath, rootNode);
            }
            retNode = rootNode;
        }
        catch (Throwable ex)
        {
            throw new ParserException("MiniDomXmlParser.parse", ex);
        }
        finally
        {
            if (bIStream != null)
            {
                try { bIStream.close(); } catch (Throwable ex) { }
            }
        }
        return retNode;
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // SAX may deliver one text run in several calls, so the pieces are appended.
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();
    }

    @Override
    public void endElement(String name)
    {
        // The buffer is reset at every start and end tag, so an element keeps only the text after
        // its last child. For example, <a>x<b>y</b>z</a> gives b the value "y" and a the value
        // "z".
        currentNode.setValue(textBuffer.toString());
        currentNode = currentNode.getParent();
        textBuffer = new StringBuilder();
    }

    @Override
    public void startDocument()
    {
        // Creates the buffer before any characters callback can append to it.
        textBuffer = new StringBuilder();
    }

    @Override
    public void startElement(String name, AttributeList attrs)
    {
        XMLNode node = new XMLNode(name);
        for (int i = 0; i < attrs.getLength(); i++)
        {
            node.setAttribute(attrs.getName(i), attrs.getValue(i));
        }
        if (currentNode != null)
        {
            currentNode.insertChild(node, false); 
        }
        currentNode = node;
        if (rootNode == null)
        {
            rootNode = currentNode;
        }
        textBuffer = new StringBuilder();
    }
}
