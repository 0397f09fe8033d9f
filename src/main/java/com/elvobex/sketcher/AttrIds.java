/*
 * Holds fixed integer resource identifiers: four literal attribute ids, and four aliases of R.anim
 * entries pairing in and out animations for next and previous transitions.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

public final class AttrIds {
	public static final int firstAttr = 0x7f010031;
	public static final int secondAttr = 0x7f010032;
	public static final int thirdAttr = 0x7f010039;
	public static final int fourthAttr = 0x7f01003a;
	public static final int nextIn = R.anim.right_in;
	public static final int nextOut = R.anim.left_out;
	public static final int previousIn = R.anim.left_in;
	public static final int previousOut = R.anim.right_out;
}
