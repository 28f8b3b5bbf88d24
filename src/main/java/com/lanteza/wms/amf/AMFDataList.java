/*
 * Holds an ordered sequence of AMF values and converts it to and from bytes with no leading type
 * marker or count. Deserialization reads inner values back to back until the buffer is used up,
 * and serialization writes each item in turn. The typed add and set overloads wrap primitives,
 * strings and dates in AMFDataItem. The typed getters cast back to AMFDataItem and return 0, false
 * or null when the index is past the end. Both directions reset the context's object encoding to 0
 * after every item, so an encoding switch never carries over to the next item.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Backing list in insertion order; getValue hands out this same reference, so changes made
	 * through it show up here.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public AMFDataList(byte[] bytes)
	{
		this.type = DATA_TYPE_ARRAY;

		ByteBuffer wrapped = ByteBuffer.wrap(bytes);
		deserialize(wrapped);
	}

	/**
	 * Wraps only the given slice, so reading stops at offset + length rather than at the end of
	 * the array.
	 */
	public AMFDataList(byte[] bytes, int offset, int length)
	{
		this.type = DATA_TYPE_ARRAY;

		ByteBuffer wrapped = ByteBuffer.wrap(bytes, offset, length);
		deserialize(wrapped);
	}

	public AMFDataList(ByteBuffer buffer)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(buffer);
	}

	public AMFDataList(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(buffer, context);
	}

	/**
	 * Returns null instead of throwing when index is at or past the end; a negative index still
	 * reaches List.remove, which throws IndexOutOfBoundsException.
	 */
	public AMFData remove(int index)
	{
		AMFData removed = null;
		if (index < this.items.size())
		{
			removed = (AMFData) this.items.remove(index);
		}
		return removed;
	}

	public int size()
	{
		return this.items.size();
	}

	public void add(AMFData data)
	{
		this.items.add(data);
	}

	public void add(String value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		this.items.add(new AMFDataItem(value));
	}

	/**
	 * Index-based inserts shift later items right and go straight to List.add, so an index above
	 * size throws.
	 */
	public void add(int index, AMFData data)
	{
		this.items.add(index, data);
	}

	public void add(int index, String value)
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, double value)
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, int value)
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, long value)
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, Date value)
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, boolean value)
	{
		this.items.add(index, new AMFDataItem(value));
	}

	/**
	 * Replaces in place with no bounds check of its own, unlike get and remove, so an out-of-range
	 * index throws.
	 */
	public void set(int index, AMFData data)
	{
		this.items.set(index, data);
	}

	public void set(int index, String value)
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, double value)
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, int value)
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, long value)
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, Date value)
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value)
	{
		this.items.set(index, new AMFDataItem(value));
	}

	/**
	 * Returns -1 both for an index past the end and for a null slot; a negative index throws
	 * inside the try, is logged, and also yields -1.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= this.items.size())
				return -1;
			AMFData data = (AMFData) this.items.get(index);
			return data == null ? -1 : data.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches("", 12 + 25) + e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns null for any index >= size, for example get(3) on a 3-item list; a negative index is
	 * caught, logged, and also gives null.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= this.items.size())
				return null;
			return (AMFData) this.items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches("", 50 - 63) + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The cast assumes the slot holds an AMFDataItem; a list or object stored there makes the cast
	 * throw ClassCastException, which nothing here catches; the same holds for the other typed
	 * getters.
	 */
	public String getString(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		if (item != null)
			return item.toString();
		return null;
	}

	/**
	 * A missing entry reads as 0, so a stored zero and an absent index look the same: getInt(5) on
	 * a 3-item list returns 0.
	 */
	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		if (item != null)
			return item.intValue();
		return 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		if (item != null)
			return item.longValue();
		return 0L;
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		if (item != null)
			return item.doubleValue();
		return 0.0D;
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		if (item != null)
			return item.floatValue();
		return 0.0F;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		if (item != null)
			return item.shortValue();
		return 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		if (item != null)
			return item.byteValue();
		return 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		if (item != null)
			return item.booleanValue();
		return false;
	}

	/**
	 * Returns the value only when the item's type is DATA_TYPE_DATE; any other item, such as a
	 * number, gives null rather than a converted date.
	 */
	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		if (item != null)
			return item.getType() == DATA_TYPE_DATE ? (Date) item.getValue() : null;
		return null;
	}

	/**
	 * A plain cast: an index past the end gives null, and a non-object item throws
	 * ClassCastException.
	 */
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj) get(index);
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			// There is no element count, so the caller must bound the buffer to exactly this
			// list's bytes or trailing data becomes extra items.
			while (buffer.hasRemaining())
			{
				AMFData data = AMFData.deserializeInnerObject(buffer, context);
				// A null result is logged and skipped, so the list can end up with fewer items
				// than encoded values.
				if (data != null)
					this.items.add(data);
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.startsWith(31 + 17, ""));
				}
				// Resetting after each value keeps an object encoding changed while reading one
				// value from applying to the next.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop but keeps the items read so far; the raw buffer bytes
			// are logged only when debug logging is on.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.regionMatches("", 1595) + buffer.position() + "" + buffer.limit() + FileChunk.startsWith(-82 + 122, "") + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled()) {
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.startsWith(671, "") + DebugUtils.formatBytes(buffer.array()) + FileChunk.startsWith(638 / 181, ""));
			    e.printStackTrace();
		    }
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		// The default entry points start at object encoding 0 and pass no prefix.
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, AMFData.createContextSerialize(objectEncoding), null);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		serialize(out, context, null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] prefix)
	{
		try
		{
			// The optional prefix is written raw before the first item, with no length or marker.
			if (prefix != null)
				out.write(prefix);
			int targetEncoding = context.getTargetEncoding();
			Iterator iterator = this.items.iterator();
			while (iterator.hasNext())
			{
				AMFData data = (AMFData) iterator.next();
				// Both conditions must hold: if the context is already at the target encoding, or
				// triggerAMF3Switch returns false for this item, the item is written without the
				// marker.
				if ((context.getObjectEncoding() < targetEncoding) && (triggerAMF3Switch(data)))
				{
					// switch the stream to AMF3 before this item
					out.write(DATA_TYPE_AMF3);
					context.setObjectEncoding(targetEncoding);
				}
				data.serialize(out, context);
				// Because the encoding drops back to 0 after every item, the marker is written
				// again before each later item that triggers it, not once per list.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.startsWith(57 * 63, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int objectEncoding)
	{
		return serialize(AMFData.createContextSerialize(objectEncoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] prefix)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);
		// The inner serialize catches its own exceptions, so this returns whatever bytes were
		// written before a failure.
		serialize(out, context, prefix);
		return byteStream.toByteArray();
	}

	@Override
	public Object getValue()
	{
		return this.items;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append(FileChunk.startsWith(29 * 23, ""));
		// i numbers the entries, so each line starts with its zero-based position, then the item's
		// own text, then a newline.
		int i = 0;
		Iterator iterator = this.items.iterator();
		while (iterator.hasNext())
		{
			AMFData data = (AMFData) iterator.next();
			if (data.getType() == DATA_TYPE_OBJECT)
			{
				buffer.append("" + i + FileChunk.startsWith(162 / 36, "") + data.toString() + "\n");
			}
			else
				buffer.append("" + i + FileChunk.startsWith(308 / 65, "") + data.toString() + "\n");

			i++;
		}
		return buffer.toString();
	}
}
