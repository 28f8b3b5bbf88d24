/*
 * Groups a live stream's audio (type 8), video (type 9) and data (type 18) packets into chunks and
 * hands them to an ILiveStreamPacketizerChunkWriter. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter first. It then reads codec configuration into codec info, drops packets
 * whose timecode runs backwards, refines audio timecodes on a 90 kHz scale from MP3/AAC sample
 * counts, and wraps each packet in a LiveStreamPacketizerPacketHolder. handleHolder passes each
 * holder to handleHolderInternal, which either adds it to the open chunk or saves it until the
 * codecs are known or a chunk boundary is settled; saved holders are replayed on each flush.
 * setChunkWriter must be called before packets arrive, because codec checks and all chunk output
 * go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream modes passed to the chunk writer on startChunk; streamMode switches to
	 * STREAMMODE_AUDIO when the codec lock finds no video codec or the writer does not packetize
	 * video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;
	
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * When true, the next video key frame counts as a codec change and forces a chunk break; in
	 * the audio-only branch it closes the chunk directly.
	 */
	protected boolean didStreamReset = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; a codec config packet seen
	 * meanwhile is kept in saveVideoCodecConfig.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type, -1 meaning none yet; a packet with a smaller
	 * timecode than its type's value is dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	
	/**
	 * Last decoded AAC configuration; AAC timecode refinement only runs once it is set, using its
	 * sample rate and per-frame sample count.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * Running AAC position counted in samples, not milliseconds, at lastAACSampleRate.
	 */
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	
	protected int lastMP3SampleRate = -1;
	/**
	 * Running MP3 position counted in samples at lastMP3SampleRate.
	 */
	protected long lastMP3Timecode = -1;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Reusable header buffers for the MP3 timecode step, allocated on the first MP3 packet that
	 * reaches it.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Group holder being filled while audioGroupCount is above 1; null between groups.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	/**
	 * Codec ids read from the publishing stream, -1 until known; both are read only until
	 * codecIsLocked becomes true.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * Once true, holders are no longer all saved while waiting for codecs; codecLockStartTimecode
	 * is the timecode of the first holder seen during the wait.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;

	protected int streamMode = 1;
	/**
	 * Holders deferred by handleHolderInternal, replayed in arrival order whenever a flush is
	 * requested.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Number of audio holders merged into one group holder; 0 or 1 sends each audio holder alone.
	 */
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds of stream timecode to wait for both codec ids before locking anyway.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds; video chunks break on key frames at the next multiple of this
	 * value, and audio-only chunks break once they span it.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Saved-holder count above which the codec wait ends or a pending chunk close is forced.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A key frame beyond this many in one chunk forces a chunk break.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, key-frame boundaries use decode timecode plus the video composition offset
	 * instead of decode timecode alone.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Sorting window in milliseconds; zero or less passes packets straight through unsorted.
	 */
	protected int packetSortTime = 0;
	protected boolean enableDataEvents = true;

	/**
	 * Codec info recorded for the current chunk and whether it has been given to the writer; each
	 * is sent at most once per chunk.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	
	/**
	 * Per-chunk boundary state, all cleared when a pending chunk end is sent.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected boolean isChunkOpen = false;
	/**
	 * Set when a chunk closes; endChunk is then called by the next holder that passes the codec
	 * checks, not immediately.
	 */
	protected boolean sendEndChunk = false;
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	
	/**
	 * Latest video codec config seen before the first key frame; emitted just ahead of that key
	 * frame.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Consecutive backward-timecode counts per type, which trigger a stream reset past 10, plus
	 * flags that limit the warning to once per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	
	/**
	 * Most recently parsed codec info, attached to every later holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Resets timecode tracking for a new publish and logs it with the stream's context.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(106 + 120, "")+getContextStr(stream)+"");
	}

	/**
	 * Same reset as startStream without logging; also triggered internally after too many backward
	 * timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}

	
	/**
	 * Clears only per-stream timecode and key-frame state; codec ids, the codec lock, chunk state
	 * and savedHolders are kept. Replacing the sorter means packets buffered in the old one are no
	 * longer delivered.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Concatenates application name, application instance name and stream name for log lines.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	/**
	 * Without sorting each packet is handled at once; otherwise it is added with the current
	 * wall-clock time, and whatever the sorter releases for that time and window (possibly
	 * nothing) is handled in the returned order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long pStartTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, pStartTime);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(pStartTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}

	/**
	 * Forwards a packet the sorter released, or an unsorted one, to the three-argument
	 * handlePacket.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}
	
	/**
	 * Each rejection breaks out of the labelled try, so the backward-timecode check after it still
	 * runs for every packet, including dropped ones and ones that threw.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isSorted)
	{
		// packet types: 8 = audio, 9 = video, 18 = data
		processPacket:
		try
		{
			long packetTimecode = packet.getAbsTimecode();
			int packetType = packet.getType();

			int packetSize = packet.getSize();
			// Empty packets are dropped before any state changes.
			if (packetSize <= 0)
				break processPacket;

			boolean isKeyFrame = false;
			boolean isCodecConfig = false;
			boolean m_packetOK = true;

			
			// Codec ids come from the stream's publish info, not from the packets, and stay fixed
			// once found.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int tmpCodecId = stream.getPublishVideoCodecId();
					if (tmpCodecId != -1)
					{
						videoCodec = tmpCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.startsWith(43 * 45, "")+getContextStr(stream)+FileChunk.startsWith(348 / 87, "")+FLVUtils.videoCodecToString(tmpCodecId)+Base64.regionMatches("", 120 - 1)+isValidVideoCodec(tmpCodecId));
					}
				}
				if (audioCodec == -1)
				{
					int tmpCodecId = stream.getPublishAudioCodecId();
					if (tmpCodecId != -1)
					{
						audioCodec = tmpCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 49 * 47)+getContextStr(stream)+Base64.regionMatches("", -11 - -54)+FLVUtils.audioCodecToString(tmpCodecId)+Base64.regionMatches("", 1589 / 249)+isValidAudioCodec(tmpCodecId));
					}
				}
			}

			int codec = -1;
			int holderCodec = -1;
			
			// process audio/video packets
			if (packetType == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				// The codec id is read from the packet's first byte; an id the writer rejects
				// drops the packet before waitForKeyFrame or codec info is touched.
				codec = FLVUtils.getVideoCodec(packet.getFirstByte());
				holderCodec = codec;
				if (!isValidVideoCodec(codec))
					break processPacket;

				if (isCodecConfig)
				{
					H264CodecConfigInfo h264CodecConfigInfo = null;
					
					switch (codec)
					{
						case 7:
							// Codec 7 is parsed as an AVCC record starting at byte 5, so more than
							// 5 bytes are required; for a 45-byte packet the 40 bytes after the
							// header become the stored config. A failed decode leaves the previous
							// codecInfoVideo in place.
							h264CodecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (h264CodecConfigInfo != null)
							{
								byte [] avcc = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, avcc, 0, avcc.length);

								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(codec);
								codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
								codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
								codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
								codecInfoVideo.setCodecConfig(avcc);
							}
							
							break;
						
						case 8:
							// The WebM track result replaces codecInfoVideo directly, even when it
							// is null.
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packet.getData(), 5, packet.getData().length-5);
							break;
					}
				}

				// Only a key frame ends the wait; every earlier video packet is dropped, keeping
				// just the latest codec config packet.
				if (this.waitForKeyFrame)
				{
					if (isKeyFrame)
					{
						this.waitForKeyFrame = false;
					}
					else
					{
						m_packetOK = false;
						if (isCodecConfig)
						{
							saveVideoCodecConfig = packet;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				// Audio codec id comes from the first byte; invalid ids drop the packet.
				codec =  FLVUtils.getAudioCodec(packet.getFirstByte());
				holderCodec = codec;
				if (!isValidAudioCodec(codec))
					break processPacket;
				
				if (isCodecConfig)
				{
					switch (codec)
					{
						case 10:
							// Codec 10 is decoded from byte 2 onward; at least 4 bytes are
							// required, and a 4-byte packet yields a 2-byte stored config.
							aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacFrame != null)
							{
								byte [] aacConfig = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, aacConfig, 0, aacConfig.length);
								
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(codec);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(aacConfig);
							}
							break;

						case 9:
							// The WebM audio track result replaces codecInfoAudio directly, even
							// when null.
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(packet.getData(), 2, packet.getData().length-2);
							break;
					}
				}
				
				// For codec 2 without codec info yet, the 4 bytes after the first are parsed as an
				// MP3 frame header into local buffers, separate from the fields used by the
				// timecode step.
				if (codec == 2)
				{
					if (codecInfoAudio==null && packet.getSize() >= 5)
					{
						byte [] mp3HeaderBuf = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
						
						// A zero result means no frame sync, so no codec info is built and the
						// next packet tries again.
						int h = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
						if (h != 0)
						{
							MP3BufferedDecoder.decodeHeader(h, 0, mp3HeaderData); 
							
							int channels = 2;
							// Header mode 3 maps to one channel; every other mode is treated as
							// two channels.
							switch (mp3HeaderData.h_mode)
							{
								case 0:  
									channels = 2;
									break;
								case 1:			
									channels = 2;
									break;
								case 2:   
									channels = 2;
									break;
								case 3:  
									channels = 1;
									break;
								
							}
							
							// get codec info
					        codecInfoAudio = new MediaCodecInfoAudio();
					        codecInfoAudio.setCodecId(codec);
					        codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					        codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					        codecInfoAudio.setAudioChannels(channels);
					        codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
				else if (codec == 1)
				{
					if (codecInfoAudio==null && packet.getSize() >= 9)
					{
						// Codec 1 is parsed as an AC-3 frame starting at byte 1, only while no
						// codec info exists and the packet has at least 9 bytes.
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
						if (ac3Frame != null)
						{
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(codec);
							codecInfoAudio.setAudioObjectType(0);
							codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
							codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
						}
					}
				}
			}
			else if (packetType == 18)
			{
			}
			else
			{
				// Packet types other than 8, 9 and 18 are dropped.
				m_packetOK = false;
			}
			
			if (!m_packetOK)
				break processPacket;

			if (packetType == 9)
			{
				// A video timecode lower than the last one drops the packet and adds to the
				// backward count; an in-order packet resets the count, so only consecutive
				// backward packets count toward a reset.
				if (lastVideoTimecode >= 0 && packetTimecode < lastVideoTimecode)
				{
					if (lastAdjVideoTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 39 + 124)+getContextStr(stream)+FileChunk.startsWith(43 - 1, "")+packetTimecode+""+lastVideoTimecode);
						lastAdjVideoTimecodeWarning = false;
					}
					lastAdjVideoTimecodeBackwardsCount++;
					break processPacket;
				}

				lastVideoTimecode = packetTimecode;
				lastAdjVideoTimecodeBackwardsCount = 0;

				if (!m_packetOK)
					break processPacket;
				
				// The config held back while waiting is sent first, marked as codec config, at the
				// key frame's timecode with the key frame's codec id.
				if (this.saveVideoCodecConfig != null)
				{
					LiveStreamPacketizerPacketHolder saveCodecConfigHolder = new LiveStreamPacketizerPacketHolder(this.saveVideoCodecConfig, 9, holderCodec, true, packetTimecode, packetTimecode*90);
					this.saveVideoCodecConfig = null;
					handleHolder(saveCodecConfigHolder);
				}
				
				// The 90 kHz timecode is the millisecond timecode times 90, so 1000 ms becomes
				// 90000.
				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, holderCodec, isCodecConfig, packetTimecode, packetTimecode*90);
				holder.setKey(isKeyFrame);
				holder.setCodecInfo(codecInfoVideo);
				handleHolder(holder);
				
			}
			else if (packetType == 8)
			{
				// Same backward-timecode rule as video, tracked separately for audio.
				if (lastAudioTimecode >= 0 && packetTimecode < lastAudioTimecode)
				{
					if (lastAdjAudioTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 40 - 11)+getContextStr(stream)+Base64.regionMatches("", 37 * 23)+packetTimecode+""+lastAudioTimecode);
						lastAdjAudioTimecodeWarning = false;
					}
					lastAdjAudioTimecodeBackwardsCount++;
					break processPacket;
				}

				lastAudioTimecode = packetTimecode;
				lastAdjAudioTimecodeBackwardsCount = 0;
				
				// 90kHz timecode, refined from MP3/AAC sample counts when the stream is continuous
				long packetTimecode90 = packetTimecode * 90;
				
				// While the MP3 sample rate is unchanged, the expected position is the last
				// position plus one frame of samples; at 44100 Hz and 1152 samples, 1000 ms gives
				// 44100 samples, then a packet at 1026 ms expects 45252 samples, which round back
				// to 1026 ms (delta 0), so the 90 kHz timecode becomes 92351 instead of 92340.
				if (packetSize >= 5 && codec == 2)
				{
					if (mp3HeaderBuf == null)
					{
						mp3HeaderBuf = new byte[4];
						mp3HeaderData = new MP3HeaderData();
					}
					System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
					
					int h = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
					if (h != 0)
					{
						MP3BufferedDecoder.decodeHeader(h, 0, mp3HeaderData); 
						int lastMP3FrameSize = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
						int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
						if (lastMP3SampleRate != -1 && lastMP3SampleRate == frequency)
						{
							long expectedTimecodeMS = lastMP3Timecode + lastMP3FrameSize;
							long correctedTimecode = Math.round((expectedTimecodeMS*1000.0)/lastMP3SampleRate); 
							int timecodeDelta = (int)Math.abs(correctedTimecode - packetTimecode);

							
							if (this.debugMP3Timecodes)
								System.out.println(FileChunk.startsWith(-22 - 39, "")+timecodeDelta+FileChunk.startsWith(889 / 194, "")+correctedTimecode+""+packetTimecode+""+lastMP3SampleRate);
							
							// Within 1 ms the sample-exact 90 kHz value is used; a larger gap
							// re-bases the sample position on the packet's own timecode and keeps
							// its millisecond-based 90 kHz value.
							if (timecodeDelta <= 1)
							{
								packetTimecode90 = Math.round(((double)(expectedTimecodeMS*90000L)/lastMP3SampleRate)); 
								lastMP3Timecode = expectedTimecodeMS;
							}
							else
							{
								lastMP3Timecode = Math.round(((packetTimecode*lastMP3SampleRate)/1000.0));
								if (this.debugMP3Timecodes)
									System.out.println(Base64.regionMatches("", 13 * 31)+lastMP3Timecode);
							}
						}
						else
						{
							// On the first MP3 packet or a sample rate change, the position
							// restarts from the packet timecode without refining this packet.
							this.lastMP3SampleRate = frequency;
							lastMP3Timecode = Math.round(((packetTimecode*lastMP3SampleRate)/1000.0));
						}
					}
				}
				else if (!isCodecConfig && codec == 10 && aacFrame != null)
				{
					if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
					{
						long expectedTimecodeMS = lastAACTimecode + aacFrame.getSampleCount();
						long correctedTimecode = Math.round((expectedTimecodeMS*1000.0)/lastAACSampleRate); 
						int timecodeDelta = (int)Math.abs(correctedTimecode - packetTimecode);

						
						if (this.debugAACTimecodes) 
							System.out.println(Base64.regionMatches("", 14 + 78)+timecodeDelta+Base64.regionMatches("", 23 * 55)+correctedTimecode+""+packetTimecode+""+lastAACSampleRate);
						
						if (timecodeDelta <= 1)
						{
							packetTimecode90 = Math.round(((double)(expectedTimecodeMS*90000L)/lastAACSampleRate)); 
							lastAACTimecode = expectedTimecodeMS;
						}
						else
						{
							lastAACTimecode = Math.round(((packetTimecode*lastAACSampleRate)/1000.0));
							if (this.debugAACTimecodes)
								System.out.println(FileChunk.startsWith(-35 - -51, "")+lastAACTimecode);
						}
					}
					else
					{
						lastAACSampleRate = aacFrame.getSampleRate();
						lastAACTimecode = Math.round(((packetTimecode*lastAACSampleRate)/1000.0));
					}
				}
	
				if (!m_packetOK)
					break processPacket;
	
				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, holderCodec, isCodecConfig, packetTimecode, packetTimecode90);
				holder.setCodecInfo(codecInfoAudio);
				// With grouping on, the group holder takes the first member's timecodes and codec
				// info and is emitted once it holds audioGroupCount holders; with a count of 3,
				// the first two packets produce no output and the third emits all three.
				if (audioGroupCount > 1)
				{
					if (audioGroupPacket == null)
					{
						audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, holderCodec, false, packetTimecode, packetTimecode90);
						audioGroupPacket.setCodecInfo(codecInfoAudio);
					}
					audioGroupPacket.addHolder(holder);
					if (audioGroupPacket.getPacketCount() >= audioGroupCount)
					{
						handleHolder(audioGroupPacket);
						audioGroupPacket = null;
					}
				}
				else
					handleHolder(holder);
			}
			else if (packetType == 18)
			{
				// Backward data timecodes are dropped silently and do not count toward a stream
				// reset.
				if (lastDataTimecode >= 0 && packetTimecode < lastDataTimecode)
				{
					break processPacket;
				}

				lastDataTimecode = packetTimecode;

				if (!m_packetOK)
					break processPacket;
	
				// Data holders carry codec -1; their key and codec-config flags are always false
				// because no parsing sets them for type 18.
				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecConfig, packetTimecode, packetTimecode*90);
				holder.setKey(isKeyFrame);
				handleHolder(holder);
			}
		}
		catch(Exception e)
		{
			// Any exception while parsing loses only the current packet; the backward check below
			// still runs.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 9 + 79)+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive backward packets of either type (the 11th) logs a warning and
		// resets the stream, which waits for a new video key frame.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.startsWith(68 + 66, "")+getContextStr(stream)+FileChunk.startsWith(102 - 67, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+FileChunk.startsWith(3 * 51, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * saveHolder asks the caller to keep the holder in savedHolders; flushSaved asks it to replay
	 * every saved holder.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSaved = false;
	}
	
	/**
	 * A holder to save is appended before any flush, so a holder that triggers a flush is replayed
	 * in the same call; replayed holders still marked for saving form the new saved list, and
	 * flush requests raised during the replay are not acted on.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder holder)
	{
		// handle holder and possibly save for later
		try
		{
			HandlerHolderResult handleHolderResult = handleHolderInternal(holder, false, savedHolders.size());
			if (handleHolderResult.saveHolder)
				savedHolders.add(holder);
			
			if (handleHolderResult.flushSaved)
			{
				 // rehandle saved packets, keeping those that must be saved again
				List<LiveStreamPacketizerPacketHolder> tempSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				for(LiveStreamPacketizerPacketHolder savedHolder : savedHolders)
				{
					// Passing 0 as the saved count keeps the overflow limits from firing during
					// replay.
					handleHolderResult = handleHolderInternal(savedHolder, true, 0);
					if (handleHolderResult.saveHolder)
						tempSavedHolders.add(savedHolder);
				}
				savedHolders.clear();
				savedHolders = tempSavedHolders;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(-26 - 52, "")+e.toString());
			e.printStackTrace();
		}
	}

	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean flushSaved, int savedHolderListSize)
	{
		HandlerHolderResult handleHolderResult = new HandlerHolderResult();
		// hdPTS drives key-frame boundaries, while timecode drives chunk start, end and ordering
		// checks.
		long hdPTS = holder.getTimecode();
		long timecode = holder.getTimecode();
		int packetType = holder.getType();
		long videoTimecodeOffset = 0;
		if (packetType == 9 && holder.getPacket()!= null)
		{
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			hdPTS += videoTimecodeOffset;
		// End time of the holder, used for the audio-side close checks.
		long durationTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();
		
		boolean doCloseChunk = false;

		//  wait for codecs
		if (!this.codecIsLocked)
		{
			if (this.codecLockStartTimecode == -1)
				this.codecLockStartTimecode = timecode;
			
			boolean savePacket = false;
			if (this.videoCodec!=-1 && this.audioCodec!=-1)
			{
				this.codecIsLocked = true;
				handleHolderResult.saveHolder = true;
				handleHolderResult.flushSaved = true;
				savePacket = true;
			}
			else if (savedHolderListSize > this.maxSaveHolderSize || timecode - this.codecLockStartTimecode > this.waitForCodecTime)
			{
				this.codecIsLocked = true;
				handleHolderResult.saveHolder = true;
				handleHolderResult.flushSaved = true;
				savePacket = true;
			}
			else if (savedHolderListSize <= this.maxSaveHolderSize)
			{
				handleHolderResult.saveHolder = true;
				savePacket = true;
			}
			
			if(savePacket)
			{
				if (this.codecIsLocked)
				{
					// The writer must be set here; with no video codec or no video packetizing,
					// later video holders are dropped.
					if (this.videoCodec == -1 || !chunkWriter.isPacketizeVideo())
						streamMode = STREAMMODE_AUDIO;
				}
				return handleHolderResult;
			}
		}
		
		// check valid codec
		if (packetType == 8)
		{
			if (!isValidAudioCodec(codec))
				return handleHolderResult;
		}
		else if (packetType == 9)
		{
			if (!(isValidVideoCodec(codec) && streamMode!=STREAMMODE_AUDIO))
				return handleHolderResult;
		}
		
		// The previous chunk ends at this holder's timecode, and its boundary and codec state is
		// cleared so this holder can start the next chunk.
		if (this.sendEndChunk)
		{
			endChunk(timecode);
			
			this.chunkLastAudioTimecode = -1;
			this.chunkHitEndKeyTimecode = -1;
			this.chunkStartTimecode = -1;
			this.chunkStartKeyTimecode = -1;	
			this.chunkStopKeyTimecode = -1;
			this.chunkHitEndKey = false;
			this.chunkCodecInfoAudio = null;
			this.chunkCodecInfoAudioSent = false;
			this.chunkCodecInfoVideo = null;
			this.chunkCodecInfoVideoSent = false;
			this.chunkKeyCount = 0;

			sendEndChunk = false;
		}
		
		if (this.chunkStartTimecode == -1)
		{
			this.chunkStartTimecode = timecode;
		}
		
		doCloseChunk = false;
		
		// both audio and video codecs are valid
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean isKey = false;
			if (packetType == 9)
			{
				// After the end key is found, all video is saved for the next chunk; isKey marks a
				// second key frame, which forces the close.
				if (chunkHitEndKey)
				{
					handleHolderResult.saveHolder = true;
					isKey = holder.isKey();
				}
				else if (holder.isKey())
				{
					// check codec change
					boolean codecsChanged = false;
					// The first video codec info in a chunk is kept; a later key frame with
					// different info is a codec change.
					MediaCodecInfoVideo mciv = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (mciv != null)
					{
						if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(mciv))
							codecsChanged = true;
						
						if (this.chunkCodecInfoVideo == null)
							this.chunkCodecInfoVideo = mciv;
					}

					if (this.didStreamReset)
					{
						codecsChanged = true;
						this.didStreamReset = false;
					}
					
					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = hdPTS;
						// The stop point is the next multiple of the target after the first key
						// frame; with a 10000 ms target and hdPTS 23500 the chunk breaks at the
						// first key frame at or after 30000.
						chunkStopKeyTimecode = ((hdPTS/chunkDurationTarget)+1)*chunkDurationTarget;
					}
					
					// A break is triggered by a codec change, too many key frames, a timecode
					// earlier than the chunk start, or reaching the stop point.
					if (	codecsChanged ||
							chunkKeyCount > maxChunkKeyCount ||
							timecode < this.chunkStartTimecode ||
							hdPTS >= this.chunkStopKeyTimecode
						)
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						handleHolderResult.saveHolder = true;
					}
					
				}
			}
			else if (packetType == 8)
			{
				if (this.chunkCodecInfoAudio == null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				// Tracks how far audio has reached so the close can wait until it covers the end
				// key frame's timecode.
				chunkLastAudioTimecode = durationTimecode;
			}
			
			if (chunkHitEndKey)
			{
				// The close happens when saved holders overflow, a further key frame arrives, or
				// audio has reached the end key's timecode; audio that triggers the close is saved
				// so it starts the next chunk.
				if (	
						savedHolderListSize > maxSaveHolderSize ||
						isKey ||
						chunkLastAudioTimecode >= chunkHitEndKeyTimecode
					)
				{
					doCloseChunk = true;
					if (packetType == 8)
						handleHolderResult.saveHolder = true;
				}
			}
			
		}
		else if (isValidVideoCodec(videoCodec))
		{
			if (holder.isKey())
			{
				// check codec change
				boolean codecsChanged = false;
				MediaCodecInfoVideo mciv = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (mciv != null)
				{
					if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(mciv))
						codecsChanged = true;
					
					if (this.chunkCodecInfoVideo == null)
						this.chunkCodecInfoVideo = mciv;
				}

				if (this.didStreamReset)
				{
					codecsChanged = true;
					this.didStreamReset = false;
				}
				
				chunkKeyCount++;
				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = hdPTS;
					chunkStopKeyTimecode = ((hdPTS/chunkDurationTarget)+1)*chunkDurationTarget;
				}
				
				if (	codecsChanged ||
						chunkKeyCount > maxChunkKeyCount ||
						timecode < chunkStartTimecode ||
						hdPTS >= chunkStopKeyTimecode
					)
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					doCloseChunk = true;
					handleHolderResult.saveHolder = true;
				}
			}
		}
		else
		{
			// no valid video codec: close the chunk on reset, saved holder overflow or chunk duration
			if (this.didStreamReset)
			{
				doCloseChunk = true;
				this.didStreamReset = false;
			}
			
			// Audio-only chunks close once a holder ends at least one target duration after the
			// chunk start, or ends before it; that holder is not saved, so it is the last one in
			// the closing chunk.
			if (
					(	
							savedHolderListSize > this.maxSaveHolderSize ||
							durationTimecode < this.chunkStartTimecode ||
							(durationTimecode - this.chunkStartTimecode >= this.chunkDurationTarget)
					)
				)
			{
				doCloseChunk = true;
			}
		}
		
		// Unsaved holders go into the current chunk, which is opened first if needed using
		// chunkStartTimecode.
		if (!handleHolderResult.saveHolder)
		{
			// start chunk if none is open
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}
			
			if (holder.getType() == 8 && this.chunkCodecInfoAudio == null)
			{
				this.chunkCodecInfoAudio =  (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			// send codec info to the chunk writer
			if (this.chunkCodecInfoAudio != null && !this.chunkCodecInfoAudioSent)
			{ 
				chunkWriter.setCodecInfoAudio(this.chunkCodecInfoAudio);
				this.chunkCodecInfoAudioSent = true;
			}

			if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(this.chunkCodecInfoVideo);
				this.chunkCodecInfoVideoSent = true;
			}
			
			boolean doAddChunkPacket = true;
			
			// A type the writer does not packetize is consumed without being added; it is not
			// saved either.
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						doAddChunkPacket = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						doAddChunkPacket = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						doAddChunkPacket = false;
					break;
			}
			if (doAddChunkPacket)
				addToChunk(holder);
		}
		
		// Closing only marks the end as pending and requests a flush; the replayed saved holders
		// then trigger endChunk, clear the boundary state and open the next chunk starting with
		// the saved key frame.
		if (doCloseChunk)
		{
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			
			handleHolderResult.flushSaved = true;
		}
		
		return handleHolderResult;
	}
	
	protected void startChunk(long startTimecode)
	{
		// Passes the current stream mode and codec ids along with the chunk start timecode.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, startTimecode);
	}

	protected void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 0 or 1 disable audio grouping.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Must be positive, because the key-frame stop point divides by it.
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
	 * Required before any packet is handled; codec validity, packetize flags and all chunk output
	 * go through this writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Checked on every handlePacket call, so a change applies to the next packet.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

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

	/**
	 * The writer's accepted codec set decides which audio packets survive; rejected ones are
	 * dropped in both handlePacket and handleHolderInternal.
	 */
	protected boolean isValidAudioCodec(int codecId)
	{
		return chunkWriter.isValidAudioCodec(codecId);
	}
	
	protected boolean isValidVideoCodec(int codecId)
	{
		return chunkWriter.isValidVideoCodec(codecId);
	}
	

}
