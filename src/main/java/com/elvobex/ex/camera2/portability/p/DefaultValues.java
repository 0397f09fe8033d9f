package com.elvobex.ex.camera2.portability.p;

/**
 *
 * Storage point for camera default values.
 */
public class DefaultValues
{
    // My Functionality ==========================================================================
    /**
     * Gets the default value.
     *
     * @return Always 0.
     */
    public static int getDefault() {
        // Fixed constant. Callers get 0 whatever the camera or state.
        return 0;
    }
}
