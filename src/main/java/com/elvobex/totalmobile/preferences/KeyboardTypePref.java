/*
 * Keyboard type preference with two values, Alpha and Numeric.
 */
package com.elvobex.totalmobile.preferences;

public enum KeyboardTypePref { Alpha, Numeric }
