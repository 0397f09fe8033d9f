/*
 * A ListView whose vertical fading edges are drawn with a configurable solid color returned from
 * getSolidColor. Because fadeColor is static, setFadeColor changes it for every instance at once.
 */
package com.elvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ColorFadeListView extends ListView
{
    private static int fadeColor = 0xFF303030;

    public ColorFadeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorFadeListView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Length in pixels.
        this.setFadingEdgeLength(30);
        this.setVerticalFadingEdgeEnabled(true);
    }

    public int getFadeColor() {
        return fadeColor;
    }

    public void setFadeColor(int color) {
        fadeColor = color;
    }

    /**
     * Android draws fading edges with this solid color when it is non-zero, instead of fading the
     * content's alpha.
     */
    @Override
    public int getSolidColor() {
        return fadeColor;
    }
}
