/*
 * Common view of a model tree element: its definition, parent and children, XML-backed values,
 * name and full path, and checks against definition paths and rule values.
 */
package com.elvobex.model;

import java.util.List;

public interface ModelItem {
    boolean isCategoryOne();

    boolean isCategoryTwo();

    ModelItem clone();

    String getFullPath();

    IDefinition getDefinition();

    String getNumber();

    List<ModelItem> getChildren();

    String getName();

    ModelItem getParent();

    boolean hasGuidType(boolean isBigType);

    void setXmlValue(String key, String val);

    String getXmlValue(String key);

    // returns null if not found
    String findXmlValue(String key);

    String getInstanceGuid();

    boolean matchesPath(String path);

    boolean containsRuleValue(String value);

    boolean hasChildren();

    boolean hasNoUnits(boolean includeHidden);
}
