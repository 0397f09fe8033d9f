package com.elvobex.sketcher;

/**
 * Resource ID constants.
 */
public final class DrawableIds
{
	/**
	 * Each value must stay equal to the generated drawable resource ID.
	 */
	public static final int drawable0008				= 2131623944;

	public static final int drawable0009				= 2131623945;

	public static final int drawable000A				= 2131623946;

	public static final int drawable000B				= 2131623947;
}
