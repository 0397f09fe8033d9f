package com.elvobex.sketcher;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a collection of drawing elements that comprise a shape.
 * <p>This class is used in the drawing program as the definition
 * of a shape.
 */
public class SymbolShape implements Parcelable
{
    /**
     * Lines may be null when the no-argument constructor was used. The path and bounds are built
     * from the lines on demand and cleared by setLines.
     */
    private ArrayList<dvSymbolLine> lines;
    private Path path;
    private BoundingBox bounds;
    private boolean enabled;
    private float scaleXValue;
    private float scaleYValue;
    private boolean filled;

    private WeakReference<SymbolListener> listener = null;

    /**
     * Appends every line into one path. Bounds use exact=false, which measures control points, so
     * curves can give a larger box than their visible extent.
     */
    protected void rebuildPath()
    {
        this.path = new Path();

        for (dvSymbolLine line : this.lines)
        {
            line.toPath(this.path);
        }

        RectF rect = new RectF();
        this.path.computeBounds(rect, false);
        this.bounds = new BoundingBox(rect);
        return;
    }

    /**
     * Returns the bounds of the shape, building its path first when needed.
     * @return The bounds, or null when the shape has no elements.
     */
    public BoundingBox getBounds()
    {
        // An empty but non-null list still builds, giving bounds of an empty path. getPath, by
        // contrast, returns null for an empty list.
        if ((this.bounds == null) && (this.lines != null)) this.rebuildPath();
        return this.bounds;
    }

    /**
     * Returns whether the shape is enabled.
     * @return A boolean value of <em>true</em> when the shape is enabled,
     * or <em>false</em> when it is not.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Returns the live list, not a copy.
     */
    ArrayList<dvSymbolLine> getLines()
    {
        return this.lines;
    }

    public Path getPath()
    {
        if ((this.path == null) && (this.lines != null) && (this.lines.size() > 0))
        {
            this.rebuildPath();
        }

        return this.path;
    }

    /**
     * Returns the amount this shape is to be scaled horizontally.
     * @return The horizontal scale of the shape.
     */
    public float getScaleX() { return this.scaleXValue; }

    /**
     * Returns the amount this shape is to be scaled vertically.
     * @return The vertical scale of the shape.
     */
    public float getScaleY() { return this.scaleYValue; }

    /**
     * Returns whether the shape can be filled.
     * @return A boolean value of <em>true</em> when the shape can be filled, <em>false</em> otherwise.
     */
    public boolean isFilled() { return this.filled; }

    /**
     * Requires lines to be set; the no-argument constructor leaves them null.
     */
    public Iterator<dvSymbolLine> getLineIterator()
    {
        return this.lines.iterator();
    }

    /**
     * Sets the enabled state of the shape.
     * <p><b>Note:</b> The elements of a shape that is not enabled are not drawn.
     * @param enabled (boolean) <em>true</em> if the shape is enabled, <em>false</em> otherwise.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Clears the derived path and bounds so they are rebuilt from the new lines, then notifies the
     * listener if it is still reachable.
     */
    void setLines(ArrayList<dvSymbolLine> lines)
    {
        this.lines = lines;
        this.path = null;
        this.bounds = null;

        if (this.listener != null)
        {
            SymbolListener realListener = this.listener.get();

            if (realListener != null)
            {
                realListener.onChanged(this);
            }
        }

        return;
    }

    public void setListener(SymbolListener listener)
    {
        // Held weakly, so the listener must be referenced elsewhere or notifications silently
        // stop.
        this.listener = new WeakReference<SymbolListener>(listener);
    }

    /**
     * Sets the amount this shape is to be scaled horizontally.
     *
     * @param scaleX (float) - The scaling value.
     */
    public void setScaleX(float scaleX)
    {
        // SketchItem copies the scale only when it is created, so later changes do not reach
        // existing items.
        this.scaleXValue = scaleX;
    }

    /**
     * Sets the amount this shape is to be scaled vertically.
     *
     * @param scaleY (float) The scaling value.
     */
    public void setScaleY(float scaleY)
    {
        this.scaleYValue = scaleY;
    }

    /**
     * Sets whether the shape can contain filled areas.
     * <p>When this is set to false, the shape is drawn over a white fill,
     * hiding any shapes behind the shape in the drawing.
     *
     * @param filled (boolean) <em>true</em> if the shape can contain fill information, <em>false</em> if it cannot.
     */
    public void setFilled(boolean filled)
    {
        this.filled = filled;
    }

    public SymbolShape()
    {
        this.lines = null;
        this.path = null;
        this.bounds = null;
        this.enabled = true;
        this.filled = true;
        return;
    }

    /**
     * Constructs a shape using the specified ArrayList of dvSymbolLine objects.
     * @param lines An ArrayList&lt;dvSymbolLine&gt; that defines the shape.
     */
    public SymbolShape(ArrayList<dvSymbolLine> lines)
    {
        this.lines = lines;
        this.path = null;
        this.bounds = null;
        this.enabled = true;
        this.filled = true;
        return;
    }

    /**
     * Reads in the order writeToParcel writes: line count, the lines, enabled, filled, scale X, scale Y.
     */
    private SymbolShape(Parcel in)
    {
        int lineCount = in.readInt();
        lines = new ArrayList<dvSymbolLine>();

        for (int index = 0; index < lineCount; ++index)
        {
            dvSymbolLine line =
                    dvSymbolLine.CREATOR.createFromParcel(in);
            lines.add(line);
        }

        this.enabled = (in.readInt() != 0);
        this.filled = (in.readInt() != 0);
        this.scaleXValue = in.readFloat();
        this.scaleYValue = in.readFloat();
    }

    public static final Parcelable.Creator<SymbolShape> CREATOR =
            new Parcelable.Creator<SymbolShape>()
            {
                public SymbolShape createFromParcel(Parcel in)
                {
                    return new SymbolShape(in);
                }

                public SymbolShape[] newArray(int size)
                {
                    return new SymbolShape[size];
                }
            };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        if (lines != null)
        {
            out.writeInt(lines.size());

            for (dvSymbolLine line : lines)
            {
                // Written without a class name, as the reader uses the CREATOR directly.
                line.writeToParcel(out, flags);
            }
        } else
        {
            // Null lines are written as a count of 0, so they come back as an empty list, not
            // null.
            out.writeInt(0);
        }

        out.writeInt(enabled == true ? 1 : 0);
        out.writeInt(filled == true ? 1 : 0);
        out.writeFloat(scaleXValue);
        out.writeFloat(scaleYValue);
        return;
    }

    public interface SymbolListener
    {
        public void onChanged(SymbolShape shape);
    }
}
