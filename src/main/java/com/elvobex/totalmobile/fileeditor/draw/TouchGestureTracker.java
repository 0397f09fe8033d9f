package com.elvobex.totalmobile.fileeditor.draw;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.elvobex.sketcher.Offset;

/**
 * Wrapper for dealing with touch events that turns them into gesture callbacks.
 */
public class TouchGestureTracker {
    /**
     * The handler binds to the calling thread's Looper, so this must be constructed on a thread
     * that has one, such as the UI thread.
     */
    public TouchGestureTracker(Context context, GestureListener listener) {
        this.listener = listener;
        handler = new LongPressHandler();

        ViewConfiguration conf = ViewConfiguration.get(context);
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
        maxFlingVelocity = conf.getScaledMaximumFlingVelocity();
        // Slop distances are squared once so that moves can be compared against lengthSquared
        // without a square root. For example, a slop of 8 px becomes 64.
        touchSlopSquared = conf.getScaledTouchSlop() * conf.getScaledTouchSlop();
        doubleTapSlopSquared = conf.getScaledDoubleTapSlop() * conf.getScaledDoubleTapSlop();
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();

        float density = context.getResources().getDisplayMetrics().scaledDensity;
        // These are the units passed to computeCurrentVelocity, in milliseconds. At density 2 the
        // velocity is in pixels per 3000 ms, before it is capped at maxFlingVelocity.
        velocityUnits = (int)(1500 * density);
    }

    private GestureListener listener;
    private LongPressHandler handler;
    // Differentiates between the fact a long press was triggered or not
    private boolean longPressFired;

    private float touchSlopSquared;
    private float doubleTapSlopSquared;
    private int doubleTapTimeout;
    private int longPressTimeout;
    private int velocityUnits;

    // Used for calculating fling velocity
    private int minFlingVelocity;
    private int maxFlingVelocity;

    /** Identifies one-finger drag */
    private boolean dragging;
    /** Identifies two-finger drag */
    private boolean scaling;
    /** Identifies the first press in a sequence of potential tap/taps */
    private boolean tapPending;

    /** Used with dragging and tapPending */
    private PointF downPoint;

    // Used in scaling
    private PointF currentPoint0 = new PointF();
    private PointF currentPoint1 = new PointF();
    private PointF startPoint0;
    private PointF startPoint1;

    // Used for calculating fling velocity
    private VelocityTracker velocityTracker;

    // Used for resolving a double tap
    private MotionEvent lastDownEvent;

    public boolean onTouchEvent(MotionEvent evt) {
        // Every event is fed in before dispatch. This re-creates the tracker after onUp released
        // it, so onUp always finds one.
        addToVelocityTracker(evt);

        boolean eventConsumed = true;
        switch (evt.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onDown(evt);
                break;
            case MotionEvent.ACTION_MOVE:
                if (evt.getPointerCount() > 1)
                    onPointerMove(evt);
                else
                    onMove(evt);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onSecondPointerDown(evt);
                break;
            case MotionEvent.ACTION_UP:
                onUp(evt);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondPointerUp(evt);
                break;
            case MotionEvent.ACTION_CANCEL:
                // This falls through, so a cancel ends the drag but the event is reported as not
                // consumed.
                handler.removeMessages(LongPressHandler.LONG_PRESS);
                tapPending = false;
                finishScroll();
            default:
                eventConsumed = false;
        }

        return eventConsumed;
    }

    //region Dragging
    private boolean finishScroll() {
        if (dragging && listener.canFling()) {
            dragging = false;
            lastDownEvent = null;
            return true;
        }
        dragging = false;
        return false;
    }

    private boolean updateScroll(PointF point, boolean fling) {
        if (dragging && listener.onScrollTo(point, fling)) {
            dragging = false;
            lastDownEvent = null;
            return true;
        }
        return false;
    }
    //endregion

    //region Two-Fingered Scaling
    /**
     * Interrupts any ongoing two-finger interaction.
     */
    private boolean finishScale() {
        if (scaling) {
            listener.onTwoFingerUp();
            startPoint0 = null;
            startPoint1 = null;
            scaling = false;
            lastDownEvent = null;
            return true;
        }
        return false;
    }
    //endregion

    //region MotionEvent Handlers
    /**
     * Called when the user presses a finger to the touchscreen
     */
    private void onDown(MotionEvent evt) {
        if (dragging) {
            finishScroll();
        }

        PointF point = new PointF(evt.getX(), evt.getY());
        tapPending = true;
        downPoint = new PointF(point.x, point.y);
        listener.onDown(point);

        // Send a longpress event to be canceled on UP
        if (listener.isLongPressEnabled()) {
            // The message is removed on up, on leaving the slop and on a second finger. The
            // handler also rechecks tapPending before firing.
            handler.sendEmptyMessageDelayed(LongPressHandler.LONG_PRESS, longPressTimeout);
        }
    }

