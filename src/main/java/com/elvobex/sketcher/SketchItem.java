/*
 * Represents one placed symbol in a drawing. It holds a SymbolShape plus its own position,
 * per-axis scale and rotation, and turns the symbol's geometry into item coordinates by
 * translating from the symbol's bounds centre, scaling about the position and rotating about it.
 * The transformed outline is cached, and each setter that changes geometry clears the cache. draw
 * maps that geometry through the CanvasTransform's combined matrix into view coordinates, strokes
 * each symbol line with its own colour, width and dash pattern, and adds selection handles. The
 * first draw decides whether later draws may use one plain black stroke for the whole path.
 */
package com.elvobex.sketcher;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;

public class SketchItem extends SketchElement
{
    /**
     * One Paint is shared by every item. draw resets its colour, width and path effect before each
     * stroke, so settings from a previous item or line never carry over.
     */
    private static Paint strokePaint;
    
    private String name;
    private String text;
    private ExtraData attributes;
    private PointF position;
    private float rotation;
    private float scaleX, scaleY;
    /**
     * The handle set is shown and hit-tested only while the item is selected.
     */
    private dvHandles handles = new dvHandles(true, true, true, true, true);
    private boolean selected = false;
    /**
     * Stays true until the first per-line draw finishes; that draw counts the lines that need
     * special styling.
     */
    private boolean firstDraw = true;
    /**
     * Starts true so the first draw takes the per-line branch, which then decides the value kept
     * from then on.
     */
    private boolean uniformStroke = true;
    private boolean horizontalFlip = false;
    private boolean verticalFlip = false;
    /**
     * Symbol path already moved into item coordinates, with rotation. It is null until first asked
     * for and after any geometry change.
     */
    private Path cachedPath;
    /**
     * Symbol-to-item matrix for the per-line drawing branch, built lazily in draw.
     */
    private Matrix cachedMatrix = null;
    private SymbolShape symbol;
    /**
     * Independent of selection; it is only stored and returned.
     */
    private boolean marked;

    static
    {
        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
    }

    private SketchItem(String name, String text, PointF position, SymbolShape symbol)
    {
        super();
        this.generateGuid();

        this.name = name;
        this.text = text;
        // The position PointF is kept by reference, not copied.
        this.position = position;
        this.rotation = 0.0f;
        // The symbol's own scale becomes the item's starting scale. Without a symbol the item
        // starts at 1 on both axes.
        this.scaleX = (symbol == null ? 1.0f : symbol.getScaleX());
        this.scaleY = (symbol == null ? 1.0f : symbol.getScaleY());
        this.symbol = symbol;
        this.marked = false;

        // These are the style attributes that getStyleAttributes returns.
        this.attributes = this.createRootNode();
        this.attributes.putAttribute("ConstrainProportions2", "False");

        ExtraData extraData2 = this.createRootNode();
        extraData2.putAttribute("PreviousCategory", "");
        extraData2.putAttribute("ReadOnly", "False");
    }

    public final void setMarked(boolean marked) { this.marked = marked; }

    public final boolean isMarked() { return this.marked; }

    /**
     * Once a path is cached it is returned whatever bRotate says, so the flag only matters on the
     * call that builds it; every caller here passes true. With no symbol or no symbol path nothing
     * is cached and null is returned, so the lookup is retried on each call.
     */
    private Path getCachedPath(boolean bRotate)
    {
        if (this.cachedPath != null)
            return this.cachedPath;

        if (this.symbol != null && this.symbol.getPath() != null)
        {
            this.cachedPath = this.transformPath(this.symbol.getPath(), bRotate);
        }

        return this.cachedPath;
    }

    /**
     * Called by each setter that changes position, scale, rotation or symbol. Flip and fill
     * changes do not call it.
     */
    private void invalidateCache()
    {
        this.cachedMatrix = null;
        this.cachedPath = null;
        return;
    }

