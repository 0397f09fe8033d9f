/*
 * Shows an angle on a horizontal ruler centered on the current value and lets the user drag or
 * fling it, with the value kept in [0, 360). Touches go through a GestureDetector. A scroll adds
 * the finger distance divided by the pixels-per-degree scale. A fling starts a Scroller that works
 * in pixels, and a posted runnable converts its position back to degrees. Every change goes
 * through setAngleValue, which redraws and sends VALUE_CHANGED to listeners held in one static set
 * shared by all instances. VALUE_FINALIZED follows when a fling ends or is stopped, or on an
 * ACTION_UP the detector does not consume.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.elvobex.util.DeviceUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Horizontal ruler to view&edit an angle by scrolling or flinging.
 * <p/>
 * The angle is kept modulo 360.
 */
public class AngleWidget extends View {

    /**
     * Overlay fade, opaque black at both ends down to fully transparent in the middle. No
     * positions are given, so the colors are spread evenly across the width.
     */
    private final static int[] GRADIENT_COLORS = new int[] {
            0xff000000, 0x66000000, 0x33000000, 0x14000000,
            0x05000000, 0x00000000, 0x05000000, 0x14000000,
            0x33000000, 0x66000000, 0xff000000 };

    public enum Event {
        VALUE_CHANGED,
        VALUE_FINALIZED
    }

    public interface AngleListener {
        void onWidgetEvent (AngleWidget widget, Event event);
    }

    private GestureDetector gestureDetector;
    private GestureListener gestureListener;
    private Scroller scroller;
    private final Runnable flingRunnable = new FlingRunnable();

    /**
     * Current value in degrees, in [0, 360).
     */
    private float angle;
    /**
     * Pixels per degree. It is zero until onDraw sets it to a twentieth of the inner width, and
     * the gesture handlers ignore input while it is not positive.
     */
    private float scale;

    // Listener(s)
    private static LinkedHashSet<AngleListener> eventListeners = new LinkedHashSet<AngleListener>();

    /**
     * Calls every registered listener in insertion order and skips null entries. The set is
     * static, so it is the same set for every widget instance.
     */
    protected static void dispatchEvent (AngleWidget widget, Event event) {
        Iterator<AngleListener> i = eventListeners.iterator();
        while (i.hasNext()) {
            AngleListener listener = i.next();
            if (listener != null)
                listener.onWidgetEvent(widget, event);
        }
    }

