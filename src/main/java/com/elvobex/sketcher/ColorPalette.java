/*
 * Color constants as packed ARGB ints, all assigned once in a static initializer, plus two lookups
 * that pick translucent fill and stroke colors for the two wall types. argb takes alpha first on a
 * 0 to 255 scale, and rgb produces fully opaque colors, so GREEN_DARK equals argb(255, 0, 127, 0).
 * For example, SHADOW_BLACK's alpha of 130 makes it about 51 percent opaque. wallFillColor and
 * wallStrokeColor return the orange and yellow entries for EXTERNAL walls and the dark green and
 * green entries for INTERNAL walls.
 */
package com.elvobex.sketcher;

import static android.graphics.Color.argb;
import static android.graphics.Color.rgb;

/**
 * The color constants we actually use.
 */
public final class ColorPalette
{
    /**
     * Each final field must be assigned exactly once in the static block below, or the class will
     * not compile.
     */
    public static final int SHADOW_BLACK;
    public static final int BLACK;
    public static final int DARK_RED;
    public static final int DARK_GREEN;
    public static final int BLUE_200;
    public static final int GREEN_200;
    public static final int TEAL;
    public static final int DARK_GRAY;
    public static final int LIGHT_GRAY;
    public static final int GREEN_DARK;
    public static final int RED_HALF;
    public static final int RED_FAINT;
    public static final int PURPLE;
    public static final int RED_QUARTER;

    public static final int GRAY_TRANSLUCENT;
    public static final int YELLOW_TRANSLUCENT;
    public static final int GREEN_TRANSLUCENT;
    public static final int ORANGE_TRANSLUCENT;
    public static final int DARK_GREEN_TRANSLUCENT;

    public static final int RED_A;
    public static final int RED_B;
    public static final int RED_C;
    public static final int BLUE_A;
    public static final int RED_E;
    public static final int RED_F;

    public static final int NAVY;
    public static final int BLUE_DARK;
    public static final int GRAY_DARK;
    public static final int YELLOW_LIGHT;
    public static final int PEACH;
    public static final int CREAM;
    public static final int BLUE_B;

    public static final int YELLOW_180;
    public static final int ORANGE_180;
    public static final int GREEN_180;
    public static final int GREEN_BRIGHT;
    public static final int FREE_ANGLE;

    static
    {
        // Computed but not kept
        argb(255, 0, 0, 0);
        BLACK = argb(255, 0, 0, 0);
        SHADOW_BLACK = argb(130, 0, 0, 0);
        DARK_RED = argb(190, 170, 0, 0);
        DARK_GREEN = argb(150, 0, 170, 0);
        BLUE_200 = argb(200, 0, 0, 255);
        GREEN_200 = argb(200, 0, 200, 0);
        TEAL = argb(200, 0, 150, 150);
        DARK_GRAY = argb(255, 20, 20, 20);
        LIGHT_GRAY = argb(255, 192, 192, 192);
        GREEN_DARK = rgb(0, 127, 0);
        RED_HALF = argb(128, 255, 0, 0);
        RED_FAINT = argb(32,255,0,0);
        PURPLE = rgb(178, 102, 255);
        RED_QUARTER = argb(64, 255, 0, 0);

        // Computed but not kept
        argb(51, 255, 0, 0);
        argb(51, 0, 255, 0);
        argb(51, 0, 0, 255);
        argb(51, 255, 234, 0);
        argb(51, 255, 157, 0);
        argb(51, 200, 0, 255);
        argb(51, 163, 163, 163);

        GRAY_TRANSLUCENT = argb(51, 127, 127, 127);
        YELLOW_TRANSLUCENT = argb(102, 255, 255, 0);
        GREEN_TRANSLUCENT = argb(76, 0, 204, 0);
        ORANGE_TRANSLUCENT = argb(102, 255, 140, 0);
        DARK_GREEN_TRANSLUCENT = argb(76, 0, 102, 0);

        NAVY = rgb(51, 0, 127);
        BLUE_DARK = rgb(51, 51, 255);
        GRAY_DARK = rgb(76,76,76);
        YELLOW_LIGHT = rgb(255, 255, 176);
        PEACH = rgb(255, 204, 176);
        CREAM = rgb(255, 230, 210);
        YELLOW_180 = argb(180, 255, 255, 0);
        ORANGE_180 = argb(180, 255, 140, 0);
        GREEN_180 = argb(180, 51, 214, 0);
        GREEN_BRIGHT = argb(255,51,170,0);
        BLUE_B = argb(255, 51, 102, 255);
        FREE_ANGLE = argb(200, 0, 0, 255);

        // RED_A, RED_B, RED_C, RED_E and RED_F hold the same value; BLUE_A differs only in its
        // channels.
        RED_A = argb(255, 255, 51, 51);
        RED_B = argb(255, 255, 51, 51);
        RED_C = argb(255, 255, 51, 51);
        BLUE_A = argb(255, 51, 51, 255);
        RED_E = argb(255, 255, 51, 51);
        RED_F = argb(255, 255, 51, 51);
    }

    /**
     * Any wall type other than EXTERNAL or INTERNAL falls out of the switch and throws; a null
     * wall type throws NullPointerException at the switch.
     */
    public static int wallFillColor(dvArea.WallType wallType)
    {
        switch (wallType) {
            case EXTERNAL:
                return ColorPalette.ORANGE_TRANSLUCENT;
            case INTERNAL:
                return ColorPalette.DARK_GREEN_TRANSLUCENT;
        }
        throw new IllegalArgumentException("Bad wall type");
    }

    /**
     * Pairs with wallFillColor: the same wall type gives a more opaque stroke, with alpha 102 over
     * 76 for EXTERNAL and 76 over 76 for INTERNAL.
     */
    public static int wallStrokeColor(dvArea.WallType wallType)
    {
        switch (wallType) {
            case EXTERNAL:
                return ColorPalette.YELLOW_TRANSLUCENT;
            case INTERNAL:
                return ColorPalette.GREEN_TRANSLUCENT;
        }
        throw new IllegalArgumentException("Bad wall type");
    }
}
