package com.elvobex.sketcher;

/**
 * Fixed integer identifiers. Code refers to them by field name.
 */
public final class AttrIds {
	public static final int firstAttr = 0x7f010031;
	public static final int secondAttr = 0x7f010032;
	public static final int thirdAttr = 0x7f010039;
	public static final int fourthAttr = 0x7f01003a;
}
