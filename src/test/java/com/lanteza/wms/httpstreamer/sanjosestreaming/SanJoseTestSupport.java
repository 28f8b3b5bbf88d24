/*
 * Parses bootstrap boxes and fragment bytes from the dynamic streaming packetizer into plain
 * objects, so tests can assert on their fields. Both readers move one static cursor, pos, and each
 * resets it when it starts, so calls must not interleave or run concurrently. readABST asserts
 * each box's declared size against the bytes it actually read, and requires the array to end
 * exactly where the box does.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;

/**
 * Readers for what the HTTP dynamic streaming code writes: bootstrap (abst) boxes with their segment and
 * fragment run tables, and the FLV tags of a fragment. Box type names are hidden strings, so at run time a
 * box is its size followed directly by its body: the reader takes the type length as a parameter.
 */
public class SanJoseTestSupport
{
	/**
	 * Bytes skipped after each box size; a non-zero value would make readABST skip that many type
	 * bytes.
	 */
	public static final int HIDDEN_TYPE_LEN = 0;

	public static class Fragment
	{
		public long number;
		public long timestamp;
		public long duration;
	}

	public static class Bootstrap
	{
		public int size;
		public int bootstrapVersion;
		public boolean live;
		public boolean update;
		public long timescale;
		public long currentMediaTime;
		public String movieIdentifier;
		public long firstSegment;
		public long fragmentsPerSegment;
		public int asrtSize;
		public int afrtSize;
		public long afrtTimescale;
		public List<Fragment> fragments = new ArrayList<Fragment>();
	}

	public static class FLVTag
	{
		public int type;
		public long timecode;
		public byte[] data;
	}

	/**
	 * The read position shared by read, readString, readABST and readTags.
	 */
	static int pos;

	/**
	 * Reads len bytes as a big-endian unsigned value and advances pos; for example, len 3 over 01
	 * 02 03 gives 0x010203 = 66051.
	 */
	static long read(byte[] b, int len)
	{
		long v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[pos++] & 0xff);
		return v;
	}

	/**
	 * Reads up to the next zero byte and leaves pos just past it. The text comes back without the
	 * terminator, in the platform charset. If no zero byte remains, the loop runs off the array
	 * and throws ArrayIndexOutOfBoundsException.
	 */
	static String readString(byte[] b)
	{
		int start = pos;
		while (b[pos] != 0)
			pos++;
		pos++;
		return new String(b, start, pos - 1 - start);
	}

	public static Bootstrap readABST(byte[] b)
	{
		Bootstrap bs = new Bootstrap();
		pos = 0;
		bs.size = (int)read(b, 4);
		assertEquals("abst size", b.length, bs.size);
		pos += HIDDEN_TYPE_LEN;
		// Skips the box's version and flags word.
		read(b, 4);
		bs.bootstrapVersion = (int)read(b, 4);
		int flags = (int)read(b, 1);
		bs.live = (flags & 0x20) != 0;
		// Either bit 0x10 or bit 0x01 sets update.
		bs.update = (flags & 0x10) != 0 || (flags & 0x01) != 0;
		bs.timescale = read(b, 4);
		bs.currentMediaTime = read(b, 8);
		read(b, 8);
		bs.movieIdentifier = readString(b);
		int servers = (int)read(b, 1);
		for (int i = 0; i < servers; i++)
			readString(b);
		int qualities = (int)read(b, 1);
		for (int i = 0; i < qualities; i++)
			readString(b);
		readString(b);
		readString(b);
		// Exactly one segment run table must follow.
		assertEquals(1, read(b, 1));
		int asrtStart = pos;
		bs.asrtSize = (int)read(b, 4);
		pos += HIDDEN_TYPE_LEN;
		read(b, 4);
		int q = (int)read(b, 1);
		for (int i = 0; i < q; i++)
			readString(b);
		// The segment run table must hold exactly one entry.
		assertEquals(1, read(b, 4));
		bs.firstSegment = read(b, 4);
		bs.fragmentsPerSegment = read(b, 4);
		assertEquals("asrt size", pos - asrtStart, bs.asrtSize);
		assertEquals(1, read(b, 1));
		int afrtStart = pos;
		bs.afrtSize = (int)read(b, 4);
		pos += HIDDEN_TYPE_LEN;
		read(b, 4);
		bs.afrtTimescale = read(b, 4);
		q = (int)read(b, 1);
		for (int i = 0; i < q; i++)
			readString(b);
		// Each fragment entry is read as a fixed 16 bytes, so an entry carrying any extra byte
		// would break the afrt size check.
		long entries = read(b, 4);
		for (int i = 0; i < entries; i++)
		{
			Fragment f = new Fragment();
			f.number = read(b, 4);
			f.timestamp = read(b, 8);
			f.duration = read(b, 4);
			bs.fragments.add(f);
		}
		assertEquals("afrt size", pos - afrtStart, bs.afrtSize);
		assertEquals("abst end", b.length, pos);
		return bs;
	}

	public static byte[] chunkBytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Concatenates each block's slice in list order.
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/** The FLV tags from offset on, each checked against its trailing previous-tag size. */
	public static List<FLVTag> readTags(byte[] b, int offset)
	{
		List<FLVTag> tags = new ArrayList<FLVTag>();
		pos = offset;
		while (pos < b.length)
		{
			int start = pos;
			FLVTag tag = new FLVTag();
			tag.type = (int)read(b, 1);
			int len = (int)read(b, 3);
			long tc = read(b, 3);
			// The timestamp is 24 bits plus an extended upper byte; a low part of 0x000010 with
			// upper byte 0x01 gives 0x01000010.
			tag.timecode = tc | (read(b, 1) << 24);
			// Skips the 3-byte stream id.
			read(b, 3);
			tag.data = new byte[len];
			System.arraycopy(b, pos, tag.data, 0, len);
			pos += len;
			// The trailing size must equal the 11 header bytes plus the data, so a 100-byte body
			// is followed by 111.
			assertEquals("tag size", pos - start, read(b, 4));
			tags.add(tag);
		}
		return tags;
	}
}
