/*
 * Holds a copied point and one of five kinds, and draws it as a colour-coded, translucent-filled
 * ring on the overlay.
 */
package com.elvobex.sketcher;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

public class dvPopPoint {
    enum PopPointType {
        POPPOINT_90DEGREE,
        POPPOINT_CLOSE_AREA,
        POPPOINT_INTERSECTION,
        POPPOINT_REFLECTION,
        POPPOINT_JUMPPOINT
    }

    private PointF position;
    private PopPointType type;

    /**
     * Copies pt, so later changes to the caller's point do not move the marker.
     */
    public dvPopPoint(PointF pt, PopPointType popType) {
        position = new PointF(pt.x, pt.y);
        type = popType;
    }

    /**
     * Each of the five kinds maps to its own palette colour; black is only the starting value
     * before the switch.
     */
    private int getColor() {
        int color = Color.BLACK;

        switch (type) {
            case POPPOINT_90DEGREE:
                color = ColorPalette.RED_A;
                break;
            case POPPOINT_CLOSE_AREA:
                color = ColorPalette.RED_B;
                break;
            case POPPOINT_INTERSECTION:
                color = ColorPalette.RED_C;
                break;
            case POPPOINT_JUMPPOINT:
                color = ColorPalette.RED_E;
                break;
            case POPPOINT_REFLECTION:
                color = ColorPalette.BLUE_A;
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * Radius 8 and stroke 2 are passed through scaleLength, and a copy of the position goes
     * through overlayTransformPoint. A fill at alpha 100 is drawn first, then an opaque outline of
     * the same radius on top.
     */
    public void draw(Canvas canvas, CanvasTransform document) {
        Paint paint = new Paint();
        paint.setColor(getColor());
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(document.scaleLength(2));
        float radius = document.scaleLength(8);

        PointF transdPt = new PointF(position.x, position.y);
        document.overlayTransformPoint(transdPt);
        paint.setAlpha(100);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(transdPt.x, transdPt.y, radius, paint);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(transdPt.x, transdPt.y, radius, paint);
    }

    public PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    /**
     * Follows the declaration order of PopPointType, so reordering the enum changes these values.
     */
    public int getTypeOrdinal() {
        return type.ordinal();
    }
}
