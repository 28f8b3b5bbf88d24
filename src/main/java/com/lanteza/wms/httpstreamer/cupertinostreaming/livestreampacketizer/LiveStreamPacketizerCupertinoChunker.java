/*
 * Turns one chunk's list of packet holders into byte blocks on a
 * LiveStreamPacketizerCupertinoChunk. fillChunk picks the output mode, configures the shared
 * CupertinoTSPacketizer, writes a container header and optional ID3 header frames, then converts
 * video, grouped audio and data packets into CupertinoTSHolder items. Those items are sorted by
 * timecode and appended with their counts, and optional ID3 footer frames close the chunk. The
 * packetizer instance lives across calls, so its counters carry over from chunk to chunk unless
 * onChunkStartResetCounter is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Number of audio packets merged into one holder before that group is converted to bytes.
	 */
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	/**
	 * Shared by every fillChunk call; fillChunk sets its options again at the start of each chunk.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();

	/**
	 * Orders holders by timecode. Collections.sort is stable, so holders with equal timecodes keep
	 * the order in which they were added.
	 */
	private final class TimecodeComparator implements Comparator<CupertinoTSHolder>
	{
		public int compare(CupertinoTSHolder holder1, CupertinoTSHolder holder2)
		{
			return Long.compare(holder1.getTimecode(), holder2.getTimecode());
		}
	}

	/**
	 * Picks the audio encoder for the mode. Any mode that is not MP3, AAC or AC3 falls through to
	 * TS.
	 */
	private final byte[] audioToBytes(int streamMode, CupertinoPacketHolder audioGroup)
	{
		switch (streamMode)
		{
		case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
			return packetizer.audioPacketsToMP3(audioGroup.getHolders());
		case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
			return packetizer.audioPacketsToAAC(audioGroup.getHolders());
		case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
			return packetizer.audioPacketsToAC3(audioGroup.getHolders());
		default:
			return packetizer.audioPacketsToTS(audioGroup.getHolders());
		}
	}

	/**
	 * Same mode switch as audioToBytes. Only the TS path takes a timecode; the other modes get the
	 * frames alone.
	 */
	private final byte[] dataToBytes(int streamMode, ID3Frames id3Frames, long timecode90)
	{
		switch (streamMode)
		{
		case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
			return packetizer.dataPacketsToMP3(id3Frames);
		case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
			return packetizer.dataPacketsToAAC(id3Frames);
		case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
			return packetizer.dataPacketsToAC3(id3Frames);
		default:
			return packetizer.dataPacketsToTS(id3Frames, timecode90);
		}
	}

	/**
	 * A null or empty group adds nothing. A group that converts to null bytes is also dropped
	 * without error.
	 */
	private final void flushAudioGroup(List<CupertinoTSHolder> tsHolders, int streamMode, CupertinoPacketHolder audioGroup)
	{
		if (audioGroup == null || audioGroup.getPacketCount() <= 0)
			return;
		byte[] bytes = audioToBytes(streamMode, audioGroup);
		if (bytes != null)
		{
			// The group takes the timecode of its first packet, because it was created with that
			// packet's timecode.
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(8, audioGroup.getCodec(), bytes, 0, bytes.length, audioGroup.getTimecode(), audioGroup.getTimecode90());
			tsHolder.setDataLen(audioGroup.getDataLen());
			tsHolders.add(tsHolder);
		}
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCtx, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		int streamMode = chunk.getStreamMode();
		// Overrides the chunk's own mode, and the override is written back to the chunk so later
		// readers see the mode that was actually used.
		if (packetizeAllStreamsAsTS)
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		chunk.setStreamMode(streamMode);

		// Video is packetized only in TS mode. For example, a stream in AAC mode keeps its audio
		// but drops every video packet.
		boolean doVideo = !audioOnly && videoCodec != -1 && streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS;
		// A chunk-only encryptor is never handed to the packetizer; only sample encryption goes
		// through it.
		boolean sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();

		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		packetizer.setEnableDataEvents(enableDataEvents);
		packetizer.setEncryptor(sampleEncryption ? encryptor : null);
		// Without this reset, packetizer counters keep running across chunks.
		if (onChunkStartResetCounter)
			packetizer.resetCounters();

		MediaCodecInfoVideo videoInfo = null;
		MediaCodecInfoAudio audioInfo = null;
		if (cupertinoIndex != null)
		{
			if (doVideo)
				videoInfo = cupertinoIndex.getCodecInfoVideo();
			audioInfo = cupertinoIndex.getCodecInfoAudio();
		}
		if (videoInfo != null)
			chunk.setCodecInfoVideo(videoInfo);
		if (audioInfo != null)
			chunk.setCodecInfoAudio(audioInfo);

		// For a chunk starting at 4000 ms this gives 360000. The first packet's own 90-unit
		// timecode replaces that value when packets exist.
		long startTimecode = chunk.getStartTimecode() < 0 ? 0 : chunk.getStartTimecode();
		long startTimecode90 = startTimecode * 90L;
		if (packets != null && packets.size() > 0)
			startTimecode90 = ((CupertinoPacketHolder)packets.get(0)).getTimecode90();

		byte[] header = null;
		// TS mode gets a container header; the audio-only modes get an ID3 tag header built at the
		// start timecode.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			header = packetizer.getTSHeader(doVideo ? videoCodec : -1, videoInfo, audioCodec, audioInfo, sampleEncryption);
		else
			header = CupertinoTSPacketizer.getAudioID3TagHeader(startTimecode90, audioCodec, audioInfo, sampleEncryption);
		if (header != null)
			chunk.addBlock(header, 0, header.length);

		if (enableDataEvents && id3FramesHeader != null && !id3FramesHeader.isEmpty())
		{
			byte[] bytes = dataToBytes(streamMode, id3FramesHeader, startTimecode90);
			if (bytes != null)
				chunk.addBlock(bytes, 0, bytes.length);
		}

		List<CupertinoTSHolder> tsHolders = new ArrayList<CupertinoTSHolder>();
		CupertinoPacketHolder audioGroup = null;

		if (packets != null)
		{
			for (Object obj : packets)
			{
				CupertinoPacketHolder packetHolder = (CupertinoPacketHolder)obj;
				AMFPacket packet = packetHolder.getPacket();
				// Null or empty packets are skipped before any type handling.
				if (packet == null || packet.getSize() <= 0)
					continue;

				int type = packet.getType();
				long timecode = packet.getAbsTimecode();
				long timecode90 = packetHolder.getTimecode90();

				if (type == 9)
				{
					if (!doVideo)
						continue;

					// Config packets update the packetizer's video state and produce no output
					// block of their own.
					boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
					CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, FLVUtils.getVideoCodec(packet), isConfig, timecode, timecode90);
					if (isConfig)
					{
						packetizer.videoCodecConfigIngest(packet);
						continue;
					}
					holder.setKey(FLVUtils.isVideoKeyFrame(packet));

					byte[] bytes = packetizer.videoPacketToTS(holder);
					if (bytes != null)
					{
						CupertinoTSHolder tsHolder = new CupertinoTSHolder(9, holder.getCodec(), bytes, 0, bytes.length, timecode, timecode90);
						tsHolder.setDataLen(holder.getDataLen());
						tsHolder.setKey(holder.isKey());
						tsHolders.add(tsHolder);
					}
				}
				else if (type == 8)
				{
					int codec = FLVUtils.getAudioCodec(packet);
					boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
					CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, codec, isConfig, timecode, timecode90);
					holder.setCodecInfo(audioInfo);

					// A new group starts at the first audio packet after a flush and takes that
					// packet's codec and timecodes. With a group count of 3, seven audio packets
					// produce groups of 3, 3 and 1.
					if (audioGroup == null)
					{
						audioGroup = new CupertinoPacketHolder(null, 8, codec, false, timecode, timecode90);
						audioGroup.setCodecInfo(audioInfo);
					}
					audioGroup.addHolder(holder);
					if (audioGroup.getPacketCount() >= audioGroupCount)
					{
						flushAudioGroup(tsHolders, streamMode, audioGroup);
						audioGroup = null;
					}
				}
				else if (type == 18 || type == 15)
				{
					// With data events off, type 18 and 15 packets are dropped.
					if (!enableDataEvents)
						continue;

					ID3Frames id3Frames = new ID3Frames();
					// The listener fills id3Frames; if no context is set, or the listener adds
					// nothing, the packet is dropped.
					if (httpStreamerCtx != null)
						httpStreamerCtx.notifyVODListenerOnFillChunkDataPacket(cupertinoIndex, indexItem, chunk, audioOnly, packet, id3Frames);
					if (id3Frames.getSize() <= 0)
						continue;

					byte[] bytes = dataToBytes(streamMode, id3Frames, timecode90);
					if (bytes != null)
					{
						// Data holders keep the original packet size as their data length, and
						// their type falls to the default case in the counting loop below, so they
						// never touch the audio or video counts.
						CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, bytes, 0, bytes.length, timecode, timecode90);
						tsHolder.setDataLen(packet.getSize());
						tsHolders.add(tsHolder);
					}
				}
			}
		}

		// Writes out the last, partly filled audio group.
		flushAudioGroup(tsHolders, streamMode, audioGroup);

		// Video, audio groups and data were collected in input order per kind, so sorting by
		// timecode interleaves them before they are appended.
		Collections.sort(tsHolders, new TimecodeComparator());

		for (CupertinoTSHolder tsHolder : tsHolders)
		{
			switch (tsHolder.getType())
			{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (tsHolder.isKey())
					chunk.incVideoKeyCount();
				break;
			default:
				break;
			}
			chunk.addBlock(tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen());
			// Adds payload size, not block length; see dataSize in the chunk.
			chunk.incDataSize(tsHolder.getDataLen());
		}

		if (enableDataEvents && id3FramesFooter != null && !id3FramesFooter.isEmpty())
		{
			// The footer time comes from the millisecond start plus duration, not from the first
			// packet. For example, a start of 10000 and a duration of 6000 give 1440000.
			long endTimecode90 = (startTimecode + chunk.getDuration()) * 90L;
			byte[] bytes = dataToBytes(streamMode, id3FramesFooter, endTimecode90);
			if (bytes != null)
				chunk.addBlock(bytes, 0, bytes.length);
		}
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
