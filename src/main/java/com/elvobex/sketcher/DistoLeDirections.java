/*
 * Same lookup scheme as DistoDirections but with four directions and different codes, so 0 means
 * WEST and 4 means EAST here; fromCode returns UNKNOWN, angle 0, for any code not listed.
 */
package com.elvobex.sketcher;

public enum DistoLeDirections {

    NORTH(2 , 0),
    EAST(4, 90),
    SOUTH(6, 180),
    WEST(0, 270),
    UNKNOWN(-1, 0);

    private final int mCode;
    private final float mAngle;

    private DistoLeDirections(int code, float angle) {
        mCode = code;
        mAngle = angle;
    }

    public static DistoLeDirections fromCode(int code) {
        DistoLeDirections dir = DistoLeDirections.UNKNOWN;
        for (DistoLeDirections tdir : DistoLeDirections.values()) {
            if (tdir.getCode() == code) {
                dir = tdir;
                break;
            }
        }
        return dir;
    }

    @SuppressWarnings("unused")
    public float getAngle() {
        return mAngle;
    }

    @SuppressWarnings("unused")
    public int getCode() {
        return mCode;
    }

}
