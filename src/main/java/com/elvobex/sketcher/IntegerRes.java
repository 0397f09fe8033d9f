/*
 * Aliases the single integer resource that sets the angle label offset, given in percent.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Integer resources. Code refers to them by field name.
 */
public final class IntegerRes {
	public static final int angleLabelOffsetPercent = R.integer.angleLabelOffsetPercent;
}
