/*
 * Holds one scalar AMF value (number, boolean, string, date, XML, byte array, null or undefined)
 * as a boxed object plus a type tag, and converts it to whatever primitive the caller asks for.
 * The type tag, not the Java class of the value, chooses the wire form on output. The context's
 * encoding chooses between the AMF0 and AMF3 writers.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	/**
	 * Null for the null and undefined types; otherwise a Double, Integer, Long, Boolean, String,
	 * Date or byte array, depending on the constructor or the decoded marker.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		this.value = value;
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
	}

	public AMFDataItem(double value)
	{
		this.value = Double.valueOf(value);
		this.type = DATA_TYPE_NUMBER;
	}

	public AMFDataItem(int value)
	{
		this.value = Integer.valueOf(value);
		this.type = DATA_TYPE_NUMBER;
	}

	public AMFDataItem(long value)
	{
		this.value = Long.valueOf(value);
		this.type = DATA_TYPE_NUMBER;
	}

	public AMFDataItem(boolean value)
	{
		this.value = Boolean.valueOf(value);
		this.type = DATA_TYPE_BOOLEAN;
	}

	public AMFDataItem(Date value)
	{
		this.value = value;
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
	}

	public AMFDataItem(byte[] value)
	{
		this.value = value;
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
	}

	@Override
	public Object getValue()
	{
		// Integer and Long numbers are reported as Double, so callers see one numeric class.
		if (this.type == DATA_TYPE_NUMBER && this.value != null && !(this.value instanceof Double))
			return Double.valueOf(((Number)this.value).doubleValue());
		return this.value;
	}

	/**
	 * Never throws: unparsable strings and other values become 0.0, and a date gives its
	 * millisecond time.
	 */
	public double doubleValue()
	{
		if (this.value instanceof Number)
			return ((Number)this.value).doubleValue();
		if (this.value instanceof Boolean)
			return ((Boolean)this.value).booleanValue() ? 1.0 : 0.0;
		if (this.value instanceof Date)
			return ((Date)this.value).getTime();
		if (this.value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)this.value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0.0;
			}
		}
		return 0.0;
	}

	public long longValue()
	{
		// Integral values and integer strings convert exactly. Other values go through doubleValue
		// and are truncated; for example, "2.9" fails Long.parseLong and becomes 2.
		if (this.value instanceof Long || this.value instanceof Integer)
			return ((Number)this.value).longValue();
		if (this.value instanceof String)
		{
			try
			{
				return Long.parseLong(((String)this.value).trim());
			}
			catch (NumberFormatException e)
			{
				return (long)doubleValue();
			}
		}
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)longValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		if (this.value instanceof Boolean)
			return ((Boolean)this.value).booleanValue();
		if (this.value instanceof Number)
			return ((Number)this.value).doubleValue() != 0.0;
		// Only text equal to "true", ignoring case, counts as true.
		if (this.value instanceof String)
			return Boolean.parseBoolean(((String)this.value).trim());
		return false;
	}

	public Date dateValue()
	{
		if (this.value instanceof Date)
			return (Date)this.value;
		if (this.value instanceof Number)
			return new Date(((Number)this.value).longValue());
		return null;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		AMFData data = AMFData.deserializeInnerObject(buffer, context);
		// Copies the value and type of a decoded scalar. A decoded byte array becomes a byte-array
		// item, and a decoded object or array leaves this item unchanged.
		if (data instanceof AMFDataItem)
		{
			this.value = ((AMFDataItem)data).value;
			this.type = data.type;
		}
		else if (data instanceof AMFDataByteArray)
		{
			this.value = data.getValue();
			this.type = DATA_TYPE_BYTEARRAY;
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out, context);
			else
				serializeAMF3(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (this.type)
		{
		case DATA_TYPE_NUMBER:
			out.write(DATA_TYPE_NUMBER);
			out.writeDouble(doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.write(DATA_TYPE_BOOLEAN);
			out.write(booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
		{
			String str = this.value.toString();
			// The long form is used only when the UTF-8 length exceeds 65535. Strings of at most
			// 0x3FFF chars skip the encoding step, because at 3 bytes per char at most they cannot
			// exceed 49149 bytes.
			boolean isLong = str.length() > 0x3FFF && str.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 0xFFFF;
			out.write(isLong ? DATA_TYPE_LONG_STRING : DATA_TYPE_STRING);
			writeUTF8(out, str, isLong);
			break;
		}
		case DATA_TYPE_XML:
			out.write(DATA_TYPE_XML);
			writeUTF8(out, this.value.toString(), true);
			break;
		case DATA_TYPE_DATE:
			out.write(DATA_TYPE_DATE);
			// Milliseconds as a double, then a zero time-zone field.
			out.writeDouble(((Date)this.value).getTime());
			out.writeShort(0);
			break;
		case DATA_TYPE_UNDEFINED:
			out.write(DATA_TYPE_UNDEFINED);
			break;
		case DATA_TYPE_BYTEARRAY:
			// Byte arrays have no AMF0 form, so marker 17 switches to AMF3 for this value only.
			out.write(DATA_TYPE_AMF3);
			context.setObjectEncoding(3);
			serializeAMF3(out, context);
			context.setObjectEncoding(0);
			break;
		default:
			out.write(DATA_TYPE_NULL);
			break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (this.type)
		{
		case DATA_TYPE_NUMBER:
			// Only Integer or Long values inside the AMF3Utils integer range use the compact
			// integer form; Double values and out-of-range integers go out as 8-byte doubles.
			if ((this.value instanceof Integer || this.value instanceof Long)
				&& longValue() >= AMF3Utils.INT_MIN && longValue() <= AMF3Utils.INT_MAX)
			{
				out.write(AMF3_TYPE_INTEGER);
				AMF3Utils.serializeInt(out, intValue());
			}
			else
			{
				out.write(AMF3_TYPE_DOUBLE);
				out.writeDouble(doubleValue());
			}
			break;
		case DATA_TYPE_BOOLEAN:
			out.write(booleanValue() ? AMF3_TYPE_TRUE : AMF3_TYPE_FALSE);
			break;
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
			out.write(AMF3_TYPE_STRING);
			context.writeString(out, this.value.toString());
			break;
		case DATA_TYPE_XML:
		{
			out.write(AMF3_TYPE_XMLDOC);
			// XML and dates are reference-tracked by this item's identity, so the same item
			// written twice emits a reference the second time.
			int ref = context.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				byte[] bytes = this.value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 0x1);
				out.write(bytes);
			}
			break;
		}
		case DATA_TYPE_DATE:
		{
			out.write(AMF3_TYPE_DATE);
			int ref = context.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				// Header 1 marks an inline date; no length follows, only the millisecond double.
				AMF3Utils.serializeInt(out, 0x1);
				out.writeDouble(((Date)this.value).getTime());
			}
			break;
		}
		case DATA_TYPE_BYTEARRAY:
			AMFDataByteArray.serializeBytes(out, (byte[])this.value, this, context);
			break;
		case DATA_TYPE_UNDEFINED:
			out.write(AMF3_TYPE_UNDEFINED);
			break;
		default:
			// Null and every type without its own case write the AMF3 null marker.
			out.write(AMF3_TYPE_NULL);
			break;
		}
	}

	@Override
	public String toString()
	{
		if (this.value == null)
			return null;
		if (this.value instanceof byte[])
			return com.lanteza.util.BufferUtils.encodeHexString((byte[])this.value);
		if (this.type == DATA_TYPE_NUMBER && !(this.value instanceof Double))
			return this.value.toString();
		return this.value.toString();
	}
}
