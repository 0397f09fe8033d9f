/*
 * Keeps one process-wide list of drawing elements, created when the class loads and reached
 * through getInstance. Elements are appended in call order with no check for duplicates or nulls.
 * getAll hands out the live list, so changes made through it show up in the registry.
 */
package com.elvobex.sketcher;

import java.util.ArrayList;
import java.util.List;

public class ShapeRegistry
{
    private static ShapeRegistry instance = new ShapeRegistry();

    List<SketchElement> items;

    private ShapeRegistry()
    {
        this.items = new ArrayList<SketchElement>();
        return;
    }

    public static ShapeRegistry getInstance() { return ShapeRegistry.instance; }

    public void clear()
    {
        this.items.clear();
        return;
    }

    public SketchElement getFirst()
    {
        // Returns null rather than throwing when the list is empty.
        if (this.items.size() == 0)
            return null;

        return this.items.get(0);
    }

    public List<SketchElement> getAll() { return this.items; }

    public void addAreas(List<dvArea> areas)
    {
        // Each element is read through its SketchElement supertype, which is what lets the three
        // typed lists feed a single list.
        for (SketchElement item : areas)
        {
            this.items.add(item);
        }

        return;
    }

    public void addItem(SketchElement newItem) { this.items.add(newItem); return; }

    public void addLabels(List<dvLabel> labels)
    {
        for (SketchElement item : labels)
        {
            this.items.add(item);
        }

        return;
    }

    public void addShapes(List<SketchItem> shapes)
    {
        for (SketchElement item : shapes)
        {
            this.items.add(item);
        }

        return;
    }
}
