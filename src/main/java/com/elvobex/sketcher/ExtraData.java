/*
 * Holds an XML element as a tree of name, attribute map, optional text and child elements, so
 * elements not otherwise modelled can be read and written back. readAttributes copies attributes
 * from an XmlPullParser, addChild builds the tree, findElement searches it, and writeElement emits
 * it recursively through an XmlSerializer. The static create helpers build elements with fixed
 * default attributes, passing coordinates through dvXML.scaleToGeometry before storing them as
 * strings.
 */
package com.elvobex.sketcher;

import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

// Element class used to capture unrecognized DataView elements
class ExtraData {
    public ExtraData(String name){
        this.name = name;
        this.attributes = new HashMap<String, String>();
        this.children = new Vector<ExtraData>();
    }

    public void putAttribute(String key, String value){
        attributes.put(key, value);
    }

    /**
     * Without clear, attributes of the same name are overwritten and all others are kept. The
     * parser must sit on a start tag for the attribute calls to return anything.
     */
    public void readAttributes(XmlPullParser parser, boolean clear){
        if(clear){
            clearAttributes();
        }
        for(int i=0;i < parser.getAttributeCount(); ++i){
            putAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
    }

    public void addChild(ExtraData child){
        children.add(child);
    }

    public void clearAttributes(){
        attributes.clear();
    }

    /**
     * Searches depth-first, testing the node itself before its children and ignoring case. It
     * stops at the first match and returns null when none is found.
     */
    public ExtraData findElement(String findName){
        ExtraData e = null;
        if(getName().equalsIgnoreCase(findName)){
            e = this;
        } else {
            for(int i=0;i < getChildCount() && e == null; ++i){
                e = getChild(i).findElement(findName);
            }
        }
        return e;
    }

    // Static helper functions to create custom ExtraData objects
    // These are only elements that we've seen come up that we know we want to maintain.
    public static ExtraData createArcHandle(float x, float y){
        // Only the location is scaled; Width is always the literal "1".
        ExtraData retval = new ExtraData("ArcHandle");
        retval.putAttribute("LocationX", Float.toString(dvXML.scaleToGeometry(x)));
        retval.putAttribute("LocationY", Float.toString(dvXML.scaleToGeometry(y)));
        retval.putAttribute("Width", "1");
        return retval;
    }

    public static ExtraData createFont(String size){
        ExtraData retval = new ExtraData("Font");
        retval.putAttribute("Family", "Verdana");
        retval.putAttribute("Size", size);
        retval.putAttribute("Bold", "False");
        retval.putAttribute("Italic", "False");
        retval.putAttribute("Underline", "False");
        retval.putAttribute("FontChanged", "False");
        retval.putAttribute("ColorChanged", "False");
        retval.putAttribute("Color", "ARGB(255,0,0,0)");
        return retval;
    }

    public static ExtraData createLabel(float x, float y, float xOffset, float yOffset){
        ExtraData retval = new ExtraData("Label");
        retval.putAttribute("Alignment", "Center");
        retval.putAttribute("ParentRotation", "0");
        retval.putAttribute("Rotation", "0");
        retval.putAttribute("RotationOverride", "False");
        retval.putAttribute("TackedTo", "00000000-0000-0000-0000-000000000000");
        retval.putAttribute("Visible", "True");
        retval.putAttribute("X", Float.toString(dvXML.scaleToGeometry(x)));
        retval.putAttribute("XOffset", Float.toString(dvXML.scaleToGeometry(xOffset)));
        retval.putAttribute("Y", Float.toString(dvXML.scaleToGeometry(y)));
        retval.putAttribute("YOffset", Float.toString(dvXML.scaleToGeometry(yOffset)));
        return retval;
    }

    public static ExtraData createTextLines(String text){
        ExtraData retval = new ExtraData("TextLines");
        retval.setText(text);
        return retval;
    }

    public int getChildCount(){
        return children.size();
    }

    /**
     * Returns null for an absent key as well as for a missing map.
     */
    public String getAttribute(String key){
        String retval = null;
        if(attributes != null){
            retval = attributes.get(key);
        }
        return retval;
    }

    /**
     * Returns the live map, so changes made by the caller affect this element.
     */
    public HashMap<String, String> getAttributes(){
        return attributes;
    }

    /**
     * An out-of-range index gives null rather than an exception.
     */
    public ExtraData getChild(int i){
        ExtraData retval = null;
        if(i >= 0 && i < children.size()){
            retval = children.get(i);
        }
        return retval;
    }

    public String getName(){
        return name;
    }

    public String getText(){
        return text;
    }

    public void removeAttribute(String key){
        attributes.remove(key);
    }

    public void clearChildren(){
        children.clear();
    }

    public void setName(String name){
        this.name = name;
    }

    public void setText(String text){
        this.text = text;
    }

    /**
     * The start tag is skipped when the element name is empty, when it equals the serializer's
     * currently open tag, or when both names match ustNamesPattern. In those cases the element's
     * attributes, text and children go into the tag already open. Children are written with an
     * empty pattern, so the pattern applies only at the top level.
     */
    public static void writeElement(ExtraData element, XmlSerializer serializer, String ustNamesPattern){
        if(element == null || serializer == null) return;
        boolean writeStartTag = true;
        String elementName = element.getName();
        String serializerName = serializer.getName();
        if(elementName.length() == 0 || elementName.equals(serializerName)){
            writeStartTag = false;
        } else if(ustNamesPattern != null && ustNamesPattern.length() > 0 && (elementName.matches(ustNamesPattern) && serializerName.matches(ustNamesPattern))){
            writeStartTag = false;
        }
        try {
            if (writeStartTag) {
                serializer.startTag(dvXML.noNamespace, element.getName());
            }
            // Attributes must come straight after the start tag, so they are written before text
            // and children. Their order follows HashMap iteration, not insertion order.
            HashMap<String, String> attribs = element.getAttributes();
            for (String key : attribs.keySet()) {
                serializer.attribute(dvXML.noNamespace, key, attribs.get(key));
            }
            if (element.getText() != null) {
                serializer.text(element.getText());
            }
            for (int i = 0; i < element.getChildCount(); ++i) {
                writeElement(element.getChild(i), serializer, "");
            }
            if (writeStartTag) {
                serializer.endTag(dvXML.noNamespace, element.getName());
            }
        } catch (Exception e){

        }
    }


    private String name;
    private String text;
    private HashMap<String, String> attributes;
    private Vector<ExtraData> children;
}
