// Stand-in for the FanView library's VerticalFanView (com.deaux.fan): a fan that opens over the top of the main view.
package com.deaux.fan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VerticalFanView extends FanView {

    public VerticalFanView(Context context) {
        super(context);
    }

    public VerticalFanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Height of the open fan in pixels. */
    public void setFanHeight(int height) {
        ViewGroup.LayoutParams p = getFanView().getLayoutParams();
        p.height = height;
        if (p instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) p).gravity = Gravity.TOP;
        getFanView().setLayoutParams(p);
    }
}