    private Path transformPath(Path path, boolean rotate)
    {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        Offset translation =
                new Offset(bounds.centerX(), bounds.centerY(), this.position.x, this.position.y);

        // Each post call runs after the previous one: translate by the Offset built from the
        // bounds centre and the position, scale about the position, then optionally rotate about
        // it. Because the pivot is the position, a point at the position stays put. Example: with
        // scaleX 2 and position (10,10), a point translated to (12,10) ends at (14,10).
        Matrix matrix = new Matrix();
        matrix.postTranslate(translation.x, translation.y);
        matrix.postScale(
                this.scaleX,
                this.scaleY,
                this.position.x,
                this.position.y);

        if (rotate == true)
        {
            matrix.postRotate(
                    this.rotation,
                    this.position.x,
                    this.position.y);
        }

        // Writes into a new Path, so the symbol's own path is not changed.
        Path translated = new Path();
        path.transform(matrix, translated);
        return translated;
    }

    private PolygonF transformPolygon(PolygonF polygon, boolean rotate)
    {
        RectF bounds = polygon.getBounds();

        Offset translation =
                new Offset(bounds.centerX(), bounds.centerY(), this.position.x, this.position.y);

        // Uses the same matrix steps as transformPath, so the polygon corners line up with the
        // drawn outline.
        Matrix matrix = new Matrix();
        matrix.postTranslate(translation.x, translation.y);
        matrix.postScale(
                this.scaleX,
                this.scaleY,
                this.position.x,
                this.position.y);

        if (rotate == true)
        {
            matrix.postRotate(
                    this.rotation,
                    this.position.x,
                    this.position.y);
        }

        PolygonF translated = new PolygonF();

        for (PointF pt : polygon)
        {
            // Each point is copied before mapping, so the input polygon keeps its coordinates.
            PointF test = new PointF(pt.x, pt.y);
            GeometryMath.mapPoint(matrix, test);
            translated.add(test);
        }

        return translated;
    }

    public final static SketchItem create(String name, String text, PointF position, SymbolShape symbol)
    {
        return new SketchItem(name, text, position, symbol);
    }

    /**
     * Without a symbol the item counts as enabled.
     */
    public boolean isEnabled()
    {
        return(this.symbol != null ? this.symbol.isEnabled() : true);
    }

    public float getScaledWidth()
    {
        float width = 0.0f;

        if (this.symbol != null)
        {
            BoundingBox bounds = this.symbol.getBounds();

            if (bounds != null)
            {
                // Width in item units is the symbol bounds width times scaleX; for example, 20
                // wide at scaleX 1.5 gives 30. The result is 0 with no symbol or no bounds.
                width = bounds.getWidth() * this.scaleX;
            }
        }

        return width;
    }

    /**
     * Returns a copy, so callers may map or move it without moving the item.
     */
    public PointF getPosition() { return new PointF(this.position.x, this.position.y); }

    public String getText() { return this.text; }

    /**
     * Unscaled symbol width, or 0 when there is no symbol or no bounds.
     */
    public float getWidth()
    {
        float width = 0.0f;

        if (this.symbol != null)
        {
            BoundingBox bounds = this.symbol.getBounds();

            if (bounds != null)
            {
                width = bounds.getWidth();
            }
        }

        return width;
    }

    public float getHeight()
    {
        float height = 0.0f;

        if (this.symbol != null)
        {
            BoundingBox bounds = this.symbol.getBounds();

            if (bounds != null)
            {
                height = bounds.getHeight();
            }
        }

        return height;
    }

    /**
     * Rotated outline in item coordinates, cached; null when there is no symbol path.
     */
    public Path getPath() { return this.getCachedPath(true); }

    public float getScaleX() { return scaleX; }

    public float getScaleY() { return scaleY; }

    public SymbolShape getSymbol() { return this.symbol; }

    /**
     * Returns the base class's getParent result. The style attributes built in the constructor
     * come from getStyleAttributes instead.
     */
    public ExtraData getAttributes() { return this.getParent(); }

    /**
     * With no symbol this reports fillable, which skips the white backing fill in draw.
     */
    public boolean isFillable() { return (this.symbol != null ? this.symbol.isFilled() : true); }

    public float getScaledHeight()
    {
        float height = 0.0f;

        if (this.symbol != null)
        {
            BoundingBox bounds = this.symbol.getBounds();

            if (bounds != null)
            {
                height = bounds.getHeight() * this.scaleY;
            }
        }

        return height;
    }

