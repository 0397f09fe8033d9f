/*
 * Pairs of in and out animation resource ids for moving forward and back between sketcher screens,
 * each mapped to one R.anim entry.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Resources of the sketcher screens. Code refers to them by field name.
 */
public final class AnimIds {
	public static final int forwardIn = R.anim.right_in;
	public static final int forwardOut = R.anim.left_out;
	public static final int backIn = R.anim.left_in;
	public static final int backOut = R.anim.right_out;
}
