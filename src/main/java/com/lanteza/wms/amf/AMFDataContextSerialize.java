/*
 * Tracks encoding state and the AMF3 reference tables while one value tree is written. Writers
 * must consult it in the order a reader will meet the values, because indexes are assigned by
 * first appearance.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Keyed by identity: two equal but distinct objects are each written in full, while the same
	 * instance becomes a reference.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			this.objects.clear();
			this.strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return this.targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return this.objectEncoding == 0;
	}

	/**
	 * Looks up and registers in one call. The first call for an object stores the next index and
	 * returns -1; later calls return that index.
	 */
	public int getObjectReference(Object data)
	{
		Integer index = this.objects.get(data);
		if (index != null)
			return index.intValue();
		this.objects.put(data, Integer.valueOf(this.objects.size()));
		return -1;
	}

	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Empty strings never enter the table; they are always written as the inline empty marker.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = this.strings.get(value);
		if (index != null)
		{
			// The first distinct string gets index 0, for example, so repeating it writes 0 << 1 =
			// 0.
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		this.strings.put(value, Integer.valueOf(this.strings.size()));
		byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 0x1);
		out.write(bytes);
	}
}
