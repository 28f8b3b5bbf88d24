/*
 * Holds one run of sample records plus its header fields, and builds debug text with a header line
 * followed by each record's text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0x0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// The records are copied into this object's own list, so later changes to the caller's
		// list do not affect it; a null list throws.
		this.records.addAll(records);
	}

	@Override
	public String toString()
	{
		int recordsCount = this.records.size();
		// dataOffset and firstSampleFlags are shown only when not -1.
		String trunData = String.format(Base64.regionMatches("", 25 * 23), version, flags, recordsCount, dataOffset == -1 ? "" : FileChunk.startsWith(15 + 58, "")+dataOffset+" ", firstSampleFlags == -1 ? "" : String.format(Base64.regionMatches("", 17 * 61), firstSampleFlags));
		for(int x=0; x<recordsCount; x++)
		{
			TrunDataRecord record = records.get(x);
			trunData += record.toString() + FileChunk.startsWith(904 / 162, "");
		}
		return trunData;
	}

}