    /**
     * Scrolls and flings the ruler
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown (MotionEvent e) {
            // A touch during a fling stops it at its current position, cancels the pending
            // runnable and reports that value as final. Returning true keeps the detector
            // delivering the scroll and fling callbacks for the rest of this gesture.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                removeCallbacks(flingRunnable);
                notifyValueFinalized();
            }
            return true;
        }

        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2,
                                float vx, float vy) {
            // Converts horizontal velocity from pixels per second to degrees, negated so a
            // leftward fling raises the angle as a leftward drag does, then clamps it. Example:
            // scale 30 and vx -9000 give 300, clamped to 180.
            if (scale > 0) {
                // Velocity in degrees
                float v = (-vx) / scale;

                // Limit the momentum
                int limit = 180;
                if (v > limit)
                    v = limit;
                else if (v < -limit)
                    v = -limit;

                flingTo(v);
            }
            // For bad values we just don't do anything
            return true;
        }

        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2,
                                 float dx, float dy) {
            if (scale > 0) {
                // Distance in degrees
                float v = dx / scale;

                // Update the screen
                setAngleValue(angle + v);
            }
            // For negative or zero scale we just don't do anything
            return true;
        }
    }

    public AngleWidget (Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Starts the Scroller in pixel units: the start is angle times scale truncated to int, the
     * velocity is v times scale, and the x limits are unbounded with no y motion. FlingRunnable
     * divides the position back by scale, and setAngleValue wraps it into range.
     */
    private void flingTo (float v) {
        scroller.fling((int) (angle * scale),0, (int) (v * scale), 0,
                Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        post(flingRunnable);
    }

    /**
     * Replaces every registered listener, including those added for other widgets since the set is
     * static, with this one.
     */
    public static void setEventListener (AngleListener listener) {
        eventListeners.clear();
        eventListeners.add(listener);
    }

    /**
     * 370 becomes 10 and -10 becomes 350. Every call redraws and sends VALUE_CHANGED, including
     * calls from flings and setAngle.
     */
    protected void setAngleValue (float angle1) {
        this.angle = angle1  % 360;
        if (this.angle < 0) this.angle += 360;

        // Redraw the widget
        invalidate();

        // Notify any listeners
        dispatchEvent (this, Event.VALUE_CHANGED);
    }

    protected void initView() {
        this.angle = 0;
        this.scroller = new Scroller(getContext());
        this.gestureListener = new GestureListener();
        this.gestureDetector = new GestureDetector(getContext(),
                gestureListener);
        this.gestureDetector.setIsLongpressEnabled(false);
        // Scale stays 0 until the first onDraw, so gestures before then are ignored.
        this.scale = 0;
    }

    public float getAngle() {
        return this.angle;
    }

    /**
     * Values from 359.5 upward round to 360, which is reported as 0.
     */
    public int getAngleAsInt() {
        int value = Math.round (this.angle);
        if (value == 360)
            value = 0;
        return value;
    }

    protected void notifyValueFinalized() {
        dispatchEvent (this, Event.VALUE_FINALIZED);
    }

    private class FlingRunnable implements Runnable {
        @Override
        public void run() {
            // computeScrollOffset advances the scroller to the current time and returns false once
            // it has finished. The position is applied either way, so the last run lands on the
            // final value. The runnable reposts itself while moving, then sends VALUE_FINALIZED.
            boolean moving = scroller.computeScrollOffset();
            setAngleValue(scroller.getCurrX() / scale);

            if (moving)
                post(this);
            else
                notifyValueFinalized();  // the angle has stopped moving
        }
    }

    // ==================================================
    // View overloads
    // ==================================================

    @Override
    protected void onDraw(Canvas canvas) {
        // "Angle widget" draw code...
        int w = getWidth()-1;
        // Draws a black one-pixel frame, a white inner area, 21 one-degree ticks around the
        // current angle, a translucent red window of plus and minus 3 degrees around the center
        // line, and the darkening gradient on top.
        int h = getHeight()-1;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(1, 1, w, h, paint);

        canvas.clipRect(1, 1, w, h);

        // Inner area inside the black border
        w--; w--;
        // Shrinks w and h by two for the border. right and bottom are the inner edges, and (cx,
        // cy) is the inner center offset by the 2-pixel border.
        h--; h--;
        int bottom = h + 1;
        int right = w + 1;
        int cx = (w / 2) + 2;
        int cy = (h / 2) + 2;

        paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(2, 2, right, bottom, paint);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(0.3f * h);
        textPaint.setAntiAlias(true);
        if (DeviceUtils.isPhoneSizedScreen(getContext())) {
            textPaint.setTextSize(textPaint.getTextSize() * 0.92f);
        }
        int markH = h / 4;
        int markH2 =  markH / 2;

        // Scale is recomputed on each draw so that 20 degrees span the inner width; gestures use
        // the value from the last draw.
        scale = w / 20.0f;
        // Ticks start at the angle minus 10, truncated toward zero, and the local angle shadows
        // the field, so this.angle is the real value. Example: angle 37.4 and scale 30 put tick 27
        // at cx - 312 and tick 37 at cx - 12.
        int initialAngle = (int)(angle - 10);
        int angle = initialAngle;
        for (int i = 0; i <= 20; i++, angle++) {
            // X tick position
            float x = cx - (this.angle - angle) * scale;
            // Place major tick lines and the angle value at 5 degree intervals
            if ((angle % 5) == 0) {
                canvas.drawLine(x, 2, x, 2+markH, paint);
                canvas.drawLine(x, bottom, x, bottom - markH, paint);

                // Labels wrap tick values into range: tick -5 shows 355 and tick 365 shows 5. Java
                // % gives 0 for negative multiples of 5, so those get major ticks too.
                String tickText = String.valueOf((angle < 0
                        ? angle + 360 : angle) % 360);
                Rect bounds = new Rect();
                textPaint.getTextBounds(tickText, 0, tickText.length(), bounds);
                // Centers the label horizontally on the tick and vertically around cy, using the
                // measured text bounds.
                canvas.drawText(tickText, x - (bounds.width() / 2),
                        cy + (bounds.height() / 2), textPaint);
            }
            // Place minor divisions at 1 degree spacing
            else {
                canvas.drawLine(x, 2, x, 2+markH2, paint);
                canvas.drawLine(x, bottom, x, bottom - markH2, paint);
            }
        }

        // Red shaded region of the bar:
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(Color.RED);
        shadowPaint.setAlpha(0x0a);
        shadowPaint.setStyle(Paint.Style.FILL);
        // Both rectangles extend 3 * scale on each side of cx, which is plus and minus 3 degrees;
        // the outline starts one pixel higher than the fill.
        canvas.drawRect(cx - (3*scale), 2, cx + (3*scale), bottom, shadowPaint);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(1);
        shadowPaint.setAlpha(0xff);
        canvas.drawRect(cx - (3*scale), 1, cx + (3*scale), h + 1, shadowPaint);
        canvas.drawLine(cx, 2, cx, bottom, shadowPaint);

        LinearGradient shade = new LinearGradient(2, 2, right, 2,
                GRADIENT_COLORS, null, Shader.TileMode.CLAMP);
        Paint p = new Paint();
        p.setShader(shade);
        canvas.drawRect(2, 2, right, bottom, p);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size in each measure spec as given, whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // For a tap or a drag too slow to fling, the detector does not consume ACTION_UP, so the
        // final value is reported here. An up that starts a fling is consumed, and the fling
        // reports when it stops.
        boolean consumed = this.gestureDetector.onTouchEvent(event);

        // MotionEvent.ACTION_DOWN is consumed by gestureDetector
        if (!consumed && event.getAction() == MotionEvent.ACTION_UP) {
            notifyValueFinalized();
            consumed = true;
        }
        return consumed;
    }

    public void setAngle (float value) {
        // Stops any fling and its pending runnable first, so the runnable cannot overwrite the new
        // value. Only VALUE_CHANGED is sent, not VALUE_FINALIZED.
        this.scroller.forceFinished(true);
        removeCallbacks(flingRunnable);
        setAngleValue(value);
    }
}
