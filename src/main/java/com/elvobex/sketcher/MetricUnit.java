/*
 * Metric unit with suffix "m"; model lengths are divided by 3.28084 per unit.
 */
package com.elvobex.sketcher;

public class MetricUnit extends MeasurementUnit
{
	@Override
	public String getSuffix()
	{
		return "m";
	}

	@Override
	protected float getFactor()
	{
		return 3.28084f;
	}
}