    /**
     * Called when the user removes a finger from the touchscreen
     */
    private void onUp(MotionEvent evt) {
        handler.removeMessages(LongPressHandler.LONG_PRESS);

        boolean scaled = finishScale();

        boolean flung = finishScroll();

        // Check if we can send a tap or double-tap
        if (tapPending && listener.isScaleEnabled()) {
            PointF endPoint = new PointF(evt.getX(), evt.getY());
            // Determine if double tap of not
            boolean doubleTap = false;
            if (lastDownEvent != null) {
                PointF lastEndPoint = new PointF(lastDownEvent.getX(), lastDownEvent.getY());
                Offset dragVector = new Offset(lastEndPoint, endPoint);
                // lastDownEvent holds a copy of the previous up, so this measures the gap from
                // that release to this press.
                boolean timeout = evt.getDownTime() - lastDownEvent.getEventTime() < doubleTapTimeout;
                boolean slop = dragVector.lengthSquared() < doubleTapSlopSquared;
                doubleTap = timeout && slop;
            }
            // A press that already fired a long press produces no tap.
            if (!longPressFired)
                listener.onScaleTo(endPoint, doubleTap);
        }
        // Fling
        else if (!scaled) {
            // This is reached when no tap is pending or scaling is disabled, and no two-finger
            // gesture just ended.
            velocityTracker.computeCurrentVelocity(velocityUnits, maxFlingVelocity);
            Offset velocity = new Offset(velocityTracker.getXVelocity(),
                    velocityTracker.getYVelocity());
            // Both sides are squared, to match the squared velocity length.
            if (velocity.lengthSquared() > minFlingVelocity * minFlingVelocity)
                listener.onFling(velocity);
        }
        // Do any velocity tracking cleanup
        recycleVelocityTracker();

        listener.onUp();

        // Only a plain release is kept for double-tap. It is copied with obtain because evt is not
        // kept by the framework past dispatch.
        if (!(flung || scaled))
            lastDownEvent = MotionEvent.obtain(evt);
        longPressFired = false;
    }

    private void onMove(MotionEvent evt) {
        currentPoint0.x = evt.getX();
        currentPoint0.y = evt.getY();

        boolean trySlop = tapPending && (listener.isScaleEnabled() || listener.isLongPressEnabled());

        if (trySlop) {
            // Don't start dragging until touch slop threshold met
            Offset dragVector = new Offset(downPoint, currentPoint0);

            // Until the finger leaves the slop circle, the press can still become a tap or a long
            // press.
            if ( dragVector.lengthSquared() > touchSlopSquared) {
                tapPending = false;
                handler.removeMessages(LongPressHandler.LONG_PRESS);
                // If we receive a drag event it started at the touch-down point
                dragging = listener.onScrollStart(downPoint, currentPoint0);
                if (!dragging)
                    downPoint = new PointF(currentPoint0.x, currentPoint0.y);
            }
        } else {
            Offset dragVector = new Offset(downPoint, currentPoint0);
            // When no tap is pending, or neither tap nor long press is enabled, any nonzero move
            // tries to start a scroll.
            if (dragVector.length() > 0) {
                dragging = listener.onScrollStart(downPoint, currentPoint0);
                if (!dragging)
                    downPoint = new PointF(currentPoint0.x, currentPoint0.y);
            }
        }
    }

    private void onSecondPointerDown(MotionEvent evt) {
        // A new second finger ends any scale in progress, so the start points are recaptured.
        finishScale();

        handler.removeMessages(LongPressHandler.LONG_PRESS);

        startPoint0 = new PointF(evt.getX(0), evt.getY(0));
        startPoint1 = new PointF(evt.getX(1), evt.getY(1));
    }

    private void onSecondPointerUp(MotionEvent evt) {

        finishScroll();

        if (evt.getPointerCount() == 2) {
            // This is the index of the lifted pointer. With two fingers down, the other one
            // becomes downPoint, so a one-finger drag resumes from it without a jump.
            int index = (evt.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
                    >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            if (index == 0)
                index = 1;
            else
                index = 0;
            downPoint = new PointF(evt.getX(index), evt.getY(index));

            // Restart velocity tracking for the remaining pointer
            velocityTracker.recycle();
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void onPointerMove(MotionEvent evt) {
        tapPending = false;

        // A one-finger drag that the listener does not end here continues as a move
        if (dragging && !updateScroll(new PointF(evt.getX(), evt.getY()), true)) {
            onMove(evt);
            return;
        }

        currentPoint0.x = evt.getX(0);
        currentPoint0.y = evt.getY(0);
        currentPoint1.x = evt.getX(1);
        currentPoint1.y = evt.getY(1);
        /**
         * Without start points yet, the current points become the start points
         */
        if (startPoint0 == null) {
            startPoint0 = new PointF(currentPoint0.x, currentPoint0.y);
            startPoint1 = new PointF(currentPoint1.x, currentPoint1.y);
        }

        // While the listener refuses, the start points follow the fingers, so the gesture is
        // measured from the last refused position.
        scaling = listener.onTwoFingerDown(startPoint0, startPoint1, currentPoint0, currentPoint1);
        if (!scaling) {
            startPoint0 = new PointF(currentPoint0.x, currentPoint0.y);
            startPoint1 = new PointF(currentPoint1.x, currentPoint1.y);
        }
    }

    private void addToVelocityTracker(MotionEvent evt) {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(evt);
    }
    //endregion

    private void recycleVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private class LongPressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case LONG_PRESS:
                    if (listener.isLongPressEnabled() && tapPending) {
                        longPressFired = true;
                        listener.onLongPress(downPoint);
                    }
                    break;

                default:
                    // This class only ever posts LONG_PRESS.
                    throw new IllegalArgumentException("Bad timeout handler message");
            }
        }

        private static final int LONG_PRESS = 1;
    }

    public interface GestureListener {
        void onDown(PointF point);
        void onUp();
        void onLongPress(PointF longPressPoint);
        /**
         * Determine if we should proceed with a scroll action.
         * @param downPosition The position on-screen where the scroll started
         * @param touchObservation The point where scrolling transitioned
         * @return True if this touch sequence has permission to scroll
         */
        boolean onScrollStart(PointF downPosition, PointF touchObservation);
        boolean onScrollTo(PointF scrollTo, boolean fromFling);
        void onFling(Offset direction);
        boolean onTwoFingerDown(PointF start0, PointF start1,
                                PointF finish0, PointF finish1);
        void onTwoFingerUp();
        void onScaleTo(PointF point, boolean doubleTap);
        boolean canFling();
        boolean isLongPressEnabled();
        boolean isScaleEnabled();
    }
}
