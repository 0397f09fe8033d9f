package com.elvobex.sketcher;

/**
 * Holds a layout resource id.
 */
final public class LayoutIds2
{
    /**
     * A compile-time constant, so callers inline its value.
     */
    public final static int layoutResId = 2131492879;

}
