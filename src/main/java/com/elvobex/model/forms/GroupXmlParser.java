/*
 * Loads a group definition XML file into a GroupsList of Definition trees, and keeps the result
 * per file path in a static map so later parse calls for that path return the same list without
 * reading the file again. parse reads the whole document with DOM and hands each top-level Group
 * element to parseGroup. parseGroup builds a Definition from the element's attributes and recurses
 * through nested Section, Properties and Groups children. After each level's groups are collected,
 * resolveTemplates merges every group's named template sibling into it and then removes the hidden
 * template groups. At the top level only non-hidden groups reach the returned list, and any
 * failure is rethrown as a ParserException.
 */
package com.elvobex.model.forms;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Definition;
import com.elvobex.model.IDefinition;
import com.elvobex.model.GroupsList;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.ParserException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a group XML file to learn of the different groups, and the sections and properties of each.
 */
public class GroupXmlParser {

    private final static TaggedLogger log = TaggedLogger.forTag("GroupXMLParser");

    private String filePath;

    /**
     * Results keyed by file path and shared by every instance; nothing in this class removes an
     * entry, so a file is read at most once per process unless a parse fails.
     */
    private static Map<String, GroupsList> groupCache = new HashMap<>();

    /**
     * Stores the path that parse reads and also uses as its cache key.
     */
    public GroupXmlParser(String groupXmlFilePath, Map<String, String> pathReplacements) {
        this.filePath = groupXmlFilePath;
    }

    /**
     * Merges the template into the inheriting group (passed as parent), then follows the chain:
     * the next template is looked up by the current template's own Template name among the same
     * siblings. For example, X uses T1 and T1 uses T2, so T1 and then T2 are merged into X.
     * Recursion stops when a lookup yields no template.
     */
    private void applyTemplate(Definition template, Definition group, Definition parent) {
        if (template == null) {
           return;
        }

        // A hidden (template) group never receives a template
        if(parent.isHidden()) {
            return;
        }

        parent.merge(template);

         // Walk up the template chain.
         if (!LangUtils.isEmpty(parent.getGroupName()))
             applyTemplate((Definition) group.getChild(template.getGroupName()), group, parent);
    }


