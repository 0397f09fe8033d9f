/*
 * Aliases the view ids used on the sketcher screens: status and title text, the ruler, and five
 * edit tools. It also covers the wall, select, cursor and trace buttons, four step buttons, and
 * the label dialog's edit field and buttons.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Resources of the sketcher screens. Code refers to them by field name.
 */
public final class ViewIds {
	public static final int statusText = R.id.statusText;
	/**
	 * The field ruler names the id ruler_widget; the wall and tool buttons below likewise map
	 * camel-case names to underscore ids.
	 */
	public static final int ruler = R.id.ruler_widget;
	public static final int firstEditTool = R.id.firstEditTool;
	public static final int secondEditTool = R.id.secondEditTool;
	public static final int thirdEditTool = R.id.thirdEditTool;
	public static final int fourthEditTool = R.id.fourthEditTool;
	public static final int fifthEditTool = R.id.fifthEditTool;
	public static final int titleText = R.id.titleText;
	/**
	 * keyboard is the only field not taken from R.id; it forwards ResourceIds.resUpperO0.
	 */
	public static final int keyboard = ResourceIds.resUpperO0;
	public static final int layoutSizeMarker = R.id.layoutSizeMarker;
	public static final int wallExternalButton = R.id.external_wall_button;
	public static final int wallInternalButton = R.id.internal_wall_button;
	public static final int selectButton = R.id.select_button;
	public static final int cursorButton = R.id.cursor_button;
	public static final int traceButton = R.id.trace_button;
	public static final int firstStepButton = R.id.firstStepButton;
	public static final int secondStepButton = R.id.secondStepButton;
	public static final int thirdStepButton = R.id.thirdStepButton;
	public static final int fourthStepButton = R.id.fourthStepButton;
	public static final int labelEdit = R.id.labelEdit;
	public static final int okButton = R.id.okButton;
	public static final int cancelButton = R.id.cancelButton;
	public static final int closeButton = R.id.close_button;
}
