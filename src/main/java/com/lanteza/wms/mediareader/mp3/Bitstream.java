/*
 * Finds and reads MPEG audio frames from a random-access reader. The constructor skips a leading
 * ID3v2 tag and notes a trailing 128-byte ID3v1 tag. readFrame then scans for a sync word, copies
 * each frame's payload into frame_bytes and leaves the reader at the next frame.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2Utils;

public class Bitstream
{
	public static final int MAXSYNCSEARCH = 64 * 1024;

	public int framesize = 0;
	/**
	 * Holds the frame without its 4-byte header; the array is reused between calls and replaced by
	 * a larger one when a frame needs it.
	 */
	public byte[] frame_bytes = new byte[1732];

	private IRandomAccessReader reader = null;
	private long headerPos = 0;
	private long tailSize = 0;
	private long length = 0;
	private boolean firstFrame = true;
	private byte[] work = new byte[10];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		this.length = reader.length();
		long start = reader.getFilePointer();
		headerPos = start;
		if (readFully(start, work, 10) && work[0] == 'I' && work[1] == 'D' && work[2] == '3')
		{
			int tagSize = ID3V2Utils.byteArrayToIntSafeSync(work, 6, 4);
			// The ID3v2 size is syncsafe and leaves out the 10-byte header; the footer flag adds
			// 10 more bytes. For example, tag size 1000 at start 0 puts the audio at 1010.
			headerPos = start + 10 + tagSize + ((work[5] & 0x10) != 0 ? 10 : 0);
		}
		if (length >= 128 && readFully(length - 128, work, 3) && work[0] == 'T' && work[1] == 'A' && work[2] == 'G')
			tailSize = 128;
		reader.seek(headerPos);
	}

	private boolean readFully(long pos, byte[] buffer, int len)
	{
		if (pos < 0 || pos + len > length)
			return false;
		reader.seek(pos);
		int read = 0;
		while (read < len)
		{
			int n = reader.read(buffer, read, len - read);
			if (n <= 0)
				return false;
			read += n;
		}
		return true;
	}

	private int readHeaderValue(long pos)
	{
		if (!readFully(pos, work, 4))
			return 0;
		return BufferUtils.byteArrayToInt(work, 0, 4);
	}

	public int header_pos()
	{
		return (int)headerPos;
	}

	public long tail_size()
	{
		return tailSize;
	}

	public void rewind()
	{
		reader.seek(headerPos);
		firstFrame = true;
	}

	public Header readFrame()
	{
		long end = length - tailSize;
		long pos = reader.getFilePointer();
		// The search stops MAXSYNCSEARCH bytes past the current position or 4 bytes before the
		// audio end, whichever comes first.
		long limit = Math.min(end - 4, pos + MAXSYNCSEARCH);
		while (pos <= limit)
		{
			Header header = Header.decode(readHeaderValue(pos));
			if (header != null)
			{
				int frameLength = header.frameLength();
				long next = pos + frameLength;
				// A candidate counts only if a valid header follows it, unless the frame runs to
				// the end of the data; this rejects false syncs inside audio bytes.
				boolean confirmed = next + 4 > end || Header.isValidHeader(readHeaderValue(next));
				if (frameLength > 4 && next <= end && confirmed)
				{
					framesize = frameLength - 4;
					if (frame_bytes.length < framesize)
						frame_bytes = new byte[framesize];
					if (!readFully(pos + 4, frame_bytes, framesize))
						return null;
					if (firstFrame)
						checkVBR(header);
					firstFrame = false;
					reader.seek(next);
					return header;
				}
			}
			pos++;
		}
		// The reader is left at the audio end, so further calls also return null.
		framesize = 0;
		reader.seek(end);
		return null;
	}

	/**
	 * Looks for a Xing or Info tag right after the side information, whose length depends on
	 * version and channel mode, then for VBRI 32 bytes in. Only Xing marks the stream as VBR; Info
	 * still supplies a frame count when its flags say so.
	 */
	private void checkVBR(Header header)
	{
		int sideInfo;
		if (header.version() == Header.MPEG1)
			sideInfo = header.mode() == Header.SINGLE_CHANNEL ? 17 : 32;
		else
			sideInfo = header.mode() == Header.SINGLE_CHANNEL ? 9 : 17;
		if (framesize >= sideInfo + 12)
		{
			String tag = new String(frame_bytes, sideInfo, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			if (tag.equals("Xing") || tag.equals("Info"))
			{
				int flags = BufferUtils.byteArrayToInt(frame_bytes, sideInfo + 4, 4);
				int frames = (flags & 0x01) != 0 ? BufferUtils.byteArrayToInt(frame_bytes, sideInfo + 8, 4) : -1;
				header.setVBR(tag.equals("Xing"), frames);
				return;
			}
		}
		if (framesize >= 32 + 18)
		{
			String tag = new String(frame_bytes, 32, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			if (tag.equals("VBRI"))
				header.setVBR(true, BufferUtils.byteArrayToInt(frame_bytes, 32 + 14, 4));
		}
	}

	public void closeFrame()
	{
	}

	public void close()
	{
	}
}
