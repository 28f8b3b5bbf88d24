/*
 * Reads stored DVR chunk bytes through DvrChunkCreator.parseChunkBytes and turns the samples into
 * AMF packets, raw bodies or header data. It can also rewrite a chunk without its codec config
 * samples. A null chunk or unparsable bytes give an empty list or null, never an exception.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long timecodeBias)
	{
		return createAMFPackets(chunk, timecodeBias);
	}

	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long timecodeBias)
	{
		return createAMFPackets(chunk, timecodeBias);
	}

	/**
	 * A/V and data chunks take the same path; each packet's type comes from its own sample.
	 */
	private static List<AMFPacket> createAMFPackets(DvrChunk chunk, long timecodeBias)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if (chunk == null)
			return packets;

		DvrChunkCreator.ParsedChunk parsed = DvrChunkCreator.parseChunkBytes(chunk.getBytes());
		if (parsed == null)
			return packets;

		for (DvrChunkCreator.Sample sample : parsed.samples)
		{
			AMFPacket packet = new AMFPacket(sample.type, 0, sample.data.length);
			packet.addData(sample.data, 0, sample.data.length);
			// The sample's duration goes into the relative timecode. The absolute timecode is the
			// stored time plus timecodeBias, so time 5000 with bias -1000 gives 4000.
			packet.setTimecode(sample.duration);
			packet.setAbsTimecode(sample.timecode + timecodeBias);
			packets.add(packet);
		}
		return packets;
	}

	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		if (chunk == null)
			return null;

		DvrChunkCreator.ParsedChunk parsed = DvrChunkCreator.parseChunkBytes(chunk.getBytes());
		if (parsed == null)
			return null;

		// Encryptions stored in the chunk bytes take priority; the chunk object's holder is used
		// only when the bytes carry none.
		DvrEncryptionInfoHolder encrypts = parsed.encrypts != null ? parsed.encrypts : chunk.getEncryptionHolder();
		return new UUIDDvrHeaderData(parsed.version, parsed.dvrStart, parsed.utcStart, parsed.packetStart, parsed.packetStart90, parsed.duration, parsed.bitrate, encrypts);
	}

	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		if (chunk == null)
			return packets;

		DvrChunkCreator.ParsedChunk parsed = DvrChunkCreator.parseChunkBytes(chunk.getBytes());
		if (parsed == null)
			return packets;

		for (DvrChunkCreator.Sample sample : parsed.samples)
		{
			// The bodies returned are fresh copies made during parsing, so changing them leaves
			// the chunk untouched.
			if (!sample.codecConfig)
				packets.add(sample.data);
		}
		return packets;
	}

	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		if (chunk == null)
			return;

		DvrChunkCreator.ParsedChunk parsed = DvrChunkCreator.parseChunkBytes(chunk.getBytes());
		if (parsed == null)
			return;

		List<DvrChunkCreator.Sample> kept = new ArrayList<DvrChunkCreator.Sample>();
		for (DvrChunkCreator.Sample sample : parsed.samples)
		{
			if (!sample.codecConfig)
				kept.add(sample);
		}
		// If nothing was removed, the chunk is not rewritten.
		if (kept.size() == parsed.samples.size())
			return;

		DvrChunkCreator.IDvrCodecInfoSource codecSource = null;
		// The codec box is carried over only when the parsed chunk had one, rebuilt from the
		// parsed fields.
		if (parsed.codecInfoBytes != null)
		{
			final DvrChunkCreator.ParsedChunk src = parsed;
			codecSource = new DvrChunkCreator.IDvrCodecInfoSource()
			{
				public int getCodecType()
				{
					return src.codecType;
				}

				public int getCodec()
				{
					return src.codec;
				}

				public byte[] getCodecInfoBytes()
				{
					return src.codecInfoBytes;
				}
			};
		}

		// The rebuild recomputes durations from the kept timecodes, so a sample before a removed
		// one now lasts until the next kept one. The header version is rewritten as
		// HEADER_VERSION. If the build fails, the chunk keeps its old bytes.
		byte[] bytes = DvrChunkCreator.createChunkBytes(parsed.type, parsed.sequence, parsed.dvrStart, parsed.utcStart, parsed.packetStart, parsed.packetStart90, parsed.duration, parsed.bitrate, parsed.encrypts, codecSource, kept);
		if (bytes != null)
			chunk.setBytes(bytes);
	}
}
