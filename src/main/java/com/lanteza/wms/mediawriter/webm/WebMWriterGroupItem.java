/*
 * Records a container element opened by WebMWriterUtils.pushGroupStart. It keeps the element's ID,
 * the offset of its placeholder size and the offset where its payload begins.
 */
package com.lanteza.wms.mediawriter.webm;

public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizeIndex = 0;
	private int dataStart = 0;

	public WebMWriterGroupItem(long id, int sizeIndex, int dataStart)
	{
		this.id = id;
		this.sizeIndex = sizeIndex;
		this.dataStart = dataStart;
	}

	public long getId()
	{
		return id;
	}

	public int getSizeIndex()
	{
		return sizeIndex;
	}

	public int getDataStart()
	{
		return dataStart;
	}
}
