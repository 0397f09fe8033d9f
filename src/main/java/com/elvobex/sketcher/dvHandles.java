/*
 * Computes, draws and hit-tests the grab handles of a four-cornered shape. The constructor chooses
 * which handles exist: four corners, four edge midpoints and one rotate handle, in any mix. It
 * gives each enabled handle a slot in a points list and builds lookup tables between handle
 * ordinals and slots. draw recomputes every slot from the corners passed in, then paints.
 * findHandle, getPoint and getLength read whatever the latest draw or setPoint left there.
 */
package com.elvobex.sketcher;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class dvHandles {
    public enum dvHandle {
        HANDLE_TOPLEFT,
        HANDLE_TOPMID,
        HANDLE_TOPRIGHT,
        HANDLE_RIGHTMID,
        HANDLE_BOTTOMRIGHT,
        HANDLE_BOTTOMMID,
        HANDLE_BOTTOMLEFT,
        HANDLE_LEFTMID,
        HANDLE_ROTATE,
        HANDLE_NONE
    }

    /**
     * One slot per enabled handle, in group order. Corners come first (top-left, top-right,
     * bottom-right, bottom-left), then midpoints (top, right, bottom, left), then rotate. Slots
     * hold null until updatePoints or setPoint fills them.
     */
    private List<PointF> points;
    /**
     * Maps a handle ordinal to its slot in points, covering the nine real handles. Handles left
     * disabled keep the array default 0, so they alias slot 0.
     */
    private int[] indexByHandle;
    private int[] handleByIndex;
    private int handleCount = 1;
    private boolean hasCorners = false;
    private boolean hasMidpoints = false;
    private boolean hasRotate = false;
    private boolean showOutline = false;
    private boolean showRotateLine = false;

    /**
     * Each enabled group takes the next free slots, so slot numbers depend on which groups are on.
     * Example: corners off with midpoints and rotate on gives TOPMID 0, RIGHTMID 1, BOTTOMMID 2,
     * LEFTMID 3, ROTATE 4, and handleCount becomes 5. dvLabel's (false, false, true) gives ROTATE
     * slot 0 and a single point.
     */
    public dvHandles(boolean bCorners, boolean bMidPoints, boolean bRotate, boolean bShowOutline, boolean bShowRotateLine) {
        points = new ArrayList<PointF>(8);

        // Set up lookup indexes
        indexByHandle = new int[9];
        handleByIndex = new int[9];
        handleCount = 0;
        if (bCorners) {
            indexByHandle[dvHandle.HANDLE_TOPLEFT.ordinal()] = 0;
            indexByHandle[dvHandle.HANDLE_TOPRIGHT.ordinal()] = 1;
            indexByHandle[dvHandle.HANDLE_BOTTOMRIGHT.ordinal()] = 2;
            indexByHandle[dvHandle.HANDLE_BOTTOMLEFT.ordinal()] = 3;

            handleByIndex[0] = dvHandle.HANDLE_TOPLEFT.ordinal();
            handleByIndex[1] = dvHandle.HANDLE_TOPRIGHT.ordinal();
            handleByIndex[2] = dvHandle.HANDLE_BOTTOMRIGHT.ordinal();
            handleByIndex[3] = dvHandle.HANDLE_BOTTOMLEFT.ordinal();

            hasCorners = true;
            handleCount += 4;
        } else {
            hasCorners = false;
        }

        if (bMidPoints) {
            int nIndex = handleCount;
            indexByHandle[dvHandle.HANDLE_TOPMID.ordinal()] = nIndex;
            indexByHandle[dvHandle.HANDLE_RIGHTMID.ordinal()] = nIndex + 1;
            indexByHandle[dvHandle.HANDLE_BOTTOMMID.ordinal()] = nIndex + 2;
            indexByHandle[dvHandle.HANDLE_LEFTMID.ordinal()] = nIndex + 3;

            handleByIndex[nIndex] = dvHandle.HANDLE_TOPMID.ordinal();
            handleByIndex[nIndex + 1] = dvHandle.HANDLE_RIGHTMID.ordinal();
            handleByIndex[nIndex + 2] = dvHandle.HANDLE_BOTTOMMID.ordinal();
            handleByIndex[nIndex + 3] = dvHandle.HANDLE_LEFTMID.ordinal();

            hasMidpoints = true;
            handleCount += 4;
        } else hasMidpoints = false;

        if (bRotate) {
            int nIndex = handleCount;
            indexByHandle[dvHandle.HANDLE_ROTATE.ordinal()] = nIndex;
            handleByIndex[nIndex] = dvHandle.HANDLE_ROTATE.ordinal();

            hasRotate = true;
            handleCount++;
        } else {
            hasRotate = false;
        }
        showOutline = bShowOutline;
        showRotateLine = bShowRotateLine;

        // Pre-fills the list with nulls because setPoint uses List.set, which needs the index to
        // exist already.
        for (int i = 0; i < handleCount; ++i) {
            points.add(null);
        }
    }

    /**
     * Argument order is topLeft, topRight, bottomLeft, bottomRight, unlike the slot order. Every
     * enabled slot is overwritten, and the corner slots keep the caller's PointF objects rather
     * than copies.
     */
    private void updatePoints(PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight) {
        if (hasCorners) {
            setPoint(topLeft, dvHandle.HANDLE_TOPLEFT);
            setPoint(topRight, dvHandle.HANDLE_TOPRIGHT);
            setPoint(bottomRight, dvHandle.HANDLE_BOTTOMRIGHT);
            setPoint(bottomLeft, dvHandle.HANDLE_BOTTOMLEFT);
        }

        if (hasMidpoints) {
            PointF topMid = GeometryMath.midpoint(topLeft, topRight);
            PointF botMid = GeometryMath.midpoint(bottomLeft, bottomRight);
            PointF leftMid = GeometryMath.midpoint(topLeft, bottomLeft);
            PointF rightMid = GeometryMath.midpoint(topRight, bottomRight);

            setPoint(topMid, dvHandle.HANDLE_TOPMID);
            setPoint(botMid, dvHandle.HANDLE_BOTTOMMID);
            setPoint(rightMid, dvHandle.HANDLE_RIGHTMID);
            setPoint(leftMid, dvHandle.HANDLE_LEFTMID);
        }

        // The handle lies on a line from the center along the left side's vector (ptx, pty), from
        // bottom-left to top-left, scaled by multiplier. For a parallelogram its distance from
        // topMid is the side length times (multiplier - 0.5). The loops step multiplier by 0.002
        // until that distance is within 50..100. Example: side 40 starts at distance 20, so
        // multiplier rises to about 1.75; side 400 starts at 200 and falls to about 0.75.
        if (hasRotate) {
            // Rotate point needs to be above the object

            PointF center = GeometryMath.midpoint(topLeft, bottomRight);
            float x = center.x;
            float y = center.y;
            float ptx = topLeft.x - bottomLeft.x;
            float pty = topLeft.y - bottomLeft.y;
            PointF topMid = GeometryMath.midpoint(topLeft, topRight);
            float dist = 0;

            float multiplier = 1;

            dist = GeometryMath.distance(topMid, new PointF((float) (x + (ptx * multiplier)), (float) (y + (pty * multiplier))));
            // The zero-vector test stops the search when top-left equals bottom-left, since
            // raising multiplier could then never move the point.
            while (dist < 50 && (ptx != 0 || pty != 0)) {
                multiplier += 0.002f;
                dist = GeometryMath.distance(topMid, new PointF((float) (x + (ptx * multiplier)), (float) (y + (pty * multiplier))));
            }
            while (dist > 100) {
                multiplier -= 0.002f;
                dist = GeometryMath.distance(topMid, new PointF((float) (x + (ptx * multiplier)), (float) (y + (pty * multiplier))));
            }

            PointF pt = new PointF((float) (x + (ptx * multiplier)), (float) (y + (pty * multiplier)));
            setPoint(pt, dvHandle.HANDLE_ROTATE);
        }
    }

    /**
     * Measures between a handle and its opposite; both must be enabled and already placed. For
     * HANDLE_ROTATE, getOpposite returns the same handle, so both points are the same object.
     */
    public double getLength(dvHandle edge) {
        PointF pt1 = getPoint(edge);
        PointF pt2 = getPoint(getOpposite(edge));
        Offset offset = new Offset(pt2, pt1);
        return offset.length();
    }

    /**
     * Repositions every handle from the given corners before painting, so these corners also drive
     * later findHandle calls. color only tints the outline.
     */
    public void draw(Canvas canvas, PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight, int color) {
        // Update points
        updatePoints(topLeft, topRight, bottomLeft, bottomRight);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (showOutline) {
            float paintWidth = CanvasTransform.getDisplayMetrics().scaledDensity * 4;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(paintWidth);

            canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, paint);
            canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, paint);
            canvas.drawLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, paint);
            canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, paint);
        }

        if (showRotateLine) {
            PointF topmid = GeometryMath.midpoint(topLeft, topRight);
            PointF rotatemid = points.get(indexByHandle[dvHandle.HANDLE_ROTATE.ordinal()]);

            if (topmid != null && rotatemid != null) {
                paint.setColor(Color.BLACK);
                // The rotate line is 0.4 of the current stroke width, with a floor of 2. After an
                // 8 px outline it is 3.2 px; with no outline, the new Paint's default width of 0
                // yields 2.
                float paintWidth = paint.getStrokeWidth() * .4f;
                paint.setStrokeWidth(paintWidth < 2 ? 2f : paintWidth);
                canvas.drawLine(topmid.x, topmid.y, rotatemid.x, rotatemid.y, paint);
            }
        }

        // Draw points
        paint.setColor(ColorPalette.GREEN_BRIGHT);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float radius = 7f;
        // Draws one dot of fixed radius 7 per slot, in slot order.
        for (PointF point : points) {
            canvas.drawCircle(point.x, point.y, radius, paint);
        }
    }

    /**
     * Returns the nearest placed handle if it lies within the selection distance, else
     * HANDLE_NONE. That distance starts at a quarter of xdpi (for example 80 at 320 dpi), is
     * applied as a scale to Offset.copyDiagonal, and is taken as that offset's length.
     */
    public dvHandle findHandle(PointF pt) {
        float dpi = CanvasTransform.getDisplayMetrics().xdpi;
        float selectRadius = dpi * .25f;
        Offset selectOffset = Offset.copyDiagonal();
        selectOffset.scale(selectRadius);
        float selectLength = selectOffset.length();

        dvHandle handle = dvHandle.HANDLE_NONE;

        float lastDist = Float.POSITIVE_INFINITY;
        for (int i = 0; i < points.size(); i++) {
            PointF pt2 = points.get(i);
            // Unplaced slots are skipped, so before any draw or setPoint every call returns
            // HANDLE_NONE.
            if (pt2 == null) continue;
            Offset offset = new Offset(pt, pt2);
            float sqLength = offset.lengthSquared();
            // Strict comparison keeps the lower slot on a tie, so at equal distance corners win
            // over midpoints, and midpoints over rotate.
            if (sqLength < lastDist) {
                handle = dvHandle.values()[handleByIndex[i]];
                lastDist = sqLength;
            }
        }

        // Both sides are squared, which avoids a square root per candidate.
        if (lastDist < selectLength * selectLength) {
            return handle;
        } else return dvHandle.HANDLE_NONE;
    }

    public PointF getPoint(dvHandle handle) {
        int index = indexByHandle[handle.ordinal()];
        return points.get(index);
    }

    /**
     * Mirrors a handle across the shape's center. HANDLE_ROTATE and HANDLE_NONE fall to the
     * default branch and return themselves.
     */
    dvHandle getOpposite(dvHandle handle) {
        dvHandle oppHandle = handle;
        switch (handle) {
            case HANDLE_BOTTOMLEFT:
                oppHandle = dvHandle.HANDLE_TOPRIGHT;
                break;
            case HANDLE_BOTTOMMID:
                oppHandle = dvHandle.HANDLE_TOPMID;
                break;
            case HANDLE_BOTTOMRIGHT:
                oppHandle = dvHandle.HANDLE_TOPLEFT;
                break;
            case HANDLE_LEFTMID:
                oppHandle = dvHandle.HANDLE_RIGHTMID;
                break;
            case HANDLE_RIGHTMID:
                oppHandle = dvHandle.HANDLE_LEFTMID;
                break;
            case HANDLE_TOPLEFT:
                oppHandle = dvHandle.HANDLE_BOTTOMRIGHT;
                break;
            case HANDLE_TOPMID:
                oppHandle = dvHandle.HANDLE_BOTTOMMID;
                break;
            case HANDLE_TOPRIGHT:
                oppHandle = dvHandle.HANDLE_BOTTOMLEFT;
                break;
            default:
                break;
        }
        return oppHandle;
    }

    /**
     * Stores the given PointF reference in the handle's slot, so later changes to that object move
     * the handle.
     */
    public void setPoint(PointF pt, dvHandle handle) {
        int index = indexByHandle[handle.ordinal()];
        points.set(index, pt);
    }
}
