/*
 * Collects color resource identifiers in one place: four literal ids, plus aliases of the grid
 * major, grid minor and default text colors from R.color.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

public final class ColorIds {
	public static final int firstColor = 0x7f05001b;
	public static final int secondColor = 0x7f05002f;
	public static final int thirdColor = 0x7f0500a2;
	public static final int fourthColor = 0x7f0500a3;
	public static final int gridMajor = com.elvobex.totalmobile.R.color.gridMajor;
	public static final int gridMinor = com.elvobex.totalmobile.R.color.gridMinor;
	public static final int textColorDefault = R.color.textColorDefault;
}
