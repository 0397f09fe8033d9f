/*
 * ModelNode ties one XMLNode to the IDefinition that describes it and forms a tree through
 * addChild, which also records the parent. A node's name comes from the caption field named by its
 * definition's CaptionValueRef, falling back to the DESCRIPTION attribute, and getFullPath joins
 * the ancestors' names with ':'. setXmlValue writes a child element, which findXmlValue reads
 * back, whereas getXmlValue reads an attribute. Static helpers turn raw underscore names into
 * capitalized words.
 */
package com.elvobex.model;

import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one XMLNode with its IDefinition. Children are held strongly and the parent only through a
 * WeakReference, so a child does not by itself keep its parent reachable.
 */
public class ModelNode implements ModelItem {
    /**
     * findXmlValue returns this null when the child element is missing.
     */
    public static final String EMPTY_VALUE = null;
    /**
     * Top-level groups have no PARENT.
     */
    public static final String ROOT_PARENT_GUID = null;
    private XMLNode xmlNode;
    private IDefinition definition;
    private List<ModelItem> children;

    private WeakReference<ModelNode> parentRef;

    /**
     * Children start empty, and parentRef stays null until another node adopts this one through
     * addChild.
     */
    protected ModelNode(XMLNode block, IDefinition definition) {
        this.xmlNode = block;
        this.definition = definition;
        this.children = new ArrayList<>();
    }

    @Deprecated
    public static String getGroupName(int grouping) {
        String result = "";

        // A grouping below 1 returns "" without touching the active TotalXML.
        if (grouping < 1) {
            return "";
        }

        Groups groups = TotalXML.getActiveInstance().getGroups();

        Definition def = groups.getGroup(grouping);
        if (def != null) {
            String name = def.getAttribute(Definition.KEY_CAPTION_VALUE_REF);
            if (!LangUtils.isEmpty(name)) {
                if (name.startsWith("GROUP.")) {
                    // substring(6) drops the six-character "GROUP." prefix, so "GROUP.BEDROOM"
                    // gives "BEDROOM".
                    name = name.substring(6);
                }
                result = name;
            }
        }
        return result;
    }

    /**
     * For example, "LIVING_ROOM" becomes "Living Room".
     */
    public static String formatName(String rawName) {
        String word = rawName.replace('_', ' ');
        return capitalizeWords(word);
    }

    public static String capitalizeWords(String line) {
        // Only an exact, case-sensitive "ADU" is kept as is; without this it would become "Adu".
        if (LangUtils.stringsEqual(line, "ADU")) {
            // ADU stays as is
            return line;
        }

        StringBuilder result = new StringBuilder();
        char[] chars = line.toCharArray();
        boolean doUpper = true;
        for (char ch : chars) {
            if (doUpper) {
                ch = Character.toUpperCase(ch);
            } else {
                ch = Character.toLowerCase(ch);
            }
            result.append(ch);
            final String PUNCT = " '-/";
            // Whether the next character is uppercased depends on the one just written: after a
            // space, apostrophe, hyphen or slash it is uppercased, otherwise lowercased, so
            // "o'neil-smith" becomes "O'Neil-Smith".
            doUpper = PUNCT.indexOf(ch) >= 0;
        }

        return result.toString();
    }

    @Override
    public boolean isCategoryOne() {
        return matchesPath("a9f98354-70fa-4e87-8d3f-43f6d4d2fb31");
    }

    @Override
    public boolean isCategoryTwo() {
        return matchesPath("f6201a44-8979-4674-83f5-db104354f215");
    }

    @Override
    public ModelItem clone() {
        // NOTE: shallow copy
        ModelNode result = new ModelNode(xmlNode, definition);
        for (ModelItem child : children) {
            // The cast requires every child to be a ModelNode.
            result.addChild((ModelNode) child);
        }
        return result;
    }

    @Override
    public String getFullPath() {
        // Under "Building" and "Unit 1", a node named "Kitchen" gives "Building:Unit 1:Kitchen";
        // an ancestor with an empty name adds no segment, and the chain ends where a parent has
        // been collected.
        String result = getName();
        if (parentRef != null && parentRef.get() != null) {
            if (LangUtils.isEmpty(result)) {
                result = parentRef.get().getFullPath();
            } else {
                result = parentRef.get().getFullPath() + ":" + result;
            }
        }

        return result;
    }

    @Override
    public IDefinition getDefinition() {
        return definition;
    }

    @Override
    @Deprecated
    public String getNumber() {
        return xmlNode.getAttribute("NUM");
    }

    @Override
    public List<ModelItem> getChildren() {
        return children;
    }

