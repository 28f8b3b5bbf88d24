/*
 * Gzips a byte array in memory and returns null if the stream reports an I/O error.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] data)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bos);
			gzip.write(data);
			// close writes the gzip trailer, so it must come before toByteArray.
			gzip.close();
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
