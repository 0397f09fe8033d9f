/*
 * Advance and return animation pairs, mapped to the same four R.anim entries as the forward and
 * back pairs in AnimIds.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Resources of the sketcher screens. Code refers to them by field name.
 */
public final class AnimRes {
	public static final int returnIn = R.anim.left_in;
	public static final int returnOut = R.anim.right_out;
	public static final int advanceIn = R.anim.right_in;
	public static final int advanceOut = R.anim.left_out;
}
