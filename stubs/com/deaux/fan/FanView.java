// Stand-in for the FanView library (com.deaux.fan): a main view with a side panel (the fan) that opens and closes.
package com.deaux.fan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds two children from its layout: the first is the main view, the second the fan, drawn over
 * the main view's leading edge and shown only while open. Opening and closing are immediate.
 */
public class FanView extends FrameLayout {

    public interface FanViewListener {
        void onFanOpening(FanView fan);
        void onFanOpened(FanView fan);
        void onFanClosing(FanView fan);
        void onFanClosed(FanView fan);
    }

    private FanViewListener listener;
    private boolean open;

    public FanView(Context context) {
        super(context);
    }

    public FanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getFanView() != null)
            getFanView().setVisibility(GONE);
    }

    public View getMainView() {
        return getChildAt(0);
    }

    public View getFanView() {
        return getChildAt(1);
    }

    public void setFanViewListener(FanViewListener listener) {
        this.listener = listener;
    }

    /** Width of the open fan in pixels; -1 keeps the fan's own layout width. */
    public void setFanOpenSize(int size) {
        if (size >= 0 && getFanView() != null) {
            ViewGroup.LayoutParams p = getFanView().getLayoutParams();
            p.width = size;
            getFanView().setLayoutParams(p);
        }
    }

    /** Visual options of the library (moving the main view, fading, shadow); this stand-in draws none of them. */
    public void setPan(boolean pan) {
    }

    public void setFade(boolean fade) {
    }

    public void setIncludeDropshadow(boolean dropshadow) {
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        if (open || getFanView() == null)
            return;
        if (listener != null)
            listener.onFanOpening(this);
        open = true;
        getFanView().setVisibility(VISIBLE);
        getFanView().bringToFront();
        if (listener != null)
            listener.onFanOpened(this);
    }

    public void close() {
        if (!open)
            return;
        if (listener != null)
            listener.onFanClosing(this);
        open = false;
        getFanView().setVisibility(GONE);
        if (listener != null)
            listener.onFanClosed(this);
    }

    public void toggle() {
        if (open)
            close();
        else
            open();
    }
}
