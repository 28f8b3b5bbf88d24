/*
 * Holds named AMF values in insertion order and encodes them as an AMF0 object, as an AMF0 typed
 * object when a class name is set, or as an AMF3 dynamic object. members stores the values and
 * order stores the keys, and the two must change together: put appends a key only when it is new,
 * and remove takes it from both. Decoding registers the object in the context's object table
 * before reading its members, so self-references resolve.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(buffer, context);
	}

	public String getClassName()
	{
		return this.className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return this.order.size();
	}

	public boolean containsKey(String name)
	{
		return this.members.containsKey(name);
	}

	/**
	 * Returns the live key list; callers must not modify it, because put and remove keep it in
	 * step with members.
	 */
	public List<String> getKeys()
	{
		return this.order;
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= this.order.size())
			return null;
		return this.order.get(index);
	}

	public AMFData get(String name)
	{
		return this.members.get(name);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : this.members.get(key);
	}

	public AMFData remove(String name)
	{
		AMFData data = this.members.remove(name);
		this.order.remove(name);
		return data;
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = get(name);
		if (data instanceof AMFDataItem)
			return (AMFDataItem)data;
		return null;
	}

	public String getString(String name)
	{
		AMFData data = get(name);
		if (data == null)
			return null;
		return data.toString();
	}

	/**
	 * A missing key or a non-scalar value gives 0, false or null instead of throwing.
	 */
	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.intValue();
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0.0 : item.doubleValue();
	}

	public boolean getBoolean(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? false : item.booleanValue();
	}

	public Date getDate(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? null : item.dateValue();
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = get(name);
		if (data instanceof AMFDataObj)
			return (AMFDataObj)data;
		return null;
	}

	public void put(String name, AMFData data)
	{
		if (data == null)
			data = new AMFDataItem();
		// Replacing an existing key keeps its original position in the order.
		if (this.members.put(name, data) == null)
			this.order.add(name);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, AMFDataObj value)
	{
		put(name, (AMFData)value);
	}

	public void put(String name, AMFDataArray value)
	{
		put(name, (AMFData)value);
	}

	public void put(String name, AMFDataMixedArray value)
	{
		put(name, (AMFData)value);
	}

	public void put(String name, AMFDataItem value)
	{
		put(name, (AMFData)value);
	}

	@Override
	public Object getValue()
	{
		return this.members;
	}

	protected boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Peeks at the next byte and consumes it only when it is the end marker 9, so a
		// zero-length name not followed by 9 is still read as an empty key.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == DATA_TYPE_OBJECT_END)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				deserializeAMF3(buffer, context);
				return;
			}
			context.addObject(this);
			// Each member needs at least a 2-byte name length and a marker byte, so fewer than 3
			// remaining bytes end the loop.
			while (buffer.remaining() >= 3)
			{
				int nameLength = buffer.getShort() & 0xFFFF;
				if (nameLength == 0 && isObjEnd(buffer, context))
					break;
				String name = readUTF8(buffer, nameLength);
				AMFData data = AMFData.deserializeInnerObject(buffer, context);
				// A null value means the buffer ran out or the marker was unknown, and decoding
				// stops there.
				if (data == null)
					break;
				put(name, data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	private void deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
		context.addObject(this);
		AMF3Traits traits;
		// If bit 1 is clear, the traits are a reference at index header >> 2, and an unknown index
		// gives empty traits. Otherwise the traits are inline: bit 2 means externalizable, bit 3
		// means dynamic, and header >> 4 is the sealed member count. For example, 0x0B is inline,
		// dynamic and has no sealed members.
		if ((header & 0x2) == 0)
		{
			traits = context.getTraits(header >> 2);
			if (traits == null)
				traits = new AMF3Traits();
		}
		else
		{
			traits = new AMF3Traits();
			traits.externalizable = (header & 0x4) != 0;
			traits.dynamic = (header & 0x8) != 0;
			int sealedCount = header >> 4;
			traits.className = AMF3Utils.deserializeString(buffer, context);
			for (int i = 0; i < sealedCount; i++)
				traits.members.add(AMF3Utils.deserializeString(buffer, context));
			// Traits are registered only after their names are read, so later objects can refer to
			// them by index.
			context.addTraits(traits);
		}
		if (traits.className != null && traits.className.length() > 0)
			this.className = traits.className;
		if (traits.externalizable)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: externalizable class not supported: " + traits.className);
			return;
		}
		// Sealed values follow in the same order as the names listed in the traits, then dynamic
		// name/value pairs run until an empty name.
		for (String name : traits.members)
			put(name, AMFData.deserializeInnerObject(buffer, context));
		if (traits.dynamic)
		{
			while (true)
			{
				String name = AMF3Utils.deserializeString(buffer, context);
				if (name.length() == 0)
					break;
				put(name, AMFData.deserializeInnerObject(buffer, context));
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(AMF3_TYPE_OBJECT);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// 0x0B marks an inline object with inline, dynamic, non-externalizable traits and
				// no sealed members, so every key is written as a dynamic name/value pair, ending
				// with the empty string.
				AMF3Utils.serializeInt(out, 0x0B);
				context.writeString(out, this.className == null ? "" : this.className);
				Iterator<String> iter = this.order.iterator();
				while (iter.hasNext())
				{
					String key = iter.next();
					context.writeString(out, key);
					this.members.get(key).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
				return;
			}
			// A non-empty class name selects the typed-object marker followed by a 16-bit name.
			if (this.className != null && this.className.length() > 0)
			{
				out.write(DATA_TYPE_TYPED_OBJECT);
				writeUTF8(out, this.className, false);
			}
			else
				out.write(DATA_TYPE_OBJECT);
			Iterator<String> iter = this.order.iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				writeUTF8(out, key, false);
				this.members.get(key).serialize(out, context);
			}
			// An empty name followed by marker 9 ends the AMF0 object, which isObjEnd matches on
			// the reading side.
			out.writeShort(0);
			out.write(DATA_TYPE_OBJECT_END);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		int i = 0;
		Iterator<String> iter = this.order.iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			if (i > 0)
				buffer.append(", ");
			buffer.append(key + ": " + this.members.get(key));
			i++;
		}
		buffer.append("}");
		return buffer.toString();
	}
}
