/*
 * Keeps a frame body as opaque bytes and writes them back unchanged; deserializeFrame builds it in
 * its final else branch.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buff, int start)
	{
		int curPos = 0;
		try
		{
			if (data != null)
			{
				// A null array writes nothing, matching getBodySize's 0.
				System.arraycopy(data, 0, buff, start+curPos, data.length);
				curPos += data.length;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches("", 89-84) + ex.toString());
		}
		return curPos;
	}

	@Override
	public void deserializeBody(byte[] buff, int start, int end)
	{
		// An empty body leaves data null, so the re-encoded body is also empty.
		if (start < end)
		{
			int len = end - start;
			// The body is copied, so it does not share storage with buff.
			data = new byte[len];
			System.arraycopy(buff, start, data, 0, len);
		}
	}

	@Override
	public int getBodySize()
	{
		return data == null ? 0 : data.length;
	}
}
