package com.elvobex.sketcher;

/**
 * Visitor pattern for sketch elements.
 */
public abstract class SketchVisitor
{
    /* package */ SketchVisitor()
    {
    }

    /* package */ void onDocumentAdded(dvDocument document)
    {
    }

    /* package */ void onDocumentRemoved(dvDocument document)
    {
    }

    /* package */ void onArea(dvArea dvArea)
    {
    }

    /* package */ void onLabel(dvLabel label)
    {
    }

    /* package */ void onPointHolder(PointHolder pointHolder)
    {
    }

    /* package */ void onSketchItem(SketchItem item)
    {
    }

    /* package */ void onGroup(Wall group)
    {
    }
}
