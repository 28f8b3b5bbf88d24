/*
 * Holds a linked-information body: a four-byte frame identifier, a zero-terminated URL, then any
 * remaining bytes as raw data. serializeBody, deserializeBody and getBodySize use the same layout.
 * getDescription and setDescription read and write the same url field as getURL and setURL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * Read and written as exactly four bytes through BufferUtils.
	 */
	private long frameIdentifier = 0L;
	private String url = null;
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.regionMatches("", 666/198), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buff, int start)
	{
		int curPos = 0;
		try
		{
			BufferUtils.longToByteArray(frameIdentifier, buff, start+curPos, 4);
			curPos += 4;

			curPos += serializeString(url, buff, start+curPos);

			if (data != null)
			{
				System.arraycopy(data, 0, buff, start+curPos, data.length);
				curPos += data.length;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 383/99) + ex.toString());
		}
		return curPos;
	}

	@Override
	public void deserializeBody(byte[] buff, int start, int end)
	{
		try
		{
			// Requires more than the four identifier bytes; otherwise every field keeps its value.
			if (start + 4 < end)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(buff, start, 4);
				start += 4;

				// Without a terminator the url and data stay as they were, though frameIdentifier
				// has already been updated.
				String url = deserializeString(buff, start, end);
				if (url != null)
				{
					this.url = url;
					// Skips the URL's char count plus its zero byte to reach the data.
					start += this.url.length()+1;
					int len = end - start;
					if (len > 0)
					{
						// Data is copied out, so it does not share storage with buff.
						data = new byte[len];
						System.arraycopy(buff, start, data, 0, len);
						start += len;
					}
				}

			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(55-39, "") + ex.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// 4 identifier bytes + url with terminator + data; url "u" and 3 data bytes give 4 + 2 + 3
		// = 9.
		return 4 + serializeStringLen(url)  + (data == null ? 0 : data.length);
	}

	public String getDescription()
	{
		return url;
	}

	public void setDescription(String description)
	{
		this.url = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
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
