package com.elvobex.totalmobile;

public final class ResourceIds {
    /**
     * Attribute ids of the drawing buttons, grouped in twos and fives (ascending, as
     * obtainStyledAttributes needs).
     */
    public static final int[] pairResourceIds = new int[] {
        R.attr.selectedColor, R.attr.penColor
    };
    public static final int[] quintResourceIds = new int[] {
        R.attr.penWidth, R.attr.fillColor, R.attr.selectedStrokeColor, R.attr.unselectedStrokeColor, R.attr.selectedFillColor
    };
}
