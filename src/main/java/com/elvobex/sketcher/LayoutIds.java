/*
 * Aliases the sketcher's layout resources: the screen, its toolbar and mode bar, popups, and the
 * dialogs for labels, walls, area types and pages. It also covers symbol pickers, disto device
 * lists and the passport login. Variant names such as compact or with-photos point to the same
 * layout as the plain name, so choosing between them loads the same file.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Resources of the sketcher screens. Code refers to them by field name.
 */
public final class LayoutIds {
	public static final int modeBarCompact = R.layout.sketcher_mode_bar;
	public static final int modeBar = R.layout.sketcher_mode_bar;
	public static final int POPUP_MENU = R.layout.sketcher_help_popup;
	public static final int sketchToolbarWithPhotos = R.layout.sketcher_toolbar;
	public static final int sketchToolbar = R.layout.sketcher_toolbar;
	/**
	 * photoSketch, compactSketch and sketch all resolve to R.layout.sketcher, so inflating any of
	 * them gives the same view tree.
	 */
	public static final int photoSketch = R.layout.sketcher;
	public static final int compactSketch = R.layout.sketcher;
	public static final int sketch = R.layout.sketcher;
	public static final int popupMenu = R.layout.sketcher_popup_menu;
	public static final int popupMenuItem = R.layout.sketcher_popup_item;
	public static final int labelsLayout = R.layout.labels_layout;
	public static final int LABEL_DIALOG_LAYOUT = R.layout.label_dialog;
	public static final int B = R.layout.angled_wall_dialog;
	public static final int A = R.layout.angled_wall_dialog;
	public static final int areaRow = R.layout.area_row;
	public static final int dialogAreaType = R.layout.dialog_area_type;
	public static final int listHeader = R.layout.list_header;
	public static final int dialogPages = R.layout.dialog_pages;
	public static final int categoryItem = R.layout.category_item;
	public static final int favoriteSymbolItem = R.layout.symbol_item;
	public static final int symbolItem = R.layout.symbol_item;
	public static final int symbolPicker = R.layout.symbol_picker;
	public static final int selectionPopup = R.layout.selection_popup;
	public static final int deviceName = R.layout.disto_device_name;
	public static final int distoDeviceList = R.layout.disto_device_list;
	public static final int passportLogin = R.layout.passport_login;
}
