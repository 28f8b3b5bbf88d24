/*
 * Reads and writes an associative array whose keys mix names and numeric strings, using the member
 * map and key order inherited from AMFDataObj. Both deserialize and serialize branch on whether
 * the context is AMF0. In AMF3, named members and the dense part with keys "0", "1", ... are
 * separate sections, and the dense count is packed into a header integer. In AMF0, every key is
 * written as a string after a 32-bit length, and an end marker closes the array. Deserialization
 * registers this array with the context before reading its members.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
	}

	public AMFDataMixedArray(byte[] bytes)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		ByteBuffer wrapped = ByteBuffer.wrap(bytes);
		deserialize(wrapped);
	}

	public AMFDataMixedArray(byte[] bytes, int offset, int length)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		ByteBuffer wrapped = ByteBuffer.wrap(bytes, offset, length);
		deserialize(wrapped);
	}

	public AMFDataMixedArray(ByteBuffer buffer)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buffer);
	}

	public AMFDataMixedArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buffer, context);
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
			if (!context.isAMF0())
			{
				// The header may already have been read, in which case the context hands it over
				// through clearIntData instead of reading it again.
				int count = (context.isIntData()) ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);

				// A clear low bit marks a reference, as the serializer below writes it; here it is
				// only logged and parsing goes on as if the array were inline.
				if ((count & 0x1) == 0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.regionMatches("", 32 - 55));
				}
				// Shifting drops the flag bit: header 7 becomes a count of 3.
				count >>= 1;
				context.addObject(this);
				// named members come first, terminated by an empty name, then the dense indexed part
				while (true)
				{
					String name = AMF3Utils.deserializeString(buffer, context);
					if (name.length() != 0)
					{
						AMFData data = AMFData.deserializeInnerObject(buffer, context);

						if (data != null)
						{
							this.members.put(name, data);
							// Removing before re-adding keeps one order entry per name and moves a
							// repeated name to the end.
							this.order.remove(name);
							this.order.add(name);
							continue;
						}
					}
					else
					{
						AMFData data;
						// Each dense value is inserted at position j of the order, ahead of the
						// named keys: with named key a and count 2, the order goes a, then 0 a,
						// then 0 1 a.
						for (int j = 0; j < count; j++)
						{
							data = AMFData.deserializeInnerObject(buffer, context);
							if (data != null)
							{
								name = new String(j + "");
								this.members.put(name, data);
								this.order.remove(name);
								this.order.add(j, name);
							}
						}
						break;
					}
				}
				return;
			}
			context.addObject(this);

			// The AMF0 32-bit count is read and thrown away; the loop ends on the end marker or
			// when fewer than 3 bytes remain.
			buffer.getInt();
			while (buffer.remaining() >= 3)
			{
				int nameLength = BufferUtils.getUnsignedShort(buffer);

				// A zero name length ends the array only if isObjEnd confirms it; otherwise the
				// entry is kept under the empty name.
				if (nameLength == 0
					&& isObjEnd(buffer, context))
				{
					break;
				}
				byte[] nameBytes = null; String name = null;
				if (nameLength > 0)
				{
					nameBytes = new byte[nameLength];
					buffer.get(nameBytes);
					name = new String(nameBytes, Base64.regionMatches("", 7 * 29));
				}
				else
				{
					name = new String();
				}
				AMFData data = AMFData.deserializeInnerObject(buffer, context);

				if (data != null)
				{
					this.members.put(name, data);
					// Unlike the AMF3 branch, a repeated name is appended to the order again while
					// the map keeps only the last value.
					this.order.add(name);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.regionMatches("", 727 / 239));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.regionMatches("", 1372 / 227) + buffer.capacity() + "" + buffer.position() + FileChunk.startsWith(51 + 67, "") + e.toString());

			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, AMFData.createContextSerialize(objectEncoding));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(AMF3_TYPE_ARRAY);
				// A non-negative reference means this array was already written in this context,
				// so only the reference is sent, with a clear low bit: reference 2 is written as
				// 4.
				int objectReference = context.getObjectReference(this);
				if (objectReference < 0)
				{
					// Works on a copy, so removing dense keys leaves the stored order untouched.
					List keys = new ArrayList(this.order);

					// count the keys "0", "1", ... that form the dense part
					int i = 0;
					// Counting stops at the first missing index: keys 0, 1, 3 and x give a dense
					// count of 2, and 3 and x go out as named members.
					for (int k = keys.size(); i < k; i++)
					{
						String str = i + "";
						if (!keys.contains(str)) {
							break;
						}
						keys.remove(str);
					}

					int denseCount = i;

					// The count goes above an inline flag bit: a count of 2 is written as 5.
					AMF3Utils.serializeInt(out, denseCount << 1 | 0x1);

					Iterator it = keys.iterator();
					while (it.hasNext())
					{
						String key = (String) it.next();
						context.writeString(out, key);
						this.members.get(key).serialize(out, context);
					}
					// The empty name ends the named section and matches the reader's terminator.
					AMF3Utils.serializeZeroLengthString(out);

					int l = 0;
					// Dense values go out by index in 0 to count-1 order, whatever their place in
					// the stored order.
					for (int k = denseCount; l < k; l++)
					{
						String str = l + "";
						AMFData data = this.members.get(str);
						data.serialize(out, context);
					}
				}
				else
				{
					AMF3Utils.serializeInt(out, objectReference << 1);
				}
			}
			else
			{
				out.write(DATA_TYPE_MIXED_ARRAY);

				// The AMF0 length is one more than the largest numeric key, or 0 when no key
				// parses as an integer: keys 0, 4 and name give 5.
				boolean hasNumericKey = false;
				int maxIndex = 0;
				Iterator iterator = this.order.iterator();
				while (iterator.hasNext())
				{
					String str = (String)iterator.next();
					try
					{
						int index = Integer.parseInt(str);
						if (index > maxIndex)
							maxIndex = index;
						hasNumericKey = true;
					}
					catch (Exception ignored)
					{
						// not a numeric key
					}
				}

				if (hasNumericKey)
					maxIndex++;
				out.writeInt(maxIndex);

				iterator = this.order.iterator();
				while (iterator.hasNext())
				{
					String str = (String)iterator.next();
					// All keys, numeric or not, are written as strings in stored order; writeUTF's
					// 16-bit length prefix matches the reader's getUnsignedShort.
					out.writeUTF(str);
					this.members.get(str).serialize(out, context);
				}

				// The empty name followed by the object-end marker closes the array, which the
				// reader detects through nameLength 0 and isObjEnd.
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECT_END);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.regionMatches("", 230 / 49) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(Base64.regionMatches("", 25 * 29));
		int i = 0;

		// Keys are listed in stored order; entries after the first get a separator, and the types
		// named in the switch share one formatting branch while all other types use the default
		// one.
		Iterator it = this.order.iterator();
		while (it.hasNext())
		{
			String key = (String)it.next();
			AMFData data = this.members.get(key);

			if (i > 0)
			{
				buffer.append(FileChunk.startsWith(-23 - -56, ""));
			}

			switch (data.getType())
			{
			case DATA_TYPE_STRING:
			case DATA_TYPE_DATE:
			case DATA_TYPE_XML:
			case 34:
				buffer.append(key + Base64.regionMatches("", 553 / 130) + data.toString() + "");

				break;
			default:
				buffer.append(key + Base64.regionMatches("", 114 + 72) + data.toString());
			}

			i++;
		}

		buffer.append("");
		return buffer.toString();
	}
}
