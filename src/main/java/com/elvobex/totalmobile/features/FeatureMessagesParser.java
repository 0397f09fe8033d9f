/*
 * Reads the feature messages XML file into a map from message name to FeatureMessage, which
 * FeatureManager uses to turn a feature's message key into dialog text. It follows the same
 * static-cache pattern as the levels parser: the file is read only while the cache is empty, and
 * parse returns the cached map itself.
 */
package com.elvobex.totalmobile.features;

import android.content.Context;

import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;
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

public class FeatureMessagesParser {
    private String filePath;

    /**
     * An empty map counts as not loaded, so a file without MESSAGE elements is read again on each
     * call.
     */
    private static HashMap<String, FeatureMessage> messageCache = new HashMap<String, FeatureMessage>();

    public FeatureMessagesParser(Context context) {
        this.filePath = FilePaths.getDirectory(PathType.FeaturesDirectory) + "featuremessages.xml";
    }

    /**
     * Clears in place, so the map that FeatureManager keeps from parse is emptied too.
     */
    public static void clearCache() {
        if (messageCache == null) {
            messageCache = new HashMap<String, FeatureMessage>();
        } else {
            messageCache.clear();
        }
    }

    public Map<String, FeatureMessage> parse() throws ParserException {
        BufferedInputStream bufferedInputStream = null;
        try {
            if (messageCache == null || messageCache.isEmpty()) {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(filePath), 8192);
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(bufferedInputStream);
                Element documentElement = document.getDocumentElement();
				// Collects MESSAGE elements at any depth of the document.
				NodeList messageNodes = documentElement.getElementsByTagName("MESSAGE");
                for (int i = 0; i < messageNodes.getLength(); i++) {
                    Node messageNode = messageNodes.item(i);
                    if (messageNode.getNodeName().equalsIgnoreCase("MESSAGE")) {
                        NamedNodeMap messageAttrs = messageNode.getAttributes();
                        String name = XmlUtil.getAttribute(messageAttrs, "NAME");
                        String url = XmlUtil.getAttribute(messageAttrs, "URL");
                        // getTextContent keeps only text, so markup reaches the dialog only when
                        // it is written as CDATA or escaped text.
                        String content = messageNode.getTextContent();
						FeatureMessage featureMessage = new FeatureMessage(url, content);
                        // A duplicate NAME overwrites the earlier message.
                        messageCache.put(name, featureMessage);
                    }
                }
            }
        } catch (Throwable th) {
            // Messages put before a failure stay cached and are returned by the next call without
            // reading the file again.
            throw new ParserException("FeatureMessagesParser.parse", th);
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (Throwable th) {
                }
            }
        }
        return messageCache;
    }
}
