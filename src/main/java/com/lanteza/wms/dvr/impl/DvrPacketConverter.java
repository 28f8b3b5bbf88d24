/*
 * Packs packet holders into DvrChunk objects. Each track method calls createAVChunk with its own
 * type number. That method collects samples, derives a 90-based start and a bitrate, and takes
 * video or audio codec info. It then asks DvrChunkCreator for the bytes and copies the same values
 * onto the chunk. An onMetadata chunk holds one sample and has zero duration. Every path returns
 * null rather than a chunk without bytes.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrTime, int chunkIndex, int chunkLength, DvrPacketHolder holder)
	{
		// The type number is the only difference between the video, audio and data methods.
		return createAVChunk(9, dvrTime, chunkIndex, chunkLength, holder);
	}

	public DvrChunk createDvrAudioChunk(long dvrTime, int chunkIndex, int chunkLength, DvrPacketHolder holder)
	{
		return createAVChunk(8, dvrTime, chunkIndex, chunkLength, holder);
	}

	public DvrChunk createDvrDataChunk(long dvrTime, int chunkIndex, int chunkLength, DvrPacketHolder holder)
	{
		return createAVChunk(18, dvrTime, chunkIndex, chunkLength, holder);
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTimecode, AMFPacket amfPacket)
	{
		if (amfPacket == null)
			return null;

		byte[] data = amfPacket.getData();
		if (data == null)
			return null;

		List<DvrChunkCreator.Sample> samples = new ArrayList<DvrChunkCreator.Sample>();
		// Uses the packet's own type when it is positive, otherwise the same 18 used for data
		// chunks.
		samples.add(new DvrChunkCreator.Sample(amfPacket.getType() > 0 ? amfPacket.getType() : 18, packetTimecode, true, false, data));

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrTime);
		chunk.setPacketStart(packetTimecode);
		chunk.setDuration(0);
		// The 90-based start is the timecode times 90, as in createAVChunk's fallback, so 4000
		// gives 360000.
		chunk.setBytes(DvrChunkCreator.createChunkBytes(0, 0, dvrTime, -1, packetTimecode, packetTimecode * 90, 0, 0, null, samples));
		// Null bytes from the creator mean no chunk is returned.
		return chunk.getBytes() == null ? null : chunk;
	}

	protected DvrChunk createAVChunk(int type, long dvrTime, int chunkIndex, int chunkLength, DvrPacketHolder holder)
	{
		if (holder == null)
			return null;

		List<DvrChunkCreator.Sample> samples = DvrChunkCreator.collectSamples(holder);
		// A holder with no samples yields no chunk, so callers must handle null.
		if (samples.isEmpty())
			return null;

		long packetStart = holder.getPacketTimecode();
		// A negative holder value is treated as absent. For example, timecode 1000 falls back to
		// 90000.
		long packetStart90 = holder.getPacketTimecode90() >= 0 ? holder.getPacketTimecode90() : packetStart * 90;
		// The 8L keeps the product in long arithmetic so large chunks cannot overflow int. A
		// length of zero or less gives bitrate 0. For example, 250000 bytes over a length of 2000
		// gives 250000*8*1000/2000 = 1000000.
		int bitrate = chunkLength > 0 ? (int)((holder.getDataLen() * 8L * 1000L) / chunkLength) : 0;

		MediaCodecInfoVideo videoInfo = null;
		MediaCodecInfoAudio audioInfo = null;
		IMediaCodecInfo codecInfo = holder.getCodecInfo();
		// At most one of videoInfo or audioInfo is set, chosen by the codec info's class. Both
		// stay null for other info or none.
		if (codecInfo instanceof MediaCodecInfoVideo)
			videoInfo = (MediaCodecInfoVideo)codecInfo;
		else if (codecInfo instanceof MediaCodecInfoAudio)
			audioInfo = (MediaCodecInfoAudio)codecInfo;

		// The values written into the bytes are copied onto the chunk fields below, so changing
		// one without the other makes them disagree.
		byte[] bytes = DvrChunkCreator.createChunkBytes(type, chunkIndex, dvrTime, holder.getUtcTimecode(), packetStart, packetStart90, chunkLength, bitrate,
				holder.getEncryptions(), DvrChunkCreator.codecSource(videoInfo, audioInfo), samples);
		if (bytes == null)
			return null;

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrTime);
		chunk.setUtcStart(holder.getUtcTimecode());
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(packetStart90);
		chunk.setDuration(chunkLength);
		chunk.setBitrate(bitrate);
		chunk.setMediaInfoVideo(videoInfo);
		chunk.setMediaInfoAudio(audioInfo);
		chunk.setEncrypts(holder.getEncryptions());
		chunk.setBytes(bytes);
		return chunk;
	}
}
