package com.elvobex.sketcher;

import android.graphics.PointF;
import android.graphics.RectF;

public class BoundingBox
{

    /**
     * Track the min and the max of the bounding box so we can easily
     * create the coordinates for the rectangle.
     */
    private PointF min, max;

    /**
     * Constructor for the bounding box.  It is initially set with no
     * minimum and maximum.
     */
    public BoundingBox()
    {
        min = null;
        max = null;
    }

    /**
     * Create a bounding box from a Rectangle.
     * 
     * @param rect to reference for conversion to a BoundingBox.
     */
    public BoundingBox(RectF rect)
    {
        this.min = new PointF(rect.left, rect.top);
        // Both corners start at left/top, and extend then folds in right/bottom. This gives min <=
        // max even for an inverted rect: left 10, right 2 yields min.x 2 and max.x 10.
        this.max = new PointF(rect.left, rect.top);
        this.extend(new PointF(rect.right, rect.bottom));
    }

    /**
     * Return a RectF from the BoundingBox.
     * 
     * @return Return the RectF representing this BoundingBox, or null if it is empty.
     */
    public RectF toRectF()
    {
        if (min != null)
        {
            return new RectF(min.x, min.y, max.x, max.y);
        }
        return null;
    }

    /**
     * Extend the bounding box based on the provided point p.  If the bounding
     * box is still empty then it starts at the point.
     * 
     * @param p The point to base the bounding box.
     */
    public void extend(PointF p)
    {
        if (this.min == null)
        {
            // These are copies, so a caller reusing p afterwards does not move the box.
            this.min = new PointF(p.x, p.y);
            this.max = new PointF(p.x, p.y);
        }
        else
        {
            if (p.x < min.x) min.x = p.x;
            if (p.x > max.x) max.x = p.x;
            if (p.y < min.y) min.y = p.y;
            if (p.y > max.y) max.y = p.y;
        }
    }

    /**
     * The bottom left corner is the min x value and the max y value.
     *
     * @return The PointF defining the corner of the bounding box.
     */
    public PointF getBottomLeft()
    {
        // With y growing downward as in RectF, max y is the bottom edge. This needs a non-empty
        // box, because on an empty one getMin returns null.
        return new PointF(this.getMin().x, this.getMax().y);
    }

    public PointF getMax()
    {
        if (max != null)
        {
            return new PointF(max.x, max.y);
        }
        return null;
    }

    public float getHeight()
    {
        // This is only valid after at least one extend or the RectF constructor, since min and max
        // stay null until then.
        return max.y - min.y;
    }

    /**
     * @return The center point of the bounding box.
     */
    public PointF getCenter()
    {
        if (this.min != null)
        {
            // Example: min (0, 0) and max (4, 2) give a center of (2, 1).
            return new PointF((min.x + max.x) / 2.0f, (min.y + max.y) / 2.0f);
        }
        return null;
    }

    public PointF getMin()
    {
        if (min != null)
        {
            return new PointF(min.x, min.y);
        }
        return null;
    }

    /**
     * Take the x-value from the max and the y-value from the min to create
     * the top-right corner point.
     * 
     * @return The point that is the corner of the shape.
     */
    public PointF getTopRight()
    {
        // Like getBottomLeft, this needs a non-empty box.
        return new PointF(this.getMax().x, this.getMin().y);
    }

    /**
     * @return The difference between the maximum and minimum in the x-direction.
     */
    public float getWidth()
    {
        // This has the same precondition as getHeight: the box must hold at least one point.
        return max.x - min.x;
    }
}
