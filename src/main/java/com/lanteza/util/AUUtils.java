/*
 * Reads raw AU audio data from an input stream: a fixed 24-byte header that is discarded, single
 * samples, and blocks of frames. Failure values are returned only for a null stream or end of
 * stream; exceptions are logged and otherwise ignored.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream fis)
	{
		boolean ret = true;		
		byte[] auHeaderBytes = new byte[24];
		if (fis == null)
			return false;
		try
		{
			if (fis.read(auHeaderBytes, 0, 24)==-1)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.startsWith(114 - 45, "") + e.toString());
		}
		return ret;
	}
	
	public static byte[] readSample(InputStream fis, int length)
	{
		if (fis == null)
			return null;
		byte[] buf = new byte[length];
		try
		{
			if (fis.read(buf, 0, length)==-1)
				buf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.regionMatches("", 20 + 116) + e.toString());
		}
		return buf;
	}
	
	public static boolean readSamples(InputStream fis, byte[] buf, int frames, int frameSize)
	{
		boolean ret = true;
		if (fis == null)
			return false;
		try
		{
			// Reads at most frames * frameSize bytes into buf from index 0, so buf must be at
			// least that large.
			if (fis.read(buf, 0, frames*frameSize)==-1)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.startsWith(27 - -55, "") + e.toString());
		}
		return ret;
	}

}
