package com.elvobex.totalmobile;

public final class ResourceIds {
    /**
     * Fixed integer resource ids, grouped in twos and fives.
     */
    public static final int[] pairResourceIds = new int[] {
        2130903155, 2130903374
    };
    public static final int[] quintResourceIds = new int[] {
        2130903375, 2130903491, 2130903492, 2130903493, 2130903494
    };
}
