/*
 * Collects drawable resource IDs under short names in one final class. The sketch views and
 * dialogs can then refer to icons, digit images and backgrounds through these constants instead of
 * the generated R class.
 */
package com.elvobex.sketcher;

/**
 * Resource ID constants.
 */
import com.elvobex.totalmobile.R;

public final class DrawableIds
{
	/**
	 * These four constants are fixed integer literals, not R.drawable lookups, so their values
	 * stay as written if the generated resource IDs change.
	 */
	public static final int drawable0008				= 2131623944;

	public static final int drawable0009				= 2131623945;

	public static final int drawable000A				= 2131623946;

	public static final int drawable000B				= 2131623947;
	/**
	 * From here on, every constant is a direct alias of an R.drawable entry, so it always matches
	 * the current resource table.
	 */
	public static final int selectedBackground = R.drawable.selected_background;
	/**
	 * Digit images number1 to number9, with numberDefault as a separate drawable.
	 */
	public static final int number1 = R.drawable.number1;
	public static final int number2 = R.drawable.number2;
	public static final int number3 = R.drawable.number3;
	public static final int number4 = R.drawable.number4;
	public static final int number5 = R.drawable.number5;
	public static final int number6 = R.drawable.number6;
	public static final int number7 = R.drawable.number7;
	public static final int number8 = R.drawable.number8;
	public static final int number9 = R.drawable.number9;
	public static final int numberDefault = R.drawable.number_default;
	public static final int keyDecrease = R.drawable.key_decrease;
	public static final int keyIncrease = R.drawable.key_increase;
	/**
	 * Plain tool icons; each one has a matching "_active" variant below.
	 */
	public static final int ic_external_wall = R.drawable.ic_external_wall;
	public static final int ic_internal_wall = R.drawable.ic_internal_wall;
	public static final int ic_select = R.drawable.ic_select;
	public static final int ic_cursor = R.drawable.ic_cursor;
	public static final int ic_trace = R.drawable.ic_trace;
	/**
	 * Active variants of the five tool icons above, one per tool.
	 */
	public static final int ic_external_wall_active = R.drawable.ic_external_wall_active;
	public static final int ic_internal_wall_active = R.drawable.ic_internal_wall_active;
	public static final int ic_select_active = R.drawable.ic_select_active;
	public static final int ic_cursor_active = R.drawable.ic_cursor_active;
	public static final int ic_trace_active = R.drawable.ic_trace_active;
	public static final int widthPositive = R.drawable.width_positive;
	public static final int widthNegative = R.drawable.width_negative;
	public static final int heightPositive = R.drawable.height_positive;
	public static final int heightNegative = R.drawable.height_negative;
	public static final int popupBackground = R.drawable.popup_background;
	public static final int backgroundNormal = R.drawable.background_normal;
	public static final int backgroundSelected = R.drawable.background_selected;
}