    /**
     * Handles are active only while selected, so hit tests on an unselected item always give
     * HANDLE_NONE.
     */
    public dvHandles.dvHandle getHandleAt(PointF point)
    {
        if (this.selected == false)
        {
            return dvHandles.dvHandle.HANDLE_NONE;
        }

        return this.handles.findHandle(point);
    }

    public boolean isHorizontalFlip() { return this.horizontalFlip; }

    public boolean isVerticalFlip() { return this.verticalFlip; }

    public void setRotation(float rotation)
    {
        // Java's float remainder keeps the sign: 450 becomes 90, -450 becomes -90 and -90 stays
        // -90.
        this.rotation = rotation % 360.0f;
        this.invalidateCache();
        return;
    }

    public void setEnabled(boolean enabled)
    {
        if (this.symbol != null)
        {
            this.symbol.setEnabled(enabled);
        }
    }

    /**
     * Flip flags are only stored; setting them does not clear the cache.
     */
    public void setHorizontalFlip(boolean horizontalFlip) { this.horizontalFlip = horizontalFlip; }

    public void setVerticalFlip(boolean verticalFlip) { this.verticalFlip = verticalFlip; }

    public void setPosition(PointF position)
    {
        // Stores the caller's PointF itself, so editing it later moves the item without clearing
        // the cache.
        this.position = position;
        this.invalidateCache();
    }

    public void setScaleX(float scaleX)
    {
        // Zero and negative values are ignored, so this setter cannot collapse or mirror the item.
        if (scaleX > 0.0f)
        {
            this.scaleX = scaleX;
            this.invalidateCache();
        }
    }

    public void setScaleY(float scaleY)
    {
        if (scaleY > 0.0f)
        {
            this.scaleY = scaleY;
            this.invalidateCache();
        }
    }

    public void setSymbol(SymbolShape symbol)
    {
        // Also clears the cached matrix, which draw builds from the symbol's bounds.
        this.symbol = symbol;
        this.invalidateCache();
    }

    public void setFilled(boolean filled)
    {
        if (this.symbol != null)
            this.symbol.setFilled(filled);
    }

    /**
     * Selection also turns on handle hit-testing and the larger margin in containsPoint.
     */
    @Override public void setSelected(boolean selected) { this.selected = selected; }

    public boolean containsPoint(PointF point, float fuzz)
    {
        if (this.symbol == null)
            return false;

        // Tests against the axis-aligned box around the rotated outline, not the outline itself,
        // so points in the empty corners of a rotated shape still hit.
        Path path = this.getCachedPath(true);

        if (path == null)
            return false;

        float fuzz2 = fuzz;

        // Selected items get half again as much margin: fuzz 4 becomes 6, and the box grows by 6
        // on each side.
        if (this.selected == true)
        {
            fuzz2 *= 1.5;
        }

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        // A negative inset widens the rectangle.
        bounds.inset(-fuzz2, -fuzz2);
        return bounds.contains(point.x, point.y);
    }

    /**
     * The clone gets its own guid through the copy constructor's generateGuid call.
     */
    @Override public SketchItem clone() { return new SketchItem(this); }

    /**
     * Measures from the point of the handle opposite the given one to location, and returns the
     * length of that Offset.
     */
    public double distanceToHandle(PointF location, dvHandles.dvHandle handle)
    {
        dvHandles.dvHandle opposite = this.handles.getOpposite(handle);
        PointF anchor = this.handles.getPoint(opposite);

        Offset offset = new Offset(anchor, location);
        return offset.length();
    }

    /**
     * Takes the length from the handle set.
     */
    public double getHandleDistance(dvHandles.dvHandle handle) { return this.handles.getLength(handle); }

