/*
 * The four step buttons reuse direction ids: the first sends direction90, the second direction270,
 * the third direction180 and the fourth direction0.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Key codes sent by the repeating step buttons (integer resources). Code refers to them by field name.
 */
public final class StepIds {
	public static final int firstStep = R.integer.direction90;
	public static final int secondStep = R.integer.direction270;
	public static final int thirdStep = R.integer.direction180;
	public static final int fourthStep = R.integer.direction0;
}
