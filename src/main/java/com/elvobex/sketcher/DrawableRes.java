/*
 * Maps the sketcher's drawable names to the app's generated R.drawable ids: the label and popup
 * backgrounds and the wall, selection and cursor icons.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Resources of the sketcher screens. Code refers to them by field name.
 */
public final class DrawableRes {
	public static final int labelBackground = R.drawable.label_background;
	public static final int externalWallIcon = R.drawable.external_wall_icon;
	public static final int internalWallIcon = R.drawable.internal_wall_icon;
	public static final int selectionIcon = R.drawable.selection_icon;
	public static final int cursorIcon = R.drawable.cursor_icon;
	public static final int popupBackground = R.drawable.popup_background;
}
