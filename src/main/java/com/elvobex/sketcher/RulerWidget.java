/*
 * A horizontal ruler view whose value moves as the user drags or flings across it. Drags set the
 * value directly, while flings start a Scroller that a posted ScrollRunnable polls each frame;
 * every change is clamped to the limits and redrawn. Listeners are static and shared by all
 * instances, hearing VALUE_CHANGED on each step and VALUE_FINALIZED when a fling ends or is
 * interrupted. pixelsPerUnit is only set in onDraw, so gestures do nothing before the first draw.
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

import java.util.LinkedHashSet;

public class RulerWidget extends View {

    // value listener interface
    public static interface RulerListener {
        public void onRulerEvent(RulerWidget widget, RulerWidget.Event event);
    }

    // static gradient colors
    private static final int[] gradientColors = {0x14000000, 0x05000000, 0x00000000, 0x05000000, 0x14000000};

    // listeners
    private static LinkedHashSet<RulerListener> listeners = new LinkedHashSet<RulerListener>();

    // external events
    public static enum Event {
        LIMITS_CHANGED,
        UNITS_CHANGED,
        VALUE_CHANGED,
        VALUE_FINALIZED
    }

    // utility class for processing scroll events
    private class ScrollRunnable implements Runnable {
        @Override
        public void run() {
            // Does nothing once onDown or stopAndSetValue has cleared flinging; otherwise maps the
            // scroller's pixel position back to units and reposts until the scroller is done, then
            // finalizes once.
            if (flinging) {
                boolean scrolling = scroller.computeScrollOffset();
                applyScrollValue( scroller.getCurrX() / pixelsPerUnit );
                if (scrolling) {
                    post(this);
                } else {
                    flinging = false;
                    notifyValueFinalized();
                }
            }
        }
    }

    // internal gesture handler class
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching during a fling halts it and finalizes the value reached; returning true
            // lets the detector deliver later scroll and fling calls.
            if (!scroller.isFinished()) {
                flinging = false;
                scroller.forceFinished(true);
                notifyValueFinalized();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (pixelsPerUnit > 0) {
                // Converts pixels to units per second, negated so a rightward fling lowers the
                // value, capped at 200 either way: at 100 px per unit, a velocityX of -30000 gives
                // 300, clipped to 200.
                float uvX = -velocityX / pixelsPerUnit;
                if (uvX > 200) {
                    uvX = 200;
                } else if (uvX < -200) {
                    uvX = -200;
                }
                fling(uvX);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (pixelsPerUnit > 0) {
                // distanceX is positive when the finger moves left, so the value rises; 50 px at
                // 100 px per unit adds 0.5.
                float dvX = distanceX / pixelsPerUnit;
                applyScrollValue(value + dvX);
            }
            return true;
        }

    }

    // units enumeration
    public enum Units {
        FEET, METERS
    }

    private Scroller scroller;
    private GestureDetector gestureDetector;
    private GestureHandler gestureHandler;

    private float value;
    /**
     * Clearing this makes a pending ScrollRunnable stop without finalizing.
     */
    private boolean flinging;
    /**
     * Zero from init until onDraw sets it from the view height; the gesture handlers skip work
     * while it is zero.
     */
    private float pixelsPerUnit;
    private float tickStep;
    private float padding;
    private float limitMin;
    private float limitMax;
    private Units units;

    public RulerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void fling(float vX) {

        float vvX = value;

        // The Scroller works in pixels, so the start and bounds are the value and limits scaled
        // and truncated, and the fling stops at the limits.
        int xMin = (int)(limitMin * pixelsPerUnit);
        int xMax = (int)(limitMax * pixelsPerUnit);

        scroller.fling((int)(vvX * pixelsPerUnit), 0, (int)(vX * pixelsPerUnit), 0, xMin, xMax, 0, 0);
        flinging = true;
        post(new ScrollRunnable());

    }

    protected static void notifyListeners(RulerWidget rw, Event event) {
        for (RulerListener l : listeners)
            if (l != null)
                l.onRulerEvent(rw, event);
    }

    public static void setEventListener(RulerListener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public float getLimitMax() {
        return limitMax;
    }

    public float getLimitMin() {
        return limitMin;
    }

    public Units getUnits() {
        return units;
    }

    public float getValue() {
        return value;
    }

    protected void applyScrollValue(float newValue) {
        setValueInternal(newValue, true);
    }

    protected void setValueInternal(float newValue, boolean notify) {
        // Clamps before storing, so with limits -100..100 a value of 150 is stored as 100; it
        // always redraws but notifies only when asked.
        if (newValue < limitMin) {
            newValue = limitMin;
        } else if (newValue > limitMax) {
            newValue = limitMax;
        }
        value = newValue;
        invalidate();
        if (notify)
            notifyListeners(this, Event.VALUE_CHANGED);
    }

    protected void init() {
        value = 0.00f;
        limitMin = -100.0f;
        limitMax =  100.0f;
        flinging = false;
        scroller = new Scroller(getContext());
        gestureHandler = new GestureHandler();
        gestureDetector = new GestureDetector(getContext(), gestureHandler);
        gestureDetector.setIsLongpressEnabled(false);
        units = Units.FEET;
        pixelsPerUnit = 0.0000f;
    }

    protected void notifyValueFinalized() {
        notifyListeners(this, Event.VALUE_FINALIZED);
    }

    public void setLimits(float min, float max) {

        // Accepts the bounds in either order; the current value is not reclamped until it next
        // changes.
        if (min < max) {
            limitMin = min;
            limitMax = max;
        } else {
            limitMin = max;
            limitMax = min;
        }

        notifyListeners(this, Event.LIMITS_CHANGED);

    }

    public void stopAndSetValue(float value, boolean notify) {
        flinging = false;
        // Cancelling first keeps the running ScrollRunnable from overwriting the new value on its
        // next frame.
        scroller.forceFinished(true);
        setValueInternal(value, notify);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int wh = getWidth();
        int hh = getHeight();

        int sw = wh - 1;
        int sh = hh - 1;

        int rtr = sw + 1 - 1;
        int bbl = sh + 1 - 1;

        Paint p = new Paint();
        p.setColor(Color.BLACK);
        canvas.drawRect(1, 1, rtr, bbl, p);

        canvas.clipRect(1, 1, rtr, bbl);

        sw = wh - 1 - 1 - 1;
        sh = hh - 1 - 1 - 1;

        int swh = sw /2;        // width-half
        int shh = sh / 2;       // height-half
        int shq = shh  /2;      // height-quarter
        int shw = shq / 2;      // height-eighth

        int cx = swh + 2;
        int cy = shh + 2;

        // layout - need tick-step, points-per-unit, and padding
        // defaults are nominal for feet and inches, adjusted below for meters and centimeters
        tickStep = 0.25f;
        padding = 1.00f;
        // In feet a unit spans the inner height with a tick every quarter; in meters a unit spans
        // four heights with ticks every 0.05. A 40 px height gives 10 px between ticks in feet and
        // 8 px in meters.
        if (units == Units.FEET) {
            pixelsPerUnit = sh;
        } else {
            pixelsPerUnit = sh * 4;
            tickStep *= 0.2;
            padding *= 0.2;
        }

        Paint bgp = new Paint();
        bgp.setColor(Color.rgb(0xDD, 0xD8, 0x55));
        canvas.drawRect(2, 2, 2 + sw - 1, 2+ sh - 1, bgp);

        Paint pt = new Paint();
        pt.setColor(Color.BLACK);
        pt.setStrokeWidth(1.0f);

        // visible value range, with the low end snapped down to a tick
        float vLow = value - ((float)swh / pixelsPerUnit) - padding;
        float vHgh = value + ((float)swh / pixelsPerUnit) + padding;
        if (units == Units.FEET) {
            vLow = (int)(vLow);
        } else {
            // Snaps to an even tenth so major ticks fall on multiples of 0.2: 1.37 becomes 13,
            // cleared to 12, giving 1.2.
            vLow = ((int)(vLow * 10) & 0xFFFFFFFE) / 10.0f;
        }

        Paint tp = new Paint();
        tp.setColor(Color.BLACK);
        tp.setTextSize(0.3f * sh);
        tp.setAntiAlias(true);

        int cs = 0;
        float vvi;
        for (vvi = vLow; vvi <= vHgh; vvi += tickStep) {

            // Rounds away accumulated float error before the value is printed as a label.
            float vvf = (units == Units.FEET) ? Math.round(vvi * 100) / 100.0f : Math.round(vvi * 10) / 10.0f;

            // change heights of lines based on step
            int hp;
            // cs cycles 0 to 3, so every fourth tick is a labelled major one, on whole feet or
            // every 0.2 m, with a middle tick halfway.
            switch(cs) {
                case 0:                                                 // labelled major tick
                    hp = shh;
                    break;
                case 2:                                                 // middle tick
                    hp = shq;
                    break;
                case 1:                                                 // minor ticks, feet only
                case 3:
                    hp = (units == Units.FEET) ? shw : 0;
                    break;
                default:                                                // this will never be reached
                    hp = 0;
                    break;
            }

            // draw tick
            if (hp > 0) {
                // A tick at the current value sits on the centre line cx and shifts pixelsPerUnit
                // pixels for each unit away.
                float dx = cx - ((value - vvi) * pixelsPerUnit);
                canvas.drawLine(dx, 2,  dx, 2 + hp, pt);
                if (hp == shh) {
                    String s = String.valueOf(vvf);
                    Rect bounds = new Rect();
                    tp.getTextBounds(s, 0, s.length(), bounds);
                    canvas.drawText(s, dx - (bounds.width() / 2), cy + (sh / 4) + (bounds.height() / 2), tp);
                }
            }

            // set step identifier
            cs++;
            cs = cs & 0x00000003;
        }

        Paint cpt = new Paint();
        cpt.setColor(Color.GRAY);
        cpt.setStrokeWidth(1.0f);
        canvas.drawLine(cx, 2, cx, 2 + (sh - 1), cpt);

        LinearGradient lg = new LinearGradient(cx, 2, cx, 2 + (sh - 1), gradientColors, null, Shader.TileMode.CLAMP);
        Paint lp = new Paint();
        lp.setShader(lg);
        canvas.drawRect(2, 2, 2 + sw - 1, 2 + sh - 1, lp);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An up event the detector leaves unconsumed still finalizes; a fling's up is consumed
        // because onFling returns true, and it finalizes later from ScrollRunnable.
        boolean handled = gestureDetector.onTouchEvent(event);
        if (!handled) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                notifyValueFinalized();
                handled = true;
            }
        }
        return handled;
    }

    public void setUnits(Units units) {
        // The new scale only takes effect on the next draw, and the stored value is not converted.
        this.units = units;
        notifyListeners(this, Event.UNITS_CHANGED);
    }

    public void setValue(float value) {
        stopAndSetValue(value, true);
    }

}
