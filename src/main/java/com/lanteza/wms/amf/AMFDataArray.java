/*
 * Holds an ordered list of AMF values and encodes it as an AMF0 strict array or as an AMF3 array
 * with only a dense part. Decoding registers the array in the context's object table before
 * reading its elements, so nested references back to it resolve.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	/**
	 * Never holds null: add stores a null-typed item instead, so serialize can call every element.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(buffer, context);
	}

	public int size()
	{
		return this.items.size();
	}

	/**
	 * An out-of-range index gives null instead of throwing.
	 */
	public AMFData get(int index)
	{
		if (index < 0 || index >= this.items.size())
			return null;
		return this.items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= this.items.size())
			return null;
		return this.items.remove(index);
	}

	public void add(AMFData data)
	{
		this.items.add(data == null ? new AMFDataItem() : data);
	}

	public void add(AMFDataObj data)
	{
		add((AMFData)data);
	}

	public void add(AMFDataItem data)
	{
		add((AMFData)data);
	}

	public void add(String value)
	{
		add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		add(new AMFDataItem(value));
	}

	public String getString(int index)
	{
		AMFData data = get(index);
		return data == null ? null : data.toString();
	}

	public AMFDataObj getObject(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	@Override
	public Object getValue()
	{
		return this.items;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// The header comes from the context when deserializeInnerObjectAMF3 has already
				// read it; otherwise it is read here. Its upper bits give the dense count, so
				// header 7 means three elements.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
				context.addObject(this);
				int count = header >> 1;
				// Associative name/value pairs are read until an empty name, and their values are
				// discarded only to move the buffer past them.
				while (true)
				{
					String name = AMF3Utils.deserializeString(buffer, context);
					if (name.length() == 0)
						break;
					AMFData.deserializeInnerObject(buffer, context);
				}
				for (int i = 0; i < count; i++)
					add(AMFData.deserializeInnerObject(buffer, context));
				return;
			}
			context.addObject(this);
			// An AMF0 strict array is a 32-bit element count followed by that many values.
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
				add(AMFData.deserializeInnerObject(buffer, context));
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown; elements added before the failure stay in the array.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(AMF3_TYPE_ARRAY);
				// getObjectReference registers the array the first time it sees it, so a second
				// visit in the same context writes only ref << 1.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// Three elements, for example, give header 7, followed by the empty string that
				// ends the associative part.
				AMF3Utils.serializeInt(out, (this.items.size() << 1) | 0x1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				out.write(DATA_TYPE_ARRAY);
				out.writeInt(this.items.size());
			}
			for (AMFData data : this.items)
				data.serialize(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		for (int i = 0; i < this.items.size(); i++)
		{
			if (i > 0)
				buffer.append(", ");
			buffer.append(this.items.get(i));
		}
		buffer.append("]");
		return buffer.toString();
	}
}
