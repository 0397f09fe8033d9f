/*
 * Aliases for dimension resource ids, each field holding the R.dimen id of the same name, so
 * callers still need Resources to turn one into a size.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Dimension resources. Code refers to them by field name.
 */
public final class DimenRes {
	public static final int wallLabelSize = R.dimen.wallLabelSize;
	public static final int angleLabelSize = R.dimen.angleLabelSize;
	public static final int detachedLabelSize = R.dimen.detachedLabelSize;
	public static final int areaLabelSize = R.dimen.areaLabelSize;
	public static final int photosPanelHeight = R.dimen.photosPanelHeight;
	public static final int panelHeight = R.dimen.panelHeight;
	public static final int minViewWidth = R.dimen.minViewWidth;
	public static final int minViewHeight = R.dimen.minViewHeight;
	/**
	 * Like the others, this is a resource id, not a width in pixels.
	 */
	public static final int popupWidthRes = R.dimen.popupWidthRes;
}
