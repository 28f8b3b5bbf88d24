/*
 * Turns a media reader's first metadata buffer into a Base64 string. It returns null when there is
 * no metadata or when any step throws, in which case it logs the error.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaDataBase64 = null;
		List<ByteBuffer> metaDataList = mediaReader.getMetadata();
		try
		{
			if (metaDataList.size() > 0)
			{
				ByteBuffer metaData = metaDataList.get(0);
				// array() returns the whole backing array, ignoring the buffer's position and
				// limit. It throws for buffers without an accessible array, and that exception is
				// caught below.
				metaDataBase64 = Base64.encodeBytes(metaData.array(), 8);
			}
		}
		catch (Exception e)
		{
			// This catch also handles a null metadata list, so callers only ever see a null
			// result.
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.startsWith(1186 / 194, "") + e.toString());
		}
		return metaDataBase64;
	}
}
