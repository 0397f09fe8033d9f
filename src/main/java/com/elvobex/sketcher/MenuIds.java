/*
 * Holds the sketcher menu resource under the name resLowerA, plus the view id distoConnect.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Resources of the sketcher screens. Code refers to them by field name.
 */
public final class MenuIds {
	public static final int resLowerA = R.menu.sketcher;
	public static final int distoConnect = R.id.disto_connect;
}