    public void draw(Canvas canvas, CanvasTransform view, int drawFlags)
    {
        Path path = this.getPath();

        // A missing path means there is no symbol geometry. In that case the item's text is drawn
        // at its position, mapped to view coordinates, with a default Paint, and nothing else is
        // drawn, not even selection handles.
        if (path == null)
        {
            // There *should* be a path.

            PointF position = this.getPosition();
            // getPosition returned a copy, so mapping it leaves the item's position alone.
            view.overlayTransformPoint(position);
            Paint paint = new Paint();
            canvas.drawText(this.getText(), position.x, position.y, paint);
            return;
        }

        // Set up required transformations.

        Matrix matrix = new Matrix(view.getCombinedMatrix());
        RectF pathBounds;

        // Non-fillable symbols get a white rectangle from the symbol bounds, painted before the
        // lines so anything underneath is hidden.
        if (this.isFillable() == false)
        {
            Path boundsPath = this.getBoundsPath();

            if (boundsPath != null)
            {
                // Draw a white fill to hide anything behind the shape.

                Path boundsPath2 = new Path();
                // The bounds path is in item space; matrix, a copy of the view's combined matrix,
                // moves it into view space.
                boundsPath.transform(matrix, boundsPath2);

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(boundsPath2, paint);
            }
        }

        // A disabled symbol skips its lines but still gets the backing fill and, when selected,
        // its handles.
        if (this.isEnabled() == true)
        {
            // uniformStroke is false only after a first draw found every line plain: black, scale
            // 1 and solid. Then one black stroke one density-pixel wide draws the whole cached
            // path at once. Example: three plain lines give slowLines 0, so this branch runs from
            // the second draw on.
            if (this.uniformStroke == false)
            {
                // Draw the shape using a simple solid stroke.

                SketchItem.strokePaint.setPathEffect(null);
                SketchItem.strokePaint.setColor(Color.BLACK);
                // The width is in screen pixels via scaledDensity and is not multiplied by the
                // view's zoom, because the path is transformed rather than the canvas.
                SketchItem.strokePaint
                        .setStrokeWidth(
                                CanvasTransform.getDisplayMetrics().scaledDensity * 1.0f);

                // Map the path into view coordinates.

                Path translated = new Path();
                path.transform(matrix, translated);

                canvas.drawPath(translated, SketchItem.strokePaint);
            } else
            {
                // Built once and reused until invalidateCache. It follows the same steps as
                // transformPath with rotation, using the symbol's bounds centre, and each line is
                // then mapped through it separately.
                if (this.cachedMatrix == null)
                {
                    pathBounds = this.symbol.getBounds().toRectF();

                    Offset translation =
                            new Offset(pathBounds.centerX(), pathBounds.centerY(), this.position.x,
                                    this.position.y);

                    this.cachedMatrix = new Matrix();
                    this.cachedMatrix.postTranslate(
                            translation.x,
                            translation.y);
                    this.cachedMatrix.postScale(
                            this.scaleX,
                            this.scaleY,
                            this.position.x,
                            this.position.y);
                    this.cachedMatrix
                            .postRotate(
                                    this.rotation,
                                    this.position.x,
                                    this.position.y);
                }

                // One Path is reused for every line; each transform into it replaces its contents.
                Path translated = new Path();

                Iterator<dvSymbolLine> iterator = this.symbol.getLineIterator();
                int slowLines = 0;

                while (iterator.hasNext())
                {
                    dvSymbolLine line = iterator.next();

                    Path path2 = line.toPath(null);
                    // First step: symbol space to item space, written into translated.
                    path2.transform(this.cachedMatrix, translated);

                    path2 = translated;
                    // With a null destination Path.transform changes translated itself, so it now
                    // holds view coordinates.
                    path2.transform(matrix, null);

                    // Counting happens only on the first draw; each non-black colour, non-unit
                    // scale or non-solid style adds one.
                    if (this.firstDraw == true)
                    {
                        if (line.getColor() != Color.BLACK)
                            slowLines++;

                        if (line.getScale() != 1.0f)
                            slowLines++;

                        if (line.getStyle() != dvSymbolLine.LineStyle.LINESTYLE_SOLID)
                            slowLines++;
                    }

                    SketchItem.strokePaint.setColor(line.getColor());

                    // Stroke width is line scale times scaledDensity, so scale 2 at density 3
                    // gives a 6 pixel stroke.
                    SketchItem.strokePaint.setStrokeWidth(
                            line.getScale() *
                                    CanvasTransform
                                            .getDisplayMetrics().scaledDensity);

                    if (line.getStyle() == dvSymbolLine.LineStyle.LINESTYLE_SOLID)
                    {
                        SketchItem.strokePaint.setPathEffect(null);
                    } else
                    {
                        // Every pattern below has an even number of entries, alternating on and
                        // off lengths in screen pixels, which DashPathEffect requires.
                        float[] intervals = null;

                        if (line.getStyle() == dvSymbolLine.LineStyle.LINESTYLE_DOT)
                        {
                            // Dot pattern: 2 density units on and 3 off, so at density 2 this is
                            // [4, 6].
                            intervals =
                                    new float[]{
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 2.0f,
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 3.0f
                                    };
                        }

                        else if (line.getStyle() == dvSymbolLine.LineStyle.LINESTYLE_DASHDOT)
                        {
                            // Dash-dot pattern: the dash grows with the mean of scaleX and scaleY
                            // but never drops below 3 units. At density 2 with scales 2 and 4 the
                            // mean is 3, giving [18, 6, 4, 6].
                            intervals =
                                    new float[]{
                                            Math.max(
                                                    CanvasTransform
                                                            .getDisplayMetrics().scaledDensity *
                                                            3.0f, CanvasTransform
                                                            .getDisplayMetrics().scaledDensity *
                                                            3.0f *
                                                            ((this.scaleX + this.scaleY) / 2.0f)),
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 3.0f,
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 2.0f,
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 3.0f
                                    };
                        }

                        else if (line.getStyle() == dvSymbolLine.LineStyle.LINESTYLE_DASHDOTDOT)
                        {
                            // Dash-dot-dot pattern: the same dash rule, followed by two
                            // dot-and-gap pairs, for six entries in all.
                            intervals =
                                    new float[]{
                                            Math.max(
                                                    CanvasTransform
                                                            .getDisplayMetrics().scaledDensity *
                                                            3.0f, CanvasTransform
                                                            .getDisplayMetrics().scaledDensity *
                                                            3.0f *
                                                            ((this.scaleX + this.scaleY) / 2.0f)),
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 3.0f,
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 2.0f,
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 3.0f,
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 2.0f,
                                            CanvasTransform
                                                    .getDisplayMetrics().scaledDensity * 3.0f
                                    };
                        }

                        else
                        {
                            // Any other non-solid style gets a dash of at least 4 units and a gap
                            // of at least 2, both scaled by the mean scale when it exceeds 1. At
                            // density 1 and mean scale 0.5 this stays [4, 2].
                            intervals =
                                    new float[]{
                                            Math.max(
                                                    CanvasTransform
                                                            .getDisplayMetrics().scaledDensity *
                                                            4.0f,
                                                    CanvasTransform
                                                            .getDisplayMetrics().scaledDensity *
                                                            4.0f *
                                                            ((this.scaleX + this.scaleY) / 2.0f)),
                                            Math.max(
                                                    CanvasTransform
                                                            .getDisplayMetrics().scaledDensity *
                                                            2.0f, CanvasTransform
                                                            .getDisplayMetrics().scaledDensity *
                                                            2.0f *
                                                            ((this.scaleX + this.scaleY) / 2.0f))
                                    };
                        }

                        // Phase 0 starts each line with a dash.
                        SketchItem.strokePaint
                                .setPathEffect(new DashPathEffect(intervals, 0.0f));
                    }

                    // Draws the view-space copy, not the symbol's own line.
                    canvas.drawPath(translated, SketchItem.strokePaint);
                }

                if (this.firstDraw == true)
                {
                    // Fixes the stroke mode for later draws: any count above zero keeps the
                    // per-line branch, and zero switches to the single stroke.
                    this.uniformStroke = (slowLines > 0);
                    this.firstDraw = false;
                }
            }
        }

        if (this.selected == true)
        {
            // drawFlags 1 picks orange, 2 picks green, and any other value picks yellow.
            int color = ColorPalette.YELLOW_180;

            if (drawFlags == 1)
                color = ColorPalette.ORANGE_180;
            else if (drawFlags == 2)
                color = ColorPalette.GREEN_180;

            // A negative inset grows the symbol bounds by 0.05 symbol units per side, before scale
            // and rotation, so the handles sit just outside the outline. The polygon is newly
            // built, so mapping its points in place affects nothing else.
            ArrayList<PointF> points = this.getInsetPolygon(-0.05f);

            if (points != null)
            {
                Matrix viewMatrix = new Matrix(view.getCombinedMatrix());

                // Maps every point except the last into view coordinates; only the first four
                // corners are used below.
                for (int index = 0; index < (points.size() - 1); ++index)
                {
                    GeometryMath.mapPoint(viewMatrix, points.get(index));
                }

                PointF pt1 = points.get(0);
                PointF pt2 = points.get(1);
                PointF pt3 = points.get(2);
                PointF pt4 = points.get(3);

                // Polygon order is top-left, top-right, bottom-right, bottom-left of the unrotated
                // bounds, so passing pt4 before pt3 gives the handles top-left, top-right,
                // bottom-left, bottom-right.
                this.handles.draw(canvas, pt1, pt2, pt4, pt3, color);
            }
        }
    }

