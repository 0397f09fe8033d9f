/*
 * Maps sketch keypad names to R.integer resource ids, and callers read the actual key codes
 * through Resources. Several names share one id, so a handler comparing those codes cannot tell
 * such aliases apart.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;

/**
 * Key codes of the sketch keypads (integer resources). Code refers to them by field name.
 */
public final class Dimens {
	public static final int keyCommit = R.integer.keyCommit;
	/**
	 * Same id as keyCommit, so Enter and commit presses compare equal.
	 */
	public static final int keyEnter = R.integer.keyCommit;
	public static final int keyBackspace = R.integer.keyBackspace;
	/**
	 * Alias of keyBackspace; w below holds the same id.
	 */
	public static final int backspaceKey = R.integer.keyBackspace;
	public static final int keyDirectionPositive = R.integer.keyDirectionPositive;
	public static final int keyDirectionNegative = R.integer.keyDirectionNegative;
	public static final int keyEnableKeypad = R.integer.keyEnableKeypad;
	public static final int wallModeKey = R.integer.keyWallMode;
	public static final int keyWallMode = R.integer.keyWallTextMode;
	public static final int wallTextModeKey = R.integer.keyWallTextMode;
	public static final int keyPlaceholder = R.integer.keyPlaceholder;
	public static final int keyUndo = R.integer.keyUndo;
	public static final int keyRedo = R.integer.keyRedo;
	public static final int keyClose = R.integer.keyClose;
	public static final int keyEdit = R.integer.keyEdit;
	public static final int keyMenu = R.integer.keyMenu;
	public static final int keyDisabled = R.integer.keyDisabled;
	public static final int keyKeyboard = R.integer.keyKeyboard;
	public static final int keyAltKeyboard = R.integer.keyAltKeyboard;
	public static final int keyPages = R.integer.keyPages;
	public static final int keyLabels = R.integer.keyLabels;
	public static final int keySymbols = R.integer.keySymbols;
	public static final int keyDefaultArea = R.integer.keyDefaultArea;
	public static final int keyText = R.integer.keyText;
	public static final int keySketchType = R.integer.keySketchType;
	public static final int keyAdhocLabel = R.integer.keyAdhocLabel;
	/**
	 * resUpperL and wallModeKey both hold the keyWallMode id.
	 */
	public static final int resUpperL = R.integer.keyWallMode;
	/**
	 * decimalKeyCode and F both hold inputKey11, and feetKeyCode holds inputKey12.
	 */
	public static final int decimalKeyCode = R.integer.inputKey11;
	public static final int feetKeyCode = R.integer.inputKey12;
	/**
	 * g, i, l, n, q and c hold the preset angle ids in that order, from presetAngle30 up to
	 * presetAngle105 in steps of 15.
	 */
	public static final int g = R.integer.presetAngle30;
	public static final int i = R.integer.presetAngle45;
	public static final int l = R.integer.presetAngle60;
	public static final int n = R.integer.presetAngle75;
	public static final int q = R.integer.presetAngle90;
	public static final int c = R.integer.presetAngle105;
	/**
	 * a holds inputKey10, and b through p hold inputKey1 to inputKey9 in field order.
	 */
	public static final int a = R.integer.inputKey10;
	public static final int b = R.integer.inputKey1;
	public static final int e = R.integer.inputKey2;
	public static final int f = R.integer.inputKey3;
	public static final int h = R.integer.inputKey4;
	public static final int j = R.integer.inputKey5;
	public static final int k = R.integer.inputKey6;
	public static final int m = R.integer.inputKey7;
	public static final int o = R.integer.inputKey8;
	public static final int p = R.integer.inputKey9;
	public static final int F = R.integer.inputKey11;
	/**
	 * w is one more alias of keyBackspace.
	 */
	public static final int w = R.integer.keyBackspace;
}
