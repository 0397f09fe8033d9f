// Stand-in for the SlidingMenu library (modified fork): a menu behind the content that slides open.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the menu ("behind") and the content ("above"). Opening slides the content right by the
 * behind width; the open/close listeners fire at once, the opened/closed ones when the slide ends.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener { void onOpen(); }
    public interface OnCloseListener { void onClose(); }
    public interface OnOpenedListener { void onOpened(); }
    public interface OnClosedListener { void onClosed(); }

    /** Told when the user starts and ends dragging the content. */
    public interface OnDrawerDragListener {
        void onStartDrag();
        void onEndDrag(boolean aboutToOpen);
    }

    /** Told the visibility of the menu (View.VISIBLE or View.INVISIBLE) when it changes. */
    public interface CustomViewBehindListener { void onBehindVisibilityChanged(int visibility); }

    private static final int SLIDE_MILLIS = 250;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindWidth;
    private boolean menuShowing;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float behindScrollScale = 0.33f;
    private float fadeDegree;
    private boolean fadeEnabled = true;
    private Drawable shadow;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;
    private OnDrawerDragListener dragListener;
    private CustomViewBehindListener behindListener;
    private final List<OnOpenedListener> openedListeners = new ArrayList<>();
    private final List<OnClosedListener> closedListeners = new ArrayList<>();
    private float downX;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behindWidth = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        setWillNotDraw(false);
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (view.getBackground() == null)
            view.setBackgroundColor(Color.WHITE);
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        behind.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
        setOffset(menuShowing ? 1f : 0f);
    }

    public void setSlidingEnabled(boolean enabled) { slidingEnabled = enabled; }
    public boolean isSlidingEnabled() { return slidingEnabled; }
    public void setTouchModeAbove(int mode) { touchModeAbove = mode; }
    public void setBehindScrollScale(float scale) { behindScrollScale = scale; }
    public void setFadeDegree(float degree) { fadeDegree = degree; }
    public void setFadeEnabled(boolean enabled) { fadeEnabled = enabled; }
    public void setShadowDrawable(Drawable drawable) { shadow = drawable; invalidate(); }

    public void setOnOpenListener(OnOpenListener l) { openListener = l; }
    public void setOnCloseListener(OnCloseListener l) { closeListener = l; }
    public void setOnDrawerDragListener(OnDrawerDragListener l) { dragListener = l; }
    public void setCustomViewBehindListener(CustomViewBehindListener l) { behindListener = l; }
    public void addOnOpenedListener(OnOpenedListener l) { openedListeners.add(l); }
    public void addOnClosedListener(OnClosedListener l) { closedListeners.add(l); }
    public void removeOnClosedListener(OnClosedListener l) { closedListeners.remove(l); }

    public boolean isMenuShowing() { return menuShowing; }

    public void showMenu() { showMenu(true); }
    public void showContent() { showContent(true); }
    public void toggle() { if (menuShowing) showContent(); else showMenu(); }

    public void showMenu(boolean animate) { slideTo(true, animate); }
    public void showContent(boolean animate) { slideTo(false, animate); }

    private void slideTo(final boolean open, boolean animate) {
        boolean changed = open != menuShowing;
        menuShowing = open;
        if (open) setBehindVisibility(View.VISIBLE);
        if (changed) {
            if (open && openListener != null) openListener.onOpen();
            if (!open && closeListener != null) closeListener.onClose();
        }
        above.animate().cancel();
        above.animate().translationX(open ? behindWidth : 0).setDuration(animate ? SLIDE_MILLIS : 0)
                .setUpdateListener(a -> setOffset(above.getTranslationX() / Math.max(1, behindWidth)))
                .withEndAction(() -> {
                    setOffset(open ? 1f : 0f);
                    if (!open) setBehindVisibility(View.INVISIBLE);
                    if (open) for (OnOpenedListener l : new ArrayList<>(openedListeners)) l.onOpened();
                    else for (OnClosedListener l : new ArrayList<>(closedListeners)) l.onClosed();
                }).start();
    }

    private void setBehindVisibility(int visibility) {
        if (behind.getVisibility() == visibility) return;
        behind.setVisibility(visibility);
        if (behindListener != null) behindListener.onBehindVisibilityChanged(visibility);
    }

    /** offset 0 = closed, 1 = open */
    private void setOffset(float offset) {
        above.setTranslationX(offset * behindWidth);
        behind.setTranslationX((offset - 1f) * behindWidth * behindScrollScale);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int left = (int) above.getTranslationX();
        if (left <= 0) return;
        if (fadeEnabled && fadeDegree > 0)
            canvas.drawColor(Color.argb((int) (255 * fadeDegree * (1f - (float) left / behindWidth)), 0, 0, 0));
        if (shadow != null) {
            // The shadow here is as wide as the drawable's intrinsic width, while the library
            // draws it at the width given with setShadowWidth.
            shadow.setBounds(left - shadow.getIntrinsicWidth(), 0, left, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
                && Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && (menuShowing || touchModeAbove == TOUCHMODE_FULLSCREEN
                    || downX < 48 * getResources().getDisplayMetrics().density)) {
            dragging = true;
            setBehindVisibility(View.VISIBLE);
            if (dragListener != null) dragListener.onStartDrag();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return slidingEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        float start = menuShowing ? behindWidth : 0;
        float x = Math.max(0, Math.min(behindWidth, start + ev.getX() - downX));
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setOffset(x / Math.max(1, behindWidth));
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            boolean open = x > behindWidth / 2f;
            if (dragListener != null) dragListener.onEndDrag(open);
            slideTo(open, true);
        }
        return true;
    }
}
