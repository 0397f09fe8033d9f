/*
 * Holds two literal drawable resource identifiers as constants.
 */
package com.elvobex.sketcher;

public final class DrawableIds2 {
	public static final int firstDrawable = 0x7f02001b;
	public static final int secondDrawable = 0x7f020029;
}
