/*
 * Definition is one node of a definition tree, holding a path, a name, a hidden flag, a group
 * name, string attributes, child definitions keyed by path, and an ordered list of rules.
 * Boolean-style attributes are read by comparing the stored string with "true" while ignoring
 * case. The category tests compare the path with fixed identifiers, also ignoring case. Children
 * are registered with addChild, searched depth-first by findDescendant, filtered on their TopLevel
 * attribute, and pruned by removeHidden, while merge overlays another definition's rules, children
 * and attributes onto this one.
 */
package com.elvobex.model;

import com.elvobex.util.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Definition implements IDefinition {
    /**
     * These are keys into the attributes map: TopLevel and ProhibitDelete are read as booleans
     * through isAttributeTrue, and Subtype is compared with the TYPE_ values below.
     */
    public static String KEY_INCLUDE_IN_ROOM_COUNT = "IncludeInRoomCount";
    public static String KEY_TYPE = "Type";
    public static String KEY_SUBTYPE = "Subtype";
    public static String KEY_TOP_LEVEL = "TopLevel";
    public static String KEY_REQUIRED = "Required";
    public static String KEY_PROHIBIT_DELETE = "ProhibitDelete";
    public static String KEY_GROUP_NAME_FIELD = "GroupNameField";
    public static String KEY_CAPTION_VALUE_REF = "CaptionValueRef";

    /**
     * The isOther, isBathSubtype and isKitchenSubtype methods compare these values with the
     * Subtype attribute, ignoring case.
     */
    public static String TYPE_ROOM = "Room";
    public static String TYPE_BATH = "Bath";
    public static String TYPE_KITCHEN = "Kitchen";
    public static String TYPE_OTHER = "Other";

    private String path;
    private String name;
    private boolean hidden;
    private String groupName;

    private Map<String, String> attributes = new HashMap<>();
    /**
     * Children are keyed by the path the child had when it was added, so a second child with the
     * same path replaces the first.
     */
    private Map<String, IDefinition> childMap = new HashMap<>();
    /**
     * The list keeps its order, and merge inserts incoming rules ahead of the existing ones.
     */
    private List<DefinitionRule> rules = new ArrayList<>();

    public Definition() {
    }

    public void setHidden(boolean value) {
        hidden = value;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void putAttribute(String key, String val) {
        attributes.put(key, val);
    }

    @Override
    public boolean isCategoryOne() {
        return LangUtils.stringsEqualIgnoreCase(getPath(), "a9f98354-70fa-4e87-8d3f-43f6d4d2fb31");
    }

    @Override
    public boolean isCategoryTwo() {
        return LangUtils.stringsEqualIgnoreCase(getPath(), "f6201a44-8979-4674-83f5-db104354f215");
    }

    public void addChild(Definition arg) {
        // The key is read from the child at the time of the call, so setPath must come first; a
        // later path change leaves the entry under its old key.
        childMap.put(arg.getPath(), arg);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public boolean equals(Object o) {
        // Against a String this compares the path ignoring case, so a definition with path "abc"
        // equals "ABC"; against any other object only identity counts.
        if (!(o instanceof String)) {
            return this == o;
        }

        return LangUtils.stringsEqualIgnoreCase((String) o, getPath());
    }

    @Override
    public Map<String, IDefinition> getTopLevelChildren(boolean includeAllIfNoTopLevel) {
        // When there are no children, or the flag is true and no child is TopLevel, the live
        // childMap itself is returned, and changes to it alter this definition. Otherwise a new map
        // holds only the TopLevel children and may be empty.
        if (childMap == null || childMap.isEmpty()) {
            return childMap;
        }

        // keep only the top level children
        Map<String, IDefinition> result = new HashMap<>();
        // For example, with children A (TopLevel "true") and B (no TopLevel), the result is {A};
        // with B alone it is the live childMap when the flag is true, or an empty map when it is
        // false.
        for (Map.Entry<String, IDefinition> entry : childMap.entrySet()) {
            IDefinition item = entry.getValue();
            if (item.isAttributeTrue(KEY_TOP_LEVEL)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result.isEmpty() && includeAllIfNoTopLevel ? childMap : result;
    }

    @Override
    public Map<String, IDefinition> getChildMap() {
        return childMap;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAttributeTrue(String key) {
        // Because the comparison ignores case, "TRUE" or "True" counts as true, while values such
        // as "yes" or "1" count as false.
        String value = attributes.get(key);
        return LangUtils.stringsEqualIgnoreCase(value, "true");
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isTopLevel() {
        return isAttributeTrue(KEY_TOP_LEVEL);
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public IDefinition getChild(String id) {
        // An empty id returns null without looking in the map.
        if (LangUtils.isEmpty(id)) {
            return null;
        }

        return childMap.get(id);
    }

    @Override
    public IDefinition findDescendant(String path) {
        // Direct children are checked first, so a direct child wins over a deeper match; after
        // that each subtree is searched in HashMap order, which is unspecified when several
        // descendants share the path.
        IDefinition match = childMap.get(path);
        if (match != null) {
            return match;
        }
        for (IDefinition child : childMap.values()) {
            match = child.findDescendant(path);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    @Override
    public boolean isOther() {
        return LangUtils.stringsEqualIgnoreCase(getAttribute(KEY_SUBTYPE), Definition.TYPE_OTHER);
    }

    @Override
    public boolean isProhibitDelete() {
        return isAttributeTrue(KEY_PROHIBIT_DELETE);
    }

    @Override
    public boolean hasTopLevelChild(boolean includeAllIfNoTopLevel) {
        // Kept consistent with getTopLevelChildren: with the flag true any child counts, and with
        // it false only a TopLevel child does.
        if (childMap == null || childMap.isEmpty()) {
            return false;
        }

        if (includeAllIfNoTopLevel) {
            return true;
        }

        // is there a top level child?
        for (IDefinition child : childMap.values()) {
            if (child.isAttributeTrue(KEY_TOP_LEVEL)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<DefinitionRule> getRules() {
        return rules;
    }

    @Override
    public boolean isCategoryThree() {
        return LangUtils.stringsEqualIgnoreCase(getPath(), "4489f20f-a4c3-4539-9d87-e55eb5ec5e44");
    }

    public void addRule(DefinitionRule rule) {
        rules.add(rule);
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Only direct children are checked, not deeper descendants.
     */
    public boolean anyChildAttributeTrue(String attribute) {
        if (childMap == null || childMap.isEmpty()) {
            return false;
        }

        for (IDefinition child : childMap.values()) {
            if (child.isAttributeTrue(attribute)) {
                return true;
            }
        }

        return false;
    }

    public boolean isBathSubtype() {
        return LangUtils.stringsEqualIgnoreCase(getAttribute(Definition.KEY_SUBTYPE), Definition.TYPE_BATH);
    }

    public boolean isKitchenSubtype() {
        return LangUtils.stringsEqualIgnoreCase(getAttribute(Definition.KEY_SUBTYPE), Definition.TYPE_KITCHEN);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void merge(Definition diffDef) {
        // The incoming rules go to the front in their own order, so [r1, r2] merged with [d1]
        // gives [d1, r1, r2]. Children and attributes with equal keys are overwritten by diffDef's
        // entries and shared by reference. Path, name, hidden and groupName stay unchanged.
        rules.addAll(0, diffDef.rules);
        childMap.putAll(diffDef.childMap);
        attributes.putAll(diffDef.attributes);
    }

    public void removeHidden() {
        // Removing through the values view's iterator deletes entries from childMap itself; only
        // direct children are pruned, and hidden grandchildren stay.
        Iterator<IDefinition> iter = childMap.values().iterator();
        while (iter.hasNext()) {
            if (iter.next().isHidden()) {
                iter.remove();
            }
        }
    }
}
