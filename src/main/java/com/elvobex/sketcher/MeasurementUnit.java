package com.elvobex.sketcher;

import java.text.DecimalFormat;

/**
 * Converts between document units and a display unit. getFactor is the number of document units
 * per display unit.
 */
public abstract class MeasurementUnit
{
	public MeasurementUnit()
	{
		// roundingStep is counted in hundredths, so 10 rounds to 0.1.
		decimalPlaces = 2;
		roundingStep = 10;
	}

	public abstract String getSuffix();

	public String formatArea(float area)
	{
		float areaConverted = convertArea(area);
		areaConverted = roundToPrecision(areaConverted);
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(areaConverted) + " Sq " + getSuffix();
	}

	/**
	 * Converts the given area (in relative document coordinates) into units of this unit.
	 * The returned value is not rounded to any precision.
	 * @param areaRelative the area in relative document coordinates to convert
	 * @return the area in this unit
	 */
	public final float convertArea(float areaRelative)
	{
		float factor = getFactor();
		// Area scales by the factor squared: 10.7639 metric document units is about 1 m².
		return areaRelative / (factor * factor);
	}




	public String formatLength(float length)
	{
		float lengthConverted = convertLength(length);

		lengthConverted = roundToPrecision(lengthConverted);
		DecimalFormat df = new DecimalFormat("#.##");

		// "#.##" prints at most two decimals, whatever the precision setting.
		return df.format(lengthConverted) + " " + getSuffix();
	}

	public String formatRounded(float length)
	{
		// Forces two decimals for this call only, then restores the caller's setting.
		int lastDecimalPlaces = decimalPlaces;
		decimalPlaces = 2;
		length = roundToPrecision(length);
		decimalPlaces = lastDecimalPlaces;
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(length);
	}

	/**
	 * Converts the given length (in relative document coordinates) into units of this unit.
	 * The returned value is not rounded to any precision.
	 * @param lengthRelative the length in relative document coordinates to convert
	 * @return the length in this unit
	 */
	public final float convertLength(float lengthRelative)
	{
		float factor = getFactor();
		lengthRelative /= factor;
		return lengthRelative;
	}

	public float getStep()
	{
		return scaleToUnit(0.1f);
	}

	public void setStepSize(int step)
	{
		roundingStep = step;
	}

	public void setPrecision(int decimals)
	{
		decimalPlaces = decimals;
	}

	public Float parseValue(String measureString)
	{
		try
		{
			float value = 0.0f;
			// A lone "." parses as zero. Non-numeric text returns null, and null input throws from
			// equals.
			if(measureString.equals("."))
			{
				value = 0.0f;
			}
			else
			{
				value = Float.parseFloat(measureString);
			}
			return new Float(scaleToUnit(value));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Truncates to hundredths, then snaps to the step; exact halves go down. With step 10, 1.75
	 * gives 1.70 and 1.875 gives 1.90. Negative values move toward zero.
	 */
	public float roundToStep(float val)
	{
	    if(roundingStep == 0) return val;

	    float value = val * 100;
	    int intValue = (int) value;
	    int halfStep = roundingStep / 2;

	    int remainder = intValue % roundingStep;
	    if(remainder > halfStep)
	    {
	        intValue = intValue + (roundingStep - remainder);
	    }
	    else
	    {
	        intValue = intValue - remainder;
	    }

	    return intValue / 100.0f;
	}

	public float roundToPrecision(float val) {
		if (decimalPlaces == 0) {
			return (int)(val + 0.5f);
		}
		float c = (float) Math.pow(10, decimalPlaces);
		val *= c;
		// Halves round away from zero: with 2 places, 2.125 gives 2.13 and -2.125 gives -2.13.
		double carry = (val < 0)?-0.5:0.5;
		return ((int)(float)(val + carry)) / c;
	}

	/**
	 * Converts the given length (in units of this unit) into relative document coordinates.
	 * @param length the length to convert
	 * @return the length in relative document coordinates
	 */
	public final float scaleToUnit(float length)
	{
		return length * getFactor();
	}

	protected abstract float getFactor();
	private int decimalPlaces;
	private int roundingStep;
}
