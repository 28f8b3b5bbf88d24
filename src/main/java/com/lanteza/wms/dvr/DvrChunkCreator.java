/*
 * Flattens a tree of DVR packet holders into samples, packs them with header and codec info into
 * box-framed chunk bytes, and parses those bytes back. collectSamples walks groups depth first.
 * createChunkBytes derives each sample's duration from the next sample's timecode and then nests
 * the boxes. parseChunkBytes walks the boxes recursively to recover the header, the codec info and
 * the trun entries, then slices the sample bodies out of mdat in trun order. No per-sample offsets
 * are stored, so writer and reader must agree that bodies lie back to back in mdat in the same
 * order as the trun entries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and reads the stored form of a DVR chunk: an ISO base media fragment
 * ('moov' with the DVR header and codec info 'uuid' boxes, 'moof' with one 'traf'/'trun'
 * describing the samples, 'mdat' holding the FLV tag bodies of the packets).
 *
 * DVR header 'uuid' body: DVR_HEADER_INFO_GUID_BYTES, version(1), type(1), dvrStart(8), utcStart(8),
 * packetStart(8), packetStart90(8), duration(4), bitrate(4), encryptions length(4), encryptions
 * (DvrEncryptionInfoHolder.serialize()).
 * Codec info 'uuid' body: CODEC_INFO_GUID_BYTES, type(1), codec(4), MediaCodecInfoVideo/Audio.serialize().
 * 'trun' entries: duration(4), size(4), flags(4: low byte packet type, 0x100 codec config,
 * 0x10000 not a key frame), offset of the packet time from packetStart(4).
 */
public class DvrChunkCreator
{
	/**
	 * Marks a uuid box as the DVR header; parseBoxes compares the first 16 body bytes of each uuid
	 * box against it.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = {(byte)0x5d, (byte)0x3a, (byte)0x91, (byte)0x0e, (byte)0x27, (byte)0xc4, (byte)0x4b, (byte)0x8f, (byte)0xa6, (byte)0x13, (byte)0x70, (byte)0xe2, (byte)0x1d, (byte)0x94, (byte)0xc5, (byte)0x38};
	/**
	 * Marks a uuid box as codec info, checked only when the body does not match the header GUID.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = {(byte)0x8b, (byte)0x06, (byte)0xe7, (byte)0x52, (byte)0x3f, (byte)0x1a, (byte)0x4d, (byte)0x29, (byte)0x9c, (byte)0x7e, (byte)0x04, (byte)0xb8, (byte)0x63, (byte)0xd1, (byte)0x2a, (byte)0xf5};

	/**
	 * Written as the header version byte; the parser here reads it back into ParsedChunk.version
	 * without checking it.
	 */
	public static final int HEADER_VERSION = 1;

	public static final int SAMPLE_FLAG_NON_SYNC = 0x00010000;
	public static final int SAMPLE_FLAG_CODEC_CONFIG = 0x00000100;
	/**
	 * Only the low 8 bits of the packet type are kept, so a type above 255 loses its high bits.
	 */
	public static final int SAMPLE_FLAG_TYPE_MASK = 0x000000FF;

	/**
	 * One packet as stored: the absolute timecode, and a duration that createChunkBytes fills in
	 * or the trun entry supplies.
	 */
	public static class Sample
	{
		public int type;
		public long timecode;
		public int duration;
		public boolean key;
		public boolean codecConfig;
		public byte[] data;

		public Sample(int type, long timecode, boolean key, boolean codecConfig, byte[] data)
		{
			this.type = type;
			this.timecode = timecode;
			this.key = key;
			this.codecConfig = codecConfig;
			this.data = data;
		}
	}

	/**
	 * Values read back by parseChunkBytes. A default stays when its box is missing; for example,
	 * with no header packetStart stays -1, so every sample time becomes -1 + its offset.
	 */
	public static class ParsedChunk
	{
		public int version = 0;
		public int type = 0;
		public int sequence = 0;
		public long dvrStart = -1;
		public long utcStart = -1;
		public long packetStart = -1;
		public long packetStart90 = -1;
		public int duration = 0;
		public int bitrate = 0;
		public int codecType = 0;
		public int codec = 0;
		public byte[] codecInfoBytes = null;
		public DvrEncryptionInfoHolder encrypts = null;
		public List<Sample> samples = new ArrayList<Sample>();
	}

	public static List<Sample> collectSamples(DvrPacketHolder holder)
	{
		List<Sample> samples = new ArrayList<Sample>();
		addSamples(samples, holder);
		return samples;
	}

