package com.elvobex.sketcher;

public class FeetInchesFormat extends FeetUnit {

    // Use ' and " to indicate feet and inches.
    // Leave inches off if it is zero.
    @Override
    public String formatLength(float value) {
        // Convert to desired units.
        value = convertLength(value);
        float abs = Math.abs(value);
        // The 0.001 absorbs float error so 2.9999 still counts as 3 feet. Inches are truncated,
        // not rounded: 10.5 gives 10'6" and 10.99 gives 10'11". The sign is added back at the end,
        // so -2.5 gives -2'6".
        int feet = (int) (abs + 0.001f);
        int inches = (int) (((abs - feet) * 12) + 0.001f);
        String measure;
        if (inches > 0) {
            measure = String.format("%d'%d\"", feet, inches);
        }
        else {
            measure = String.format("%d'", feet);
        }
        if (value < 0) {
            measure = '-' + measure;
        }
        return measure;
    }

    // Parse this nicely rounded version of a number. Accept
    // "12'" for twelve feet. "10'6" for ten and a half feet.
    // Treat plain number as feet.
    // Return null if invalid number.
    @Override
    public Float parseValue(String text) {
        // "10'6" gives 10 + 6/12 = 10.5, "12'" gives 12 and "8" gives 8, all then scaled to the
        // unit. An empty or unparsable part returns null, so "'6" returns null. A null text
        // throws.
        try {
            if (text.length() > 0) {
                int tickIndex = text.indexOf('\'');
                float value;
                if (tickIndex >= 0) {
                    // First portion is feet
                    String part = text.substring(0, tickIndex);
                    float feet = (float) (Float.valueOf(part));
                    part = text.substring(tickIndex + 1);
                    float inches;
                    if (part.length() > 0) {
                        inches = Float.valueOf(part);
                    }
                    else {
                        inches = 0;
                    }
                    value = new Float(feet + (inches / 12));
                }
                else {
                    value = Float.valueOf(text);
                }
                value = scaleToUnit(value);
                return new Float(value);
            }
        }
        catch (NumberFormatException ex) {
            ;
        }
        return null;
    }

    // Round to the nearest inch.
    @Override
    public float roundToPrecision(float value) {
        // Value is in feet, and halves round away from zero. 10.54 is 126.48 inches, which becomes
        // 126, or 10.5 feet. -0.04 becomes 0.
        float inches = value * 12;
        float fraction = (inches < 0) ? -0.5f : 0.5f;
        value = (int) (inches + fraction) / 12.0f;
        return value;
    }
}
