/*
 * Encodes a stream as standard Base64 text. A static block builds the 64-character alphabet (A–Z,
 * a–z, 0–9, '+', '/') and a 128-entry reverse table with -1 for characters outside it. encode
 * reads exactly fileSize bytes, three at a time, and writes four characters per group with '='
 * padding. No line breaks are added, and neither stream is closed.
 */
package com.elvobex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64Encoder
{
	private static char[] alphabet;
	private static byte [] decodeTable;

	static
	{
		System.getProperty("line.separator");

		byte n;

		alphabet			= new char[64];
		int ix				= 0;

		for (int i = (int) 'A'; i <= (int) 'Z'; i++)
		{
			n				= (byte) i;
			alphabet[ix++]	= (char) n;
		}

		for (int i = (int) 'a'; i <= (int) 'z'; i++)
		{
			n				= (byte) i;
			alphabet[ix++]	= (char) n;
		}

		for (int i = (int) '0'; i <= (int) '9'; i++)
		{
			n				= (byte) i;
			alphabet[ix++]	= (char) n;
		}

		alphabet[ix++]	= '+';
		alphabet[ix++]	= '/';

		// Indexed by ASCII code, so only characters below 128 can be looked up.
		decodeTable		= new byte [ 128];
		for (ix = 0; ix < decodeTable.length; ix++)
			decodeTable[ix]	= (byte) -1;

		for (ix = 0; ix < 64; ix++)
			decodeTable[ (int) alphabet[ix]]	= (byte) ix;
	}

	public static void encode(InputStream is, OutputStream os, long fileSize) throws IOException
	{
		int b		= 0;
		int rtot	= 0;

		// The count, not end of stream, ends the loop: 4 bytes give one full group plus a 1-byte
		// group, 8 characters in all.
		while (rtot < fileSize)
		{
			b				= is.read();
			rtot			+= 1;
			
			b				&= 0xFF;			
			byte b64		= 0;
			
			int b2			= 0;
			int b3			= 0;

			// Bytes read for this group; missing ones are padded with '='.
			int count		= 1;
		
			if (rtot < fileSize)
			{
				b2		= is.read();
				rtot	+= 1;
				b2		&= 0xFF;
				count++;
			}

			if (rtot < fileSize)
			{
				b3		= is.read();
				rtot	+= 1;
				b3		&= 0xFF;
				count++;
			}

		
			// Splits 24 bits into four 6-bit indices; bytes 0xFF,0x00,0x00 give 63, 48, 0, 0.
			b64			= (byte) (b >>> 2);
			os.write( (byte) alphabet[b64]);

			b64			= (byte) ( ( (b & 0x3) << 4) | (b2 >>> 4));
			os.write( (byte) alphabet[b64]);


			b64			= (byte) ( ( (b2 & 0xF) << 2) | (b3 >>> 6));
			// With one byte read the last two characters become "==", with two only the last is
			// '='.
			os.write( count > 1 ? (byte) alphabet[b64] : (byte) '=');

			b64			= (byte) (b3 & 0x3F);
			os.write( count > 2 ? (byte) alphabet[b64] : (byte) '=');
		}
	}
}
