/*
 * Aliases integer resources that hold key codes: eight direction keys, and twelve input keys
 * numbered 1 to 12. The fields only forward R.integer ids. The code values themselves live in the
 * integer resources, not in this class.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Key codes of the direction and digit keys (integer resources). Code refers to them by field name.
 */
public final class IntegerIds {
	/**
	 * The direction names rise by 45 each, from 0 through 315; StepIds reuses four of these same
	 * ids.
	 */
	public static final int direction0 = R.integer.direction0;
	public static final int direction45 = R.integer.direction45;
	public static final int direction90 = R.integer.direction90;
	public static final int direction135 = R.integer.direction135;
	public static final int direction180 = R.integer.direction180;
	public static final int direction225 = R.integer.direction225;
	public static final int direction270 = R.integer.direction270;
	public static final int direction315 = R.integer.direction315;
	/**
	 * inputKey1 to inputKey12 form one unbroken run of twelve names, each mapped to the resource
	 * of the same name.
	 */
	public static final int inputKey1 = R.integer.inputKey1;
	public static final int inputKey2 = R.integer.inputKey2;
	public static final int inputKey3 = R.integer.inputKey3;
	public static final int inputKey4 = R.integer.inputKey4;
	public static final int inputKey5 = R.integer.inputKey5;
	public static final int inputKey6 = R.integer.inputKey6;
	public static final int inputKey7 = R.integer.inputKey7;
	public static final int inputKey8 = R.integer.inputKey8;
	public static final int inputKey9 = R.integer.inputKey9;
	public static final int inputKey10 = R.integer.inputKey10;
	public static final int inputKey11 = R.integer.inputKey11;
	public static final int inputKey12 = R.integer.inputKey12;
}
