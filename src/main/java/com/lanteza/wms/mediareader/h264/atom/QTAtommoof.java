/*
 * Represents one movie fragment atom and keeps that fragment's per-track defaults, keyed by track
 * id, while its children are parsed.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * LinkedHashMap keeps insertion order, so setMdatFileOffset visits tracks in the order they
	 * were first looked up.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
	}

	public QTAtommoof(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Creates and stores an entry on the first lookup, so callers never get null back.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(trakId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(trakId, data);
		}
		return data;
	}

	/**
	 * Each track flagged doFileoffset gets one chunk offset recorded in the container's running
	 * track data. The flag is then cleared, so a later call does not add a second offset for the
	 * same chunk.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			container.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
			data.doFileoffset = false;
		}
	}
}
