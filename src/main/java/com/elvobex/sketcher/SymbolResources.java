/*
 * Names the four raw resources that hold the symbol libraries, first to fourth, so loaders pick
 * them by position name.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * The four raw symbol libraries. Code refers to them by field name.
 */
public final class SymbolResources {
	public static final int first = R.raw.symbols_first;
	public static final int second = R.raw.symbols_second;
	public static final int third = R.raw.symbols_third;
	public static final int fourth = R.raw.symbols_fourth;
}
