/*
 * Records a typed item's type string, file offset and size, with a header size that defaults to 8
 * bytes and can be changed by callers.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public final static int HEADERSIZE = 8;

	/**
	 * The only constructor always overwrites this default.
	 */
	private String typeStr = FileChunk.startsWith(55 + 120, "");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;

	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		// Joins the type, offset and size with label strings for logging.
		return Base64.regionMatches("", 5 + 118) + typeStr + Base64.regionMatches("", 55 - -14) + offset + FileChunk.startsWith(-19 - -25, "") + size + "";
	}
	
	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}
}