    public float getRotation() { return this.rotation; }

    /**
     * Outline of the symbol bounds in item coordinates, rotated like the drawn shape.
     */
    public Path getBoundsPath()
    {
        return this.getInsetPath(0.0f);
    }

    public Path getInsetPath(float amount)
    {
        // An empty Path, not null, comes back when there is no symbol or no bounds.
        Path path = new Path();

        if (this.symbol != null)
        {
            BoundingBox bounds = this.symbol.getBounds();

            if (bounds != null)
            {
                RectF rect = bounds.toRectF();

                // Positive amounts shrink the rectangle and negative ones grow it; for example,
                // bounds 0..10 with -0.05 become -0.05..10.05.
                if (amount != 0.0f)
                    rect.inset(amount, amount);

                float left = rect.left;
                float right = rect.right;
                float top = rect.top;
                float bottom = rect.bottom;

                // Traced top-left, top-right, bottom-right, bottom-left before transformPath moves
                // it.
                path.moveTo(left, top);
                path.lineTo(right, top);
                path.lineTo(right, bottom);
                path.lineTo(left, bottom);
                path.close();

                path = this.transformPath(path, true);
            }
        }

        return path;
    }

    public PolygonF getPolygon()
    {
        return this.getInsetPolygon(0.0f);
    }

