/*
 * Wraps a byte array and always writes it in the AMF3 byte-array form, switching an AMF0 stream to
 * AMF3 for just this value.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AMFDataByteArray extends AMFData
{
	private byte[] value = null;

	public AMFDataByteArray(byte[] value)
	{
		this.type = DATA_TYPE_BYTEARRAY;
		// Null becomes an empty array, so serialize always has a length to write.
		this.value = value == null ? new byte[0] : value;
	}

	@Override
	public Object getValue()
	{
		return this.value;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Keeps the decoded bytes only when the decoded value is a byte array; otherwise the
		// current bytes stay.
		AMFData data = AMFData.deserializeInnerObject(buffer, context);
		if (data != null && data.getValue() instanceof byte[])
			this.value = (byte[])data.getValue();
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(DATA_TYPE_AMF3);
				context.setObjectEncoding(3);
				serializeBytes(out, this.value, this, context);
				context.setObjectEncoding(0);
			}
			else
				serializeBytes(out, this.value, this, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	/**
	 * Shared with AMFDataItem. The owner is the identity key for references, so the same node
	 * written twice emits ref << 1 the second time. An inline header is (length << 1) | 1, so 5
	 * bytes give 11.
	 */
	static void serializeBytes(DataOutputStream out, byte[] bytes, AMFData owner, AMFDataContextSerialize context) throws IOException
	{
		out.write(AMF3_TYPE_BYTEARRAY);
		int ref = context.getObjectReference(owner);
		if (ref >= 0)
			AMF3Utils.serializeInt(out, ref << 1);
		else
		{
			AMF3Utils.serializeInt(out, (bytes.length << 1) | 0x1);
			out.write(bytes);
		}
	}

	@Override
	public String toString()
	{
		return com.lanteza.util.BufferUtils.encodeHexString(this.value);
	}
}
