/*
 * Turns a live stream of FLV-typed AMF packets (8 audio, 9 video, 18 or 15 data) into chunks
 * handed to an ISanJoseChunkWriter. Packets may first pass through a time-based sorter.
 * handlePacketSorted then records codec configuration, drops backward timecodes and waits for a
 * first video keyframe, wrapping accepted packets in holders. handleHolder buffers holders until
 * the codecs are known or a limit is hit. packetizeHolder then picks chunk boundaries: at
 * keyframes near the target duration when there is video, or by elapsed time for audio only. All
 * progress lives in one HandlerState, which startStream replaces.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

public class SanJosePacketHandler
{
	private static final Class<SanJosePacketHandler> selfClass = SanJosePacketHandler.class;

	private ISanJoseChunkWriter chunkWriter = null;

	/**
	 * Stream time in milliseconds, measured from the first buffered holder, to wait for codec
	 * configuration before packetizing anyway.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * Target chunk length in milliseconds. With video, a keyframe may end the chunk once the chunk
	 * is within chunkDurationTolerance of this target; with the defaults that is 10000 - 500 =
	 * 9500 ms.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private boolean debugAACTimecodes = false;
	/**
	 * Cap on holders buffered while codecs are unresolved. Exceeding it forces resolution.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * An open chunk is ended at a keyframe once more than this many keyframes have been counted in
	 * it, whatever its duration.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * Milliseconds of reordering delay. Zero or less bypasses the sorter entirely.
	 */
	private int packetSortTime = 0;
	/**
	 * When set, keyframe boundary tests add the video packet's composition offset to its timecode.
	 */
	private boolean chunkBreakOnPTS = true;

	private HandlerState state = new HandlerState();
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Mutable per-stream progress. startStream discards it as a whole, so nothing carries over
	 * between streams.
	 */
	class HandlerState
	{
		/**
		 * -1 means not yet known. The codec IDs are filled from the stream's publish codec IDs or
		 * from packet headers, whichever comes first.
		 */
		int videoCodecId = -1;
		int audioCodecId = -1;
		boolean codecsResolved = false;
		long firstHolderTimecode = -1;
		List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

		boolean waitingForKeyFrame = true;
		long lastAudioTimecode = -1;
		long lastVideoTimecode = -1;
		int skippedCount = 0;

		AMFPacket videoConfigPacket = null;
		AMFPacket audioConfigPacket = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		MediaCodecInfoAudio codecInfoAudio = null;

		/**
		 * Chosen once, when codecs resolve; -1 until then.
		 */
		int streamMode = -1;
		boolean chunkOpen = false;
		long chunkStartTimecode = -1;
		int chunkKeyCount = 0;
	}

	/**
	 * Resets all state and the sorter. The stream argument is not read here.
	 */
	public void startStream(IMediaStream stream)
	{
		state = new HandlerState();
		packetSorter = new LiveReceiverPacketSorter();
	}

	@SuppressWarnings("unchecked")
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// With sorting on, each packet is stamped with its wall-clock arrival time, and the sorter
		// releases whatever has waited long enough, which may be none or several packets.
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long now = System.currentTimeMillis();
			packetSorter.addPacket(packet, now);
			List<AMFPacket> sortedPackets = (List<AMFPacket>)packetSorter.getPackets(now, packetSortTime);
			if (sortedPackets != null)
			{
				for (AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	private final void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();
			int packetSize = packet.getSize();
			// Empty packets are ignored before any state changes.
			if (packetSize <= 0)
				return;

			long timecode = packet.getAbsTimecode();

			// Publish-side codec IDs are consulted only until the codecs resolve, and they fill
			// only slots still at -1.
			if (!state.codecsResolved && stream != null)
			{
				if (state.videoCodecId == -1 && stream.getPublishVideoCodecId() != -1)
					state.videoCodecId = stream.getPublishVideoCodecId();
				if (state.audioCodecId == -1 && stream.getPublishAudioCodecId() != -1)
					state.audioCodecId = stream.getPublishAudioCodecId();
			}

			SanJosePacketHolder holder = null;
			if (packetType == 9)
			{
				int codec = FLVUtils.getVideoCodec(packet.getFirstByte());
				boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKey = FLVUtils.isVideoKeyFrame(packet);
				if (state.videoCodecId == -1 && codec > 0)
					state.videoCodecId = codec;

				// Config packets are stored so they can be re-sent at every chunk start, and they
				// never become holders themselves.
				if (isConfig)
				{
					state.videoConfigPacket = packet;
					if (codec == 7 && packetSize > 5)
					{
						// The AVC configuration record starts after the 5-byte FLV video tag
						// header. The same trailing bytes are copied in as the codec config.
						H264CodecConfigInfo codecConfig = H264Utils.decodeAVCC(packet.getData(), 5);
						if (codecConfig != null)
						{
							byte[] cfgData = new byte[packetSize - 5];
							System.arraycopy(packet.getData(), 5, cfgData, 0, cfgData.length);
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(codecConfig.levelIDC);
							codecInfo.setVideoProfile(codecConfig.profileIDC);
							codecInfo.setVideoWidth(codecConfig.width);
							codecInfo.setVideoHeight(codecConfig.height);
							codecInfo.setDisplayWidth(codecConfig.displayWidth);
							codecInfo.setDisplayHeight(codecConfig.displayHeight);
							codecInfo.setFrameRate(codecConfig.frameRate);
							codecInfo.setCodecConfig(cfgData);
							state.codecInfoVideo = codecInfo;
						}
					}
					return;
				}

				// A video timecode that goes backwards is dropped and counted through skipPacket.
				if (state.lastVideoTimecode >= 0 && timecode < state.lastVideoTimecode)
				{
					skipPacket();
					return;
				}
				// Until a keyframe arrives, non-key frames are dropped silently, without touching
				// the skip counter.
				if (state.waitingForKeyFrame)
				{
					if (!isKey)
						return;
					state.waitingForKeyFrame = false;
				}
				state.lastVideoTimecode = timecode;
				state.skippedCount = 0;

				holder = new SanJosePacketHolder(packet, packetType, codec, false, timecode);
				holder.setKey(isKey);
				holder.setCodecInfo(state.codecInfoVideo);
			}
			else if (packetType == 8)
			{
				int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
				boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
				if (state.audioCodecId == -1 && codec >= 0)
					state.audioCodecId = codec;

				if (isConfig)
				{
					state.audioConfigPacket = packet;
					if (codec == 10 && packetSize >= 4)
					{
						// The AAC configuration follows the 2-byte FLV audio header.
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						if (aacFrame != null)
						{
							byte[] cfgData = new byte[packetSize - 2];
							System.arraycopy(packet.getData(), 2, cfgData, 0, cfgData.length);
							MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(10);
							codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							codecInfo.setAudioChannels(aacFrame.getChannels());
							codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							codecInfo.setCodecConfig(cfgData);
							state.codecInfoAudio = codecInfo;
						}
					}
					return;
				}

				if (debugAACTimecodes)
					WMSLoggerFactory.getLogger(selfClass).info("audio timecode: " + timecode + " last: " + state.lastAudioTimecode);
				// Audio frames with backward timecodes are dropped and counted the same way as
				// video frames. Audio never waits for a keyframe.
				if (state.lastAudioTimecode >= 0 && timecode < state.lastAudioTimecode)
				{
					skipPacket();
					return;
				}
				state.lastAudioTimecode = timecode;
				state.skippedCount = 0;

				holder = new SanJosePacketHolder(packet, packetType, codec, false, timecode);
				holder.setCodecInfo(state.codecInfoAudio);
			}
			else if (packetType == 18 || packetType == 15)
			{
				// Both data message types, 18 and 15, are normalised to type 18 in the holder.
				holder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
				// onMetaData goes straight to the writer and bypasses chunking. Other data
				// messages are chunked like media.
				if (FLVUtils.isOnMetadataPacket(packet))
				{
					holder.setMetaDataPacket(packet);
					if (chunkWriter != null)
						chunkWriter.setMetaData(holder);
					return;
				}
			}
			else
				return;

			handleHolder(holder);
		}
		catch (Exception e)
		{
			// Any exception is logged and only the current packet is lost. State is kept for the
			// next packet.
			WMSLoggerFactory.getLogger(selfClass).error("SanJosePacketHandler.handlePacket: " + e.toString());
		}
	}

	/**
	 * Each accepted packet resets the counter. On the 11th consecutive backward packet, the
	 * handler clears both last timecodes and makes video wait for a new keyframe, so the stream is
	 * accepted again from its new timeline.
	 */
	private final void skipPacket()
	{
		state.skippedCount++;
		if (state.skippedCount > 10)
		{
			state.lastAudioTimecode = -1;
			state.lastVideoTimecode = -1;
			state.waitingForKeyFrame = true;
			state.skippedCount = 0;
		}
	}

	private final void handleHolder(SanJosePacketHolder holder)
	{
		if (!state.codecsResolved)
		{
			if (state.firstHolderTimecode < 0)
				state.firstHolderTimecode = holder.getTimecode();

			// For H.264 (7) and AAC (10), a codec ID alone is not enough; the decoded config must
			// also be present. A missing track counts as not ready, so an audio-only stream
			// resolves only through the size or time limit.
			boolean videoReady = state.videoCodecId != -1 && (state.videoCodecId != 7 || state.codecInfoVideo != null);
			boolean audioReady = state.audioCodecId != -1 && (state.audioCodecId != 10 || state.codecInfoAudio != null);

			state.pendingHolders.add(holder);
			// Example with the defaults: if the first holder is at 1000 ms, a holder at 9001 ms is
			// 8001 ms later and forces resolution, even while a config is still missing.
			if ((videoReady && audioReady)
					|| state.pendingHolders.size() > maxSaveHolderSize
					|| (holder.getTimecode() - state.firstHolderTimecode) > waitForCodecTime)
			{
				state.codecsResolved = true;
				// Any known video codec gives TS mode. Otherwise, audio codec 2 gives MP3 mode and
				// everything else gives AAC mode.
				if (state.videoCodecId != -1)
					state.streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;
				else if (state.audioCodecId == 2)
					state.streamMode = LiveStreamPacketizerSanJose.STREAMMODE_MP3;
				else
					state.streamMode = LiveStreamPacketizerSanJose.STREAMMODE_AAC;

				// The list is swapped out before replaying, and the buffered holders are
				// packetized in arrival order.
				List<SanJosePacketHolder> holders = state.pendingHolders;
				state.pendingHolders = new ArrayList<SanJosePacketHolder>();
				for (SanJosePacketHolder pendingHolder : holders)
					packetizeHolder(pendingHolder);
			}
			return;
		}

		packetizeHolder(holder);
	}

	private final void packetizeHolder(SanJosePacketHolder holder)
	{
		long timecode = holder.getTimecode();
		boolean hasVideo = state.videoCodecId != -1;

		boolean newChunk = false;
		// The first chunk opens only at a video keyframe, or on any holder when there is no video.
		// Holders before that are dropped by the return below.
		if (!state.chunkOpen)
			newChunk = !hasVideo || (holder.getType() == 9 && holder.isKey());
		else if (hasVideo)
		{
			// With video, only keyframes can close an open chunk. Without video, any holder closes
			// it once the full target duration has passed, with no tolerance.
			if (holder.getType() == 9 && holder.isKey())
			{
				long keyTimecode = timecode;
				if (chunkBreakOnPTS && holder.getPacket() != null)
					keyTimecode += FLVUtils.getVideoTimecodeOffset(holder.getPacket());

				state.chunkKeyCount++;
				// Example with the defaults: in a chunk started at 0, a keyframe at 9600 ms gives
				// 9600 >= 9500, so a new chunk starts. A timecode earlier than the chunk start
				// also forces a break.
				if (keyTimecode - state.chunkStartTimecode >= chunkDurationTarget - chunkDurationTolerance
						|| state.chunkKeyCount > maxChunkKeyCount
						|| timecode < state.chunkStartTimecode)
					newChunk = true;
			}
		}
		else if (timecode - state.chunkStartTimecode >= chunkDurationTarget || timecode < state.chunkStartTimecode)
			newChunk = true;

		if (!state.chunkOpen && !newChunk)
			return;

		// The previous chunk ends at this holder's timecode. The new chunk then receives the codec
		// info and the stored config packets before the holder itself, so every chunk begins with
		// the configuration.
		if (newChunk)
		{
			if (state.chunkOpen)
				chunkWriter.endChunk(timecode);

			chunkWriter.startChunk(state.streamMode, state.videoCodecId, state.audioCodecId, timecode);
			state.chunkOpen = true;
			state.chunkStartTimecode = timecode;
			state.chunkKeyCount = 0;

			if (state.codecInfoVideo != null)
				chunkWriter.setCodecInfoVideo(state.codecInfoVideo);
			if (state.codecInfoAudio != null)
				chunkWriter.setCodecInfoAudio(state.codecInfoAudio);

			// Config holders are stamped with the new chunk's start timecode, not their own
			// arrival time.
			if (state.videoConfigPacket != null && hasVideo)
				chunkWriter.addToChunk(new SanJosePacketHolder(state.videoConfigPacket, 9, state.videoCodecId, false, timecode));
			if (state.audioConfigPacket != null)
				chunkWriter.addToChunk(new SanJosePacketHolder(state.audioConfigPacket, 8, state.audioCodecId, false, timecode));
		}

		chunkWriter.addToChunk(holder);
	}

	/**
	 * Must be set before the codecs resolve, because packetizeHolder calls the writer directly.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