	private static void addSamples(List<Sample> samples, DvrPacketHolder holder)
	{
		if (holder == null)
			return;

		// Groups recurse depth first, so nested holders flatten in their stored order.
		if (holder.isGroup())
		{
			for (DvrPacketHolder child : holder.getHolders())
				addSamples(samples, child);
			return;
		}

		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return;

		byte[] data = packet.getData();
		// A missing body becomes an empty array, so later code can take its length and write it
		// without null checks.
		if (data == null)
			data = new byte[0];

		// A holder timecode of 0 or more wins; a negative one falls back to the packet's absolute
		// timecode.
		long timecode = holder.getPacketTimecode() >= 0 ? holder.getPacketTimecode() : packet.getAbsTimecode();
		// A packet type of 0 or less takes the holder's type instead.
		int type = packet.getType() > 0 ? packet.getType() : holder.getType();
		// A holder whose type is not 9 always counts as a key sample, so only type 9 samples can
		// be marked non-sync.
		samples.add(new Sample(type, timecode, holder.isKey() || holder.getType() != 9, holder.isCodecConfig(), data));
	}

	public static byte[] createChunkBytes(int type, int sequence, long dvrStart, long utcStart, long packetStart, long packetStart90, int duration, int bitrate, IDvrCodecInfoSource codecSource, List<Sample> samples)
	{
		// Passes null encryptions, which writes an encryptions length of 0.
		return createChunkBytes(type, sequence, dvrStart, utcStart, packetStart, packetStart90, duration, bitrate, null, codecSource, samples);
	}

	public static byte[] createChunkBytes(int type, int sequence, long dvrStart, long utcStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts, IDvrCodecInfoSource codecSource, List<Sample> samples)
	{
		try
		{
			long endTime = packetStart + duration;
			// Each sample lasts until the next one's timecode, and the last lasts until
			// packetStart + duration. Example: packetStart 1000, duration 2000 and timecodes 1000,
			// 1500, 2800 give 500, 1300 and 200. Out-of-order times give 0, never a negative
			// value. The passed Sample objects are changed in place.
			for (int i = 0; i < samples.size(); i++)
			{
				Sample sample = samples.get(i);
				long next = (i + 1 < samples.size()) ? samples.get(i + 1).timecode : Math.max(endTime, sample.timecode);
				sample.duration = (int)Math.max(0, next - sample.timecode);
			}

			ByteArrayOutputStream moov = new ByteArrayOutputStream();
			ByteArrayOutputStream headerBody = new ByteArrayOutputStream();
			DataOutputStream hdr = new DataOutputStream(headerBody);
			hdr.write(DVR_HEADER_INFO_GUID_BYTES);
			hdr.writeByte(HEADER_VERSION);
			hdr.writeByte(type);
			hdr.writeLong(dvrStart);
			hdr.writeLong(utcStart);
			hdr.writeLong(packetStart);
			hdr.writeLong(packetStart90);
			hdr.writeInt(duration);
			hdr.writeInt(bitrate);
			// A null or empty holder writes length 0 and no bytes, which the parser reads as no
			// encryptions.
			byte[] encryptBytes = (encrypts == null || encrypts.isEmpty()) ? null : encrypts.serialize();
			hdr.writeInt(encryptBytes == null ? 0 : encryptBytes.length);
			if (encryptBytes != null)
				hdr.write(encryptBytes);
			writeBox(moov, "uuid", headerBody.toByteArray());

			// The codec box is written only when codec bytes exist; without it, the parsed chunk
			// keeps codecInfoBytes null.
			if (codecSource != null && codecSource.getCodecInfoBytes() != null)
			{
				ByteArrayOutputStream codecBody = new ByteArrayOutputStream();
				DataOutputStream cdos = new DataOutputStream(codecBody);
				cdos.write(CODEC_INFO_GUID_BYTES);
				cdos.writeByte(codecSource.getCodecType());
				cdos.writeInt(codecSource.getCodec());
				cdos.write(codecSource.getCodecInfoBytes());
				writeBox(moov, "uuid", codecBody.toByteArray());
			}

			// Bodies are concatenated in list order; the trun loop below must go through the same
			// list in the same order.
			ByteArrayOutputStream mdatBody = new ByteArrayOutputStream();
			for (Sample sample : samples)
				mdatBody.write(sample.data);

			ByteArrayOutputStream mfhd = new ByteArrayOutputStream();
			DataOutputStream mdos = new DataOutputStream(mfhd);
			// A zero version/flags word comes first, which is why parseBoxes reads the sequence at
			// body + 4.
			mdos.writeInt(0);
			mdos.writeInt(sequence);

			ByteArrayOutputStream tfhd = new ByteArrayOutputStream();
			DataOutputStream tdos = new DataOutputStream(tfhd);
			tdos.writeInt(0);
			// Holds the chunk type in the field the ISO BMFF tfhd uses for the track id; the
			// parser here never reads tfhd.
			tdos.writeInt(type);

			ByteArrayOutputStream trun = new ByteArrayOutputStream();
			DataOutputStream rdos = new DataOutputStream(trun);
			// Per ISO BMFF, flags 0xF01 mark a data offset followed by duration, size, flags and
			// composition offset per sample, which matches the 16 byte entries written below. The
			// parser skips this word, the count and the zero offset, and starts reading at body +
			// 12.
			rdos.writeInt(0x00000F01);
			rdos.writeInt(samples.size());
			rdos.writeInt(0);
			for (Sample sample : samples)
			{
				rdos.writeInt(sample.duration);
				rdos.writeInt(sample.data.length);
				int flags = (sample.type & SAMPLE_FLAG_TYPE_MASK);
				if (!sample.key)
					flags |= SAMPLE_FLAG_NON_SYNC;
				if (sample.codecConfig)
					flags |= SAMPLE_FLAG_CODEC_CONFIG;
				rdos.writeInt(flags);
				// The offset from packetStart is cast to int, so it keeps only differences that
				// fit in 32 bits.
				rdos.writeInt((int)(sample.timecode - packetStart));
			}

			ByteArrayOutputStream traf = new ByteArrayOutputStream();
			writeBox(traf, "tfhd", tfhd.toByteArray());
			writeBox(traf, "trun", trun.toByteArray());

			ByteArrayOutputStream moof = new ByteArrayOutputStream();
			writeBox(moof, "mfhd", mfhd.toByteArray());
			writeBox(moof, "traf", traf.toByteArray());

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The top level order is moov, moof, mdat. parseChunkBytes finds mdat only by scanning
			// top level boxes.
			writeBox(out, "moov", moov.toByteArray());
			writeBox(out, "moof", moof.toByteArray());
			writeBox(out, "mdat", mdatBody.toByteArray());
			return out.toByteArray();
		}
		catch (IOException e)
		{
			// Only in-memory streams are written, and any IOException turns into null, which
			// callers must check.
			return null;
		}
	}

