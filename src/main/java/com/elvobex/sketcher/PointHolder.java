package com.elvobex.sketcher;

import android.graphics.PointF;

/**
 * The PointHolder holds a single point for storage and return.
 */
public class PointHolder extends SketchElement
{
    /**
     * Tolerance used for points -- two points with values this close are considered to
     * represent the same point.
     */
    private static double TOLERANCE = 0.00001;
    
    /**
     * Point object to represent a point--stored using floating point representation.
     */
    private PointF point;
    
    /**
     * Constructor that simply stores the point from the arguments.
     * 
     * @param point Point to be stored.
     */
    public PointHolder(PointF point)
    {
        // The guid is generated before the point is stored.
        this.generateGuid();
        // This stores the caller's object itself, so later changes the caller makes to it move
        // this point too.
        this.point = point;
    }
    
    /**
     * There are times when we simply need to know whether the point between two objects
     * matches.  In that case we can do an equals style comparison.
     * 
     * @param other Other point to be compared.
     * @return True if the two points have the same value; False otherwise.
     */
    public boolean isSamePoint(PointF other)
    {
        // This is an exact float comparison. Use isNear for screen input, where values rarely
        // match exactly.
        return point.equals(other.x, other.y);
    }

    /**
     * Getter for the point value.
     * 
     * @return Returns a copy of the point object.
     */
    public PointF getPoint()
    {
        return new PointF(point.x, point.y);
    }

    /**
     * Copies the point into the given object instead of allocating a new one, and
     * returns that same object.
     * 
     * @param copyTo Location to store the point in.
     * @return The same location object for chained calls.
     */
    public PointF copyTo(PointF copyTo)
    {
        copyTo.x = point.x;
        copyTo.y = point.y;
        return copyTo;
    }

    /**
     * Often we may have a point from a screen input that is near an existing point but
     * not exactly at that point.  To select the correct point from the screen input we
     * need to determine when the points are close.  We use an constant defined value
     * called TOLERANCE to determine whether two values are close.
     * 
     * @param other The point to compare against.
     * @return True if the two points are very close; false otherwise.
     */
    public boolean isNear(PointF other)
    {
        // Each axis is checked on its own with a strict less-than, so the accepted area is a small
        // square. A difference of exactly TOLERANCE on either axis is not near.
        return Math.abs(point.x - other.x) < PointHolder.TOLERANCE
                && Math.abs(point.y - other.y) < PointHolder.TOLERANCE;
    }

    /**
     * Setter to allow the point to change locations.
     * 
     * @param point The value we intend to adjust this PointHolder point to.
     */
    public void setPoint(PointF point)
    {
        // As in the constructor, this keeps the caller's object rather than a copy.
        this.point = point;
    }
}
