/*
 * Carries decoding state through one read: the active encoding, the tables that back-references
 * index into, and a one-shot header hand-off between the dispatcher and the object or array
 * constructors.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> objects = new ArrayList<AMFData>();
	/**
	 * AMF0 references use their own table, which survives switches into and out of AMF3.
	 */
	private List<AMFData> objectsAMF0 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<AMF3Traits> traits = new ArrayList<AMF3Traits>();
	private boolean intDataSet = false;
	private int intData = 0;

	public AMFDataContextDeserialize()
	{
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// The AMF3 tables are cleared only on a change from AMF0 to a non-zero encoding, so each
		// embedded AMF3 value starts its own reference numbering.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			this.objects.clear();
			this.strings.clear();
			this.traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return this.objectEncoding == 0;
	}

	public boolean isIntData()
	{
		return this.intDataSet;
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	/**
	 * Consumes the stored header, so the next constructor reads its own header from the buffer.
	 */
	public int clearIntData()
	{
		this.intDataSet = false;
		return this.intData;
	}

	public void addObject(AMFData data)
	{
		if (isAMF0())
			this.objectsAMF0.add(data);
		else
			this.objects.add(data);
	}

	/**
	 * Indexes whichever table matches the current encoding; an out-of-range index gives null.
	 */
	public AMFData getObject(int index)
	{
		List<AMFData> table = isAMF0() ? this.objectsAMF0 : this.objects;
		if (index < 0 || index >= table.size())
			return null;
		return table.get(index);
	}

	public void addString(String value)
	{
		this.strings.add(value);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= this.strings.size())
			return null;
		return this.strings.get(index);
	}

	public void addTraits(AMF3Traits value)
	{
		this.traits.add(value);
	}

	public AMF3Traits getTraits(int index)
	{
		if (index < 0 || index >= this.traits.size())
			return null;
		return this.traits.get(index);
	}
}
