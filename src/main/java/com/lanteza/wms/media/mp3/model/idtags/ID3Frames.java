/*
 * Holds ID3v2 frames keyed by each frame's getMapIdStr, so putting a frame whose key already
 * exists replaces the older frame. The class also turns the frames into tag bytes. Every map
 * access synchronizes on one lock object, and getLock exposes it so callers can hold it across
 * several calls. serialize re-enters that lock through getSize and serializeTags, which Java
 * monitors allow. serialize sizes its buffer from the frames' getSize values, then writes an
 * optional 10-byte header, the frames in HashMap iteration order, and an optional 10-byte footer.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{

	public static final int ID3HEADER_VERSION = 0x0400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	// static final tagFlags bit positions
	public static final int ID3HEADERFLAGS_DEFAULT = 0x0;
	/**
	 * Bit values for the single flags byte that serializeHeader and serializeFooter write.
	 */
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;

	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized (lock)
		{
			frames.clear();
		}
	}

	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return frames.size() <= 0;
		}
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			this.frames.put(frame.getMapIdStr(), frame);
		}
	}

	/**
	 * Removes whatever frame is stored under this frame's key, which may be a different instance;
	 * returns it, or null.
	 */
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			return this.frames.remove(frame.getMapIdStr());
		}
	}

	/**
	 * Returns a snapshot list; later map changes do not show in it, but the frame objects
	 * themselves are shared.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> list = new ArrayList<IID3V2Frame>();
		synchronized (lock)
		{
			list.addAll(frames.values());
		}
		return list;
	}

	public List<String> getFrameMapIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized (lock)
		{
			list.addAll(frames.keySet());
		}
		return list;
	}

	/**
	 * Total serialized bytes of all frames, without header or footer. serialize allocates from
	 * this, so each frame's getSize must match what its serialize writes.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized (lock)
		{
			for (IID3V2Frame frame : frames.values())
				size += frame.getSize();
		}
		return size;
	}

	/**
	 * If a frame throws, the loop stops and the returned length counts only the frames written
	 * before the failure.
	 */
	public int serializeTags(byte[] data, int o)
	{
		int len = 0;
		synchronized (lock)
		{
			try
			{
				for (IID3V2Frame frame : frames.values())
					len += frame.serialize(data, o + len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.startsWith(802 / 195, "") + e.toString());
			}
		}
		return len;
	}

	/**
	 * Writes 3 identifier bytes, 2 version bytes, 1 flags byte and the 4-byte size, for 10 bytes
	 * in total. On an exception it returns the bytes written so far.
	 */
	public static int serializeHeader(byte[] data, int o, int flags, int size)
	{
		int len = 0;

		try
		{
			String fileIdentifier = FileChunk.startsWith(-6 - 10, "");	// 0-2 file identifier
			System.arraycopy(fileIdentifier.getBytes(), 0, data, o + len, 3);
			len += 3;									// 3, 2 major version and revision

			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, o + len, 2);
			len += 2;

			data[o + len] = (byte) (flags & 0xFF);
			len++;

			// size is the frame bytes only; the header and footer are not counted in it.
			ID3V2Utils.intToByteArraySafeSync(size, data, o + len, 4);
			len += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.regionMatches("", 103 + 67) + e.toString());
		}

		return len;							// total size is 10
	}

	/**
	 * Same 10-byte layout as serializeHeader, with a different identifier string.
	 */
	public static int serializeFooter(byte[] data, int o, int flags, int size)
	{
		int len = 0;
		try
		{
			String footerIdentifier = FileChunk.startsWith(63 - -22, "");	// 0-2 footer identifier
			System.arraycopy(footerIdentifier.getBytes(), 0, data, o + len, 3);
			len += 3;									// 3, 2 major version and revision

			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, o + len, 2);
			len += 2;

			data[o + len] = (byte) (flags & 0xFF);
			len++;

			ID3V2Utils.intToByteArraySafeSync(size, data, o + len, 4);
			len += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.regionMatches("", 124 + 24) + e.toString());
		}

		return len;
	}

	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}

	/**
	 * For example, frames totalling 500 bytes with a header and footer give a 520-byte array:
	 * header at 0, frames at 10, footer at 510. On an exception the array is still returned,
	 * partly filled, or null if it failed before allocation.
	 */
	public byte[] serialize(boolean outputHeader, boolean outputFooter, int flags)
	{
		byte[] data = null;
		synchronized (lock)
		{
			try
			{
				// The footer-present bit goes into flags before the header is written, so the
				// header and footer carry the same flags byte.
				if (outputFooter)
					flags = flags | ID3HEADERFLAGS_FOOTERPRESENT;

				int size = getSize();
				data = new byte[size + (outputHeader ? ID3HEADER_SIZE : 0) + (outputFooter ? ID3FOOTER_SIZE : 0)];

				int len = 0;
				if (outputHeader)
					len += serializeHeader(data, len, flags, size);

				len += serializeTags(data, len);

				if (outputFooter)
					len += serializeFooter(data, len, flags, size);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.startsWith(125 + 124, "") + e.toString());
				e.printStackTrace();
			}
		}
		return data;
	}

}
