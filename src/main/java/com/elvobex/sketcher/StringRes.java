/*
 * Aliases the sketcher's string resources: a document name format, a warning title and empty
 * message, undo captions for page actions, trace warnings for labels, pages and symbols, and
 * Bluetooth and device-name texts.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * String resources. Code refers to them by field name.
 */
public final class StringRes {
	public static final int document_name_format = R.string.document_name_format;
	public static final int sketcherTitleWarning = R.string.sketcherTitleWarning;
	public static final int sketcherMsgEmpty = R.string.sketcherMsgEmpty;
	public static final int undo_reorder_pages = R.string.undo_reorder_pages;
	public static final int undo_new_page = R.string.undo_new_page;
	public static final int undo_select_page = R.string.undo_select_page;
	public static final int undo_clear_page = R.string.undo_clear_page;
	public static final int labels_trace_warning = R.string.labels_trace_warning;
	public static final int pages_trace_warning = R.string.pages_trace_warning;
	public static final int symbols_trace_warning = R.string.symbols_trace_warning;
	public static final int bluetoothUnavailable = R.string.bluetoothUnavailable;
	public static final int deviceNameFormat = R.string.deviceNameFormat;
}