    /**
     * Returns null for an empty GUID so callers skip the element; the name falls back to the GUID,
     * and the GUID becomes the path.
     */
    private Definition parseGroup(Node groupNode) {
        // A Group with no GUID attribute makes getNamedItem return null and this line throw, which
        // ends the whole parse as a ParserException.
        String guid = groupNode.getAttributes().getNamedItem("GUID").getNodeValue();

        if ((guid == null) || (guid.length() == 0))
            return null;

        Definition group = new Definition();
        if (groupNode.getAttributes().getNamedItem("Name") != null) {
          group.setName(groupNode.getAttributes().getNamedItem("Name").getNodeValue());
        } else {
          group.setName(guid);
        }
        group.setPath(guid);
        if (log.isLoggable(Log.VERBOSE))
            log.verbose("processGroup: " + group.getName());

        // Only a case-insensitive "true" marks a template group; any other value, an empty value
        // or no attribute leaves it visible.
        Node hidden = groupNode.getAttributes().getNamedItem("IsTemplate");
        if ((hidden != null) && !LangUtils.isEmpty(hidden.getNodeValue())) {
            group.setHidden(LangUtils.stringsEqualIgnoreCase(hidden.getNodeValue(), "true"));
        } else {
            group.setHidden(false);
        }


        // Names a sibling group whose content is merged in later by resolveTemplates, not here.
        Node template = groupNode.getAttributes().getNamedItem("Template");
        if(template != null) {
            group.setGroupName(template.getNodeValue());
        }

        // Whitespace text and unknown elements fall through the name checks and are ignored.
        NodeList nodeList = groupNode.getChildNodes();
        if ((nodeList != null) && (nodeList.getLength() > 0)) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeName().equals("Section")) {
                    parseSection(group, node);
                } else if (node.getNodeName().equals("Properties")) {
                    parseProperties(node, group);
                } else if (node.getNodeName().equals("Groups")) {
                    parseGroups(node, group);
                }
            }
        }

        return group;
    }

    /**
     * Adds every Group child with a GUID to parent, then resolves templates among just these
     * siblings, so a template must sit at the same level as the groups that use it.
     */
    private void parseGroups(Node node, Definition parent) {
        if (log.isLoggable(Log.VERBOSE))
            log.verbose("processGroups: " + parent.getName());

        NodeList nodes = node.getChildNodes();
        for (int j = 0; j < nodes.getLength(); j++) {
            Node groupsNode = nodes.item(j);
            if (groupsNode.getNodeName().equals("Group")) {
                Definition group = parseGroup(groupsNode);
                if (group != null)
                    parent.addChild(group);
            }
        }
        // Runs only after all siblings are added, so a group may name a template that appears
        // later in the document.
        resolveTemplates(parent);
    }


    /**
     * Copies each Property element's Name and Value onto the group as an attribute; both
     * attributes must be present.
     */
    private void parseProperties(Node node, Definition parent) {
        NodeList nodes = node.getChildNodes();
        for (int j = 0; j < nodes.getLength(); j++) {
            Node nodeField = nodes.item(j);
            if (nodeField.getNodeName().equals("Property")) {
                String name = nodeField.getAttributes().getNamedItem("Name").getNodeValue();
                String value = nodeField.getAttributes().getNamedItem("Value").getNodeValue();
                parent.putAttribute(name, value);
            }
        }
    }

    /**
     * Builds one rule per Section from its Name and GUID. ContainerFor, when present, sets the
     * rule's identifier. FormElement GUIDs are appended in document order, and Property pairs
     * become rule attributes.
     */
    private void parseSection(Definition parent, Node node) {
        String sectionName = node.getAttributes().getNamedItem("Name").getNodeValue();
        String sectionGuid = node.getAttributes().getNamedItem("GUID").getNodeValue();

        IDefinition.DefinitionRule rule = new IDefinition.DefinitionRule(sectionName, sectionGuid);
        Node criteriaNode = node.getAttributes().getNamedItem("ValueRef");
        if (criteriaNode != null) {
            criteriaNode.getNodeValue();
        }

        Node containerForNode = node.getAttributes().getNamedItem("ContainerFor");
        if (containerForNode != null) {
            String containerFor = containerForNode.getNodeValue();
            rule.identifier = containerFor;
        }

        if (log.isLoggable(Log.VERBOSE))
            log.verbose("processSection: " + rule.key);

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node nodeRules = nodes.item(i);
            // read in rules
            if (nodeRules.getNodeName().equals("FormElements")) {
                NodeList fieldNodes = nodeRules.getChildNodes();
                for (int j = 0; j < fieldNodes.getLength(); j++) {
                    Node nodeField = fieldNodes.item(j);
                    if (nodeField.getNodeName().equals("FormElement")) {
                        // The FormElement's GUID, not a display name, is what the rule records.
                        String fieldName = nodeField.getAttributes().getNamedItem("GUID").getNodeValue();

                        rule.values.add(fieldName);
                    }
                }
            }
            else if (nodeRules.getNodeName().equals("Properties")) {
                NodeList fieldNodes = nodeRules.getChildNodes();
                for (int j = 0; j < fieldNodes.getLength(); j++) {
                    Node nodeField = fieldNodes.item(j);
                    if (nodeField.getNodeName().equals("Property")) {
                        String name = nodeField.getAttributes().getNamedItem("Name").getNodeValue();
                        String value = nodeField.getAttributes().getNamedItem("Value").getNodeValue();
                        rule.setAttribute(name, value);
                    }
                }
            }
        }

        parent.addRule(rule);
    }

    /**
     * Applies each child's template and only then drops the hidden templates; removing them first
     * would leave applyTemplate's sibling lookups empty.
     */
    private void resolveTemplates(Definition group) {
        if (log.isLoggable(Log.VERBOSE))
            log.verbose("processTemplates: " + group.getName());

        for (Object value : group.getChildMap().values()) {
            Definition child = (Definition) value;
            if (!LangUtils.isEmpty(child.getGroupName())) {
                applyTemplate((Definition) group.getChild(child.getGroupName()), group, child);
            }
        }

        // Remove nodes marked as templates
        group.removeHidden();
           }


    /**
     * Returns the cached list when present; otherwise parses, resolves templates and caches the
     * list of visible top-level groups.
     */
    public GroupsList parse() throws ParserException {
        BufferedInputStream stream = null;

        try {
           if (groupCache.containsKey(this.filePath))
               return groupCache.get(this.filePath);

            GroupsList groups = new GroupsList();
            stream = new BufferedInputStream(new FileInputStream(filePath), 8192);

            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document document = builder.parse(stream);
            Element root = document.getDocumentElement();

            NodeList nodes = root.getChildNodes();
            // A synthetic parent holding the top-level groups, so resolveTemplates can treat them
            // as siblings like any nested level.
            Definition rootGroup = new Definition();
            // Keeps the top-level groups in document order apart from rootGroup's child map.
            List<Definition> rootGroups = new ArrayList<>();

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);

                if (node.getNodeName().equals("Group")) {
                    Definition group = parseGroup(node);
                    if (group != null) {
                        rootGroups.add(group);
                        rootGroup.addChild(group);
                    }
                }
            }
            resolveTemplates(rootGroup);
            // Skips any group still marked hidden, so top-level templates never reach callers.
            for (Definition rootChild : rootGroups) {
                if (!rootChild.isHidden())
                    groups.add(rootChild);
            }
            // Only a successful parse is cached, so after a failure the next call reads the file
            // again.
            groupCache.put(filePath, groups);
            return groups;
        }
        catch (Throwable t) {
            throw new ParserException("GroupXmlParser", t);
        }
        finally {
            if (stream != null) {
                // Errors on close are ignored so they cannot hide the result or the original
                // exception.
                try { stream.close(); } catch (Throwable t) { }
            }
        }
    }
}
