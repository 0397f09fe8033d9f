/*
 * Defines how a definition tree is queried and named: lookups by id and by path, attribute tests,
 * child maps with top-level filtering, visibility and category flags, and the rules attached to a
 * definition. DefinitionRule is a plain holder of one rule's key, value, extra values, identifier
 * and attributes.
 */
package com.elvobex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a model item's type: its path, attributes, child definitions and rules.
 */
public interface IDefinition {
    boolean isCategoryOne();

    boolean isCategoryTwo();

    String getPath();

    String getAttribute(String key);

    Map<String, IDefinition> getTopLevelChildren(boolean includeAllIfNoTopLevel);

    Map<String, IDefinition> getChildMap();

    boolean isAttributeTrue(String attr);

    void setName(String value);

    boolean isTopLevel();

    boolean isHidden();

    IDefinition getChild(String id);

    IDefinition findDescendant(String path);

    boolean isOther();

    boolean isProhibitDelete();

    boolean hasTopLevelChild(boolean includeAllIfNoTopLevel);

    List<DefinitionRule> getRules();

    boolean isCategoryThree();

    String getName();

    /**
     * The constructor starts values and attributes as empty, non-null collections. The fields are
     * public and can be reassigned, which is why containsRuleValue still checks values for null.
     */
    class DefinitionRule {
        /**
         * A rule can carry both a single value and a list of values. The constructor sets only key
         * and value; identifier starts null.
         */
        public List<String> values;
        public String key;
        public String value;
        public String identifier;
        public Map<String, String> attributes;

        public DefinitionRule(String key, String value) {
            this.key = key;
            this.value = value;
            attributes = new HashMap<>();
            values = new ArrayList<>();
        }

        /**
         * A key that was never set reads as null, as with any HashMap lookup.
         */
        public String getAttribute(String key) {
            return attributes.get(key);
        }

        public void setAttribute(String key, String value) {
            attributes.put(key, value);
        }
    }
}
