/*
 * Measurement unit that overrides the base hooks to report a factor of 1.0 and the suffix "ft".
 */
package com.elvobex.sketcher;

public class FeetUnit extends MeasurementUnit {
    public FeetUnit() {
        super();
    }

    @Override protected float getFactor() { return 1.0f; }

    @Override public String getSuffix() { return "ft"; }
}
