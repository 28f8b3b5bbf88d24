/*
 * Reads and writes AMF values between byte buffers and a tree of AMFData nodes, in both the AMF0
 * and AMF3 encodings. Decoding starts at deserializeInnerObject. It reads one marker byte and
 * either builds a scalar item or hands the buffer to an object or array constructor, which
 * recurses back into it for each child. One shared context carries the active encoding and the
 * reference tables, so every nested call must use the same context instance.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;

public abstract class AMFData
{
	/**
	 * AMF0 marker bytes. Values 4 and 14 have no constant, so those markers reach the default
	 * branch of deserializeInnerObject and decode to null.
	 */
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3 = 17;
	/**
	 * Serves only as the type tag of byte-array values; it is never written as a marker, because
	 * byte arrays always go out in the AMF3 form.
	 */
	public static final int DATA_TYPE_BYTEARRAY = 44;

	public static final int AMF3_TYPE_UNDEFINED = 0;
	public static final int AMF3_TYPE_NULL = 1;
	public static final int AMF3_TYPE_FALSE = 2;
	public static final int AMF3_TYPE_TRUE = 3;
	public static final int AMF3_TYPE_INTEGER = 4;
	public static final int AMF3_TYPE_DOUBLE = 5;
	public static final int AMF3_TYPE_STRING = 6;
	public static final int AMF3_TYPE_XMLDOC = 7;
	public static final int AMF3_TYPE_DATE = 8;
	public static final int AMF3_TYPE_ARRAY = 9;
	public static final int AMF3_TYPE_OBJECT = 10;
	public static final int AMF3_TYPE_XML = 11;
	public static final int AMF3_TYPE_BYTEARRAY = 12;

	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return this.type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	/**
	 * Each convenience overload makes a new context, so reference tables are not shared between
	 * separate top-level calls; pass one context explicitly to keep references across several
	 * values.
	 */
	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, createContextSerialize(objectEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);
		serialize(out, context);
		return byteStream.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * Walks the tree depth-first and returns true as soon as any node holds a byte array, either
	 * an AMFDataByteArray or an AMFDataItem tagged DATA_TYPE_BYTEARRAY; null and other node kinds
	 * give false.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		if (data instanceof AMFDataByteArray)
			return true;
		if (data instanceof AMFDataItem)
			return data.getType() == DATA_TYPE_BYTEARRAY;
		if (data instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj)data;
			Iterator<String> iter = obj.getKeys().iterator();
			while (iter.hasNext())
			{
				if (triggerAMF3Switch(obj.get(iter.next())))
					return true;
			}
			return false;
		}
		if (data instanceof AMFDataArray)
		{
			AMFDataArray array = (AMFDataArray)data;
			for (int i = 0; i < array.size(); i++)
			{
				if (triggerAMF3Switch(array.get(i)))
					return true;
			}
			return false;
		}
		if (data instanceof AMFDataList)
		{
			AMFDataList list = (AMFDataList)data;
			for (int i = 0; i < list.size(); i++)
			{
				if (triggerAMF3Switch(list.get(i)))
					return true;
			}
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// An exhausted buffer yields null, which the object reader treats as the end of its
		// members.
		if (!buffer.hasRemaining())
			return null;
		if (!context.isAMF0())
			return deserializeInnerObjectAMF3(buffer, context);

		int marker = buffer.get() & 0xFF;
		AMFData data = null;
		switch (marker)
		{
		case DATA_TYPE_NUMBER:
			data = new AMFDataItem(buffer.getDouble());
			break;
		case DATA_TYPE_BOOLEAN:
			data = new AMFDataItem(buffer.get() != 0);
			break;
		case DATA_TYPE_STRING:
			// An AMF0 string is a 16-bit length, read unsigned so it reaches 65535, followed by
			// UTF-8 bytes; the long-string and XML forms below use a 32-bit signed length instead.
			data = new AMFDataItem(readUTF8(buffer, buffer.getShort() & 0xFFFF));
			break;
		case DATA_TYPE_LONG_STRING:
			data = new AMFDataItem(readUTF8(buffer, buffer.getInt()));
			break;
		case DATA_TYPE_XML:
		{
			AMFDataItem item = new AMFDataItem(readUTF8(buffer, buffer.getInt()));
			item.type = DATA_TYPE_XML;
			data = item;
			break;
		}
		case DATA_TYPE_DATE:
		{
			// A date is a double of milliseconds followed by a 16-bit time-zone field that is read
			// only to advance the buffer; the cast drops any fraction of a millisecond.
			double time = buffer.getDouble();
			buffer.getShort();
			data = new AMFDataItem(new Date((long)time));
			break;
		}
		case DATA_TYPE_NULL:
			data = new AMFDataItem();
			break;
		case DATA_TYPE_UNDEFINED:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = DATA_TYPE_UNDEFINED;
			data = item;
			break;
		}
		case DATA_TYPE_UNSUPPORTED:
			data = new AMFDataItem();
			break;
		case DATA_TYPE_REFERENCE:
			// The index points into the AMF0 object table, which objects and arrays fill as they
			// start decoding; an unknown index gives null.
			data = context.getObject(buffer.getShort() & 0xFFFF);
			break;
		case DATA_TYPE_OBJECT:
			data = new AMFDataObj(buffer, context);
			break;
		case DATA_TYPE_TYPED_OBJECT:
		{
			String className = readUTF8(buffer, buffer.getShort() & 0xFFFF);
			AMFDataObj obj = new AMFDataObj();
			obj.setClassName(className);
			obj.deserialize(buffer, context);
			data = obj;
			break;
		}
		case DATA_TYPE_MIXED_ARRAY:
			data = new AMFDataMixedArray(buffer, context);
			break;
		case DATA_TYPE_ARRAY:
			data = new AMFDataArray(buffer, context);
			break;
		case DATA_TYPE_AMF3:
			// Switching to 3 clears the AMF3 string, object and traits tables, so each embedded
			// AMF3 value starts with empty tables; the AMF0 table is stored separately and
			// survives the switch back.
			context.setObjectEncoding(3);
			data = deserializeInnerObjectAMF3(buffer, context);
			context.setObjectEncoding(0);
			break;
		default:
			break;
		}
		return data;
	}

	/**
	 * The reference-capable types share a variable-length integer header. A low bit of 0 means a
	 * reference at index header >> 1; a low bit of 1 means an inline value whose length or count
	 * is header >> 1. For example, header 7 is inline with length 3, and header 6 is reference
	 * index 3.
	 */
	private static AMFData deserializeInnerObjectAMF3(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int marker = buffer.get() & 0xFF;
		AMFData data = null;
		switch (marker)
		{
		case AMF3_TYPE_UNDEFINED:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = DATA_TYPE_UNDEFINED;
			data = item;
			break;
		}
		case AMF3_TYPE_NULL:
			data = new AMFDataItem();
			break;
		case AMF3_TYPE_FALSE:
			data = new AMFDataItem(false);
			break;
		case AMF3_TYPE_TRUE:
			data = new AMFDataItem(true);
			break;
		case AMF3_TYPE_INTEGER:
			data = new AMFDataItem(AMF3Utils.deserializeSignedInt(buffer));
			break;
		case AMF3_TYPE_DOUBLE:
			data = new AMFDataItem(buffer.getDouble());
			break;
		case AMF3_TYPE_STRING:
			data = new AMFDataItem(AMF3Utils.deserializeString(buffer, context));
			break;
		case AMF3_TYPE_XMLDOC:
		case AMF3_TYPE_XML:
		{
			int header = AMF3Utils.deserializeInt(buffer);
			if ((header & 0x1) == 0)
				data = context.getObject(header >> 1);
			else
			{
				AMFDataItem item = new AMFDataItem(readUTF8(buffer, header >> 1));
				item.type = DATA_TYPE_XML;
				context.addObject(item);
				data = item;
			}
			break;
		}
		case AMF3_TYPE_DATE:
		{
			int header = AMF3Utils.deserializeInt(buffer);
			if ((header & 0x1) == 0)
				data = context.getObject(header >> 1);
			else
			{
				data = new AMFDataItem(new Date((long)buffer.getDouble()));
				context.addObject(data);
			}
			break;
		}
		case AMF3_TYPE_ARRAY:
		{
			int header = AMF3Utils.deserializeInt(buffer);
			if ((header & 0x1) == 0)
				data = context.getObject(header >> 1);
			else
			{
				// Peeks at the first associative key without consuming it. The value 1 is an
				// inline empty string, meaning there is no associative part, so a dense
				// AMFDataArray is built; anything else builds a mixed array. The position is
				// restored so the chosen constructor reads the key itself.
				int pos = buffer.position();
				int firstKey = AMF3Utils.deserializeInt(buffer);
				buffer.position(pos);
				// The header already read here is handed over through the context, so the
				// constructor takes it with clearIntData instead of reading it again.
				context.setIntData(header);
				if (firstKey == 0x1)
					data = new AMFDataArray(buffer, context);
				else
					data = new AMFDataMixedArray(buffer, context);
			}
			break;
		}
		case AMF3_TYPE_OBJECT:
		{
			int header = AMF3Utils.deserializeInt(buffer);
			if ((header & 0x1) == 0)
				data = context.getObject(header >> 1);
			else
			{
				context.setIntData(header);
				data = new AMFDataObj(buffer, context);
			}
			break;
		}
		case AMF3_TYPE_BYTEARRAY:
		{
			int header = AMF3Utils.deserializeInt(buffer);
			if ((header & 0x1) == 0)
				data = context.getObject(header >> 1);
			else
			{
				data = new AMFDataByteArray(readBytes(buffer, header >> 1));
				context.addObject(data);
			}
			break;
		}
		default:
			break;
		}
		return data;
	}

	/**
	 * Rejects negative lengths and lengths past the remaining bytes before allocating, so a
	 * corrupt 32-bit length raises BufferUnderflowException instead of creating a huge array.
	 */
	private static byte[] readBytes(ByteBuffer buffer, int len)
	{
		if (len < 0 || len > buffer.remaining())
			throw new BufferUnderflowException();
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return bytes;
	}

	protected static String readUTF8(ByteBuffer buffer, int len)
	{
		return new String(readBytes(buffer, len), java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * The prefix counts UTF-8 bytes, not chars. The caller must pass longString when that count
	 * exceeds 65535, because writeShort keeps only the low 16 bits.
	 */
	protected static void writeUTF8(DataOutputStream out, String value, boolean longString) throws java.io.IOException
	{
		byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		if (longString)
			out.writeInt(bytes.length);
		else
			out.writeShort(bytes.length);
		out.write(bytes);
	}
}
