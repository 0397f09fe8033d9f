/*
 * Draws a square picker showing an input wall and two dashed arrows at plus and minus an angle
 * from it, and lets a tap choose which side of the wall the angle is measured on. setAngleValue
 * normalizes the angle into [0, 360), and setInputWallAngle stores the wall direction as given.
 * onDraw reads both values to fill four sectors and draw the wall and the rays. A touch-down sets
 * direction to 1 or -1 from the side of the wall line the point falls on, and getAngle returns the
 * angle multiplied by that sign.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AngleDirectionPicker extends View {

    /**
     * Wall direction in degrees, in the canvas convention shared by drawArc and drawRay: 0 points
     * along +x, and because screen y grows downward, larger angles turn clockwise.
     */
    private float wallAngle;
    /**
     * Magnitude of the angle, kept in [0, 360) by setAngleValue; initDefaults sets 30.
     */
    private float angle;
    /**
     * Sign applied by getAngle, either 1 or -1 as chosen by setDirectionFromTouch.
     */
    private int direction;

    /**
     * Draws a line of the given length from (x, y) toward drawAngle degrees using cos and sin, so
     * positive angles turn clockwise on screen. When isFinalSegment is set it also fills an arrow
     * head at the far end; that switches the passed paint to FILL, and the paint keeps that style
     * for later calls.
     */
    private void drawRay(Canvas canvas, float x, float y, float length,
                         float drawAngle, boolean isFinalSegment,
                         Paint paint) {
        double dx = length * Math.cos(Math.toRadians(drawAngle));
        double dy = length * Math.sin(Math.toRadians(drawAngle));
        float x1 = x + (float)dx;
        float y1 = y + (float)dy;
        canvas.drawLine (x, y, x1, y1, paint);

        if (isFinalSegment) {
            // arrow head at the end of the ray
            paint.setStyle (Paint.Style.FILL);
            // The base center (x3, y3) sits 14% of the ray back from the tip, and (b1, b2) is the
            // ray vector turned a quarter turn; the two base corners lie 0.35 of that vector on
            // each side. For a ray of length 100 along +x: tip (100, 0), base center (86, 0),
            // corners (86, 4.9) and (86, -4.9).
            double f = 0.14;
            double a1 = f * dx, a2 = f * dy;
            double b1 = a2, b2 = -a1;
            float x3 = x1 - (float)a1;
            float y3 = y1 - (float)a2;
            f = 0.35;
            float x2 = x3 - (float)(f * b1);
            float y2 = y3 - (float)(f * b2);
            Path arrowPath = new Path();
            arrowPath.moveTo (x1, y1);
            arrowPath.lineTo (x2, y2);
            arrowPath.lineTo (x3 + (float)(f * b1), y3 + (float)(f * b2));
            arrowPath.lineTo (x1, y1);
            canvas.drawPath (arrowPath, paint);
        }
    }


    /**
     * Decides direction by which side of the wall line through the view center the touch lies on.
     * The offset from the center is rotated by -wallAngle, and only its y component is kept.
     */
    private void setDirectionFromTouch (float x, float y) {
        int w = getWidth();
        int h = getHeight();
        double cx = w / 2;
        double cy = h / 2;

        // Get a projection of the touched point on the plane
        // formed by the x axis rotated to the input wall.
        // rotate -wallAngle degrees...
        double x1 = x - cx;
        double y1 = y - cy;
        double angle = Math.toRadians (wallAngle);
        // d is the signed distance perpendicular to the wall. Example: with wallAngle 0, a touch
        // 20 px below center gives d = 20, so direction is 1.
        double d = (- x1 * Math.sin(angle)) + (y1 * Math.cos(angle));

        // A touch exactly on the wall line (d == 0) selects -1.
        direction = d > 0.0 ? 1 : -1;
    }

    /**
     * Java % keeps the sign of the dividend, so -30 stays -30 and is then shifted to 330; 725
     * becomes 5.
     */
    protected void setAngleValue (float angle1) {
        this.angle = angle1  % 360;
        if (this.angle < 0) this.angle += 360;

        // Redraw the widget
        invalidate();
    }

    protected void initDefaults () {
        wallAngle = 0;
        angle = 30;
        direction = 1;
    }

    public AngleDirectionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    /**
     * Signed result: the stored magnitude times direction, so 30 with direction -1 returns -30.
     * getAngleAsInt, by contrast, drops the sign.
     */
    public float getAngle() {
        return angle * direction;
    }

    /**
     * Rounds the magnitude without the direction sign. A stored 359.6 rounds to 360, which is
     * folded to 0 so the result stays in 0..359.
     */
    public int getAngleAsInt() {
        int value = Math.round (angle);
        if (value == 360)
            value = 0;
        return value;
    }

    public void setAngle (float value) {
        setAngleValue(value);
    }

    public void setInputWallAngle (float value) {
        // Only stores the value and does not call invalidate, so the change appears at the next
        // redraw.
        wallAngle = value;
    }


    // ==================================================
    // View overloads
    // ==================================================


    @Override
    protected void onDraw(Canvas canvas) {
        // Paints a white square inset by one pixel and clips to it. It then draws the grid, the
        // four sectors, the wall, the two arrows and the center dot, each step painting over the
        // earlier ones.
        int width = getWidth();
        int height = getHeight();
        int w = width-1;
        int h = height-1;

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(1, 1, w, h, paint);

        canvas.clipRect(1, 1, w, h);
        paint = new Paint();
        // Smooth edges
        paint.setAntiAlias(true);

        // Grid lines
        paint.setColor(Color.LTGRAY);
        int n = 8;
        // Grid spacing is one pixel more than an eighth of the size, so the last lines can land
        // past the far edge and are cut by the clip. For width 160, dx is 21 and the lines fall at
        // 21, 42, ..., 168.
        int dx = 1 + (width / n);
        int dy = 1 + (height / n);
        int x = dx, y = dy;
        for (int i = 0; i < n; i++, x += dx, y += dy) {
            canvas.drawLine(x, 1, x, h, paint);
            canvas.drawLine(1, y, w, y, paint);
        }

        paint.setColor (Color.BLUE);
        paint.setStyle (Paint.Style.FILL_AND_STROKE);
        // For width 200, outerRadius is 10 and the sector radius is 90, leaving a margin the size
        // of the center dot.
        float outerRadius = width / 20;
        float radius = (width / 2) - outerRadius;
        float cx = (w+1) / 2;
        float cy = (h+1) / 2;

        // brown on the -angle side, dark purple on the +angle side
        int brownStrong = Color.argb(200, 185, 122, 87);
        int brownFaint = Color.argb(50, 185, 122, 87);
        int purpleStrong = Color.argb(200, 165, 74, 255);
        int purpleFaint = Color.argb(50, 165, 74, 255);
        RectF r = new RectF (cx - radius, cy - radius,
                cx + radius, cy + radius);

        paint.setStyle (Paint.Style.FILL);

        // Sectors between the wall and the rays
        paint.setColor(purpleStrong);
        // Each drawArc sweeps from wallAngle with the center included. The strong wedges run from
        // the wall to +angle (purple) and -angle (brown). The faint wedges continue each side to
        // 180 degrees, so the four together cover the whole circle, split by the wall line.
        canvas.drawArc (r, wallAngle, angle, true, paint);
        paint.setColor(brownStrong);
        canvas.drawArc (r, wallAngle, -angle, true, paint);
        // Remaining half of each side
        paint.setColor(purpleFaint);
        canvas.drawArc (r, wallAngle + angle, 180 - angle, true, paint);
        paint.setColor(brownFaint);
        canvas.drawArc (r, wallAngle - angle, -(180 - angle), true, paint);

        // Input wall
        float lineWidth = width / 30;
        paint.setStyle (Paint.Style.FILL_AND_STROKE);
        paint.setColor (Color.BLACK);
        paint.setStrokeWidth (lineWidth);
        // The wall is a thick ray from the center toward wallAngle + 180, with no arrow head.
        drawRay(canvas, cx, cy, radius, wallAngle + 180, false, paint);

        // Dashed rays with arrow heads at +/- angle
        paint.setStrokeWidth (lineWidth/2f);
        // Dashes of 12 px on and 6 px off, at half the wall width, apply to both angle rays.
        paint.setPathEffect(new DashPathEffect(new float[]{12, 6}, 0));
        drawRay(canvas, cx, cy, radius, wallAngle + angle, true, paint);
        drawRay(canvas, cx, cy, radius, wallAngle - angle, true, paint);

        // Center dot
        paint.setStyle (Paint.Style.FILL);
        paint.setColor (Color.BLUE);
        canvas.drawCircle(cx, cy, outerRadius, paint);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // Only ACTION_DOWN sets the direction and returns true; every other action returns false
        // and changes nothing.
        boolean consumed = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            setDirectionFromTouch(x,y);
            consumed = true;
        }
        return consumed;
    }
}
