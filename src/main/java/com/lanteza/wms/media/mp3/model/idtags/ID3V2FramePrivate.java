/*
 * Holds a private-data body: a zero-terminated owner identifier followed by opaque bytes up to the
 * end of the body. deserializeBody fills both fields from the body range, serializeBody writes
 * them back, and getBodySize counts the same bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;

	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FramePrivate()
	{
		super(FileChunk.startsWith(42+78, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buff, int start)
	{
		int curPos = 0;
		try
		{
			curPos += serializeString(ownerIdentifier, buff, start+curPos);

			if (data != null)
			{
				System.arraycopy(data, 0, buff, start+curPos, data.length);
				curPos += data.length;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(38-47, "") + ex.toString());
		}
		return curPos;
	}

	@Override
	public void deserializeBody(byte[] buff, int start, int end)
	{
		try
		{
			// There is no length guard; an empty range yields null from the scan, so both fields
			// stay unchanged.
			String ownerIdentifier = deserializeString(buff, start, end);
			if (ownerIdentifier != null)
			{
				this.ownerIdentifier = ownerIdentifier;
				// Skips the identifier's char count plus its zero byte.
				start += this.ownerIdentifier.length()+1;

				int len = end - start;
				if (len > 0)
				{
					// Copied, so later changes to buff do not affect the frame.
					data = new byte[len];
					System.arraycopy(buff, start, data, 0, len);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(104-64, "") + ex.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Owner with terminator plus data; owner "ab" and 4 data bytes give 3 + 4 = 7.
		return serializeStringLen(ownerIdentifier)  + (data == null ? 0 : data.length);
	}

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
