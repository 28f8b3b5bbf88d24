/*
 * Builds a time index of chunks for an MP4/H.264 file, then fills each chunk with RTMP-framed
 * packets when asked. indexFile loads chunk settings once and reads track durations, sizes and
 * frame geometry from the moov atom. It stores these on the index item and cuts the timeline at
 * video key frames, or at fixed intervals when there are none, within the item's play start and
 * duration. fillChunk later takes one index entry, asks the base reader for the packets it covers,
 * and wraps each packet with an RTMP header and footer. Both methods hold the shared lock while
 * using the container and cursor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.Iterator;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{

	/**
	 * Subtracted from chunkDurationMillis when deciding where to cut. With the defaults, a chunk
	 * closes at the first key frame at least 1850 ms after its start.
	 */
	private int chunkOverlapMillis = 150;
	private int chunkDurationMillis = 2000;
	/**
	 * How close a key frame must be to playStart for the first chunk to begin there, rather than
	 * at the last key frame before playStart.
	 */
	private int keyFrameSeekToleranceMillis = 500;
	/**
	 * Keeps configured overrides from being read more than once per reader instance.
	 */
	private boolean propertiesNotLoaded = true;
	
	@Override
	public void open(String path, String name)
	{
		setCursorType(0);
		super.open(path,name);
	}

	/**
	 * Each setting is read first from the application properties, then from the app instance's
	 * HTTP streamer properties. An instance value therefore overrides an application value, which
	 * overrides the field default. With no context the defaults stay, and the flag is still
	 * cleared, so later calls do not retry.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if(propertiesNotLoaded)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if(appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
				
				chunkOverlapMillis = props.getPropertyInt(Base64.regionMatches("", 97 + 118),chunkOverlapMillis);
				chunkOverlapMillis = appInstanceProps.getPropertyInt(Base64.regionMatches("", -10 - -35),chunkOverlapMillis);
				
				keyFrameSeekToleranceMillis = appInstanceProps.getPropertyInt(Base64.regionMatches("", -39 - 8),keyFrameSeekToleranceMillis);		

				chunkDurationMillis = props.getPropertyInt(Base64.regionMatches("", 104 + 51),chunkDurationMillis);
				chunkDurationMillis = appInstanceProps.getPropertyInt(Base64.regionMatches("", 775 / 158),chunkDurationMillis);

				// Each lookup passes the current value as its default, so a missing key leaves the
				// inherited value unchanged.
				this.optimizeFileReads = props.getPropertyBoolean(FileChunk.startsWith(484 / 85, ""), this.optimizeFileReads);
				this.optimizeFileReads = appInstanceProps.getPropertyBoolean(FileChunk.startsWith(39 * 5, ""), this.optimizeFileReads);

				this.optimizeFileReads = props.getPropertyBoolean(FileChunk.startsWith(3 * 17, ""), this.optimizeFileReads);
				this.optimizeFileReads = appInstanceProps.getPropertyBoolean(FileChunk.startsWith(991 / 151, ""), this.optimizeFileReads);

				this.optimizeFileReadsBufferSize = props.getPropertyInt(Base64.regionMatches("", 1012 / 199), this.optimizeFileReadsBufferSize);
				this.optimizeFileReadsBufferSize = appInstanceProps.getPropertyInt(FileChunk.startsWith(47 - 44, ""), this.optimizeFileReadsBufferSize);
			}
			
			propertiesNotLoaded = false;
		}
	}
	
	
	
	/**
	 * Index file in terms of time and sample 
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		// Settings are loaded before the lock is taken, so the chunk sizes used below already
		// include any configured overrides.
		loadProperties(indexItem);
		
		synchronized (lock)
		{
			try
			{				
				QTAtommoov moovAtom = container.getMoovAtom();
				
				// Either track may be null. The base reader's selected track indexes pick which
				// audio and video track is used.
				QTAtomtrak audioTrak=moovAtom.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak videoTrak=moovAtom.getVideoTrack(this.trackIndexVideo);
				
				QTAtomstbl stbl=null;
				
				double durationAudio = -1;
				double durationVideo = -1;
				
				int audioBitrate = 0;
				int videoBitrate = 0;
				// -1 and 0 mean unknown. Geometry and AVC values reach the index item only when
				// positive.
				int frameWidth = -1;
				int frameHeight = -1; 
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				
				String mimeType =Base64.regionMatches("", 49 * 37);
				
				if(audioTrak != null)
				{
					
					long lenBytes = 0;
					
					durationAudio = 0;
					long aScale = audioTrak.getMdiaAtom().getTimescale();
					// Seconds = duration / timescale, for example 441000 / 44100 = 10 s. Bitrate =
					// bytes * 8 / seconds, so 1,250,000 bytes over 10 s gives 1,000,000.
					durationAudio = (double)audioTrak.getMdiaAtom().getDuration() / aScale;
					
					lenBytes = cursor.audioGetTotalTrackSize();
					audioBitrate = 0;
					if(durationAudio >= 0)
						audioBitrate = (int)Math.round((lenBytes*8L)/durationAudio);

					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
				}
				
				if (videoTrak != null)
				{
					if(videoTrak != null)
						stbl = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();

					durationVideo = 0;
					long vScale = videoTrak.getMdiaAtom().getTimescale();
					durationVideo = (double)videoTrak.getMdiaAtom().getDuration() / vScale;

					
					long lenBytes = cursor.videoGetTotalTrackSize();
					videoBitrate = 0;
					if(durationVideo >= 0)
						videoBitrate = (int)Math.round((lenBytes*8L)/durationVideo);

					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
					
					// Frame and display size and AVC level and profile come from the video sample
					// table and its AVCC data when present.
					if(stbl != null)
					{
						frameWidth = stbl.getFrameWidth();
						frameHeight = stbl.getFrameHeight();
						displayWidth = stbl.getDisplayWidth();
						displayHeight = stbl.getDisplayHeight();
						AVCCData avccData = stbl.getAVCCData();
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();
						}
					}
				}
				else
				{
					// Audio-only files get a MIME type chosen by the audio codec instead of the
					// default set above.
					if(this.audioCodec == 2)
						mimeType = FileChunk.startsWith(-57 - 47, "");
					else
						mimeType =Base64.regionMatches("", 23 - 2);
				}

				String metaDataString = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if(metaDataString != null)
					indexItem.setMetaData(metaDataString);

				// The file duration is in milliseconds, the same unit as the play window values
				// below. The bitrate is the sum of both tracks, and a missing track adds 0.
				indexItem.setDuration(duration);
				indexItem.setCalculatedBitrate(audioBitrate+videoBitrate);
				if(frameWidth > 0)
					indexItem.setWidth(frameWidth);
				if(frameHeight > 0)
					indexItem.setHeight(frameHeight);
				if(displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if(displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				if(avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if(avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				indexItem.setMimeType(mimeType);

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();

				int keyFrameCount = cursor.getVideoKeyFrameCount();

				if(keyFrameCount > 0)
				{
					// startIndexTC/startIndex hold the start time and sample of the chunk being
					// built. startSampleTC/startSample remember the last key frame before
					// playStart.
					boolean playStartSet = false;
					boolean foundLastIndexItem = true;
					long startSampleTC = 0;
					long startIndexTC = 0;
					long startSample = 0;
					long startIndex = 0;
					int indexItemIndex = 0;
					
					for (int keyFrame = 0; keyFrame < keyFrameCount; keyFrame++) 
					{
						long keySample = cursor.getVideoKeyFrameSample(keyFrame);

						// Negative key frame samples are skipped entirely.
						if (keySample >= 0)
						{
							long keyTC = cursor.videoSampleToTimecode(keySample);
							long keyFrameTime = cursor.videoTimecodeToTimeMillis(keyTC);
							
							// This chooses the first chunk start. Example with playStart 5000 and
							// tolerance 500: a key frame at 4000 is remembered. A key frame at
							// 6000 is 1000 away, so the chunk starts at 4000; one at 5200 would
							// start it at 5200. With playStart 0 the start stays at 0.
							if(!playStartSet && playStart > 0)
							{
								// remember the last key frame before playStart
								if(keyFrameTime < playStart)
								{
									startSampleTC = keyFrameTime;
									startSample = keySample;
									continue;
								}
								else if(Math.abs(keyFrameTime - playStart) < keyFrameSeekToleranceMillis)
								{
									startIndexTC = keyFrameTime;
									startIndex = keySample;
								}
								else
								{
									startIndexTC = startSampleTC;
									startIndex = startSample;
								}
							}
							playStartSet = true;

							// Reaching the end of the play window emits a final entry clipped to
							// the file duration, with last sample -2. It also suppresses the
							// trailing entry after the loop.
							if(playDuration > 0 && keyFrameTime >= playStart+playDuration)
							{
								HTTPStreamerSanJoseIndexItemH264 indexPair = new HTTPStreamerSanJoseIndexItemH264();
								indexItemIndex++;
								indexPair.setIndex(indexItemIndex);
								indexPair.setStartTimecode(startIndexTC);
								indexPair.setStopTimecode(Math.min(playStart+playDuration,duration));
								indexPair.setStartVideoSample(startIndex);
								indexPair.setLastVideoSample(-2L);
								indexItem.addIndexItem(indexPair);
								foundLastIndexItem = false;
								break;
							}
							
							// Example with defaults: the chunk starts at 0 and key frames fall at
							// 1000 and 2000. At 2000, 2000 - 0 >= 1850 gives the entry [0, 2000].
							// That key frame then starts the next chunk.
							if (keyFrameTime - startIndexTC >= chunkDurationMillis - chunkOverlapMillis)
							{
								HTTPStreamerSanJoseIndexItemH264 indexPair = new HTTPStreamerSanJoseIndexItemH264();
								
								indexItemIndex++;
								indexPair.setIndex(indexItemIndex);
								indexPair.setStartTimecode(startIndexTC);
								indexPair.setStopTimecode(keyFrameTime);
								indexPair.setStartVideoSample(startIndex);
								indexPair.setLastVideoSample(keySample);

								indexItem.addIndexItem(indexPair);
								
								startIndexTC = keyFrameTime;
								startIndex = keySample;
							}
							
						}
					}
					
					
					// If the play window end was never hit, the span from the last cut to the file
					// or play end becomes a final entry with last sample -1.
					if(foundLastIndexItem)
					{
						if(keyFrameCount > 0)
						{
							HTTPStreamerSanJoseIndexItemH264 indexPair = new HTTPStreamerSanJoseIndexItemH264();
							indexItemIndex++;
							indexPair.setIndex(indexItemIndex);
							indexPair.setStartTimecode(startIndexTC);
							if(playDuration > 0)
								indexPair.setStopTimecode(Math.min(playStart+playDuration,duration));
							else
								indexPair.setStopTimecode(duration);
							indexPair.setStartVideoSample(startIndex);
							indexPair.setLastVideoSample(-1L);
							indexItem.addIndexItem(indexPair);
						}
					}
				}
				else
				{
					// no key frames: split into fixed duration chunks
					long playTC = 0;
					if(playStart > 0)
						playTC = playStart;
	
					int indexItemIndex = 0;
					
					long stopTC = duration;
					if(playDuration > 0)
						stopTC = Math.min(duration, playStart+playDuration);
					
					do
					{
						long chunkDuration = chunkDurationMillis;
		
						// Example: stopTC 4500 with 2000 ms chunks gives [0,2000], [2000,4000],
						// [4000,4500]. Sample -1 marks time-only entries. If playStart >= stopTC,
						// no entry is added.
						if(playTC+chunkDuration > stopTC)
							chunkDuration = stopTC-playTC;
						
						if(chunkDuration <= 0)
							break;

						HTTPStreamerSanJoseIndexItemH264 indexPair = new HTTPStreamerSanJoseIndexItemH264();					
						indexItemIndex++;
						indexPair.setIndex(indexItemIndex);
						indexPair.setStartTimecode(playTC);
						indexPair.setStopTimecode(playTC+chunkDuration);
						indexPair.setStartVideoSample(-1L);
						indexPair.setLastVideoSample(-1L);
						indexItem.addIndexItem(indexPair);
						
						playTC += chunkDuration;
					}
					while(playTC < stopTC);
				}				
				
				// Publishes the stream's length and its duration in seconds to the session, when
				// there is one.
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				if(httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(indexItem.getStreamName(),length,(double)duration/1000);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), fi);
				}				
				
			}
			catch(Exception e)
			{
				// Failures are logged and swallowed, and the index item keeps any entries already
				// added.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.regionMatches("", -58 - 21)+e.toString());
			}
		}
	}

	/**
	 * The entry must be an HTTPStreamerSanJoseIndexItemH264; otherwise the cast throws and is
	 * caught below. The session stays null when the item has no index.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexPair, LiveStreamPacketizerSanJoseChunk sanJoseChunk)
	{
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpStreamerSession = null;
				IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
				if(index != null)
					httpStreamerSession = index.getHttpStreamerSession();
				
				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				// The chunk is described both by its time span and by its start and last video
				// sample, copied from the entry built by indexFile.
				chunk.timecodeStart = indexPair.getStartTimecode();
				chunk.timecodeDuration = indexPair.getStopTimecode() - chunk.timecodeStart;
				chunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)indexPair).getStartVideoSample();
				chunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)indexPair).getLastVideoSample();
				chunk.audioOnly = false;
				chunk.chunkDurationTarget = chunkDurationMillis;
	
				// The base class fills chunk.packets for this span.
				this.fillChunk(httpStreamerSession,chunk);
								
				// Each packet is written as an RTMP header (type, payload length, absolute
				// timecode), the payload bytes, then a footer carrying the same length.
				Iterator<MediaReaderH264Packet> packets = chunk.packets.iterator();
				while (packets.hasNext())
				{
					MediaReaderH264Packet packet = packets.next();
					int packetType = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					long ts = amfPacket.getAbsTimecode();
					byte[] rtmp = amfPacket.getData();
					int len = rtmp.length;
					
					sanJoseChunk.addRTMPHeader(packetType, len, ts);
					sanJoseChunk.addBlock(rtmp, 0, rtmp.length);
					sanJoseChunk.addRTMPFooter(len);
				}
				// The chunk's times come from the index entry, not from the packets written.
				sanJoseChunk.setStartTimecode(chunk.timecodeStart);
				sanJoseChunk.setDuration(chunk.timecodeDuration);
			
			}
			catch (Exception e)
			{
				// Errors are logged and printed, and sanJoseChunk may already hold part of the
				// packets.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.startsWith(79 + 66, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

}
