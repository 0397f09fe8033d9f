/*
 * Converts between epoch milliseconds and RFC 1123 style date strings in GMT with US English
 * names, and turns byte counts into short readable sizes using decimal units.
 */
package com.elvobex.totalmobile.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatting helpers for HTTP dates and file sizes used by the sync code.
 * **/
public class DateUtils
{
	public static String formatHttpDate(long millis)
	{
		// RFC 1123
	    DateFormat rfc1123 = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
	    rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
	    return rfc1123.format(new Date(millis));
	}
	
	public static String formatFileSize(long size)
	{
		// Decimal units: 999 gives "999 Bytes", 1500 gives 1.5 and rounds to "2 kB", and 1234567
		// reaches the MB branch as "1.2 MB".
		float fSize = (float)size / 1000F;
		
		if(fSize < 1.0f)
		{
			return String.format(Locale.getDefault(), "%1$d Bytes", size);
		}
		else if(fSize < 250f)
		{
			return String.format(Locale.getDefault(), "%1$d kB", Math.round(fSize));
    	}
		else
		{
			return String.format(Locale.getDefault(), "%1$.1f MB", (float)size / 1000000F);
    	}
	}
	
	public static long parseHttpDate(String date)
	{
		long result = 0;
		DateFormat rfc1123 = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
		
		try
		{
			rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Any parse failure, including a null or malformed string, leaves the result at 0.
			result = rfc1123.parse(date).getTime();
		}
		catch (Throwable t)
		{
			//no-op
		}
		
		return result;
	}
}
