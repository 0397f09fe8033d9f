package com.elvobex.ex.camera2.portability;

import android.graphics.Point;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * A portable wrapper for a camera resolution.
 * It's encapsulated in Point so as to reuse equals() and hash() and so forth.
 */
public class PortableSize {
    // My Members ================================================================================

    /**
     * Fun to reuse. Point fits like a glove here.
     */
    private final Point point;

    // Constructors ==============================================================================

    /**
     * Most basic constructor from width, height.
     *
     * @param forWidth the X.
     * @param forHeight the Y.
     */
    public PortableSize(int forWidth, int forHeight) {
        // Values are kept as given, with no range check.
        this.point = new Point(forWidth, forHeight);
    }

    /**
     * API 21 loading constructor.
     *
     * @param size the incoming value of the camera size. A 'null' value is handled as 0,0.
     */
    public PortableSize(android.util.Size size) {
        if (size == null) {
            // Null becomes 0 x 0 so the getters never have to handle a missing size.
            this.point = new Point(0, 0);
        } else {
            this.point = new Point(size.getWidth(), size.getHeight());
        }
    }

    /**
     * Copy constructor.
     *
     * @param size the size to copy. A 'null' value is handled as 0,0.
     */
    public PortableSize(PortableSize size) {
        if (size == null) {
            this.point = new Point(0, 0);
        } else {
            this.point = new Point(size.getWidth(), size.getHeight());
        }
    }

    /**
     * Deprecated API loading constructor.
     *
     * @param size the incoming value of the camera size. A 'null' value is handled as 0,0.
     */
    public PortableSize(android.hardware.Camera.Size size) {
        if (size == null) {
            this.point = new Point(0, 0);
        } else {
            this.point = new Point(size.width, size.height);
        }
    }

    // Data Handling Synchronization =============================================================

    /**
     * Wraps a list of API 21 sizes in this class.
     *
     * @param platformList an API 21 size list; presumably non-null.
     * @return the ready-to-use values.
     */
    public static List<PortableSize> fromSizes(List<Size> platformList) {
        // A null list throws NullPointerException. Null entries become 0 x 0 through the
        // constructor.
        List<PortableSize> shared = new ArrayList<>(platformList.size());
        for (android.util.Size platform : platformList) {
            shared.add(new PortableSize(platform));
        }
        return shared;
    }

    /**
     * Wraps a list of deprecated camera sizes in this class.
     *
     * @param platformList a deprecated camera size list; presumably non-null.
     * @return the ready-to-use values.
     */
    public static List<PortableSize> fromCameraSizes(List<Camera.Size> platformList) {
        // Same rules as fromSizes: the list must be non-null, and null entries become 0 x 0.
        List<PortableSize> shared = new ArrayList<>(platformList.size());
        for (android.hardware.Camera.Size platform : platformList) {
            shared.add(new PortableSize(platform));
        }
        return shared;
    }

    /**
     * This source saves these as <width>,<height>,...
     *
     * @param storeThese verified and non-null list of incoming sizes.
     * @return a string serializing these, readable from the parse() method below.
     */
    public static String serialize(List<PortableSize> storeThese) {
        // Flattens each size into a width,height pair. Example: 640x480 and 1280x720 give
        // "640,480,1280,720".
        List<Integer> joiner = new ArrayList<>();
        for (PortableSize size : storeThese) {
            joiner.add(Integer.valueOf(size.getWidth()));
            joiner.add(Integer.valueOf(size.getHeight()));
        }
        return android.text.TextUtils.join(",", joiner);
    }

    /**
     * Parses sizes from the serialized values written in serialize().
     *
     * @param textValue a ready-to-use entry.
     * @return the restored values.
     */
    public static List<PortableSize> parse(String textValue) {
        // Splits on commas, the same separator serialize() uses, so the output of serialize()
        // parses back to equal sizes.
        String[] allValues = android.text.TextUtils.split(textValue, ",");
        List<PortableSize> sizes = new ArrayList<>();
        // Reads the values two at a time as width then height. The input must hold an even number
        // of integers, and non-numeric text throws NumberFormatException.
        for (int i = 0; i < allValues.length; i+=2) {
            int width = Integer.parseInt(allValues[i]);
            int height = Integer.parseInt(allValues[i+1]);
            sizes.add(new PortableSize(width, height));
        }
        return sizes;
    }

    // My Functionality ==========================================================================

    /**
     * @return the wrapped height value.
     */
    public int getHeight() {
        return this.point.y;
    }

    /**
     * @return the wrapped width value.
     */
    public int getWidth() {
        return this.point.x;
    }

    // Override and Polymorphics =================================================================

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        // instanceof is also false for null, so equals(null) returns false.
        if (other instanceof PortableSize) {
            PortableSize size = (PortableSize) other;
            // Equality and hash both come from Point, so two sizes match exactly when width and
            // height both match. This makes them usable as map or set keys.
            return this.point.equals(size.point);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.point.hashCode();
    }

    // Object Sync ===============================================================================

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Example: 1920 x 1080 prints "Size: (1920 x 1080)".
        return "Size: (" + this.getWidth() + " x " + this.getHeight() + ")";
    }

}
