/*
 * Sidebar ScrollView that passes each scroll change to an optional listener, consumes every touch
 * while disabled, and reports a settable colour as its solid colour. setEnabled drives the touch
 * flag that dispatchTouchEvent checks.
 */
package com.elvobex.totalmobile.fileeditor.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MenuScrollView extends ScrollView {


    public interface ScrollListener{
        void onScroll(int x, int y, int oldx, int oldy);
    }

    /**
     * Static, so setFadeColor on any instance changes the colour reported by every MenuScrollView.
     */
    private static int fadeColor = 0xff303030;

    private ScrollListener listener;
    private boolean touchEnabled = true;

    public MenuScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Returning true marks the event as handled, so neither this view nor its children receive
        // it while touch is disabled.
        if (!touchEnabled) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    public int getFadeColor() {
        return fadeColor;
    }

    /**
     * The framework treats a non-zero solid colour as an opaque background and draws fading edges
     * in this colour.
     */
    @Override
    public int getSolidColor() {
        return fadeColor;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null) {
            listener.onScroll(l, t, oldl, oldt);
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // The touch flag is set together with the enabled state, so disabling the view also blocks
        // touches to its children.
        touchEnabled = isEnabled;

        super.setEnabled(isEnabled);
    }

    public void setFadeColor(int fadeColor) {
        MenuScrollView.fadeColor = fadeColor;
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }
}
