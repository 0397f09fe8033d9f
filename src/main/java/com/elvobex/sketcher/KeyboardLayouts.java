/*
 * Aliases the sketcher's XML resources: the default area types and labels, the preferences screen,
 * and the keyboard layouts for each mode and orientation. Several names share one resource, so
 * either name loads the same keyboard: MAIN and main both name kb_main.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * XML resources of the sketcher. Code refers to them by field name.
 */
public final class KeyboardLayouts {
	public static final int default_area_types = R.xml.default_area_types;
	/**
	 * The field name preferences differs from its resource, sketcher_preferences.
	 */
	public static final int preferences = R.xml.sketcher_preferences;
	public static final int MAIN = R.xml.kb_main;
	public static final int TRACE = R.xml.kb_trace;
	public static final int PLAIN = R.xml.kb_plain;
	public static final int NUMERIC = R.xml.kb_numeric;
	public static final int SHAPE = R.xml.kb_shape;
	public static final int PORTRAIT_TOP = R.xml.kb_portrait_top;
	public static final int PORTRAIT_MIDDLE = R.xml.kb_portrait_middle;
	public static final int PORTRAIT_BOTTOM = R.xml.kb_portrait_bottom;
	public static final int LANDSCAPE = R.xml.kb_landscape;
	public static final int mainCompact = R.xml.kb_main_compact;
	public static final int main = R.xml.kb_main;
	public static final int altCompact = R.xml.kb_alt_compact;
	public static final int alt = R.xml.kb_alt;
	public static final int defaultLabels = R.xml.default_labels;
	public static final int a = R.xml.kb_a;
	public static final int o = R.xml.kb_o;
	public static final int m = R.xml.kb_m;
}
