/*
 * Builds an XMLNode tree from XML input through SAX callbacks. parseFile opens a buffered stream
 * and hands it to parseStream, which resets state and lets the SAX parser call startElement,
 * characters and endElement on this same object. The fields current, root and text are shared by
 * those callbacks, so one instance can hold only one parse at a time. Any failure, whether I/O or
 * parsing, is wrapped in ParserException.
 */
package com.elvobex.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;

public class SaxXmlParser extends HandlerBase{
   private XMLNode current;
   private XMLNode root;
   private StringBuilder text;
  
   public SaxXmlParser(){
      
   }
   
   public XMLNode parseFile(File file) throws ParserException{
		BufferedInputStream bis = null;
		XMLNode doc = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file), 8192);
			doc = parseStream(bis);
		} catch (Throwable e){
			throw new ParserException("MiniDomXmlParser.parse", e);
		} finally {
			if (bis != null) {
				try { bis.close(); } catch (Throwable e) {}
			}
		}
		return doc;
	}
	
	public XMLNode parseStream(InputStream stream) throws ParserException{
		try {
			// Reinitialise all member variables
			root = null;
			current = null;

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities; ignore parsers that do not know these features
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Throwable e) {}
			try {
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Throwable e) {}
			SAXParser parser = factory.newSAXParser();
			
			InputSource is = new InputSource(stream);
			
			parser.parse(is, this);
		} catch(Throwable e) {
			throw new ParserException("MiniDomXmlParser.parse", e);
		}
		
		// root is the first element started, or null if the parser reported no element.
		return root;
	}
     
   @Override
   public void characters(char[] buffer, int start, int length) {
      // Text can arrive in several chunks for one element, so chunks are appended until the
      // element ends.
      text.append(buffer, start, length);
   }

   @Override
   public void endElement(String name) {
      // Because both startElement and endElement reset text, an element with children keeps only
      // the text after its last child as its value.
      current.setValue(text.toString());
      current = current.getParent();
      text = new StringBuilder();
   }

   @Override
   public void startDocument() {
      text = new StringBuilder();
   }

   @Override
   public void startElement(String name,  AttributeList atts){
      // Attributes are copied in parser order, and the child is attached without marking any node
      // dirty.
      XMLNode child = new XMLNode(name);
      for(int i=0; i < atts.getLength(); i++) {
         child.setAttribute(atts.getName(i), atts.getValue(i));
      }
      if(current != null) {
         current.insertChild(child, false);
      }
      current = child;
      if(root == null) {
         root = child;
      }
      text = new StringBuilder();
   }
}
