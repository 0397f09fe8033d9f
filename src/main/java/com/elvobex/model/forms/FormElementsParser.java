/*
 * Streams a FormElements XML file through SAX and builds one ElementDefinition per FormElement,
 * returned in a map keyed by GUID. The parser calls startElement and endElement on this instance.
 * A FormElement start creates currentElement, a Property either sets a value on that element or,
 * inside a Field, is collected into fieldValues, and a Field end attaches the collected values to
 * the field it created. The element is stored only when its FormElement closes. Because
 * currentElement, inField, fieldName and fieldValues live on the instance, one instance must not
 * run two parses at once.
 */
package com.elvobex.model.forms;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.ElementDefinition.ElementField;
import com.elvobex.model.FormElementType.ElementType;
import com.elvobex.xml.ParserException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;

/**
 * XML Parser for parsing FormElements XML file
 */
public class FormElementsParser extends HandlerBase
{
    /**
     * Static map from file path to parsed definitions, checked by parse before the file is opened.
     */
    private static Map<String, Map<String, ElementDefinition>> formCache = new HashMap<String, Map<String, ElementDefinition>>();

    private static final TaggedLogger logger = TaggedLogger.forTag("FormElementsXmlParser");

    private static Pattern leadTrailPattern = Pattern.compile(":$|^:");

    /**
     * Copies every entry of from into out; a key already present in out is overwritten by the
     * value from from.
     */
    public static void putAll(Map<String, ElementDefinition> out, Map<String, ElementDefinition> from)
    {
        for (Map.Entry<String, ElementDefinition> it : from.entrySet())
        {
            out.put(it.getKey(), it.getValue());
        }
    }

    // Stores the path of the FormElements XML
    private String path;

    // Stores the parsed ElementDefinitions, keyed by element GUID
    private Map<String, ElementDefinition> elementsByGuid;

    private ElementDefinition currentElement;

    /**
     * While false, a path found in formCache is served from the cache without reading the file.
     */
    private boolean forceReload = false;

    /**
     * True between a Field start and end tag, so Property elements go into fieldValues instead of
     * onto the element.
     */
    private boolean inField = false;
    private String fieldName = null;
    /**
     * Reused for every Field and cleared when each Field starts, so values from one field never
     * carry into the next.
     */
    private Map<String, String> fieldValues = new HashMap<String, String>();

    public FormElementsParser(String path)
    {
        this.path = path;
    }

    private void startField(ElementDefinition elem, AttributeList attrs)
    {
        inField = true;
        fieldValues.clear();
        fieldName = attrs.getValue("Name");
        // A Field tag without a Field attribute gets null from getValue, and toUpperCase then
        // throws; parse wraps that in ParserException. Field names are stored upper-cased.
        String field = attrs.getValue("Field").toUpperCase();
        elem.createField(fieldName, field);
    }

    private void endField(ElementDefinition elem)
    {
        // Looks up the field by the fieldName saved in startField; a Field nested inside another
        // Field would have overwritten that name.
        ElementField field = elem.findField(fieldName);
        field.addAttributes(fieldValues);
        inField = false;
    }

    private void readFormElementAttributes(ElementDefinition elem, AttributeList attrs)
    {
        elem.setName(attrs.getValue("GUID"));
        elem.setElementType(ElementType.fromString(attrs.getValue("Type")));
        elem.prepare(attrs.getValue("QLVersion"));
    }

    private void readProperty(ElementDefinition elem, AttributeList attrs)
    {
        String property = attrs.getValue("Name");
        String value = attrs.getValue("Value");
        // Properties before a Field opens or after it closes belong to the element itself.
        if (!inField)
        {
            elem.setValue(property, value);
        }
        else
        {
            fieldValues.put(property, value);
        }
    }

    /**
     * Opens and parses the FormElements file.
     *
     * @return A mapping of ElementDefinitions, keyed by element GUID
     * @throws ParserException
     */
    public Map<String, ElementDefinition> parse() throws ParserException
    {
        if (formCache.containsKey(path) && !forceReload)
        {
            return formCache.get(path);
        }
        BufferedInputStream bIStream = null;
        try
        {
            // Each parse starts with a fresh map presized for about 800 elements, so results from
            // an earlier parse on this instance are not mixed in.
            elementsByGuid = new HashMap<String, ElementDefinition>(800);
            bIStream = new BufferedInputStream(new FileInputStream(path), 16384);
            // SAX parsing is synchronous: every callback has run by the time this returns, so
            // elementsByGuid is complete.
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(bIStream), this);

            return elementsByGuid;
        }
        catch (Throwable ex)
        {
            logger.errorWithThrowable("parse", ex.getLocalizedMessage(), ex);
            throw new ParserException("FormElementsXmlParser.parse", ex);
        }
        finally
        {
            if (bIStream != null)
            {
                try { bIStream.close(); } catch (Throwable ex) { }
            }
        }
    }

    @Override
    public void endElement(String name)
    {
        if (name.equalsIgnoreCase("FormElement"))
        {
            // A later FormElement with the same GUID replaces the earlier one in the map.
            elementsByGuid.put(currentElement.getName(), currentElement);
        }
        else if (name.equalsIgnoreCase("Field"))
        {
            endField(currentElement);
        }
    }

    @Override
    public void startElement(String name, AttributeList attrs)
    {
        // Tag names are matched case-insensitively. A Property or Field seen before any
        // FormElement would act on a null currentElement.
        if (name.equalsIgnoreCase("FormElement"))
        {
            currentElement = new ElementDefinition();
            readFormElementAttributes(currentElement, attrs);
        }
        else if (name.equalsIgnoreCase("Property"))
        {
            readProperty(currentElement, attrs);
        }
        else if (name.equalsIgnoreCase("Field"))
        {
            startField(currentElement, attrs);
        }
    }
}
