/*
 * Maps integer direction codes to eight compass directions plus UNKNOWN, each carrying a bearing
 * in degrees clockwise from north.
 */
package com.elvobex.sketcher;

public enum DistoDirections {

    NORTH(2 , 0),
    NORTHEAST(8, 45),
    EAST(6, 90),
    SOUTHEAST(15, 135),
    SOUTH(1, 180),
    SOUTHWEST(10, 225),
    WEST(3, 270),
    NORTHWEST(4, 315),
    UNKNOWN(-1, 0);

    private final int mCode;
    private final float mAngle;

    private DistoDirections(int code, float angle) {
        mCode = code;
        mAngle = angle;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches, so 15
     * gives SOUTHEAST and any unlisted code falls back to UNKNOWN with angle 0.
     */
    public static DistoDirections fromCode(int code) {
        DistoDirections dir = DistoDirections.UNKNOWN;
        for (DistoDirections tdir : DistoDirections.values()) {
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
