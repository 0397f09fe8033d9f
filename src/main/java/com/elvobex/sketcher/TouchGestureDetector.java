package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Generates gesture events from touch events.
 */
public class TouchGestureDetector
{
    /*-------------------------------------------------------------------------------------------*
     * Fields
     *-------------------------------------------------------------------------------------------*/
    private GestureListener listener;

    private int longPressTimeout;
    private int doubleTapTimeout;
    private TimeoutHandler timeoutHandler;

    private int minFlingVelocity;
    private int maxFlingVelocity;

    /**
     * Stored squared so distance checks can compare against lengthSquared without a square root.
     * For example, an 8 px slop becomes 64.
     */
    private float touchSlopSquared;
    private float doubleTapSlopSquared;
    private int velocityUnits;

    private boolean tapCandidate;
    private boolean dragActive;
    private boolean zoomActive;
    private boolean longPressed;
    private PointF downPoint;
    private PointF currentPoint = new PointF();
    private PointF currentPoint2 = new PointF();
    private PointF pinchFirst;
    private PointF pinchSecond;
    private MotionEvent lastTapEvent;
    private VelocityTracker velocityTracker;

    /*-------------------------------------------------------------------------------------------*
     * Constructors
     *-------------------------------------------------------------------------------------------*/
    public TouchGestureDetector(Context ctx, GestureListener listener)
    {
        this.listener = listener;
        timeoutHandler = new TimeoutHandler();

        ViewConfiguration config = ViewConfiguration.get(ctx);
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        touchSlopSquared = config.getScaledTouchSlop() * config.getScaledTouchSlop();
        doubleTapSlopSquared = config.getScaledDoubleTapSlop() * config.getScaledDoubleTapSlop();
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        // This is passed as the units argument of computeCurrentVelocity. At scaledDensity 2.0 it
        // is 3000, so velocities are pixels per 3000 ms.
        velocityUnits = (int)(1500 * ctx.getResources().getDisplayMetrics().scaledDensity);
    }

