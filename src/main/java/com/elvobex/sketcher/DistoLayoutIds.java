/*
 * Holds a single public compile-time int constant used as a layout identifier.
 */
package com.elvobex.sketcher;

public final class DistoLayoutIds {
    public static final int DISTO_DIALOG_LAYOUT = 2131755020;
}
