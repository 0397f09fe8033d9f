/*
 * Holds one segment of a symbol, either straight or bowed into an arc by its width, and turns it
 * into an android Path. The path is built on the first toPath call and cached; every later call
 * reuses it. The class also maps line style names to the LineStyle enum and back, and can write
 * itself to and read itself from a Parcel.
 */
package com.elvobex.sketcher;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class dvSymbolLine implements Parcelable {
    public enum LineStyle {
        LINESTYLE_SOLID,
        LINESTYLE_DASH,
        LINESTYLE_DOT,
        LINESTYLE_DASHDOT,
        LINESTYLE_DASHDOTDOT
    }

    /**
     * Matching ignores case; null, empty or unknown names, including "Solid", give
     * LINESTYLE_SOLID.
     */
    public static LineStyle parseLineStyle(String style) {
        LineStyle lineStyle = LineStyle.LINESTYLE_SOLID;
        if (style != null && style.length() > 0) {
            if ("Dash".equalsIgnoreCase(style)) {
                lineStyle = LineStyle.LINESTYLE_DASH;
            } else if ("DOT".equalsIgnoreCase(style)) {
                lineStyle = LineStyle.LINESTYLE_DOT;
            } else if ("DashDot".equalsIgnoreCase(style)) {
                lineStyle = LineStyle.LINESTYLE_DASHDOT;
            } else if ("DashDotDot".equalsIgnoreCase(style)) {
                lineStyle = LineStyle.LINESTYLE_DASHDOTDOT;
            }
        }
        return lineStyle;
    }

    /**
     * Inverse of parseLineStyle: each name returned here parses back to the same style, and SOLID
     * or null give "Solid".
     */
    public static String lineStyleName(LineStyle style) {
        String result = "Solid";
        if (style == LineStyle.LINESTYLE_DASH) {
            result = "Dash";
        } else if (style == LineStyle.LINESTYLE_DOT) {
            result = "DOT";
        } else if (style == LineStyle.LINESTYLE_DASHDOT) {
            result = "DashDot";
        } else if (style == LineStyle.LINESTYLE_DASHDOTDOT) {
            result = "DashDotDot";
        }
        return result;
    }

    /**
     * Built by the first toPath call and returned or appended on every later call.
     */
    private Path cachedPath;
    private PointF start;
    private PointF end;
    /**
     * A non-zero width makes the segment an arc whose midpoint sits that far from the chord's
     * midpoint, along the chord's perpendicular; its sign picks the side.
     */
    private float width, scale;
    private int color;
    private LineStyle style;

    float getWidth() {
        return width;
    }

    int getColor() {
        return color;
    }

    PointF getEnd() {
        // Returns a copy, so callers cannot move the stored endpoint through the result.
        return new PointF(end.x, end.y);
    }

    LineStyle getStyle() {
        return style;
    }

    /**
     * With a non-null output, the segment is appended to it and output is returned; with null, the
     * cached Path object itself is returned. On a cache hit nothing is recomputed, so the geometry
     * comes from the first call.
     */
    public Path toPath(Path output) {
        if (cachedPath != null) {
            if (output != null) {
                output.addPath(cachedPath);
                return output;
            } else {
                return cachedPath;
            }
        }
        else {
            cachedPath = new Path();
        }

        PointF pstart = getStart();
        PointF pend = getEnd();
        // A width near zero gives a straight line from start to end.
        if (!GeometryMath.isNearZero(getWidth())) {
            // Convert to an arc
            Offset toEnd = new Offset(pstart, pend);
            // Coincident endpoints cannot define an arc, so a full circle of diameter width is
            // drawn instead, centered one radius to the right of the start point, so the circle
            // passes through it.
            if (GeometryMath.isNearZero(toEnd.x) && GeometryMath.isNearZero(toEnd.y)) {
                float radius = getWidth() / 2.0f;
                PointF circleCenter = new PointF(pstart.x + radius, pstart.y);
                cachedPath.addCircle(circleCenter.x, circleCenter.y, radius, Path.Direction.CW);
            } else {
                // Builds the arc through three points: start, end, and the chord midpoint pushed
                // by width. For example, start (0,0), end (10,0) and width 2 put the third point 2
                // units off (5,0); the circumcircle then has radius (25 + 4) / 4 = 7.25, which
                // becomes the bounding square of the oval.
                Offset ortho = toEnd.perpendicular();
                ortho.normalize();
                ortho.scale(-getWidth());
                PointF mid = GeometryMath.midpoint(pstart, pend);
                mid.offset(ortho.x, ortho.y);
                WeightedPoint circ = GeometryMath.circumcircle(pstart, mid, pend);
                RectF oval = new RectF();
                oval.left = circ.x - circ.weight;
                oval.top = circ.y - circ.weight;
                oval.right = circ.x + circ.weight;
                oval.bottom = circ.y + circ.weight;

                Offset start = new Offset();
                Offset end = new Offset();
                start.setFromPoints(circ, pstart);
                end.setFromPoints(circ, pend);
                float startAngle = start.angle();
                float endAngle = end.angle();
                // Forces the sweep's sign from the width's sign: positive width always sweeps
                // forward, negative width always backward. For example, a start angle of 350 and
                // an end angle of 10 with positive width give 370 - 350 = 20 degrees, not -340.
                if (startAngle > endAngle) {
                    if (!(getWidth() < 0)) {
                        endAngle = endAngle + 360;
                    }
                } else {
                    if (getWidth() < 0) {
                        endAngle = endAngle - 360;
                    }
                }
                float sweepAngle = endAngle - startAngle;

                // arcTo joins the current point to the arc's start with a line; since the arc
                // starts at pstart that join is empty, and the final lineTo ends the path exactly
                // at pend.
                cachedPath.moveTo(pstart.x, pstart.y);
                cachedPath.arcTo(oval, startAngle, sweepAngle);
                cachedPath.lineTo(pend.x, pend.y);
            }
        } else {
            cachedPath.moveTo(pstart.x, pstart.y);
            cachedPath.lineTo(pend.x, pend.y);
        }

        if (output != null) {
            output.addPath(cachedPath);
            return output;
        }
        return cachedPath;
    }

    PointF getStart() {
        return new PointF(start.x, start.y);
    }

    float getScale() {
        return scale;
    }

    public static final Parcelable.Creator<dvSymbolLine> CREATOR
            = new Parcelable.Creator<dvSymbolLine>() {
        public dvSymbolLine createFromParcel(Parcel in) {
            // A null parcel is logged and yields null instead of a line.
            if (in != null) {
                return new dvSymbolLine(in);
            } else {
                Log.e("Sketcher", "dvSymbolLine(Parcel): null Parcel");
            }
            return null;
        }

        public dvSymbolLine[] newArray(int size) {
            return new dvSymbolLine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The private Parcel constructor reads these five floats back in this same order, so the
        // two must change together.
        parcel.writeFloat(start.x);
        parcel.writeFloat(start.y);
        parcel.writeFloat(end.x);
        parcel.writeFloat(end.y);
        parcel.writeFloat(width);
    }

    /**
     * Keeps the given PointF objects without copying, whereas getStart and getEnd hand out copies.
     */
    public dvSymbolLine(PointF start, PointF end, float width, float scale, int color, LineStyle style) {
        this.start = start;
        this.end = end;
        this.width = width;
        this.scale = scale;
        this.color = color;
        this.style = style;
    }

    private dvSymbolLine(Parcel parcel) {
        if (parcel != null) {
            start = new PointF();
            end = new PointF();
            start.x = parcel.readFloat();
            start.y = parcel.readFloat();
            end.x = parcel.readFloat();
            end.y = parcel.readFloat();
            width = parcel.readFloat();
        }
    }
}
