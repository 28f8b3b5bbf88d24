/*
 * Turns a live stream's FLV-style audio, video and data packets into Smooth Streaming fragments
 * for the packetizer given to init. Packets enter through handlePacket, may pass through a
 * reordering sorter, and reach handlePacketSorted. That method records codec settings from config
 * packets, drops packets whose timestamps go backwards, and appends frames, optionally
 * PlayReady-encrypted, to one pending audio and one pending video fragment. When a break condition
 * is met the pending fragment is closed and queued; once more than readAheadSize fragments are
 * queued, the oldest gets an MP4 moof/mdat header that is handed back to the packetizer. init must
 * come before startStream, because resetting the pending state calls the packetizer. Timed
 * data-track fragments follow the same queue-and-header path.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{		
	/**
	 * Split parts of the AVC decoder configuration. This is required before any video frame is
	 * accepted and is also used when NAL units are rewritten for major version 1 output.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC configuration. It supplies the frame size for the video media info and the NAL
	 * length-prefix size used to rewrite frames.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Used only as a fallback divisor when two audio packets share a timestamp, for example 48000
	 * / 1024 = 46 added to the accumulated duration.
	 */
	protected int audioSamplesPerFrame = 1024;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * The fragment currently collecting frames. Closed fragments move into the list below and wait
	 * there until enough later fragments exist to give them read-ahead times.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
		
	/**
	 * While true, video frames are dropped until the first key frame (frame type 1), so every
	 * video fragment begins on a key frame.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timestamps in ticks, -1 before the first accepted packet. A packet earlier
	 * than these is dropped and counted as backwards.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Set by the first non-config H.264 packet. When audio alignment is on, audio then breaks on
	 * video key frames instead of on its own target duration.
	 */
	protected boolean videoExists = false;
	/**
	 * Raised by each video key frame and cleared when an audio fragment closes, so aligned audio
	 * breaks at most once per key frame seen.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Counts consecutive video key-frame breaks skipped for the minimum duration rule. It is reset
	 * whenever a video fragment actually closes.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Holds the first three video fragment durations. Because the check compares the counter for
	 * equality with the length, the summary is logged once, when the third fragment closes after a
	 * pending-state reset.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Holds packets back for up to the packetizer's sort time so they can be released in timestamp
	 * order.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Packet timecode, in raw packet units and not ticks, of the last data-track callback. It is
	 * -1 before the first callback.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	/**
	 * Stores the owning packetizer. Every other method reads its settings and calls back into it,
	 * so this must run first.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Clears all fragment state, including the packetizer's own audio and video fragments, then
	 * logs the start with the packetizer's context string.
	 */
	public void startStream(IMediaStream stream)
	{ 
		resetPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.startsWith(-16 - 49, "")+smoothStreamingPacketizer.getContextStr()+"");
	}
	
	
	/**
	 * A lighter reset than resetPendingState. It forgets timestamp history and starts a new
	 * sorter, but keeps pending and queued fragments, codec info and the key-frame wait. Packets
	 * still held in the replaced sorter are no longer delivered.
	 */
	public void resetStream(IMediaStream stream)
	{ 
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Full reset back to the state before the first packet. The codec configuration and media info
	 * are kept, so a restarted stream can reuse earlier config packets.
	 */
	private final void resetPendingState()
	{ 
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Computes a fragment duration from its frame timestamps when start-to-next subtraction went
	 * negative. It sums the gaps between consecutive frames, substitutes the previous non-negative
	 * gap for any backwards one, and adds the gap to nextTimecode. For example, frames 0, 400,
	 * 300, 800 with next 1200 give 400 + 400 + 500 + 400 = 1700. A fragment with no frames gives
	 * 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long nextTimecode)
	{
		long duration = 0;
		long lastTime = -1;
		long lastDiff = 0;
		long curTime = 0;
		for(IMP4MediaPacket mediaPacket : pendingFragment.frames)
		{
			curTime = mediaPacket.getTimecode();
			// The first frame only seeds lastTime, so a single-frame fragment contributes only its
			// gap to nextTimecode.
			if (lastTime >= 0)
			{
				long diff = curTime - lastTime;
				if (diff < 0)
					diff = lastDiff;
				else
					lastDiff = diff;
				
				duration += diff;
			}
			lastTime = curTime;
		}
		if (lastTime >= 0)
		{
			long diff = nextTimecode - lastTime;
			if (diff < 0)
				diff = lastDiff;
			
			duration += diff;
		}
		return duration;
	}
	
	/**
	 * With a sort time of zero or less, packets are processed at once. Otherwise each packet is
	 * buffered and every packet the sorter releases is processed with the current pts, not with
	 * its own.
	 */
	public void handlePacket(long pts, IMediaStream stream, AMFPacket dataPacket)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
			handlePacketSorted(pts, stream, dataPacket);
		else
		{
			packetSorter.addPacket(dataPacket, pts);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(pts, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size()>0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(pts, stream, sortedPacket);
			}
		}
	}
	
	public void handlePacketSorted(long pts, IMediaStream stream, AMFPacket dataPacket)
	{
		int pktType = dataPacket.getType();
		int pktSize = dataPacket.getSize();
		long pktTimecode = dataPacket.getAbsTimecode();
		// Timecodes are multiplied by 10000 into the tick units used for all fragment times.
		// Duration settings are scaled the same way before they are compared, so 2000 becomes
		// 20,000,000.
		long pktTimestamp = pktTimecode * 10000L;
		
		packetProcessing:
		try
		{
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// Runs the data-track callback for the first packet and then whenever the timecode
				// has advanced by at least dataEventFrequency. For example, with frequency 1000
				// and a first packet at 500, the next callback runs at 1500 or later, on any
				// packet type.
				if (lastLiveDataRequestTimecode == -1 || pktTimecode >= lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency)
				{
					performDataTrackCallbacks(pktTimecode);		
					lastLiveDataRequestTimecode = pktTimecode;
				}
			}
			
			if (pktType == 0x08)
			{
				if (pktSize >= 2)
				{
					int soundInfo = 0;
					int soundFormat = -1;
	
					byte[] dataBytes = dataPacket.getData();
					// The first byte carries the FLV sound format; for AAC the second byte says
					// whether this is codec config (0) or raw audio (1).
					soundInfo = dataBytes[0] & 0xFF;
					int aacPacketType = dataBytes[1] & 0xFF;
					soundFormat = FLVUtils.getAudioCodec(soundInfo);
					
					// 10 = AAC, 2 = MP3
					if (soundFormat == 10 || soundFormat == 2)
					{
						// AAC packets with a type other than 0 or 1 fall through here and are
						// ignored.
						if (soundFormat == 10 && aacPacketType != 1)
						{
							if (aacPacketType == 0) // AAC codec config
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(dataBytes, 2);
								if (aacFrame != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
									mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									// The packet size set here is two bytes per channel, matching
									// the 16 bits per sample set just above.
									mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
								}
								
								mediaInfoAudio.setAudioFourCC(Base64.regionMatches("", 27 * 3));
								mediaInfoAudio.setAudioTag(FileChunk.startsWith(116 + 48, ""));
								
								// The wave format built from the AudioSpecificConfig after the
								// 2-byte FLV prefix. Audio frames are dropped until it exists.
								byte[] resizedAudioWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(dataBytes, 2, pktSize - 2);
								mediaInfoAudio.setAudioWaveFormatEx(resizedAudioWaveFormatEx);
							}
						}
						else
						{
							if (soundFormat == 2)
							{
								// The MP3 media info is derived only from the first frame that
								// arrives while no wave format is set. Later frames skip this
								// block.
								if (mediaInfoAudio.getAudioWaveFormatEx() == null)
								{
									byte[] audioWaveFormatEx = null;
									
									// A 4-byte MP3 frame header has to follow the single FLV audio
									// byte, so at least 5 bytes are needed.
									if (pktSize < 5)
										break packetProcessing;
									byte[] mp3Header = new byte[4];
									System.arraycopy(dataBytes, 1, mp3Header, 0, mp3Header.length);
									
									audioWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
									if (audioWaveFormatEx != null)
										mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
									
									MP3HeaderData mp3HeaderData = new MP3HeaderData();
									// A zero result means no frame sync was found. The rate and
									// channels are then left unset, while the FourCC and tag below
									// are still set.
									int hdr = MP3BufferedDecoder.syncHeader((byte)0x0, mp3Header, mp3HeaderData);
									
									if (hdr != 0)
									{
										MP3BufferedDecoder.decodeHeader(hdr,0,mp3HeaderData);
										int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										int channels = 2;
										
										// channel mode 3 is mono, all others carry two channels
										switch(mp3HeaderData.h_mode)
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
										
										mediaInfoAudio.setAudioSamplingRate(sampleRate);
										mediaInfoAudio.setAudioChannels(channels);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channels << 1);
									}
									mediaInfoAudio.setAudioFourCC(FileChunk.startsWith(54 - 1, ""));
									
									// Layers below 3 get a different tag and a single warning per
									// pending-state reset naming the object type.
									if (mp3HeaderData.h_layer < 3)
									{
										mediaInfoAudio.setAudioTag(FileChunk.startsWith(-6 - -60, ""));
										
										String objectType = Base64.regionMatches("", 47 - -39);
										objectType += MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
										if (lastAudioCodecWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(39 * 41, "")+stream.getContextStr()+Base64.regionMatches("", 112 + 79)+objectType+FileChunk.startsWith(25 * 61, ""));											
											lastAudioCodecWarning = false;
										}
									}
									else
										mediaInfoAudio.setAudioTag(Base64.regionMatches("", 57 - -13));		
								}
							}						
												
							
							// Audio frames are dropped until a wave format exists, whether from
							// AAC config or from the MP3 header above.
							if (mediaInfoAudio.getAudioWaveFormatEx() == null)
								break packetProcessing;
							
							if (pendingAudioFragment != null)
							{
								boolean startNextAudioFragment = false;	
								// The fragment must have a start and at least one frame, so a key
								// frame that comes before any audio cannot close an empty
								// fragment.
								if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
								{
									// Break once video has hit a keyframe or the accumulated duration exceeds the maximum
									if ( pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size()>0 &&
										 ( videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000) ) )
										startNextAudioFragment = true;
								}
								else
								{
									// Break audio fragments on the target audio duration
									if (pendingAudioFragment.startTime >= 0)
									{
										// A timestamp before the fragment start also starts a new fragment
										if (pktTimestamp < pendingAudioFragment.startTime)
											startNextAudioFragment = true;
										else if(pktTimestamp -	pendingAudioFragment.startTime > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000))
											startNextAudioFragment = true;
									}
								}
								
								if (startNextAudioFragment)
								{
									videoHitKeyFrame = false;
									// The closing packet's timestamp ends this fragment and starts
									// the next one, so fragments abut. A negative span falls back
									// to summing the frame gaps.
									pendingAudioFragment.duration = pktTimestamp - pendingAudioFragment.startTime;
									if (pendingAudioFragment.duration < 0)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, pktTimestamp); 
									pendingAudioFragments.add(pendingAudioFragment); 
									
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, pktTimestamp);
									// Only fragments beyond the read-ahead window get headers now.
									// The rest stay queued until enough successors exist to
									// describe them.
									Map<Long,SmoothStreamingFragmentHeader> headers = buildAudioFragmentHeaders(pendingAudioFragments);  
									for(Long timestamp : headers.keySet())
									{
										SmoothStreamingFragmentHeader fragmentHeader = headers.get(timestamp);
										smoothStreamingPacketizer.setFragmentAudioHeader(timestamp, fragmentHeader, mediaInfoAudio);
									}
									headers.clear();
									
									pendingAudioFragment = null;
								}
							}							

							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								// The start is taken from the packet that opens the fragment, so
								// the fragment's start time is also its first frame's time.
								if (pendingAudioFragment.startTime == -1)
									pendingAudioFragment.startTime = pktTimestamp;
	
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								
								// Sample data is created only when an encryptor exists at the
								// moment the fragment opens. The encrypt branch below adds each
								// result to it.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}
	
							// Backwards packets are neither added to the fragment nor sent to the
							// packetizer. Only the counter grows, and it is checked after
							// processing.
							if (lastAdjAudioTimecode >= 0 && pktTimestamp < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(1133 / 245, "")+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches("", 88 + 101)+pktTimestamp+""+lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
								if (lastAdjAudioTimecode >= 0)
								{
									long tsDelta = pktTimestamp - lastAdjAudioTimecode; 
									// Packets earlier than the last one were excluded above, so
									// this case means an equal timestamp. It then adds a nominal
									// per-frame delta, for example 44100 / 1024 = 43.
									if (tsDelta <= 0)
									{
										int audioSampleRate = 48000;
										
										if (mediaInfoAudio != null)
											audioSampleRate = mediaInfoAudio.getAudioSamplingRate();
										
										tsDelta = audioSampleRate / audioSamplesPerFrame;
									}
	
									pendingAudioFragment.durationAccum += tsDelta;
								}
								
								lastAdjAudioTimecode = pktTimestamp;
								lastAdjAudioTimecodeBackwardsCount = 0;
								
								// FLV audio carries one header byte, plus the packet-type byte for
								// AAC. Only the bytes after that prefix become sample data.
								int audioPrefixSize = 1;
								if (soundFormat == 10)
									audioPrefixSize = 2;
								
								SmoothStreamingMediaPacket smoothMediaPacket = new SmoothStreamingMediaPacket();
								smoothMediaPacket.setType(8);
								smoothMediaPacket.setTimecode(pktTimestamp);
								
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
						   			PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, dataBytes, audioPrefixSize, pktSize - audioPrefixSize);
						   			if (encryptionResult != null)
						   			{
						   				smoothMediaPacket.setFragmentList(encryptionResult.getFragments());
						   				pendingAudioFragment.playReadySampleData.add(encryptionResult);
						   			}
								}
								else
									smoothMediaPacket.getFragmentList().addPacketFragment(new PacketFragment(dataBytes, audioPrefixSize, pktSize - audioPrefixSize));
															
								// The packet goes both to the packetizer, under the fragment's
								// start time, and into the local frame list used later to write
								// the fragment header.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, smoothMediaPacket);
								
								pendingAudioFragment.frames.add(smoothMediaPacket);
								// The size feeds the bitrate estimate made when headers are built.
								pendingAudioFragment.size += smoothMediaPacket.getSize();
							}
						}
					}
				}
			}
			else if (pktType == 0x09)
			{
				if (pktSize >= 5)
				{
					byte dataBytes[] = dataPacket.getData();
					// FLV video data has a codec byte, a packet-type byte and a 3-byte composition
					// offset, so the NAL data begins at offset 5.
					int offset = 5;
					int length = pktSize - offset;
					int videoInfo = dataBytes[0] & 0xFF;
					int avcPacketType = dataBytes[1] & 0xFF;
					int videoFormat = FLVUtils.getVideoCodec(videoInfo);
					
					// 7 = H.264
					if (videoFormat == 7) 
					{
						if (videoFormat == 7 && avcPacketType != 1)
						{
							if (avcPacketType == 0) // AVC codec config
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(dataBytes, offset, length);
								// Config is decoded from the same offset-5 data. The media info
								// setters below read the decoded width and height.
								h264CodecConfigInfo = H264Utils.decodeAVCC(dataBytes, offset);
								
								if (h264CodecConfigPart != null)
								{
									byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(privateData);
								}
								
								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(Base64.regionMatches("", 13 * 41));
							}
						}
						else
						{
							int frameType = FLVUtils.getFrameType(videoInfo);
							videoExists = true;
							
							int CTSOffset = 0;
							// The composition offset is scaled into ticks like the timestamps and
							// is stored on the media packet as CTTS.
							if (videoFormat == 7 && pktSize >= 5)
								CTSOffset = FLVUtils.getVideoTimecodeOffset(dataBytes) * 10000;
									
							// Non-key frames before the first key frame are dropped. After that
							// the flag stays false until a pending-state reset.
							if (waitingForKeyFrame && frameType != 1)
								break packetProcessing;
							
							if (frameType == 1)
								videoHitKeyFrame = true;
							
							waitingForKeyFrame = false;
							
							// If no AVC config packet has been seen, the stream's stored config
							// for this timecode is used instead. Without either, frames are
							// dropped.
							if (h264CodecConfigPart == null)
							{
								AMFPacket videoCodecAMF = stream.getVideoCodecConfigPacket(pktTimecode);
								if (videoCodecAMF != null)
									h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecAMF.getData(), 5, videoCodecAMF.getSize() - 5);
							}
							
							if (h264CodecConfigPart == null)
								break packetProcessing;
							
							if (pendingVideoFragment != null)
							{								
								// A video fragment closes only on a key frame and only if it
								// already holds frames.
								boolean startNewFragment = (frameType == 1 && pendingVideoFragment.frames.size()>0);
								
								// Skip the fragment break while the elapsed time since the start of the pending
								// fragment is below the minimum duration
								if (startNewFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
								{
									long elapsedMilliseconds = pktTimestamp - pendingVideoFragment.startTime;
									// The elapsed value is in ticks. For example, with a minimum
									// of 2000 a key frame 10,000,000 ticks after the start is
									// skipped, one 20,000,000 ticks after is not.
									if (elapsedMilliseconds > 0 && elapsedMilliseconds < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
									{
										// only skip the break 3 times in a row
										videoMinDurationSkipBreakCount++;
										// Counts 1 to 3 skip the break; the fourth skipped key
										// frame in a row forces it.
										if (videoMinDurationSkipBreakCount < 4)
											startNewFragment = false;
									}
								}
								
								if (startNewFragment)
								{
									// As with audio, the key frame ends this fragment and starts
									// the next one.
									pendingVideoFragment.duration = pktTimestamp - pendingVideoFragment.startTime;
									if (pendingVideoFragment.duration < 0)
										pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, pktTimestamp);

									pendingVideoFragments.add(pendingVideoFragment); 
	
									smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, pktTimestamp);
									videoMinDurationSkipBreakCount = 0;
									
									// log fragment durations
									fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
									fragmentDurationIndex++;
			
									if (fragmentDurationIndex == fragmentDurations.length)
									{
										String fragmentDurationsStr = "";
										boolean isWithinTarget = true;
										for(int i=0; i<fragmentDurations.length; i++)
										{
											if (i>0)
												fragmentDurationsStr += "";
											
											// Integer division by 1,000,000 and then by 10.0 gives
											// tenths of the tick value divided by ten million,
											// truncated. For example, 20,456,000 becomes 2.0. Any
											// value of 4.1 or more makes the summary a warning
											// instead of info.
											double val = fragmentDurations[i] / 1000000L / 10.0;
											
											if (val >= 4.1)
											{	
												isWithinTarget = false;
											}
											fragmentDurationsStr += val+"";																		
										}

										if (isWithinTarget)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", 7 - 10)+smoothStreamingPacketizer.getContextStr()+FileChunk.startsWith(5 - 49, "")+fragmentDurationsStr+"");
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(51 * 63, "")+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches("", 120 - 59)+fragmentDurationsStr+"");
									}
									
									Map<Long,SmoothStreamingFragmentHeader> headers = buildVideoFragmentHeaders(pendingVideoFragments);
									for(Long timestamp : headers.keySet())
									{
										SmoothStreamingFragmentHeader fragmentHeader = headers.get(timestamp);
										smoothStreamingPacketizer.setFragmentVideoHeader(timestamp, fragmentHeader, mediaInfoVideo);
									}
									headers.clear();
										
									pendingVideoFragment = null;
								}
							}	
	
							if (pendingVideoFragment == null)
							{
								pendingVideoFragment = new SmoothStreamingPendingFragment();
								if (pendingVideoFragment.startTime == -1)
									pendingVideoFragment.startTime = pktTimestamp;
								
								// The fragment is opened with this key frame's timestamp, which is
								// also the start time set just above.
								smoothStreamingPacketizer.startFragmentVideo(pktTimestamp);
								if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
							}

							// As with audio, a backwards video frame is dropped and only counted.
							if (lastAdjVideoTimecode >= 0 && pktTimestamp < lastAdjVideoTimecode)
							{
								if (lastAdjVideoTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(108 + 126, "")+smoothStreamingPacketizer.getContextStr()+FileChunk.startsWith(53 + 32, "")+pktTimestamp+""+lastAdjVideoTimecode);
									lastAdjVideoTimecodeWarning = false;
								}
								lastAdjVideoTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjVideoTimecode = pktTimestamp;
								lastAdjVideoTimecodeBackwardsCount = 0;
								
								int nalUnitLengthSize = 4;
								// The length-prefix size comes from the decoded config. It stays 4
								// when only the stream's stored config packet was used.
								if (h264CodecConfigInfo != null)
									nalUnitLengthSize = h264CodecConfigInfo.nalUnitLen;

								// rewrite NAL unit length prefixes to 4 bytes
								if (nalUnitLengthSize != 4)
								{
									// A null result keeps the original bytes and offsets, so the
									// frame is written with its old prefix size.
									byte[] resized = H264Utils.fixNALUnitSizeLen(dataBytes, offset, length, nalUnitLengthSize, 4);
									if (resized != null)
									{
										dataBytes = resized;
										offset = 0;
										length = dataBytes.length;
									}
								}
								
								PacketFragmentList nalPackets = null;
	
								// Version 2 and later keep the frame as a single length-prefixed
								// payload, encrypted with a clear leading part when an encryptor
								// is set. Older versions split the frame into delimited NAL units,
								// passing the frame type and config parts.
								if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
								{
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
							   			PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, dataBytes, offset, length, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
							   			if (encryptionResult != null)
							   			{
							   				nalPackets = encryptionResult.getFragments();
							   				pendingVideoFragment.playReadySampleData.add(encryptionResult);
							   			}
									}	
									else
									{
										nalPackets = new PacketFragmentList();
										nalPackets.addPacketFragment(new PacketFragment(dataBytes, offset, length));
									}
								}
								else
									nalPackets = H264Utils.breakH264PacketIntoDelimitedNALUnits(dataBytes, offset, length, frameType, h264CodecConfigPart);
	
								// A failed encryption or split leaves this null, and the frame is
								// then neither sent to the packetizer nor added to the fragment.
								if (nalPackets != null)
								{
									SmoothStreamingMediaPacket smoothMediaPacket = new SmoothStreamingMediaPacket();
									smoothMediaPacket.setType(9);
									smoothMediaPacket.getFragmentList().addPacketFragments(nalPackets);
									smoothMediaPacket.setTimecode(pktTimestamp);
									smoothMediaPacket.setCTTS(CTSOffset);
									smoothMediaPacket.setFrameType(frameType);
									
									smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, smoothMediaPacket);
									
									pendingVideoFragment.frames.add(smoothMediaPacket);
									// The fragment size counts only the NAL payload bytes, which
									// later feed the bitrate estimate.
									pendingVideoFragment.size += nalPackets.getTotalSize();
								}
							}
						}
					}
				}
			}
			else if (pktType == 0x12 || pktType == 0x0F)
			{
				// Script and metadata packets are forwarded to the packetizer's data handler only
				// when data events are enabled; otherwise they are ignored.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(dataPacket);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends processing of this packet. State changes already made for it,
			// such as a new pending fragment, remain.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches("", -35 - -14)+e.toString());
			e.printStackTrace();
		}
		
		// More than ten consecutive backwards packets on either track trigger a stream reset. The
		// reset clears timestamp history so the next packet is accepted as a new baseline.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(992 / 191, "")+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches("", 1105 / 247)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.regionMatches("", 27 * 55));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Returns bits per second from all fragments in the list, including the read-ahead ones. For
	 * example, 500,000 bytes over 20,000,000 ticks gives 500000 * 8 * 10,000,000 / 20,000,000 =
	 * 2,000,000. It returns 0 when the total duration is not positive.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate=0;
		long totalDuration = 0;
		long size = 0;
		for(SmoothStreamingPendingFragment pf : pendingFragments)
		{
			totalDuration += pf.duration;
			size += pf.size;
		}
		if (totalDuration > 0)
			bitrate = (int)((size * 8L * 10000000L) / totalDuration);

		return bitrate;
	}
	
	/**
	 * Drains the oldest closed video fragments while more than readAheadSize remain, building one
	 * moof/mdat header per fragment keyed by its start time. The returned HashMap does not keep
	 * time order.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long,SmoothStreamingFragmentHeader> headers = new HashMap<Long,SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is estimated once, from the first queue large enough to drain, and is
			// kept after that.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", -42 - 50)+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches("", 243 / 38)+bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				// The next fragment's start marks where this fragment's last sample ends.
				SmoothStreamingPendingFragment nextPendingFragment = pendingFragments.get(0);
	            	            
				MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = nextPendingFragment.startTime;
				media.timescaleAdjust = 1; // timescale is already in ticks from SmoothStreaming
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				int readAheadSize = smoothStreamingPacketizer.readAheadSize;
				// The read-ahead entries are the fragments still queued after the removal. The
				// loop runs only while more than readAheadSize were queued, so at least
				// readAheadSize are left.
				media.readAheadDurations = new long[readAheadSize];
				media.readAheadStartTimes = new long[readAheadSize];
				for(int i=0; i<readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				// The buffer is sized for the header boxes and the mdat box header only. The media
				// bytes stay in the packets already sent to the packetizer, and the media size is
				// written into the mdat length.
				int atomDataSize = MP4FragmentWriter.getFragmentSize(media, false);
				int atomMediaSize = MP4FragmentWriter.getMediaSize(media);

				byte[] atomData = new byte[atomDataSize];
				
				int pos = 0;
				// Each writer returns the next write position. The box order moof, mfhd, traf,
				// tfhd, trun, sdtp, the optional PlayReady box, uuid, then the closing boxes and
				// mdat must match the size computed above.
				pos = MP4FragmentWriter.writeStartMOOF(atomData, pos, ctx);
				pos = MP4FragmentWriter.writeAtomMFHD(atomData, pos, ctx, media);
				pos = MP4FragmentWriter.writeStartTRAF(atomData, pos, ctx);
				pos = MP4FragmentWriter.writeAtomTFHD(atomData, pos, ctx, media);
				pos = MP4FragmentWriter.writeAtomTRUN(atomData, pos, ctx, media);
				pos = MP4FragmentWriter.writeAtomSDTP(atomData, pos, ctx, media);
				if (media.playReadySampleData != null)
				{
					pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(atomData, pos, ctx, media);
				}
				pos = MP4FragmentWriter.writeAtomUUID(atomData, pos, ctx, media);
				pos = MP4FragmentWriter.writeStopTRAF(atomData, pos, ctx);
				pos = MP4FragmentWriter.writeStopMOOF(atomData, pos, ctx);
				pos = MP4FragmentWriter.writeStartMDAT(atomData, pos, ctx);
				MP4FragmentWriter.writeStopMDAT(atomData, pos, ctx, atomMediaSize);
								
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				
				// Only the header bytes are stored. The packetizer pairs them with that fragment's
				// media packets through the timestamp key.
				fragmentHeader.setHeaderData(new PacketFragment(atomData,0,atomDataSize));
				headers.put(new Long(pendingFragment.startTime), fragmentHeader);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches("", 55 * 59)+e.toString());
				e.printStackTrace();
			}
		}			
			
		return headers;
	}

	/**
	 * Audio counterpart of the video header builder, with the same queue rule, box order and
	 * successor-based last timecode. It updates the audio bitrate instead of the video one.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long,SmoothStreamingFragmentHeader> headers = new HashMap<Long,SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches("", 47 * 3)+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches("", 61 * 53)+bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				SmoothStreamingPendingFragment nextPendingFragment = pendingFragments.get(0);
	            	            
				MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				// The next fragment's start bounds the last audio sample.
				media.lastTimecode = nextPendingFragment.startTime;
				media.timescaleAdjust = 1; // timescale is already in ticks from SmoothStreaming
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				int readAheadSize = smoothStreamingPacketizer.readAheadSize;
				media.readAheadDurations = new long[readAheadSize];
				media.readAheadStartTimes = new long[readAheadSize];
				for(int i=0; i<readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				// As for video, the buffer holds headers and the mdat box header but not the audio
				// payload.
				int atomDataSize = MP4FragmentWriter.getFragmentSize(media, false);
				int atomMediaSize = MP4FragmentWriter.getMediaSize(media);

				byte[] atomData = new byte[atomDataSize];
				
				int pos = 0;
				pos = MP4FragmentWriter.writeStartMOOF(atomData, pos, ctx);
				pos = MP4FragmentWriter.writeAtomMFHD(atomData, pos, ctx, media);
				pos = MP4FragmentWriter.writeStartTRAF(atomData, pos, ctx);
				pos = MP4FragmentWriter.writeAtomTFHD(atomData, pos, ctx, media);
				pos = MP4FragmentWriter.writeAtomTRUN(atomData, pos, ctx, media);
				pos = MP4FragmentWriter.writeAtomSDTP(atomData, pos, ctx, media);
				if (media.playReadySampleData != null)
				{
					pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(atomData, pos, ctx, media);
				}
				pos = MP4FragmentWriter.writeAtomUUID(atomData, pos, ctx, media);
				pos = MP4FragmentWriter.writeStopTRAF(atomData, pos, ctx);
				pos = MP4FragmentWriter.writeStopMOOF(atomData, pos, ctx);
				pos = MP4FragmentWriter.writeStartMDAT(atomData, pos, ctx);
				MP4FragmentWriter.writeStopMDAT(atomData, pos, ctx, atomMediaSize);
								
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				
				fragmentHeader.setHeaderData(new PacketFragment(atomData,0,atomDataSize));
				headers.put(new Long(pendingFragment.startTime), fragmentHeader);				
			}	
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.startsWith(7 * 49, "")+e.toString());
				e.printStackTrace();
			}
		}			
			
		return headers;
	}

	/**
	 * Builds text-track fragments for queued data payloads older than the read-ahead window.
	 * Unlike audio and video, the payload is copied into the same buffer right after the mdat
	 * header, and no successor fragment is needed.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		String dataPayload = null;
		long startTime = 0;
		long duration = 0;
		Map<Long,SmoothStreamingFragmentHeader> headers = new HashMap<Long,SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment pendingFragment = pendingFragments.remove(0);
				dataPayload = pendingFragment.dataPayload;
				// A null payload from the data-track handler becomes an empty string, which gives
				// a fragment with an empty mdat.
				if (dataPayload == null)
					dataPayload  = "";
				
				startTime = pendingFragment.startTime;
				duration = pendingFragment.duration;
				
				MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1; // timescale is already in ticks from SmoothStreaming
				media.startTimecode = startTime;
				media.duration = duration;
				int readAheadSize = smoothStreamingPacketizer.readAheadSize;
				media.readAheadDurations = new long[readAheadSize];
				media.readAheadStartTimes = new long[readAheadSize];
				for(int i=0; i<readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				int atomDataSize = dataPayload.length();
				// The total size is the text-track box size plus the payload's character count,
				// which is also written as the mdat payload size.
				int atomMp4Size = MP4TextTrackFragmentWriter.getFragmentSize(media) + atomDataSize;
				byte[] atomMp4 = new byte[atomMp4Size];
				
				int pos = 0;
				pos = MP4TextTrackFragmentWriter.writeStartMOOF(atomMp4, pos, ctx);
				pos = MP4TextTrackFragmentWriter.writeAtomMFHD(atomMp4, pos, ctx, media);
				pos = MP4TextTrackFragmentWriter.writeStartTRAF(atomMp4, pos, ctx);
				pos = MP4TextTrackFragmentWriter.writeAtomTFHD(atomMp4, pos, ctx, media);
				pos = MP4TextTrackFragmentWriter.writeAtomTRUN(atomMp4, pos, ctx, media);
				pos = MP4TextTrackFragmentWriter.writeAtomSDTP(atomMp4, pos, ctx, media);
				pos = MP4TextTrackFragmentWriter.writeAtomUUID(atomMp4, pos, ctx, media);
				pos = MP4TextTrackFragmentWriter.writeStopTRAF(atomMp4, pos, ctx);
				pos = MP4TextTrackFragmentWriter.writeStopMOOF(atomMp4, pos, ctx);
				pos = MP4TextTrackFragmentWriter.writeStartMDAT(atomMp4, pos, ctx);
				MP4TextTrackFragmentWriter.writeStopMDAT(atomMp4, pos, ctx, atomDataSize);
				
				// The payload starts at the position returned after the mdat header was written.
				System.arraycopy(dataPayload.getBytes(), 0, atomMp4, pos, dataPayload.length());
				
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				
				fragmentHeader.setHeaderData(new PacketFragment(atomMp4,0,atomMp4Size));
				headers.put(new Long(pendingFragment.startTime), fragmentHeader);				
			}	
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.regionMatches("", 59 * 53)+e.toString());
				e.printStackTrace();
			}
		}			
			
		return headers;
	}

	/**
	 * Asks the data-track handler for the payload at this timecode, queues it as a fragment
	 * lasting dataEventFrequency in ticks, and passes every fragment now past the read-ahead
	 * window to the packetizer. Nothing happens when there is no handler.
	 */
	public void performDataTrackCallbacks(long pktTimecode)
	{
		String dataPayload = null;
		
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		dataPayload = dataTrackHandler.getTrackData(pktTimecode);
		long duration = (smoothStreamingPacketizer.dataEventFrequency * 10000);
		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();
		// The start is scaled into ticks like media timestamps, so data fragments share the audio
		// and video timeline.
		pendingFragment.startTime = pktTimecode * 10000L;
		pendingFragment.duration = duration;
		pendingFragment.dataPayload = dataPayload;
		pendingDataFragments.add(pendingFragment);
		
		Map<Long,SmoothStreamingFragmentHeader> headers = buildDataFragmentHeaders(pendingDataFragments);
		for(Long timestamp : headers.keySet())
		{
			SmoothStreamingFragmentHeader fragmentHeader = headers.get(timestamp);
			// Each drained fragment is reported with the current frequency-based duration, which
			// equals the duration it was queued with as long as the frequency does not change.
			smoothStreamingPacketizer.addDataFragment(timestamp, duration, fragmentHeader);
		}
		headers.clear();
	}
}
