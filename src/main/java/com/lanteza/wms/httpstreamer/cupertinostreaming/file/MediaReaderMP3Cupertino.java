/*
 * Serves an MP3 file over segmented HTTP streaming by turning its frames into timed chunks.
 * indexFile describes the audio (codec, bitrate, duration, cover picture) to the cupertino index
 * and splits the play range into fixed-length index items. fillChunk then reads the MP3 frames for
 * one item's time range, wraps each frame as an audio packet with a 90 kHz timestamp, and passes
 * the list to a chunker that is built once and reused. Settings are loaded once, by indexFile, and
 * copied into the chunker when it is first built. Both public methods hold the inherited lock
 * because they share the reader's position in the bitstream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends com.lanteza.wms.mediareader.mp3.MediaReaderMP3 implements IMediaReaderCupertino {

	private int loadRetryIntervalMs = 500;
	/**
	 * Length of each index item in milliseconds; fillChunk also uses half of it as the limit for
	 * reading on without a seek.
	 */
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;
	/**
	 * Built on the first fillChunk call and kept, so settings changed after that never reach it.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first attempt even when there is no application context, so the defaults
	 * then stay in force.
	 */
	private boolean propertiesPending = true;
	/**
	 * Cleared at the first frame fillChunk wraps, so the codec string is built only once per
	 * reader.
	 */
	private boolean codecLogPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if (propertiesPending)
		{
			// load properties only once
			IHTTPStreamerApplicationContext httpAppCtx = cupertinoIndex.getApplicationContext();
			if (httpAppCtx != null)
			{
				// The data-event and counter-reset flags come only from a cupertino streamer
				// context; any other context leaves their defaults.
				if (httpAppCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer) httpAppCtx;
					enableDataEvents = ctx.isEnableDataEvents();
					onChunkStartResetCounter = ctx.isOnChunkStartResetCounter();
				}

				WMSProperties props = httpAppCtx.getProperties();
				WMSProperties instProps = httpAppCtx.getAppInstance().getHTTPStreamerProperties();
				// Each setting is read from up to four keys, alternating application and instance
				// properties and passing the running value as the default, so a later key that is
				// present overrides an earlier one and a missing key keeps the value found so far.
				loadRetryIntervalMs = props.getPropertyInt(FileChunk.startsWith(113 / 31, ""), loadRetryIntervalMs);
				loadRetryIntervalMs = instProps.getPropertyInt(Base64.regionMatches("", 816 / 156), loadRetryIntervalMs);
				loadRetryIntervalMs = props.getPropertyInt(Base64.regionMatches("", 63 * 21), loadRetryIntervalMs);
				loadRetryIntervalMs = instProps.getPropertyInt(Base64.regionMatches("", 698 / 155), loadRetryIntervalMs);
	
				chunkDurationMs = props.getPropertyInt(FileChunk.startsWith(57 * 7, ""), chunkDurationMs);
				chunkDurationMs = instProps.getPropertyInt(Base64.regionMatches("", 458 / 117), chunkDurationMs);
				chunkDurationMs = props.getPropertyInt(Base64.regionMatches("", 35 * 23), chunkDurationMs);
				chunkDurationMs = instProps.getPropertyInt(Base64.regionMatches("", 45 * 57), chunkDurationMs);
				
				audioGroupCount = props.getPropertyInt(FileChunk.startsWith(74 + 94, ""), audioGroupCount);
				audioGroupCount = instProps.getPropertyInt(FileChunk.startsWith(48 + 95, ""), audioGroupCount);
				audioGroupCount = props.getPropertyInt(FileChunk.startsWith(3 * 51, ""), audioGroupCount);
				audioGroupCount = instProps.getPropertyInt(Base64.regionMatches("", -22 - 37), audioGroupCount);
				
				packetizeAllStreamsAsTS = props.getPropertyBoolean(FileChunk.startsWith(23 * 63, ""), packetizeAllStreamsAsTS);
			}			
			propertiesPending = false;
		}
	}

	/////////////////////////////
	/////////////////////////////
	// indexFile
	/////////////////////////////
	/////////////////////////////
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		// Properties must be loaded before the stream mode is chosen below.
		loadProperties(cupertinoIndex);

		synchronized (lock)
		{
			try
			{
				// fillChunk makes the same MP3-or-TS choice, so the index and the chunks agree on
				// the mode.
				int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
				if (packetizeAllStreamsAsTS)
					streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;				
				
				cupertinoIndex.setStreamMode(streamMode);

				cupertinoIndex.setAudioCodec(2);
				
				// Do we have attached pictures?
				if (attachedPictures.size() > 0)
				{
					// The picture is chosen in this order: the only one if there is exactly one,
					// else the entry under key 16, else the one under key 3, else the first one
					// the map iterates.
					ID3V2FrameAttachedPicture idFrameAttachedPicture = null;
					
					if (attachedPictures.size() == 1)
					{
						if (idFrameAttachedPicture == null)
						{
							// Get the only one in the collection
							Iterator iter=attachedPictures.values().iterator();
							while(iter.hasNext())
							{
								idFrameAttachedPicture=(ID3V2FrameAttachedPicture)iter.next();
								break;
							}
						}
					}
					
					if (idFrameAttachedPicture == null)
					{
						Integer key = new Integer(16);
						idFrameAttachedPicture = attachedPictures.get(key);	
					}
					
					if (idFrameAttachedPicture == null)
					{
						Integer key = new Integer(3);
						idFrameAttachedPicture = attachedPictures.get(key);	
					}
					
					if (idFrameAttachedPicture == null)
					{
						// Just get the first one
						Iterator iter=attachedPictures.values().iterator();
						while(iter.hasNext())
						{
							idFrameAttachedPicture=(ID3V2FrameAttachedPicture)iter.next();
							break;
						}
					}
										
					if (idFrameAttachedPicture != null)
					{
						ID3Frames id3FramesHeader = cupertinoIndex.getID3FramesHeader();
						if (id3FramesHeader != null)
						{
							int pictureSize = idFrameAttachedPicture.getSize();
							// Pictures of 262144 bytes or more are kept out of the ID3 header, and
							// a warning records the size.
							if (pictureSize < 262144)
								id3FramesHeader.putFrame(idFrameAttachedPicture); 
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches("", 51 * 61) + stream.getContextStr() + Base64.regionMatches("", 29 * 57) + pictureSize);
						}
					}
				}
				
				// this.duration is in milliseconds; the index takes seconds.
				double duration = ((double) (this.duration)) / 1000.0;
				if (duration > 0.0 && streamSize > 0)
				{
					// Gives bits per second. For example, a stream of 4,000,000 bytes lasting 250
					// s gives 32,000,000 / 250 = 128000. The guard skips this when the duration or
					// size is zero.
					int bitrate = (int) Math.round((streamSize * 8L) / duration);
					cupertinoIndex.setAudioBitrate(bitrate);
				}
				cupertinoIndex.setDuration(duration);
				

				MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(this.channels);

				codecInfoAudio.setAudioSampleFrequency(this.frequency);
				codecInfoAudio.setAudioSamplesPerFrame(this.samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(this.layers));
				
				// Object type 34 is logged at info level; any other type logs a warning that shows
				// the codec string.
				if (codecInfoAudio.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches("", 35 * 41) + stream.getContextStr() + FileChunk.startsWith(-42 - 22, "")+codecInfoAudio.toCodecsStr()+Base64.regionMatches("", -43 - 19)+codecInfoAudio.toString());
				else	
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", -22 - -11) + stream.getContextStr() + FileChunk.startsWith(61 - 11, "")+codecInfoAudio.toCodecsStr()+Base64.regionMatches("", 57 * 53)+codecInfoAudio.toString());


				
				// compute index
				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();

				// The range starts at playStart when it is positive. It ends at the file's
				// duration, or at playStart + playDuration when a play duration is set, whichever
				// is smaller.
				long startTime = 0L;
				if (playStart > 0L)
					startTime = playStart;

				long stopTime = this.duration;
				if (playDuration > 0L)
					stopTime = Math.min(this.duration, playStart + playDuration);

				int index = 0;

				// Example: stop 25000 ms with 10000 ms chunks gives items [0,10000], [10000,20000]
				// and [20000,25000], numbered from 1. After that startTime reaches 25000 and the
				// loop exits.
				while (true)
				{
					long timeOffset = chunkDurationMs;
					if (startTime + timeOffset > stopTime)
						timeOffset = stopTime - startTime;

					// Covers a start at or past the stop time, such as a playStart beyond the
					// file's end. No items are added then.
					if (timeOffset <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
					index++;
					item.setIndex(index);
					item.setStartTimecode(startTime);
					item.setStopTimecode(startTime + timeOffset);
					// Audio-only items carry -1 for both video sample bounds.
					item.setStartVideoSample(-1L);
					item.setLastVideoSample(-1L);

					cupertinoIndex.addIndexItem(item);
					
					startTime += timeOffset;
					if (startTime >= stopTime)
						break;
				}

				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the file length and its duration in seconds under the stream name.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), this.length, ((double) this.duration) / 1000.0);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), httpStreamerFileInfo);
				}
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed, so the index may be left partly filled.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.startsWith(-63 - -48, "") + e.toString());
			}
		}
	}

	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);			
		}
		return chunker;
	}

	/////////////////////////////
	/////////////////////////////
	// fillChunk
	/////////////////////////////
	/////////////////////////////
	
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContextCupertinoStreamer, IHTTPStreamerCupertinoIndex cupertinoIndex,
			IHTTPStreamerCupertinoIndexItem cupertinoIndexEntry, LiveStreamPacketizerCupertinoChunk chunkItem, boolean audioOnly, ID3Frames id3TagsHeader, ID3Frames id3TagsFooter, ICupertinoEncryptor encryptor)
	{
		synchronized (lock)
		{
			try
			{				
				LiveStreamPacketizerCupertinoChunker ck = getChunker();
				
				// The chunk's start and duration come straight from its index item, not from the
				// frames actually read.
				long firstTimecode = cupertinoIndexEntry.getStartTimecode();
				long lastTimecode = cupertinoIndexEntry.getStopTimecode();
				chunkItem.setStartTimecode(firstTimecode);
				chunkItem.setDuration(lastTimecode - firstTimecode);

				int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
				if (packetizeAllStreamsAsTS)
					streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;				
				
				chunkItem.setStreamMode(streamMode);

				// The reader's current position, in milliseconds and in 90 kHz units.
				long timecode = sample2TC(this.currentSample);
				long timecode90 = sample290(this.currentSample);
								
				// Example: a chunk starting at 20000 with 10000 ms chunks reads on from any
				// position from 20000 to 24999. A position before 20000, or at or after 25000,
				// triggers a seek. Requests for consecutive chunks therefore avoid seeking,
				// because the previous call leaves the reader near the next start.
				if (timecode < firstTimecode || timecode >= (firstTimecode+chunkDurationMs/2))
				{
					// seek if we are before the chunk start or beyond 50% of the chunk
					PlaylistSeekResult seekInfo = seek(firstTimecode, 3);
					// If the seek returns null, reading carries on from the current position.
					if (seekInfo != null)
					{
						setStreamPosition(seekInfo.getStreamPos());

						timecode = sample2TC(this.currentSample);
						timecode90 = sample290(this.currentSample);
					}				
				}

				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				
				while (true)
				{
					// A null header means the end of the stream and ends the chunk early.
					header = bitstream.readFrame();
					
					if (header == null)
						break;
					
					// A frame size of zero or less stops the chunk. bitrateErrorSent makes sure
					// the error is logged once per reader.
					if (bitstream.framesize <= 0)
					{
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(60 - 20, "")+bitstream.framesize+FileChunk.startsWith(1733 / 248, ""));
							this.bitrateErrorSent = true;
						}
						break;
					}
					
					// The packet is one byte from packetHeader, then the sync header, then the
					// frame bytes. The 5 therefore assumes a 4-byte sync header.
					int packetSize = bitstream.framesize + 5; // 1 header byte + sync header + frame

					if (packetSize > 0)
					{
						int packetType = 8;
						AMFPacket audioPacket = new AMFPacket(packetType, 0, packetSize);
						// The timestamps are those of the frame's start, taken before the sample
						// counter moves on.
						audioPacket.setAbsTimecode(timecode);
						packetList.add(new CupertinoPacketHolder(audioPacket, timecode90));

						// codec string of the first frame
						if (codecLogPending)
						{
							int objectType = MP3Utils.layerToObjectType(header.layer());
							String codecStr = FileChunk.startsWith(722 / 117, "") + objectType;
							codecLogPending = false;
						}

						// The AMFPacket was sized to packetSize, so the three copies below fill
						// its buffer exactly.
						byte[] buffer = audioPacket.getData();
						
						// get the frame's sync header

						header.getSyncHeader(syncHeader);
						int bOffset = 0;
						buffer[bOffset] = packetHeader[0];
						bOffset += 1;
						System.arraycopy(syncHeader, 0, buffer, bOffset, syncHeader.length);
						bOffset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, buffer, bOffset, bitstream.framesize);
						bOffset += bitstream.framesize;
					}

					// The frame is closed before the position moves on, so the next readFrame
					// starts at the following frame.
					bitstream.closeFrame();

					// currentSample counts decoded samples, and each frame adds samplesPerFrame.
					this.currentSample += this.samplesPerFrame;

					timecode = sample2TC(this.currentSample);
					timecode90 = sample290(this.currentSample);

					// The loop stops once the next frame would start at or past the chunk end. The
					// last frame read may run past the boundary, and the reader is left at the
					// next chunk's start.
					if (timecode >= lastTimecode)
						break;
				}
	
				// The collected packets go to the shared chunker along with the ID3 header and
				// footer and the encryptor.
				ck.fillChunk(httpStreamerAppContextCupertinoStreamer, cupertinoIndex, cupertinoIndexEntry, audioOnly, chunkItem, packetList, -1, 2, id3TagsHeader, id3TagsFooter, encryptor);
			}
			catch (Exception e)
			{
				// Errors are logged with a stack trace and swallowed, so the chunk may hold only
				// its start, duration and mode.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.startsWith(127 - 54, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * This sets only this reader's field. A chunker that already exists keeps the value it was
	 * built with.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	

}
