package com.elvobex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapDecoder
{
	/**
	 * Decodes an image file into a Bitmap.
	 *
	 * @param file The file to be decoded.
	 *
	 * @return Bitmap A Bitmap object representing the decoded Image.
	 */
	public static Bitmap decodeBitmap(File file) throws IOException
	{
		FileInputStream stream1		= null;
		FileInputStream stream2		= null;
		BitmapFactory.Options options;

		try
		{
			// Decode image size.
			try
			{
				options					= new BitmapFactory.Options();
				options.inJustDecodeBounds	= true;
				stream1					= new FileInputStream(file);
				BitmapFactory.decodeStream(stream1, null, options);

			}
			catch(OutOfMemoryError oome)
			{
				Log.e(BitmapDecoder.class.getName(), "Got oom exception", oome);
				return null;
			}
			finally
			{
				if(stream1 != null)
				{
					stream1.close();
					// Set to null so the outer finally does not close it again.
					stream1		= null;
				}
			}

			// Width and height stay -1 when the header can't be decoded.
			if(options.mCancel || options.outWidth == -1 || options.outHeight == -1)
			{
				/**
				 * Failed to read bitmap width and/or height.
				 */
				return null;
			}

			// Decode the full bitmap.
			try
			{
				options.inJustDecodeBounds	= false;
				options.inDither			= false;
				// Full ARGB without dithering takes 4 bytes per pixel, so a 4000x3000 image needs
				// 48,000,000 bytes.
				options.inPreferredConfig	= Bitmap.Config.ARGB_8888;
				stream2						= new FileInputStream(file);
				
				return BitmapFactory.decodeStream(stream2, null, options);
			}
			catch(OutOfMemoryError oome)
			{
				Log.e(BitmapDecoder.class.getName(), "Got oom exception", oome);
				return null;
			}
		}
		finally
		{
			if(stream1 != null)
			{
				try
				{
					stream1.close();
				}
				catch(Throwable t)
				{
					// Failed, nothing we can do.
				}
			}
			
			if(stream2 != null)
			{
				try
				{
					stream2.close();
				}
				catch(Throwable t)
				{
					// Failed, nothing we can do.
				}
			}
		}
	}
}