    public PolygonF getInsetPolygon(float insetAmount)
    {
        // Returns an empty polygon, not null, when there is no symbol or no bounds.
        PolygonF polygon = new PolygonF();

        if (this.symbol != null)
        {
            BoundingBox bounds = this.symbol.getBounds();

            if (bounds != null)
            {
                RectF rect = bounds.toRectF();

                if (insetAmount != 0.0f)
                    rect.inset(insetAmount, insetAmount);

                // Corner order matches getInsetPath, which draw relies on when it picks handle
                // corners.
                polygon.add(new PointF(rect.left, rect.top));
                polygon.add(new PointF(rect.right, rect.top));
                polygon.add(new PointF(rect.right, rect.bottom));
                polygon.add(new PointF(rect.left, rect.bottom));
                polygon.closeRing();

                polygon = this.transformPolygon(polygon, true);
            }
        }

        return polygon;
    }

    public String getName() { return this.name; }

    /**
     * Returns the attributes node created in the constructor, unlike getAttributes.
     */
    public ExtraData getStyleAttributes() { return this.attributes; }

    /**
     * Copies geometry, label and flip flags. Selection, mark and caches start fresh, so the first
     * draw re-decides the stroke mode.
     */
    public SketchItem(SketchItem other)
    {
        super();
        this.generateGuid();

        this.name = other.name;
        this.text = other.text;
        this.rotation = other.rotation;
        this.scaleX = other.scaleX;
        this.scaleY = other.scaleY;
        // Position and symbol are shared with the source item by reference, so editing the
        // source's PointF or its symbol affects both items.
        this.position = other.position;
        this.symbol = other.symbol;
        this.horizontalFlip = other.horizontalFlip;
        this.verticalFlip = other.verticalFlip;

        // Attributes start again from their default value rather than being copied from the
        // source.
        this.attributes = this.createRootNode();
        this.attributes.putAttribute("ConstrainProportions2", "False");

        ExtraData extraData2 = this.createRootNode();
        extraData2.putAttribute("PreviousCategory", "");
        extraData2.putAttribute("ReadOnly", "False");
    }
}
