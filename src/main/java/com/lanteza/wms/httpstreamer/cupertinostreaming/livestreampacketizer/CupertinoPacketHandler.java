/*
 * Turns a live stream's FLV-style packets (type 9 video, 8 audio, 18 data) into holders and cuts
 * them into chunks that an ICupertinoChunkWriter receives through startChunk, addToChunk and
 * endChunk. handlePacket can first reorder packets through a LiveReceiverPacketSorter. The
 * three-argument handlePacket then drops video until a key frame, skips out-of-order timecodes,
 * derives 90 kHz timecodes (sample-accurate for AAC, MP3 and AC-3 when they line up), groups audio
 * and passes holders to handleHolder. handleHolder and handleHolderInternal keep holders in
 * pendingHolders until the codecs are resolved, then place chunk boundaries from key frames, audio
 * coverage and the target duration, rerunning the held list on each flush. setChunkWriter must be
 * called before packets reach the chunk logic, because the writer is used there without a null
 * check.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;
	
	/**
	 * Set by resetStream. The next key frame that reaches the chunk logic then forces a new chunk
	 * and clears the flag; for streams without a valid video codec, the next holder does this.
	 */
	private boolean resetPending = false;
	/**
	 * True until a video key frame arrives, and set again by both reset methods. While it is true,
	 * non-key video packets are not packetized.
	 */
	private boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted audio timecode in milliseconds, or -1 when none has been accepted since a
	 * reset. A later audio packet with a smaller timecode is skipped and counted instead of
	 * packetized; video uses the next field the same way.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	/**
	 * Unlike the audio and video values, neither reset method clears this one. Data packets older
	 * than it are dropped without being counted.
	 */
	private long lastDataTimecode = -1;
	/**
	 * Each kind of codec config is logged once per handler; these flags are cleared after the
	 * first log line.
	 */
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * Last decoded AAC config. Its sample rate and per-frame sample count drive the AAC timecode
	 * smoothing. It is set to null on each AAC config packet before decoding, so a config that
	 * fails to decode turns smoothing off.
	 */
	private AACFrame aacConfigFrame = null;
	/**
	 * Running sample positions for timecode smoothing, one pair per codec: the last sample rate
	 * seen and the sample count at the start of the last accepted frame, both -1 until the first
	 * frame. A change of rate restarts the count from the packet's millisecond timecode.
	 */
	private int aacSampleRate = -1;
	private long aacSampleCount = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;
	private int ac3SampleRate = -1;
	private long ac3SampleCount = -1;
	
	/**
	 * Container holder that collects audio holders until audioGroupCount of them are present. It
	 * is then handed to handleHolder as one unit and cleared.
	 */
	private CupertinoPacketHolder audioGroup = null;

	/**
	 * Mode passed to the writer on startChunk. It is 1 by default and is switched to 2, 3 or 4 at
	 * codec resolution for MP3, AAC or AC-3 streams when there is no video or the writer does not
	 * packetize video.
	 */
	private int chunkMode = 1;

	/**
	 * Holders waiting to be processed again: all holders while codecs are unresolved, and video
	 * around a chunk boundary while the chosen key frame waits for audio to catch up. After each
	 * flush the list is replaced by a new one.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	private int audioGroupCount = 3;

	/**
	 * Milliseconds of stream time, counted from the first held audio or video holder, to wait for
	 * codec ids and configs before resolving anyway.
	 */
	private int waitForCodecTime = 9000;

	/**
	 * Codec ids announced by the publisher, -1 until known; these drive validation and the chunk
	 * mode. The detected ids come from the first packet bytes and are only a fallback in
	 * startChunk.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private int detectedVideoCodecId = -1;
	private int detectedAudioCodecId = -1;

	/**
	 * Set once and never cleared by either reset method. Until it is set, every holder is held in
	 * pendingHolders.
	 */
	private boolean codecsResolved = false;

	/**
	 * Timecode of the first audio or video holder seen before resolution; it opens the
	 * waitForCodecTime window.
	 */
	private long firstHolderTimecode = -1;

	/**
	 * For video, chunk boundaries fall on multiples of this many milliseconds. For streams without
	 * valid video it is the largest holder span one chunk may reach.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;

	/**
	 * Upper bound on held holders. Going past it ends codec waiting and, once chunking has
	 * started, forces a waiting chunk to be packaged.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A chunk is cut once more than this many key frames have been counted in it, whatever its
	 * duration.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the boundary tests use the video timecode plus the composition offset read from
	 * the packet, so cuts follow presentation time.
	 */
	private boolean chunkBreakOnPTS = true;

	/**
	 * Reorder window in milliseconds; zero or less sends packets straight through without the
	 * sorter.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	
    /**
     * Reused buffers for the four MP3 header bytes read from each MP3 packet, allocated on first
     * use.
     */
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;

	private boolean enableDataEvents = true;
	
	/**
	 * Codec info for the chunk being built, sent to the writer once per chunk. The written flags
	 * are reset when a pending chunk end is processed.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoWritten = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoWritten = false;

	/**
	 * End timecode (start plus holder duration) of the newest audio holder. Once it reaches
	 * videoStartTimecode, audio covers the time up to the key frame that opens the next chunk, so
	 * the current chunk can be packaged.
	 */
	private long lastAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame chosen to open the next chunk.
	 */
	private long videoStartTimecode = -1;
	/**
	 * True once a key frame has been chosen to open the next chunk. From then on, in the audio
	 * plus video case, video is held in pendingHolders while audio still goes to the current
	 * chunk.
	 */
	private boolean chunkHasKeyFrame = false;
	/**
	 * Millisecond and 90 kHz start of the next chunk, taken from the first holder processed after
	 * a chunk end and passed to startChunk.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartTimecode90 = -1;

	/**
	 * The anchor is the composition-adjusted time of the first key frame counted in a chunk. The
	 * limit is the next multiple of chunkDurationTarget above it. Both are recomputed after each
	 * chunk end.
	 */
	private long chunkAnchorTimecode = -1;
	private long chunkTimecodeLimit = -1;	
	/**
	 * Key frames counted since the last chunk end, compared with maxChunkKeyCount.
	 */
	private long keyFrameCount = 0;

	/**
	 * chunkOpen is true from startChunk until the decision to package. chunkEndPending then defers
	 * endChunk until the next holder is processed, so a chunk ends at that holder's timecode.
	 */
	private boolean chunkOpen = false;
	private boolean chunkEndPending = false;

	private ICupertinoChunkWriter chunkWriter = null;

	/**
	 * Latest video config packet seen while waiting for a key frame. It is emitted just before the
	 * first key frame, with the key frame's timecode.
	 */
	private AMFPacket pendingVideoConfigPacket = null;

	private boolean defaultEnabled = true;

	private String streamName = null;
	/**
	 * Consecutive out-of-order packets per track. More than ten on either track resets the stream.
	 */
	private int skippedAudioCount = 0;
	private int skippedVideoCount = 0;
	/**
	 * True means the next out-of-order packet on that track is logged. It is cleared after one
	 * warning, so only the first packet of a run is reported, and both reset methods set it again.
	 */
	private boolean audioTimecodeWarned = true;
	private boolean videoTimecodeWarned = true;

	/**
	 * Codec info from the latest H.264 or AAC config, or from the first decodable AC-3 or MP3
	 * frame, attached to each new holder. For AC-3 and MP3 it is only built while still null. For
	 * H.264 and AAC its presence also gates codec resolution.
	 */
	private MediaCodecInfoAudio packetAudioCodecInfo = null;
	private MediaCodecInfoVideo packetVideoCodecInfo = null;
	
	/**
	 * Both reset methods replace this with a new instance, so any packets the old sorter still
	 * holds are dropped.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * When codec waiting times out with no announced video codec, true makes the handler treat the
	 * stream as H.264.
	 */
	private boolean assumeStreamHasVideo = false;
	
	/**
	 * Clears timecode tracking, skip counters and key-frame waiting without setting resetPending,
	 * then logs the stream path.
	 */
	public void startStream(IMediaStream stream)
	{
		resetChunkState();
		WMSLoggerFactory.getLogger(selfClass).info(FileChunk.startsWith(-55 - 60, "") + getStreamPath(stream) + "");
	}

	/**
	 * Clears the same state as resetChunkState and also sets resetPending, so the next eligible
	 * key frame starts a new chunk. It is called after more than ten consecutive out-of-order
	 * packets. Chunk state, pendingHolders and codec resolution are left as they are.
	 */
	public void resetStream(IMediaStream stream)
	{
		skippedAudioCount = 0;
		skippedVideoCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		resetPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetChunkState()
	{
		skippedAudioCount = 0;
		skippedVideoCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins application name, instance name and stream name for log messages.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	/**
	 * When packetSortTime is positive, each packet goes into the sorter stamped with wall-clock
	 * time. Whatever list getPackets returns for that time and window is then processed in list
	 * order, so one call can emit zero, one or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long nowLast = System.currentTimeMillis();
			packetSorter.addPacket(packet, nowLast);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(nowLast, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}
	
	/**
	 * Records the stream path for the warnings in handleHolderInternal, then forwards to the
	 * three-argument handlePacket.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamName = getStreamPath(stream);

		boolean isPacketizer = true;
		if (isPacketizer)
			handlePacket(stream, packet, false);
	}

	
	/**
	 * Runs one packet through the pipeline: it resolves announced codec ids, parses configs into
	 * codec info, holds back video until a key frame, rejects out-of-order timecodes and builds
	 * holders carrying millisecond and 90 kHz timecodes. Packets of size zero or less, and types
	 * other than 8, 9 and 18, are dropped. Exceptions are logged and swallowed, and the skip-count
	 * check after the try block still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean sorted)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();

			int packetSize = packet.getSize();
			if (packetSize <= 0)
				return;
			
			boolean doPacketize = true;
			boolean isPacketConfig = false;
			int videoCodec = -1;
			int audioCodec = -1;
			boolean isKeyframe = false;
			
			if (!codecsResolved)
			{
				// take the codec ids announced by the publisher
				if (videoCodecId == -1)
				{
					// Publisher ids are polled on each packet until each one is known. Once found,
					// they are never replaced by the ids detected from packets.
					int videoCodec2 = stream.getPublishVideoCodecId();
					if (videoCodec2 != -1)
					{
						videoCodecId = videoCodec2;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 62 - 61) + getStreamPath(stream) + Base64.regionMatches("", 51 * 33) + FLVUtils.videoCodecToString(videoCodecId) + FileChunk.startsWith(37 * 21, "") + isValidVideoCodec(videoCodecId));
					}
				}
				
				if (audioCodecId == -1)
				{
					int audioCodec2 = stream.getPublishAudioCodecId();
					if (audioCodec2 != -1)
					{
						audioCodecId = audioCodec2;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(9 - 2, "") + getStreamPath(stream) + FileChunk.startsWith(56 + 114, "") + FLVUtils.audioCodecToString(audioCodecId) + Base64.regionMatches("", 55 * 23) + isValidAudioCodec(audioCodecId));
					}
				}
			}

			// For video, the config flag, the key flag and the codec id all come from the FLV
			// video tag header.
			if (packetType == 9)
			{
				isPacketConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyframe = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				// The first detected codec wins; later packets never change it.
				if (detectedVideoCodecId == -1 && videoCodec != -1)
					detectedVideoCodecId = videoCodec;
				
				if (isPacketConfig)
				{
					// The config is decoded only when the publisher announced H.264 (7), whatever
					// the packet's own codec bits say.
					switch (videoCodecId)
					{
					case 7: // H.264
						H264CodecConfigInfo codecConfig = null;
						if (packet.getSize() > 5) // AVC config record follows the 5 byte FLV video header
							codecConfig = H264Utils.decodeAVCC(packet.getData(), 5);
						if (codecConfig != null)
						{
				            // The stored config is the AVC record alone, from byte 5 onward; a
				            // 40-byte packet, for example, yields 35 config bytes.
				            byte[] cfgData = new byte[packet.getSize()-5];
				            System.arraycopy(packet.getData(), 5, cfgData, 0, cfgData.length);

							packetVideoCodecInfo = new MediaCodecInfoVideo();
							packetVideoCodecInfo.setCodecId(7);
							
							packetVideoCodecInfo.setVideoLevel(codecConfig.levelIDC);
							packetVideoCodecInfo.setVideoProfile(codecConfig.profileIDC);
							packetVideoCodecInfo.setVideoWidth(codecConfig.width);
							packetVideoCodecInfo.setVideoHeight(codecConfig.height);
							packetVideoCodecInfo.setDisplayWidth(codecConfig.displayWidth);
							packetVideoCodecInfo.setDisplayHeight(codecConfig.displayHeight);
							packetVideoCodecInfo.setFrameRate(codecConfig.frameRate);
							packetVideoCodecInfo.setCodecConfig(cfgData);
							
							if (logVideoConfig)
							{
								String profileLevelStr = FileChunk.startsWith(14 - -32, "");
							    profileLevelStr += codecConfig.profileIDC + "" + codecConfig.levelIDC;
							    
							    // Both branches only log; the profile and level do not change how
							    // packets are handled.
							    if (codecConfig.profileIDC != 66 || codecConfig.levelIDC > 30)
							    {
							    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(51 * 33, "") + getStreamPath(stream) + FileChunk.startsWith(1159 / 166, "") + profileLevelStr + FileChunk.startsWith(551 / 83, "") + codecConfig.toString());
							    }
							    else
								{
									// baseline profile up to level 3.0
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 1325 / 193) + getStreamPath(stream) + Base64.regionMatches("", 629 / 188) + profileLevelStr + FileChunk.startsWith(488 / 82, "") + codecConfig.toString());
								}
							    logVideoConfig = false;
							}
						}
						break;
					}
				}
				
				// Before the first key frame, non-key video is dropped, and a config packet is
				// saved if it is not itself a key frame. After a key frame, waiting stays off
				// until the next reset.
				if (waitingForKeyFrame)
				{
					if (isKeyframe)
						waitingForKeyFrame = false;
					else
					{
						doPacketize = false;
						
						// save the config packet for this video packet
						if (isPacketConfig)
							pendingVideoConfigPacket = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				isPacketConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

				if (detectedAudioCodecId == -1 && audioCodec != -1)
					detectedAudioCodecId = audioCodec;
				
				// The AAC config body starts after the FLV audio header byte and the AAC packet
				// type byte. Decoding therefore starts at offset 2 and needs at least 4 bytes.
				if (isPacketConfig && audioCodec == 10) // AAC
				{
					aacConfigFrame = null;
					if (packet.getSize() >= 4)
						aacConfigFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					if (aacConfigFrame != null)
					{
			            byte[] cfgData = new byte[packet.getSize()-2];
			            System.arraycopy(packet.getData(), 2, cfgData, 0, cfgData.length);

						packetAudioCodecInfo = new MediaCodecInfoAudio();
						packetAudioCodecInfo.setCodecId(10);
						
						packetAudioCodecInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
						packetAudioCodecInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
						packetAudioCodecInfo.setAudioChannels(aacConfigFrame.getChannels());
						packetAudioCodecInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
						packetAudioCodecInfo.setCodecConfig(cfgData);
						
						if (logAudioConfig)
						{
							String objectTypeStr = Base64.regionMatches("", 28 - 48);
						    objectTypeStr += aacConfigFrame.getProfileObjectType();

						    // Either branch only logs; more than two channels or a rate above
						    // 48000 Hz selects a different message.
						    if (aacConfigFrame.getChannels() > 2 || aacConfigFrame.getSampleRate() > 48000)
						    {
						    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(27 + 96, "") + getStreamPath(stream) + FileChunk.startsWith(51 * 29, "") + objectTypeStr + FileChunk.startsWith(-46 - 1, "") + aacConfigFrame.toString());
						    }
						    else
							{
								// log audio codec info
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(549 / 146, "") + getStreamPath(stream) + FileChunk.startsWith(-36 - -20, "\r\n") + objectTypeStr + Base64.regionMatches("", 75 + 34) + aacConfigFrame.toString());
							}
						    logAudioConfig = false;
						}
					}
				}
				
				// Codec id 1 is decoded here as AC-3, starting after the one-byte audio tag
				// header. Codec info comes from the first decodable frame only, because this block
				// is skipped once packetAudioCodecInfo is set.
				if (audioCodec == 1) // AC-3
				{
					if (packetAudioCodecInfo == null && packet.getSize() >= 9)
					{
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
						if (ac3Frame != null)
						{
							packetAudioCodecInfo = new MediaCodecInfoAudio();
							packetAudioCodecInfo.setCodecId(1);
							
							packetAudioCodecInfo.setAudioObjectType(0);
							packetAudioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							packetAudioCodecInfo.setAudioChannels(ac3Frame.getChannels());
							packetAudioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
							packetAudioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
							
							if (logAudioConfig)
							{
								String codecsStr = packetAudioCodecInfo.toCodecsStr();

								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 46 - -53) + getStreamPath(stream) + Base64.regionMatches("", 345 / 56) + codecsStr + Base64.regionMatches("", 9 * 21) + ac3Frame.toString());
								
							    logAudioConfig = false;
							}
						}
					}
				}
				else if (audioCodec == 2) // MP3
				{
					// The four header bytes after the tag byte are synced and decoded. As with
					// AC-3, only the first usable frame builds the codec info.
					if (packetAudioCodecInfo == null && packet.getSize() >= 5)
					{
					    byte[] headerBytes = new byte[4];
					    MP3HeaderData headerData = new MP3HeaderData(); 
						
						System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
					    int header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
	                    if (header != 0)
	                    {
	                    	MP3BufferedDecoder.decodeHeader(header, 0, headerData);
	
							int channels = 2; 
	                    	// Only mode 3 gives one channel; any other mode value keeps the
	                    	// default of 2.
	                    	switch (headerData.h_mode)
	                    	{
	                    	case 0: // stereo
	                    		channels = 2;
	                    		break;
	                    	case 1: // joint stereo
	                    		channels = 2;
	                    		break;
	                    	case 2: // dual channel
	                    		channels = 2;
	                    		break;
	                    	case 3: // mono
	                    		channels = 1;
	                    		break;
	                    	}
	                    	
							packetAudioCodecInfo = new MediaCodecInfoAudio();
							packetAudioCodecInfo.setCodecId(2);
							
							int objectType = MP3Utils.layerToObjectType(headerData.h_layer);
							packetAudioCodecInfo.setAudioObjectType(objectType);
							packetAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							packetAudioCodecInfo.setAudioChannels(channels);
							packetAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

							if (logAudioConfig)
							{
								String codecsStr = packetAudioCodecInfo.toCodecsStr();

	                    		// Object type 34 logs at info level and any other type logs a
	                    		// warning; neither affects packetizing.
	                    		if (packetAudioCodecInfo.getAudioObjectType() != 34)
	                    		{
							    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches("", 23 + 63) + getStreamPath(stream) + FileChunk.startsWith(1240 / 208, "") + codecsStr + Base64.regionMatches("", 45 * 55));
	                    		}
	                    		else
	                    		{
	                    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(223 / 45, "") + getStreamPath(stream) + FileChunk.startsWith(23 + 123, "") + codecsStr + FileChunk.startsWith(20 - -29, ""));
	                    		}
							    
							    logAudioConfig = false;
							}
	                    }
					}
				}
			}
			else if (packetType != 18)
				doPacketize = false;

			if (doPacketize)
			{
				if (packetType == 9)
				{
					// A video timecode lower than the last accepted one is skipped and counted; an
					// equal timecode passes.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoTimecodeWarned)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches("", 848 / 127) + getStreamPath(stream) + FileChunk.startsWith(647 / 117, "") + timecode + "" + lastVideoTimecode);
							videoTimecodeWarned = false;
						}
						skippedVideoCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						skippedVideoCount = 0;

						if (doPacketize)
						{
							// The saved config is sent first, so the writer sees it before the key
							// frame. Both holders use the key frame's timecode, and the 90 kHz
							// value is ms × 90 (2000 ms gives 180000).
							if (pendingVideoConfigPacket != null)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoConfigPacket, packetType, videoCodec, true, timecode, timecode * 90);
								pendingVideoConfigPacket = null;
								handleHolder(holder);
							}
							
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, videoCodec, isPacketConfig, timecode, timecode * 90);
							holder.setKey(isKeyframe);
							holder.setCodecInfo(packetVideoCodecInfo);
							handleHolder(holder);
						}
					}
				}
				else if (packetType == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioTimecodeWarned)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches("", 1185 / 171) + getStreamPath(stream) + FileChunk.startsWith(1058 / 206, "") + timecode + "" + lastAudioTimecode);
							audioTimecodeWarned = false;
						}
						skippedAudioCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						skippedAudioCount = 0;

						// The default 90 kHz timecode is ms × 90; the codec branches below may
						// replace it with a sample-accurate value.
						long convertedTimecode = timecode * 90;
						if (packetSize >= 9 && audioCodec == 1)
						{
							// convert to 90000 and compare with timecode
						    byte[] ac3Data = packet.getData();

						    AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(ac3Data, 1, packet.getSize()-1);
						    if (ac3Frame != null)
						    {
						    	int sampleRate = ac3Frame.getSampleRate();
						    	int sampleCount = ac3Frame.getSamplesPerFrame();
								// On the first frame or a rate change, the count restarts at
								// timecode × rate / 1000. Otherwise the frame is expected at the
								// previous count plus this frame's samples. If that prediction
								// matches the packet's millisecond timecode within 1 ms, the 90
								// kHz timecode is computed from the sample count, which avoids
								// millisecond rounding drift. If not, the count is resynced to the
								// packet timecode and ms × 90 is kept.
								if (ac3SampleRate == -1 || ac3SampleRate != sampleRate)
								{
							    	ac3SampleRate = sampleRate;
									ac3SampleCount = Math.round((timecode * ac3SampleRate)/1000.0);
								}
								else
								{
									long expectedSampleCount = ac3SampleCount + sampleCount;
									
									long expectedTimecode = Math.round((expectedSampleCount * 1000.0)/ac3SampleRate);
									int deltaTimecode = (int)Math.abs(expectedTimecode - timecode);
									if (debugAC3Timecodes)
										System.out.println(FileChunk.startsWith(-36 - -48, "") + deltaTimecode + FileChunk.startsWith(5 * 39, "") + expectedTimecode + "" + timecode + "" + ac3SampleRate);
									if (deltaTimecode <= 1)
									{
										convertedTimecode = Math.round((expectedSampleCount * 90000L)/(double)ac3SampleRate);
										
										// keep track
										ac3SampleCount = expectedSampleCount;
									}
									else
									{
										ac3SampleCount = Math.round((timecode * ac3SampleRate)/1000.0);
										if (debugAC3Timecodes)
											System.out.println(Base64.regionMatches("", 9 - 44) + ac3SampleCount);
									}
								}
						    }
						}
						else if (packetSize >= 5 && audioCodec == 2)
						{
							// Allocated once and reused for every later MP3 packet.
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
						    
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
						    int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
		                    if (header != 0)
		                    {
		                    	MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

			                    int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			                    int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
			                    if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
			                    {
			                    	mp3SampleRate = sampleRate;
			                    	mp3SampleCount = Math.round((timecode * mp3SampleRate)/1000.0);
			                    }
			                    else
			                    {
			                    	long expectedSampleCount = mp3SampleCount + sampleCount;
			                    	
									long expectedTimecode = Math.round((expectedSampleCount * 1000.0)/mp3SampleRate);
			                    	
			                    	int deltaTimecode = (int)Math.abs(expectedTimecode - timecode);
			                    	if (debugMP3Timecodes)
			                    		System.out.println(Base64.regionMatches("", 57 * 29) + deltaTimecode + Base64.regionMatches("", 808 / 179) + expectedTimecode + "" + timecode + "" + mp3SampleRate);
			                    	if (deltaTimecode <= 1)
			                    	{
			                    		convertedTimecode = Math.round((expectedSampleCount * 90000L)/(double)mp3SampleRate);
			                    		
			                    		// keep track
			                    		mp3SampleCount = expectedSampleCount;
			                    	}
			                    	else
			                    	{
			                    		mp3SampleCount = Math.round((timecode * mp3SampleRate)/1000.0);
			                    		if (debugMP3Timecodes)
			                    			System.out.println(Base64.regionMatches("", 62 - 53) + mp3SampleCount);
			                    	}
			                    }
		                    }
						}
						else if (!isPacketConfig)
						{
							// Smoothing runs only for non-config AAC packets after a config has
							// decoded. Example at 44100 Hz with 1024-sample frames: a frame at 0
							// ms sets the count to 0. The next frame at 23 ms expects sample 1024,
							// which is round(23.22) = 23 ms, so the delta is 0. Its 90 kHz
							// timecode becomes round(1024 × 90000 / 44100) = 2090 instead of 23 ×
							// 90 = 2070.
							if (audioCodec == 10 && aacConfigFrame != null)
							{
								if (aacSampleRate == -1 || aacSampleRate != aacConfigFrame.getSampleRate())
								{
									aacSampleRate = aacConfigFrame.getSampleRate();
									aacSampleCount = Math.round((timecode * aacSampleRate)/1000.0);
								}
								else
								{
									long expectedSampleCount = aacSampleCount + aacConfigFrame.getSampleCount();
									
									long expectedTimecode = Math.round((expectedSampleCount * 1000.0)/aacSampleRate);
									
									int deltaTimecode = (int)Math.abs(expectedTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(FileChunk.startsWith(109 + 8, "") + deltaTimecode + FileChunk.startsWith(192 / 35, "") + expectedTimecode + "" + timecode + "" + aacSampleRate);
									if (deltaTimecode <= 1)
									{
										convertedTimecode = Math.round((expectedSampleCount * 90000L)/(double)aacSampleRate);
										
										// keep track
										aacSampleCount = expectedSampleCount;
									}
									else
									{
										aacSampleCount = Math.round((timecode * aacSampleRate)/1000.0);
										if (debugAACTimecodes)
											System.out.println(FileChunk.startsWith(1029 / 158, "") + aacSampleCount);
									}
								}
							}
						}

						if (doPacketize)
						{
							// Each audio holder carries the current codec info. The group takes
							// its timecodes and codec from the first member and is handed on after
							// audioGroupCount members (3 by default), so a partly filled group
							// waits for more audio.
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, audioCodec, isPacketConfig, timecode, convertedTimecode);
							holder.setCodecInfo(packetAudioCodecInfo);
							if (audioGroup == null)
							{
								audioGroup = new CupertinoPacketHolder(null, packetType, audioCodec, false, timecode, convertedTimecode);
								audioGroup.setCodecInfo(packetAudioCodecInfo);
							}
							audioGroup.addHolder(holder);
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroup);
								audioGroup = null;
							}
						}
					}
				}
				else if (packetType == 18)
				{
					// A data packet passes only if it is not older than the previous one. Its key
					// flag is always false, since isKeyframe is only set for video.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;

						// data
						if (doPacketize)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, -1, isPacketConfig, timecode, timecode * 90);
							holder.setKey(isKeyframe);
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.startsWith(740 / 126, "") + e.toString());				
			e.printStackTrace();
		}

		// More than ten consecutive skipped packets on either track trigger resetStream. That
		// clears timecode tracking, so the new, lower timecodes are accepted, and forces a new
		// chunk at the next key frame.
		if (skippedAudioCount > 10 || skippedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches("", 35 - 60) + getStreamPath(stream) + Base64.regionMatches("", 641 / 173) + skippedAudioCount + "" + skippedVideoCount + Base64.regionMatches("", 11 * 61));				
		
			skippedAudioCount = 0;
			skippedVideoCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * addToPending keeps the holder in pendingHolders to be processed again; flushPending asks
	 * handleHolder to rerun every held holder.
	 */
	class HandlerHolderResult
	{
		boolean addToPending = false;
		boolean flushPending = false;
	}
	
	/**
	 * Passes the holder to handleHolderInternal with the current held count, which drives the
	 * maxSaveHolderSize checks. On a flush, every held holder, including this one if it was just
	 * added, is rerun in arrival order with a held count of 0. Only holders that again ask to be
	 * held stay in the list. A flush requested during that rerun is not acted on here, so those
	 * holders wait for the next call.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = null;

			// add the holder to the pending chunk holders
			result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.addToPending)
				pendingHolders.add(holder);
			
			if (result.flushPending)
			{
				// process the saved holders again and keep the ones still pending
				List<CupertinoPacketHolder> avHoldersPending = new ArrayList<CupertinoPacketHolder>();
				for (CupertinoPacketHolder pendingHolder : pendingHolders)
				{
					result = handleHolderInternal(pendingHolder, true, 0);
					if (result.addToPending)
						avHoldersPending.add(pendingHolder);
				}
				pendingHolders.clear();
				pendingHolders = avHoldersPending; 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 2 - 30) + e.toString());							
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Only id 7 (H.264) is accepted for video.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		return (codecId == 7);
	}

	/**
	 * Audio ids 10, 2 and 1 are accepted; the handler treats them as AAC, MP3 and AC-3.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		return (codecId == 10 || codecId == 2 || codecId == 1);
	}
	
	/**
	 * Decides for one holder whether it goes into the open chunk, waits in pendingHolders, or
	 * marks the chunk to be packaged. With valid audio and video, a chunk is cut at a key frame
	 * once audio has caught up to it. With valid video alone, it is cut at a qualifying key frame;
	 * otherwise it is cut by duration. A deferred chunk end is applied before the holder is
	 * placed, so the holder can start the next chunk.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean checked, int pendingHoldersSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long ptsTimecode = holder.getTimecode90();
		
		long timecodeNow = timecode;
		
		int type = holder.getType();
		long offset = 0;
		// Only real video packets carry a composition offset; group holders have a null packet and
		// get 0.
		if (type == 9 && holder.getPacket() != null)
		{
			offset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			timecodeNow += offset;
		long endTimecode = timecode + holder.getDuration();

		int codec = holder.getCodec();

		boolean doPackageChunk = false;
		
		// Until resolution, every holder is held; the audio and video holders also advance the
		// wait clock.
		if (!codecsResolved)
		{
			// wait for audio and video codecs to be resolved
			if (type == 9 || type == 8)
			{
				if (firstHolderTimecode == -1)
					firstHolderTimecode = timecode;

				boolean resolved = false;
				// Resolution needs both announced ids, plus a decoded config when the codec is
				// H.264 or AAC. H.264 with MP3, for example, resolves once the H.264 config is
				// parsed, without waiting for MP3 info.
				if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || packetVideoCodecInfo != null) && (audioCodecId != 10 || packetAudioCodecInfo != null))
				{
					// we have both codecs and their config so resolve now
					resolved = true;
				}
				else if (pendingHoldersSize > maxSaveHolderSize || (timecode - firstHolderTimecode) > waitForCodecTime)
				{
					// drop out of waiting for the codec id after we wait long enough
					resolved = true;

					// A timeout resolves with whatever ids are known; unknown ids stay -1 unless
					// this fills in the video id.
					if (assumeStreamHasVideo && videoCodecId == -1)
					{
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.startsWith(105 + 100, ""), Base64.regionMatches("", 42 + 76), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
					}
				}

				// The holder that triggers resolution is held as well, and the flush reruns all
				// held holders with codecsResolved now set.
				if (resolved)
				{
					codecsResolved = true;

					// save this holder and flush all saved holders
					result.addToPending = true;
					result.flushPending = true;
				}
				else
				{
					// continue saving packets until we know the final codec id
					result.addToPending = true;
					
					return result;
				}
			}

			// These checks only log; holders with invalid codecs are filtered later, per holder.
			// The audio-only mode choices below return the hold-and-flush result set above.
			if (codecsResolved)
			{
				if (videoCodecId != -1 && videoCodecId != 7)
				{
					// show that the codec is invalid
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.startsWith(29 * 13, ""), Base64.regionMatches("", 6 + 114), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
				}

				if (videoCodecId == 7 && (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
				{
					// show that the codec is invalid
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.startsWith(104 + 67, ""), FileChunk.startsWith(9 * 37, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId) + FileChunk.startsWith(47 * 59, "") + FLVUtils.audioCodecToString(audioCodecId)));
				}

				if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
				{
					// show that the codec is invalid
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.startsWith(64 + 102, ""), FileChunk.startsWith(115 - 86, ""), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));
				}

				// When a video id is known, the writer is consulted here, so it must already be
				// set.
				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					// use mp3 if no video is available or video not in use
					chunkMode = 2;
					return result;
				}
				else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					// use aac if no video is available or video is not in use
					chunkMode = 3;
					return result;
				}
				else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					// use ac3 if no video is available or video is not in use
					chunkMode = 4;
					return result;
				}
			}
			else if (!codecsResolved)
			{
				// not yet resolved the codecs
				result.addToPending = true;
				// Only data holders reach this point before resolution; they are held without
				// starting the wait clock.
				return result;
			}
			return result;
		}

		// skip packets with codecs that cannot be packetized
		if (type == 8)
		{
			// Holders with an invalid codec, and video in MP3 audio-only mode, are dropped: the
			// empty result neither holds them nor writes them.
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
				return result;
			else if (chunkMode == 2)
				return result;
		}
		
		// The chunk end deferred from the last packaging decision is applied with this holder's
		// timecode. Per-chunk state is then cleared, so this holder can open the next chunk.
		if (chunkEndPending)
		{
			endChunk(timecode);
			
			// mark as last audio/video timecodes are uninitialized
			lastAudioEndTimecode = -1;
			videoStartTimecode = -1;

			// set the chunk start timecode
			chunkStartTimecode = -1;
			chunkStartTimecode90 = -1;
			
			chunkAnchorTimecode = -1;
			chunkTimecodeLimit = -1;
			
			// mark chunk as not started
			chunkHasKeyFrame = false;

			audioCodecInfo = null;
			audioCodecInfoWritten = false;
			videoCodecInfo = null;
			videoCodecInfoWritten = false;
			
			keyFrameCount = 0;
			
			chunkEndPending = false;
		}

		// The first holder after a chunk end sets the start timecodes that startChunk later
		// receives.
		if (chunkStartTimecode == -1)
		{
			// save the potential start timecode even if the chunk is not initialized yet
			chunkStartTimecode = timecode;
			chunkStartTimecode90 = ptsTimecode;
		}
		
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean doNewChunk = false;

			boolean forceNewChunk = false;
			
			// Audio plus video case: video decides where to cut and audio decides when the cut is
			// complete.
			if (type == 9)
			{
				// Once the next chunk's key frame has been chosen, further video is held. Another
				// key frame in this state packages the chunk at once instead of waiting for audio.
				if (chunkHasKeyFrame)
				{
					// defer the handling of this packet until we have resolved the video key frame
					result.addToPending = true;

					// force the next video key frame to be written to the next chunk
					doNewChunk = holder.isKey();
				}
				else if (holder.isKey())
				{
					// Different codec info on a key frame forces a new chunk. Only the first info
					// is kept until a chunk end clears it.
					MediaCodecInfoVideo tempVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo(); 
					if (tempVideoCodecInfo != null)
					{
						if (videoCodecInfo != null)
						{
							// force a new chunk on new video codec info for the next keyframe
							if (!videoCodecInfo.equals(tempVideoCodecInfo))
								forceNewChunk = true;
						}
						if (videoCodecInfo == null)
							videoCodecInfo = tempVideoCodecInfo;
					}

					if (resetPending)
					{
						forceNewChunk = true;
						resetPending = false;
					}
					
					keyFrameCount++;

					// Example: at timecodeNow 12345 ms with a 10000 ms target, 12345 / 10000 + 1 =
					// 2, so the limit is 20000 and the first key frame at or after 20000
					// qualifies. The first key frame after a chunk end computes its own limit, so
					// the limit alone never makes it qualify.
					if (chunkAnchorTimecode < 0)
					{
						chunkAnchorTimecode = timecodeNow;

						// chunk boundary is the next multiple of the target duration
						long timecodeLimitOffset = timecodeNow / chunkDurationTarget + 1;
						chunkTimecodeLimit = chunkDurationTarget * timecodeLimitOffset;
					}

					// A qualifying key frame is held, not written, while audio keeps flowing into
					// the current chunk.
					if (forceNewChunk
							|| keyFrameCount > maxChunkKeyCount
							|| timecode < chunkStartTimecode // sanity check
							|| timecodeNow >= chunkTimecodeLimit)
					{
						videoStartTimecode = timecode;
						
						// mark that can accept audio now
						chunkHasKeyFrame = true;

						// defer the handling of this packet until we have resolved the audio timecodes
						result.addToPending = true;
					}
				}
			}
			else if (type == 8)
			{
				// use the first available audio codec info packet
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				// track the last available audio timecode
				lastAudioEndTimecode = endTimecode;
			}
	
			// A chosen key frame is waiting and there are too many held holders, another key frame
			// has arrived, or audio has reached the key frame's time. The audio holder that
			// triggers this is held, so it lands in the next chunk. Example: key frame at 20000,
			// audio group ending at 20046.
			if (chunkHasKeyFrame && (pendingHoldersSize > maxSaveHolderSize || doNewChunk || lastAudioEndTimecode >= videoStartTimecode))
			{
				doPackageChunk = true;
				if (type == 8)
					result.addToPending = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video-only case: a qualifying key frame packages the chunk at once and is held. The
			// flush then applies the deferred end at its timecode and lets it open the new chunk.
			if (holder.isKey())
			{
				boolean forceNewChunk = false;
				
				MediaCodecInfoVideo tempVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo(); 
				if (tempVideoCodecInfo != null)
				{
					if (videoCodecInfo != null)
					{
						// force a new chunk on new video codec info for the next keyframe
						if (!videoCodecInfo.equals(tempVideoCodecInfo))
							forceNewChunk = true;
					}
					if (videoCodecInfo == null)
						videoCodecInfo = tempVideoCodecInfo;
				}

				if (resetPending)
				{
					forceNewChunk = true;
					resetPending = false;
				}
				
				keyFrameCount++;

				if (chunkAnchorTimecode < 0)
				{
					chunkAnchorTimecode = timecodeNow;

					// chunk boundary is the next multiple of the target duration
					long timecodeLimitOffset = timecodeNow / chunkDurationTarget + 1;
					chunkTimecodeLimit = chunkDurationTarget * timecodeLimitOffset;
				}
	
				if (forceNewChunk
						|| keyFrameCount > maxChunkKeyCount
						|| timecode < chunkStartTimecode // sanity check
						|| timecodeNow >= chunkTimecodeLimit)
				{
					// save start time for a video only stream
					videoStartTimecode = timecode;
					
					chunkHasKeyFrame = true;
					doPackageChunk = true;

					result.addToPending = true;
				}
			}
		}
		else
		{
			// No valid video: a cut is made on duration. The holder that reaches the target is
			// still written to the current chunk. Example: start 0 and a group ending at 10020 ms
			// stays in this chunk, and the next holder opens a new one.
			boolean forceNewChunk = false;
			if (resetPending)
			{
				forceNewChunk = true;
				resetPending = false;
			}

			if (   forceNewChunk
				|| pendingHoldersSize > maxSaveHolderSize // too many saved packets
				|| endTimecode < chunkStartTimecode   // sanity check
				|| endTimecode - chunkStartTimecode >= chunkDurationTarget
				)
			{
				doPackageChunk = true;
			}
		}

		// if a new chunk is required then we don't add the holder to this chunk file
		if (!result.addToPending)
		{
			// Holders that are not held are written; the chunk is opened lazily with the saved
			// start timecodes.
			if (!chunkOpen)
			{
				// initialize the new chunk
				startChunk(chunkStartTimecode, chunkStartTimecode90);
				chunkOpen = true;
			}
			
			// get the first available codec info
			if (holder.getType() == 8)
			{
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			// set the audio codec info if it's non-null
			if (audioCodecInfo != null && !audioCodecInfoWritten)
			{
				// The writer receives each codec info at most once per chunk, and only once that
				// info is known.
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoWritten = true;
			}

			if (videoCodecInfo != null && !videoCodecInfoWritten)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoWritten = true;
			}

			// A holder on a track the writer does not packetize is consumed without being written,
			// and it still affects the chunk state above.
			boolean isTrackEnabled = true;
			
			switch (holder.getType())
			{
			case 9:
	    		if (!chunkWriter.isPacketizeVideo())
	    			isTrackEnabled = false;
				break;
			case 8:
	    		if (!chunkWriter.isPacketizeAudio())
	    			isTrackEnabled = false;
				break;
			case 18:
	    		if (!chunkWriter.isPacketizeData())
	    			isTrackEnabled = false;
				break;
			}
			
			if (isTrackEnabled)
				addHolderToChunk(holder);
		}
		
		// if there is a chunk to save then flush the pending packets
		if (doPackageChunk)
		{
			// end the chunk when the next packet arrives
			if (chunkOpen)
			{
				// Packaging defers endChunk to the next holder, and flushPending reruns the held
				// holders; this is how a held key frame becomes the first holder of the next
				// chunk. If no chunk is open, only the flush happens.
				chunkEndPending = true;
				chunkOpen = false;
			}
			
			result.flushPending = true;
		}
		
		return result;
	}
	
	private final void startChunk(long timecode, long timecode90)
	{
		// Announced codec ids are preferred over detected ones. The latest decoded codec infos go
		// to the writer along with the mode and start timecodes.
		int audioCodec = (audioCodecId != -1)?audioCodecId:detectedAudioCodecId;
		int videoCodec = (videoCodecId != -1)?videoCodecId:detectedVideoCodecId;
    	chunkWriter.startChunk(chunkMode, videoCodec, packetVideoCodecInfo, audioCodec, packetAudioCodecInfo, timecode, timecode90);
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	private final void addHolderToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Read each time an audio holder is added to the group; a value of 1 or less hands each audio
	 * holder on alone.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Measured in stream milliseconds between the first held audio or video holder and the current
	 * one, not in wall-clock time.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Used both as the key-frame boundary spacing and as the span limit for streams without video.
	 * It divides the key-frame time, so it must be positive.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before any packet reaches handleHolder.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Compared with the held count only when a holder arrives through handleHolder; during a flush
	 * the count passed is 0.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * A chunk is cut once its key frame count goes past this value.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}
	
	/**
	 * Read on each handlePacket call, so a change takes effect with the next packet.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Changes whether the composition offset is added before the next boundary test.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Only consulted when codec waiting times out.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
}