    /*-------------------------------------------------------------------------------------------*
     * Public methods
     *-------------------------------------------------------------------------------------------*/
    /**
     * Call this from the containing view's onTouchEvent method handler.
     * @param event The touch event.
     * @return True if the event was handled.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        trackVelocity(event);

        boolean result = true;

        // Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Any move with two or more pointers is a pinch. Only pointers 0 and 1 are used.
                if(event.getPointerCount() > 1)
                    onPinchMove(event);
                else
                    onMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onUp(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /*-------------------------------------------------------------------------------------------*
     * Helper methods
     *-------------------------------------------------------------------------------------------*/
    private void trackVelocity(MotionEvent event)
    {
        // The tracker is obtained lazily on the first event and recycled in onUp. Every event,
        // including the down, is added to it.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker()
    {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private void onDown(MotionEvent event)
    {
        PointF at = new PointF(event.getX(), event.getY());

        tapCandidate = true;
        downPoint = new PointF(at.x, at.y);
        listener.onGestureDown(at);

        // A long press is scheduled only if the listener allows it at down time. Moving past the
        // slop, a second finger, or the up cancels it.
        if (listener.canLongPress()) {
            timeoutHandler.sendEmptyMessageDelayed(TimeoutHandler.WhatLongPress, longPressTimeout);
        }
    }

    private void onMove(MotionEvent event)
    {
        currentPoint.x = event.getX();
        currentPoint.y = event.getY();

        // While still a tap candidate, moves within the slop are ignored so jitter does not cancel
        // a tap or long press. If neither is allowed, every move goes straight to the drag path.
        if (tapCandidate && (listener.canTap() || listener.canLongPress())) {
            Offset movement = new Offset(downPoint, currentPoint);
            if (movement.lengthSquared() > touchSlopSquared) {
                tapCandidate = false;
                timeoutHandler.removeMessages(TimeoutHandler.WhatLongPress);
                dragActive = listener.onDrag(downPoint, currentPoint);
                // If the listener declines the drag, the anchor moves to the current point, so a
                // later drag is measured from here.
                if (!dragActive) {
                    downPoint = new PointF(currentPoint.x, currentPoint.y);
                }
            }
        } else {
            dragActive = listener.onDrag(downPoint, currentPoint);
            if (!dragActive) {
                downPoint = new PointF(currentPoint.x, currentPoint.y);
            }
        }
    }

    private void onUp(MotionEvent event)
    {
        timeoutHandler.removeMessages(TimeoutHandler.WhatLongPress);

        // Both end calls clear lastTapEvent when they finish something, so a drag or pinch cannot
        // form half of a double tap.
        boolean pinchCompleted = endPinch();
        boolean dragCompleted = endDrag(new PointF(event.getX(), event.getY()), false);

        if (tapCandidate && listener.canTap()) {
            PointF at = new PointF(event.getX(), event.getY());
            boolean doubleTap = false;

            if (lastTapEvent != null) {
                // Time is measured from the previous tap's up to this gesture's down. A double tap
                // needs both time and distance within limits.
                boolean withinTime = event.getDownTime() - lastTapEvent.getEventTime() < doubleTapTimeout;
                PointF lastPoint = new PointF(lastTapEvent.getX(), lastTapEvent.getY());
                Offset offset = new Offset(lastPoint, at);
                boolean withinDistance = offset.lengthSquared() < doubleTapSlopSquared;
                doubleTap = withinDistance && withinTime;
            }

            // A press that already fired onLongPress is not also reported as a tap.
            if(!longPressed)
                listener.onDoubleTap(at, doubleTap);

        } else if (!pinchCompleted) {
            velocityTracker.computeCurrentVelocity(velocityUnits, maxFlingVelocity);
            Offset velocity = new Offset(
                    velocityTracker.getXVelocity(),
                    velocityTracker.getYVelocity());
            float speedSquared = velocity.lengthSquared();
            // Compared squared. For example, a minimum of 50 becomes 2500.
            if (speedSquared > minFlingVelocity * minFlingVelocity) {
                listener.onFling(velocity);
            }
        }

        // Must come after the fling computation. The next event obtains a fresh tracker.
        recycleVelocityTracker();
        listener.onGestureEnd();
        if (!dragCompleted && !pinchCompleted)
            lastTapEvent = MotionEvent.obtain(event);
        longPressed = false;
    }

    private void onPointerDown(MotionEvent event)
    {
        // Any running pinch is ended before a new two-finger baseline is taken.
        endPinch();

        // Dont wait for longpress if second finger touches
        timeoutHandler.removeMessages(TimeoutHandler.WhatLongPress);

        // Pointers 0 and 1 become the pinch baseline. Further fingers are ignored.
        pinchFirst = new PointF(event.getX(0), event.getY(0));
        pinchSecond = new PointF(event.getX(1), event.getY(1));
    }

    private void onPointerUp(MotionEvent event)
    {
        if(event.getPointerCount() == 2)
        {
            // The finger still down becomes the drag anchor, so a one-finger drag continues from
            // it without a jump.
            final int indexPointerUp = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int indexPointerDown = indexPointerUp == 0 ? 1 : 0;

            downPoint = new PointF(event.getX(indexPointerDown),event.getY(indexPointerDown));

            // The tracker is reset so a later fling ignores movement made while two fingers were
            // down.
            velocityTracker.recycle();
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void onPinchMove(MotionEvent event)
    {
        tapCandidate = false;
        // Starting a pinch ends any drag, with true passed as onDragEnd's cancelled flag.
        endDrag(new PointF(event.getX(), event.getY()), true);

        currentPoint.x = event.getX(0);
        currentPoint.y = event.getY(0);

        currentPoint2.x = event.getX(1);
        currentPoint2.y = event.getY(1);

        // No baseline exists after endPinch, or when no POINTER_DOWN set one, so the first pinch
        // move sets it.
        if(pinchFirst == null)
        {
            pinchFirst = new PointF(currentPoint.x, currentPoint.y);
            pinchSecond = new PointF(currentPoint2.x, currentPoint2.y);
        }

        // Listener responds with whether zoom is active. Only start pinch if it is active.
        // Otherwise updated pinch points to current points
        zoomActive = listener.onPinch(pinchFirst, pinchSecond, currentPoint, currentPoint2);
        if(!zoomActive)
        {
            pinchFirst = new PointF(currentPoint.x, currentPoint.y);
            pinchSecond = new PointF(currentPoint2.x, currentPoint2.y);
        }
    }

    private boolean endDrag(PointF at, boolean zoomInitiated)
    {
        if (dragActive) {
            listener.onDragEnd(at, zoomInitiated);
            dragActive = false;
            lastTapEvent = null;
            return true;
        } else {
            return false;
        }
    }

    private boolean endPinch()
    {
        if (zoomActive) {
            listener.onPinchEnd();
            pinchFirst = null;
            pinchSecond = null;
            zoomActive = false;
            lastTapEvent = null;
            return true;
        } else {
            return false;
        }
    }

    /*-------------------------------------------------------------------------------------------*
     * Inner classes
     *-------------------------------------------------------------------------------------------*/
    private class TimeoutHandler extends Handler
    {
        /**
         * The no-argument Handler binds to the creating thread's Looper, so the detector must be
         * built on a thread that has one.
         */
        public static final int WhatLongPress = 1;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case WhatLongPress:
                    // State is checked again because the finger may have moved or lifted since the
                    // message was scheduled.
                    if (listener.canLongPress() && tapCandidate) {
                        longPressed = true;
                        listener.onLongPress(downPoint);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Bad timeout handler message");
            }
        }
    }

    public interface GestureListener
    {
        /**
         * Indicates whether we want to double tap.
         * @return True if to enable double tapping.
         */
        boolean canTap();

        /**
         * Indicates whether we actually want to long press.
         * @return True if long presses are enabled.
         */
        boolean canLongPress();

        /**
         * Notification of the button being held down without a drag, tap, or pinch, for some time.
         *
         * @param at The screen location of the press.
         */
        void onLongPress(PointF at);

        /**
         * Notification of a down action of a gesture.
         *
         * @param at Screen location of the down action.
         */
        void onGestureDown(PointF at);

        /**
         * Notification that a gesture such as a tap or drag has completed.
         */
        void onGestureEnd();

        /**
         * Notification that the user is dragging.
         *
         * @param from Start position.
         * @param to   Current position.
         * @return True if an drag operation is in progress.
         */
        boolean onDrag(PointF from, PointF to);

        /**
         * Notification that the drag is completed.
         * @param at Screen location of the end of the drag.
         */
        void onDragEnd(PointF at, boolean cancelled);

        /**
         * Notification of a fling when the gesture is released.
         *
         * @param velocity The speed and direction of the fling.
         */
        void onFling(Offset velocity);

        /**
         * Notification that a scaling pinch is now in progress.
         *
         * @param from     Starting point of first finger.
         * @param from2    Starting point of second finger.
         * @param now      Current point of first finger.
         * @param now2     Current point of second finger.
         * @return True if currently pinching
         */
        boolean onPinch(PointF from, PointF from2, PointF now, PointF now2);

        /**
         * Notification that a scaling pinch has completed.
         */
        void onPinchEnd();

        /**
         * Notification of a tap, telling whether it completed a double tap.
         */
        void onDoubleTap(PointF at, boolean doubleTap);
    }
}
