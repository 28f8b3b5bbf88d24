/*
 * Holds one sample's duration, size, flags and ctts value, and formats all four as debug text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int sampleFlags;
	public int ctts;

	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(82 - 70, ""), duration, size, sampleFlags, ctts);
	}

}
