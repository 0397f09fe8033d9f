/*
 * Reads the features XML file into a map keyed by feature name, keeping only the level entries
 * marked for Android. Results sit in a static cache shared by every instance, so the file is read
 * once until clearCache empties it, and the caller gets that cached map itself. Any read or parse
 * failure is wrapped in ParserException.
 */
package com.elvobex.totalmobile.features;

import android.content.Context;

import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeatureLevelsParser {
    private String filePath;

    /**
     * An empty map counts as not loaded, so a file with no FEATURE elements is read again on every
     * call.
     */
    private static HashMap<String, FeatureInfo> featureCache = new HashMap<String, FeatureInfo>();

    public FeatureLevelsParser(Context context) {
        // The directory string is joined straight to the file name, so it has to end in a
        // separator.
        this.filePath = FilePaths.getDirectory(PathType.FeaturesDirectory) + "featurelevels.xml";
    }

    /**
     * Empties the same map object instead of replacing it, so a map that parse returned earlier,
     * and that a caller still holds, also becomes empty.
     */
    public static void clearCache() {
        if (featureCache == null) {
            featureCache = new HashMap<String, FeatureInfo>();
        } else {
            featureCache.clear();
        }
    }

    public HashMap<String, FeatureInfo> parse() throws ParserException {
        BufferedInputStream bufferedInputStream = null;
        try {
            if (featureCache == null || featureCache.isEmpty()) {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(filePath), 8192);
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(bufferedInputStream);
                Element documentElement = document.getDocumentElement();
                // Matches FEATURE elements at any depth, not only direct children of the root.
                NodeList featureNodes = documentElement.getElementsByTagName("FEATURE");
                for (int i = 0; i < featureNodes.getLength(); i++) {
                    Node featureNode = featureNodes.item(i);
                    if (featureNode.getNodeName().equalsIgnoreCase("FEATURE")) {
                        NamedNodeMap featureAttrs = featureNode.getAttributes();
                        String name = XmlUtil.getAttribute(featureAttrs, "NAME");
                        String message = XmlUtil.getAttribute(featureAttrs, "MESSAGE");
                        FeatureInfo featureInfo = new FeatureInfo(name, message);
                        if (featureNode.hasChildNodes()) {
                            NodeList childNodes = featureNode.getChildNodes();
                            for (int j = 0; j < childNodes.getLength(); j++) {
                                Node childNode = childNodes.item(j);
                                // Only direct children named exactly LEVEL are read, while the OS
                                // check below ignores case, so Android and ANDROID both pass.
                                if (LangUtils.stringsEqual("LEVEL", childNode.getNodeName())) {
                                    NamedNodeMap levelAttrs = childNode.getAttributes();
                                    String os = XmlUtil.getAttribute(levelAttrs, "OS");
                                    if (LangUtils.stringsEqualIgnoreCase(os, "Android")) {
                                        String desc = XmlUtil.getAttribute(levelAttrs, "DESC");
                                        // The whole text body of the element, whitespace included,
                                        // becomes the upgrade value that is later compared with
                                        // stored upgrades.
                                        String value = childNode.getTextContent();
                                        FeatureInfo.FeatureLevel featureLevel = new FeatureInfo.FeatureLevel(desc, os, value);
                                        featureInfo.addLevel(featureLevel);
                                    }
                                }
                            }
                        }
                        // A later FEATURE with the same NAME replaces the earlier entry.
                        featureCache.put(featureInfo.getName(), featureInfo);
                    }
                }
            }
        } catch (Throwable th) {
            // Entries put before a failure stay cached, so the next call finds a non-empty map and
            // returns them without reading the file.
            throw new ParserException("FeatureLevelsParser.parse", th);
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (Throwable th) {
                }
            }
        }
        return featureCache;
    }
}