    @Override
    public String getName() {

        // The active-instance checks let naming work when no TotalXML or layout is loaded.
        if (TotalXML.getActiveInstance() != null && TotalXML.getActiveInstance().getLayout() != null) {
            // category one has no name while the layout's inspection set is off
            if (LangUtils.stringsEqualIgnoreCase(definition.getPath(), "a9f98354-70fa-4e87-8d3f-43f6d4d2fb31") &&
                    !TotalXML.getActiveInstance().getLayout().isInspectionSet()) {
                return "";
            }
        }

        // the CaptionValueRef controls what field contains the default name (Caption)
        String captionRef = getDefinition().getAttribute("CaptionValueRef");
        if (!LangUtils.isEmpty(captionRef)) {
            String name = captionRef;
            if (name.startsWith("GROUP.")) {
                name = name.substring(6);
            }

            XMLNode captionNode = this.xmlNode.childNamed(name, false);
            if (captionNode != null) {
                String caption = captionNode.getValue();
                if (!LangUtils.isEmpty(caption)) {
                    // A caption such as "MASTER_BEDROOM" is returned as "Master Bedroom".
                    return formatName(caption);
                }
            }
        }

        // The DESCRIPTION attribute is returned unformatted.
        return xmlNode.getAttribute("DESCRIPTION");
    }

    @Override
    public boolean hasGuidType(boolean isBigType) {
        if (isBigType) {
            // With isBigType the instance GUID attribute is compared with a fixed value, ignoring
            // case; otherwise the definition path is compared with the identifier that
            // Definition.isCategoryThree uses.
            return LangUtils.stringsEqualIgnoreCase(getInstanceGuid(), "77836AF1-7431-4633-82C8-48EDB8F1EE12");
        }

        return matchesPath("4489f20f-a4c3-4539-9d87-e55eb5ec5e44");
    }

    @Override
    public void setXmlValue(String key, String val) {
        XMLNode child = xmlNode.childNamed(key, true);
        child.setValue(val);
    }

    @Override
    public String getXmlValue(String key) {
        return xmlNode.getAttribute(key);
    }

    @Override
    public String findXmlValue(String key) {
        XMLNode child = xmlNode.childNamed(key, false);
        if (null == child) {
            return EMPTY_VALUE;
        }

        return child.getValue();
    }

    @Override
    public String getInstanceGuid() {
        return xmlNode.getAttribute("INSTANCEGUID");
    }

    @Override
    public boolean matchesPath(String path) {
        // The comparison ignores case.
        return LangUtils.stringsEqualIgnoreCase(path, getDefinitionPath());
    }

    @Override
    public boolean containsRuleValue(String value) {
        if (definition == null || definition.getRules() == null || definition.getRules().isEmpty()) {
            return false;
        }

        // Every rule's value list is scanned, and the first case-insensitive match returns true.
        for (IDefinition.DefinitionRule rule : definition.getRules()) {
            if (rule.values == null || rule.values.isEmpty()) {
                continue;
            }

            for (String ruleValue : rule.values) {
                if (LangUtils.stringsEqualIgnoreCase(ruleValue, value)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * True for a building with no unit under it; units hidden in the menu count only with
     * includeHidden.
     */
    @Override
    public boolean hasNoUnits(boolean includeHidden) {
        // Only a node whose definition is category three can qualify; every other node returns
        // false, even with no children.
        if (definition == null || !definition.isCategoryThree()) {
            return false;
        }
        for (ModelItem child : getChildren()) {
            // Only category-one children count as units. With a single hidden unit,
            // hasNoUnits(false) returns true and hasNoUnits(true) returns false.
            if (child.isCategoryOne() && (includeHidden || !child.getDefinition().isHidden())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null argument is ignored. The parent reference is overwritten each time, so a node added
     * under two parents stays in both lists but reports only the later one.
     */
    protected void addChild(ModelNode arg) {
        if (arg == null) {
            return;
        }
        children.add(arg);
        arg.parentRef = new WeakReference<>(this);
    }

    /**
     * Only direct children are tested, not deeper descendants.
     */
    public List<ModelItem> findChildren(String path) {
        List<ModelItem> result = new ArrayList<>();

        List<ModelItem> nodes = getChildren();
        for (ModelItem item : nodes) {
            if (item.matchesPath(path)) {
                result.add(item);
            }
        }

        return result;
    }

    @Override
    public ModelNode getParent() {
        // Returns null when the node was never added to a parent or the parent has been
        // garbage-collected.
        if (parentRef != null) {
            return parentRef.get();
        }

        return null;
    }

    public String getDefinitionPath() {
        return getDefinition().getPath();
    }
}