	private static void writeBox(ByteArrayOutputStream out, String boxType, byte[] body) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(out);
		// The size includes the 8 header bytes, so a 40 byte body gives 48. writeBytes keeps only
		// the low byte of each char, so box types must be 4 ASCII characters.
		dos.writeInt(8 + body.length);
		dos.writeBytes(boxType);
		dos.write(body);
	}

	private static boolean isUuid(ByteBuffer bb, int pos, byte[] guid)
	{
		// Absolute gets leave the buffer position unchanged. The caller's size >= 24 check ensures
		// that all 16 GUID bytes lie inside the box.
		for (int i = 0; i < guid.length; i++)
		{
			if (bb.get(pos + i) != guid[i])
				return false;
		}
		return true;
	}

	private static String boxType(ByteBuffer bb, int pos)
	{
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
			b[i] = bb.get(pos + i);
		return new String(b);
	}

	public static ParsedChunk parseChunkBytes(byte[] bytes)
	{
		// Fewer than 8 bytes cannot hold even one box header.
		if (bytes == null || bytes.length < 8)
			return null;

		try
		{
			ParsedChunk chunk = new ParsedChunk();
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			List<int[]> trunSamples = new ArrayList<int[]>();
			int mdatPos = -1;
			// parseBoxes does not look inside mdat, so a second scan of the top level boxes below
			// finds where the sample data starts.
			parseBoxes(bb, 0, bytes.length, chunk, trunSamples);

			int pos = 0;
			while (pos + 8 <= bytes.length)
			{
				int size = bb.getInt(pos);
				// A size under 8 or one running past the end stops the scan. mdatPos then stays
				// -1, so the header is returned without samples.
				if (size < 8 || pos + size > bytes.length)
					break;
				if ("mdat".equals(boxType(bb, pos + 4)))
				{
					mdatPos = pos + 8;
					break;
				}
				pos += size;
			}

			if (mdatPos >= 0)
			{
				int dataPos = mdatPos;
				// Bodies are sliced in trun order; for example, sizes 100 and 50 with the mdat
				// body at 300 give bytes 300..399 and 400..449.
				for (int[] s : trunSamples)
				{
					int duration = s[0];
					int size = s[1];
					int flags = s[2];
					int offset = s[3];
					// A sample that runs past the end stops the slicing: earlier samples are kept
					// and later ones are dropped.
					if (dataPos + size > bytes.length)
						break;
					byte[] data = new byte[size];
					System.arraycopy(bytes, dataPos, data, 0, size);
					dataPos += size;
					// The time is rebuilt as packetStart + offset, the inverse of the writer's
					// subtraction.
					Sample sample = new Sample(flags & SAMPLE_FLAG_TYPE_MASK, chunk.packetStart + offset, (flags & SAMPLE_FLAG_NON_SYNC) == 0, (flags & SAMPLE_FLAG_CODEC_CONFIG) != 0, data);
					sample.duration = duration;
					chunk.samples.add(sample);
				}
			}
			return chunk;
		}
		catch (Exception e)
		{
			// A read past the buffer, or any other runtime error, makes the whole parse return
			// null.
			return null;
		}
	}

	private static void parseBoxes(ByteBuffer bb, int start, int end, ParsedChunk chunk, List<int[]> trunSamples)
	{
		int pos = start;
		while (pos + 8 <= end)
		{
			int size = bb.getInt(pos);
			// A bad size ends only the current level; an enclosing level goes on with its next
			// box.
			if (size < 8 || pos + size > end)
				return;
			String type = boxType(bb, pos + 4);
			int body = pos + 8;
			if ("moov".equals(type) || "moof".equals(type) || "traf".equals(type))
			{
				// Container boxes recurse into their body, bounded by their own end.
				parseBoxes(bb, body, pos + size, chunk, trunSamples);
			}
			else if ("uuid".equals(type) && size >= 24)
			{
				if (isUuid(bb, body, DVR_HEADER_INFO_GUID_BYTES))
				{
					int p = body + 16;
					// Masking reads the version and type bytes as 0..255.
					chunk.version = bb.get(p++) & 0xFF;
					chunk.type = bb.get(p++) & 0xFF;
					chunk.dvrStart = bb.getLong(p);
					p += 8;
					chunk.utcStart = bb.getLong(p);
					p += 8;
					chunk.packetStart = bb.getLong(p);
					p += 8;
					chunk.packetStart90 = bb.getLong(p);
					p += 8;
					chunk.duration = bb.getInt(p);
					p += 4;
					chunk.bitrate = bb.getInt(p);
					p += 4;
					// The length field is optional: a box that ends before it means no
					// encryptions, and a length that runs past the box end is ignored.
					int encryptLen = (p + 4 <= pos + size) ? bb.getInt(p) : 0;
					p += 4;
					if (encryptLen > 0 && p + encryptLen <= pos + size)
					{
						byte[] encryptBytes = new byte[encryptLen];
						for (int i = 0; i < encryptLen; i++)
							encryptBytes[i] = bb.get(p + i);
						chunk.encrypts = new DvrEncryptionInfoHolder();
						chunk.encrypts.deserialize(encryptBytes);
					}
				}
				else if (isUuid(bb, body, CODEC_INFO_GUID_BYTES))
				{
					int p = body + 16;
					chunk.codecType = bb.get(p++) & 0xFF;
					chunk.codec = bb.getInt(p);
					p += 4;
					// Codec bytes run to the end of the box, since no length is stored for them.
					int len = pos + size - p;
					chunk.codecInfoBytes = new byte[len];
					for (int i = 0; i < len; i++)
						chunk.codecInfoBytes[i] = bb.get(p + i);
				}
			}
			else if ("mfhd".equals(type))
			{
				chunk.sequence = bb.getInt(body + 4);
			}
			else if ("trun".equals(type))
			{
				int count = bb.getInt(body + 4);
				int p = body + 12;
				// The loop stops at the stored count or when the next 16 byte entry would pass the
				// box end, whichever comes first.
				for (int i = 0; i < count && p + 16 <= pos + size; i++)
				{
					trunSamples.add(new int[]{bb.getInt(p), bb.getInt(p + 4), bb.getInt(p + 8), bb.getInt(p + 12)});
					p += 16;
				}
			}
			pos += size;
		}
	}

	/**
	 * Supplies the codec box fields. The type is written as one byte, the codec as 4 bytes, and
	 * the info bytes follow raw.
	 */
	public static interface IDvrCodecInfoSource
	{
		public int getCodecType();

		public int getCodec();

		public byte[] getCodecInfoBytes();
	}

	public static IDvrCodecInfoSource codecSource(final MediaCodecInfoVideo videoInfo, final MediaCodecInfoAudio audioInfo)
	{
		// Without either info no source is returned, so no codec box gets written.
		if (videoInfo == null && audioInfo == null)
			return null;

		// When both infos are given, video wins: type 9 with the video codec. With audio only, the
		// type is 8 and the audio object type is used as the codec.
		return new IDvrCodecInfoSource()
		{
			public int getCodecType()
			{
				return videoInfo != null ? 9 : 8;
			}

			public int getCodec()
			{
				return videoInfo != null ? videoInfo.getCodec() : audioInfo.getAudioObjectType();
			}

			public byte[] getCodecInfoBytes()
			{
				// serialize is called on every read; createChunkBytes calls this getter twice.
				return videoInfo != null ? videoInfo.serialize() : audioInfo.serialize();
			}
		};
	}
}
