/*
 * Shared state for drawing elements: a GUID string, a label, an ExtraData parent node, a drawing
 * order starting at 1, and a modified flag. generateGuid and createRootNode replace the GUID and
 * the parent with fresh values, and setSelected does nothing here, so subclasses can override it.
 */
package com.elvobex.sketcher;

import java.util.UUID;

/**
 * Base class for all entities in a drawing
 */
public abstract class SketchElement
{
    private String guid;
    private String label;
    private ExtraData parent;

    private int order = 1;
    private boolean modified;

    public int getOrder()
    {
        return order;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    protected void generateGuid()
    {
        // Produces a random UUID in its standard string form, replacing any GUID that was set
        // before.
        guid = UUID.randomUUID().toString();
    }

    public ExtraData getParent()
    {
        return parent;
    }

    public void setParent(ExtraData parent)
    {
        this.parent = parent;
    }

    public ExtraData createRootNode()
    {
        // Replaces any existing parent with a new root node and returns it, so earlier references
        // to the old parent are detached.
        parent = new ExtraData("");
        return parent;
    }

    public void setSelected(boolean selected)
    {
    }

    public void setOrder(int order)     { this.order = order; }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }
}
