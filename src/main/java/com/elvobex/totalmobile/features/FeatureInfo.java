/*
 * Holds one feature as read from the levels file: its name, the key of its message, and the
 * upgrade values that unlock it, which the parser adds in document order through addLevel.
 */
package com.elvobex.totalmobile.features;

import java.util.ArrayList;

public class FeatureInfo {
    public static class FeatureLevel {
        public String value;
        public FeatureLevel(String desc, String os, String value){
            this.value = value;
        }
    }
    private String name;
    private String message;
    private ArrayList<FeatureLevel> levels;

    public FeatureInfo(String name, String message) {
        this.name = name;
        this.message = message;
    }

    public void addLevel(FeatureLevel level) {
        // The list is created on the first add, so getLevels returns null for a feature that has
        // no Android levels.
        if (levels == null) {
            levels =  new ArrayList<FeatureLevel>();
        }
        levels.add(level);
    }

    public ArrayList<FeatureLevel> getLevels() {
        return levels;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }
}
