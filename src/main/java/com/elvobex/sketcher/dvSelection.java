/*
 * Pairs a sketch element with which part of it is selected (label, symbol, wall start, middle or
 * end, or area); two selections match only for the same element object and part.
 */
package com.elvobex.sketcher;

public class dvSelection {
    public enum Type {LABEL, SYMBOL, WALL_MID, WALL_START, WALL_END, AREA}

    private SketchElement element;
    private Type type;

    dvSelection(SketchElement element, Type type) {
        this.element = element;
        this.type = type;
    }

    public boolean matches(dvSelection sel) {
        // Compares the element by reference, so equal-looking but distinct elements do not match;
        // sel must be non-null.
        return (element == sel.element && type == sel.type);
    }

    public SketchElement getElement() {
        return element;
    }

    public Type getType() {
        return type;
    }
}
