/*
 * Maps unit codes to unit constants and turns a raw integer reading into a float by dividing by
 * the constant's precision, after unpacking the two readings that pack 32nds of an inch into digit
 * pairs. UNKNOWN divides by 1, so its readings pass through unchanged.
 */
package com.elvobex.sketcher;

public enum DistoUnits {

    METERS(0, 1000, true, false),
    HUNDREDTH_FEET(1, 100, false, false),
    INCHES(2, 12 * 10, false, true),
    THIRTY_SECONDTH_INCHES(3, 12 * 32, false, true),
    MILLIMETERS(4, 1000, true, false),
    CENTIMETERS(5, 100, true, false),
    TENTH_MILLIMETERS(6, 10000, true, false),
    FEET_INCH_THIRTY_SECONDTH_INCHES(9, 12 * 32, false, true),
    UNKNOWN(-1, 1, false, false);

    private final int mCode;
    private final int mPrecisionOfStandard;
    private boolean mInches;
    private boolean mMetric;

    private DistoUnits(int code, int precisionOfStandard, boolean metric, boolean inches) {
        mCode = code;
        mInches = inches;
        mMetric = metric;
        mPrecisionOfStandard = precisionOfStandard;
    }

    public static DistoUnits fromCode(int code) {
        DistoUnits units = DistoUnits.UNKNOWN;
        for (DistoUnits tunits : DistoUnits.values()) {
            if (tunits.getCode() == code) {
                units = tunits;
                break;
            }
        }
        return units;
    }

    public int getCode() {
        return mCode;
    }

    public boolean isInches() {
        return mInches;
    }

    public boolean isMetric() {
        return mMetric;
    }

    public float toStandardValue(int distoValue) {

        if (this == DistoUnits.FEET_INCH_THIRTY_SECONDTH_INCHES) {
            // Decimal digit pairs hold feet, inches and 32nds, which are folded into one count of
            // 32nds: 50716 gives 5, 7 and 16, so 16 + 67*32 = 2160, and 2160 / 384 returns 5.625.
            int f  = distoValue / 10000;
            int i  = (distoValue/100) % 100;
            int tt = (distoValue % 100);
            tt += (f * 12 + i) * 32;
            distoValue = tt;
        } else if (this == DistoUnits.THIRTY_SECONDTH_INCHES) {
            // Whole inches times 100 plus 32nds: 712 becomes 12 + 7*32 = 236 before the division
            // by 384.
            int i  = distoValue / 100;
            int tt = distoValue % 100;
            tt += i * 32;
            distoValue = tt;
        }

        return (float)distoValue / (float)mPrecisionOfStandard;

    }

}
