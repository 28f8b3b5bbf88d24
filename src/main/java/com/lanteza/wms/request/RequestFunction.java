package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	public void addData(byte[] buffer, int offset, int len)
	{
		if (len <= 0)
			return;
		if (data == null)
			data = new byte[Math.max(size, len)];
		else if (dataLen + len > data.length)
		{
			byte[] newData = new byte[Math.max(dataLen + len, data.length * 2)];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		message = null;
	}

	public byte[] getData()
	{
		if (data == null)
			return new byte[0];
		if (data.length != dataLen)
		{
			byte[] newData = new byte[dataLen];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		return data;
	}

	public AMFDataList getMessage()
	{
		if (message == null && data != null)
		{
			int offset = 0;
			if ((type == 17 || type == 15) && dataLen > 0 && data[0] == 0)
				offset = 1;
			message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}

	public boolean isPartial()
	{
		return dataLen < size;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
