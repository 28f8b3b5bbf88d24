/*
 * Scans an HTTP chunked body in a MINA buffer and adds the data bytes of complete chunks to a
 * running total. processBytes walks size line, data and trailing CRLF from the offset to the
 * limit, reading by index so the buffer position never moves. It returns whether more data is
 * needed, the zero-size last chunk arrived, the chunks so far were consumed, or a size line was
 * not hex.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int CHUNK_DONE = 0;
	public static final int CHUNK_OK = 1;
	public static final int CHUNK_NEEDDATA = 2;
	public static final int CHUNK_LAST = 3;

	private long totalBytes = 0;

	public int processBytes(ByteBuffer in, int offset)
	{
		int limit = in.limit();
		int pos = offset;
		long added = 0;
		// On CHUNK_NEEDDATA the partial sum is dropped, so a later call must rescan from the same
		// offset once more bytes arrive.
		if (pos >= limit)
			return CHUNK_NEEDDATA;
		while (pos < limit)
		{
			int lineEnd = -1;
			// Finds the CRLF that ends the size line; anything after ';' on that line is ignored.
			for (int i = pos; i + 1 < limit; i++)
			{
				if (in.get(i) == '\r' && in.get(i + 1) == '\n')
				{
					lineEnd = i;
					break;
				}
			}
			if (lineEnd < 0)
				return CHUNK_NEEDDATA;
			StringBuffer sizeStr = new StringBuffer();
			for (int i = pos; i < lineEnd; i++)
			{
				char c = (char)(in.get(i) & 0xFF);
				if (c == ';')
					break;
				sizeStr.append(c);
			}
			int chunkSize = 0;
			try
			{
				chunkSize = Integer.parseInt(sizeStr.toString().trim(), 16);
			}
			catch (NumberFormatException e)
			{
				// A size line that is not hex stops the scan as CHUNK_DONE and keeps the bytes
				// counted so far.
				totalBytes += added;
				return CHUNK_DONE;
			}
			int dataStart = lineEnd + 2;
			// The last chunk counts only once its closing CRLF is there too. Example:
			// 5\r\nhello\r\n0\r\n\r\n is 15 bytes; the first chunk ends at 10, then 13 + 2 <= 15,
			// so 5 is added and CHUNK_LAST returned.
			if (chunkSize == 0)
			{
				if (dataStart + 2 > limit)
					return CHUNK_NEEDDATA;
				totalBytes += added;
				return CHUNK_LAST;
			}
			if (dataStart + chunkSize + 2 > limit)
				return CHUNK_NEEDDATA;
			added += chunkSize;
			pos = dataStart + chunkSize + 2;
		}
		totalBytes += added;
		return CHUNK_OK;
	}

	public long getTotalBytes()
	{
		return totalBytes;
	}
}
