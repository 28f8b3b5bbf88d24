package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class RequestData
{
	private ByteBuffer buffer = null;
	private int offset = 0;
	private int length = 0;
	private List requestChunks = null;

	public RequestData(ByteBuffer buffer, int offset, int length, List requestChunks)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		this.requestChunks = requestChunks;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	public List getRequestChunks()
	{
		return requestChunks;
	}
}
