package com.elvobex.util;

import java.util.Date;

public class DateUtils
{
	/**
	 * @return The number of days between.
	 */
	public static int daysBetween(Date d1, Date d2)
	{
		return daysBetweenAbs(d1, d2, false);
	}
	
	/**
	 * @return The number of days between.
	 */
	public static int daysBetweenAbs(Date d1, Date d2, boolean absolute)
	{
		// Integer division truncates toward zero: 36 hours gives 1, and minus 36 hours gives -1
		// when d2 is earlier.
		int days	= (int)((d2.getTime() - d1.getTime()) / 1000 / 60 / 60 / 24);
		if(absolute)
			days	= Math.abs(days);
		
		return days;
	}
}
