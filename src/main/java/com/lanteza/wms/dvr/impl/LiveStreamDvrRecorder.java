/*
 * Records a live stream as DVR chunks. Packets from internalHandlePacket go to a DvrPacketHandler,
 * which calls back into this object through startChunk, addToChunk and endChunk. Between
 * startChunk and endChunk, three pending holders collect packets: audio (type 8), video (type 9)
 * and data (type 18). endChunk works out a duration per track and snaps any suspicious one to the
 * summed packet durations. While recording, it passes the holders to dvrManager.storeChunks, then
 * clears them. init must run before packets arrive so the handler has its settings, and
 * internalResetStream swaps in a fresh handler and drops the pending holders.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> thisClass = LiveStreamDvrRecorder.class;

	private static boolean debugEnabled = false;
	
	/**
	 * Limits how many successful chunk stores get logged; 0 removes the limit. Because the check
	 * is count <= limit, a limit of 10 logs 11 chunks.
	 */
	private int chunkLogLimit = 10;
	private int chunkDurationMinimum  = 1500;
	private int packetDurationMaximum = 5000;
	/**
	 * These durations are in milliseconds and are only passed on to the packet handler.
	 */
	private int chunkTargetDuration   = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * A measured track duration above this value, in milliseconds, makes endChunk snap that
	 * duration.
	 */
	private int chunkDurationMaximum  = 60000;
	/**
	 * The largest gap in milliseconds allowed between the audio and video end timecodes before
	 * endChunk snaps both durations.
	 */
	private int avSyncTolerance = 500;
	/**
	 * A negative value removes the cap on duration-snap warnings.
	 */
	private int maxWarningCount = 30;
	private int warningCount = 0;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	/**
	 * Only a value above 0 is logged during init; the value itself is handed to the packet
	 * handler.
	 */
	private int packetSortTime = 0;
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	private int chunkLogCount = 0;
	/**
	 * The handler writes chunks back into this recorder, so startChunk, addToChunk and endChunk
	 * are driven by handler calls.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * Created by startChunk and set back to null by endChunk and resetStream, so they are non-null
	 * only while a chunk is open.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	
	private boolean codecInfoLogPending = true;
	private LicenseHolder licenseHolder = new LicenseHolder();

	private boolean chunkBreakOnPTS = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
	}

	@Override
	public void init(String recordingName, String recordingSuffix, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		// Settings are read after super.init. Each one keeps the field's initial value as its
		// default when the property is absent.
		super.init(recordingName, recordingSuffix, appInstance, dvrRecorderItem);
		
		WMSProperties props = this.getProperties();
		chunkLogLimit = props.getPropertyInt(FileChunk.startsWith(62 - 27, ""), chunkLogLimit);
		packetSortTime = props.getPropertyInt(Base64.regionMatches("", 325 / 68), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(FileChunk.startsWith(1514 / 245, ""), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(FileChunk.startsWith(21 - -41, ""), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(FileChunk.startsWith(-85 + 117, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(FileChunk.startsWith(28 - 9, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.regionMatches("", 1122 / 224), maxSaveHolderSize);
		chunkDurationMaximum = props.getPropertyInt(Base64.regionMatches("", 19 * 3), chunkDurationMaximum);
		avSyncTolerance = props.getPropertyInt(FileChunk.startsWith(79 + 59, ""), avSyncTolerance);
		maxWarningCount = props.getPropertyInt(FileChunk.startsWith(7 * 25, ""), maxWarningCount);
		canRecordAudio = props.getPropertyBoolean(FileChunk.startsWith(45 * 45, ""), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(FileChunk.startsWith(58 - 42, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(FileChunk.startsWith(911 / 176, ""), canRecordData);	
		
		// Disabling both audio and video only logs an error; init carries on and configures the
		// handler anyway.
		if (!this.canRecordAudio && !this.canRecordVideo)
			WMSLoggerFactory.getLogger(thisClass).error(String.format(FileChunk.startsWith(48 - 23, ""),getContextStr())); 

		String debugRawPacketsFilter = props.getPropertyStr(FileChunk.startsWith(111 + 63, ""),null);
		debugRawPackets = props.getPropertyBoolean(FileChunk.startsWith(89 - 37, ""), debugRawPackets);
		// The filter narrows raw-packet debugging to matching recording names, and it applies only
		// when debugging is switched on and the filter is non-empty.
		if (debugRawPackets && !StringUtils.isEmpty(debugRawPacketsFilter))
		{	
			debugRawPackets = matchesFilter(recordingName,debugRawPacketsFilter);
		}
		debugRawPacketLimit = props.getPropertyInt(Base64.regionMatches("", 161 / 52), debugRawPacketLimit); 
		debugTossedHolders = props.getPropertyBoolean(FileChunk.startsWith(-33 - 6, ""), debugTossedHolders);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.startsWith(43 * 27, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.startsWith(428 / 115, ""), chunkBreakOnPTS);
		audioGroupCount = props.getPropertyInt(Base64.regionMatches("", 41 * 49), audioGroupCount);
		
		// Runs after every property has been read, so the handler gets the final values.
		applyPacketHandlerSettings(); 	
		
        WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);
		if (packetSortTime > 0)
			logger.info(FileChunk.startsWith(1728 / 254, "")+getContextStr()+Base64.regionMatches("", 883 / 171)+packetSortTime+FileChunk.startsWith(-54 - 45, ""));
		
		logger.info(FileChunk.startsWith(217 / 45, "")+getContextStr()+FileChunk.startsWith(15 - -9, "")+chunkTargetDuration+Base64.regionMatches("", 82 + 93));	
		logger.info(FileChunk.startsWith(63 * 25, "")+getContextStr()+FileChunk.startsWith(94 + 13, "")+waitForCodecTime+FileChunk.startsWith(856 / 212, ""));
		logger.info(FileChunk.startsWith(247 / 74, "")+getContextStr()+FileChunk.startsWith(427 / 104, "")+canRecordAudio());
		logger.info(FileChunk.startsWith(1004 / 210, "")+getContextStr()+FileChunk.startsWith(9 - 31, "")+canRecordVideo());
		logger.info(Base64.regionMatches("", 104 - 69)+getContextStr()+FileChunk.startsWith(61 - 58, "")+canRecordData());		
	}
	
	/**
	 * An empty filter matches everything. The exact-equality test comes before the regex test, so
	 * a name containing regex metacharacters can still match literally. An invalid pattern makes
	 * String.matches throw, and that is caught and returns false.
	 */
	private final boolean matchesFilter(String streamName, String debugRawPacketsFilter)
	{
		if (StringUtils.isEmpty(debugRawPacketsFilter))
			return true;
		
		if (debugRawPacketsFilter.equals(streamName))
			return true;
		
		try
		{
			if (!streamName.matches(debugRawPacketsFilter))
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Called both from init and after a reset, so a replacement handler gets the same
	 * configuration and capability flags as the first one.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(),canRecordVideo(),canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets,debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);		
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(thisClass).info(FileChunk.startsWith(51 * 39, "")+stream.getContextStr()+""); 
		// The handler is started before the base class's startStream, which receives the inherited
		// stream field rather than the parameter.
		packetHandler.startStream(stream);
		startStream(super.stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(thisClass).info(Base64.regionMatches("", 41 * 17)+stream.getContextStr()+""); 
		// A reset discards the whole handler, including any packets it buffered. A new handler is
		// built, configured, and then the pending chunk holders are cleared.
		packetHandler = new DvrPacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}
	
	public void resetStream()
	{
		// Uses the same lock as endChunk, which reads and clears these holders, so a reset cannot
		// interleave with a chunk being stored.
		synchronized (lock)
		{ 
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			
			if (dvrManager != null)
	        	dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		// Activity is touched before the handler sees the packet, which may in turn call
		// startChunk, addToChunk or endChunk.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream,amfPacket);
	}

	public void sendOnMetadata(long timestamp, AMFPacket metaDataPacket) 
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		long utcTime = System.currentTimeMillis();
		// The activity time is touched even when the packet is null, because the null check comes
		// later.
		touch(utcTime);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(thisClass).info(FileChunk.startsWith(862 / 210, "")+timestamp+FileChunk.startsWith(1585 / 249, "")+metaDataPacket);

		if (metaDataPacket == null)
			return;

		synchronized (lock)
		{ 
			if (dvrManager != null)
			{
				// The first metadata packet can start recording when the base class says recording
				// should begin on startup; metadata is stored only while recording.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				if (isRecording())
					dvrManager.storeOnMetadata(timestamp, utcTime, metaDataPacket);
			}
		}
	}
	
	/**
	 * Each holder is created only if it is null, so a repeated startChunk before endChunk keeps
	 * the existing holders. All three get the current wall-clock time, not the utcTimecode
	 * argument.
	 */
	@Override
	public void startChunk(int streamMode,int videoCodec,int audioCodec,long timecode,long utcTimecode)
	{
		long utcTime = System.currentTimeMillis();
		
		if (debugEnabled)
		{	
	        WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);
	        logger.info(FileChunk.startsWith(61 * 33, "")+timecode+FileChunk.startsWith(58 + 72, "")+recordingStreamName+FileChunk.startsWith(35 * 13, "")+streamMode+Base64.regionMatches("", 19 * 27)+videoCodec+FileChunk.startsWith(135 / 44, "")+audioCodec);
		}
		
		// packet types: 8 audio, 9 video, 18 data
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTime);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTime);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		
		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTime);
			pendingDataPackets.setType(18);
			// Only the data holder takes its start timecode from this call; audio and video get
			// theirs from packets in addToChunk.
			pendingDataPackets.setPacketTimecode(timecode);			
		}
	}
	
	/**
	 * Builds one summary line for video and one for audio, then adds warnings. A codec id of -1
	 * means that track had no holder. Warnings cover codec 2 whose object type is not 34, AAC with
	 * more than 2 channels or above 48000 Hz, H.264 whose profile is not 66 or whose level is
	 * above 30, and any other audio or video codec. A missing track also warns, but a missing
	 * audio track takes precedence over a missing video track.
	 */
	private final void logCodecInfo(DvrPacketHolder pendingAudioPackets,DvrPacketHolder pendingVideoPackets)
	{
		IMediaCodecInfo videoCodecInfo = null;
		IMediaCodecInfo audioCodecInfo = null;
		MediaCodecInfoVideo videoInfo = null;
		MediaCodecInfoAudio audioInfo = null;
		
		int audioCodecId = -1;
		int videoCodecId = -1;
		
		if (pendingAudioPackets != null)
		{
			audioCodecId = pendingAudioPackets.getCodec();
			audioInfo = (MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo(); 
			audioCodecInfo = audioInfo;
		}
		
		if (pendingVideoPackets != null)
		{
			videoCodecId = pendingVideoPackets.getCodec();
			videoInfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo(); 
			videoCodecInfo = videoInfo;
		}
		
        WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);
		
        String msg = Base64.regionMatches("", 50 - 1)+getContextStr()+"";
		
		String videoInfoStr = "";
		String audioInfoStr = "";

		String videoCodecStr = null;
		String audioCodecStr = null;	
		
		if (videoCodecInfo != null)
			videoInfoStr = Base64.regionMatches("", 213 / 31)+videoCodecInfo.toString();

		if (audioCodecInfo != null)
			audioInfoStr = FileChunk.startsWith(258 / 78, "")+audioCodecInfo.toString();

		// codec ids: video 7 = H.264; audio 10 = AAC, 2 = MP3
		if (videoCodecId == -1)
		{
			videoCodecStr = msg+FileChunk.startsWith(-29 - 8, "");
			videoInfoStr = "";
		}
		else
		{
			if (videoCodecId == FLVUtils.CODEC_VIDEO_H264 && videoInfo != null)
			{
				// Profile and level are joined with no separator between them.
				videoCodecStr = FileChunk.startsWith(39 * 53, "")+videoInfo.getVideoProfile()+""+videoInfo.getVideoLevel();
			}
	       	videoCodecStr = msg+""+(videoCodecStr == null ? FileChunk.startsWith(37 + 10, "")+videoCodecId : videoCodecStr)+"";
		}

		if (audioCodecId == -1)
		{
			audioCodecStr = msg+FileChunk.startsWith(1087 / 229, "");
			audioInfoStr = "";
		}
		else
		{
			if (audioInfo != null)
			{
				if (audioCodecId == FLVUtils.CODEC_AUDIO_AAC)
				{
					audioCodecStr = FileChunk.startsWith(-43 - 55, "")+audioInfo.getAudioObjectType();
				}
		    	else if (audioCodecId == 2)
		    	{
		    		audioCodecStr = Base64.regionMatches("", -50 - -10)+audioInfo.getAudioObjectType();	
		    	}
			}
			
		   	audioCodecStr = msg+""+(audioCodecStr == null ? Base64.regionMatches("", 51 + 89)+audioCodecId : audioCodecStr)+"";
		}
		
		if (videoCodecId == FLVUtils.CODEC_VIDEO_H264)
			logger.info(videoCodecStr+FileChunk.startsWith(10 + 110, "")+videoInfoStr);
		else
			logger.info(videoCodecStr);
		
		if (audioCodecId == FLVUtils.CODEC_AUDIO_AAC)
			logger.info(audioCodecStr+FileChunk.startsWith(-1 - -14, "")+audioInfoStr);
		else if (audioCodecId == 2)
			logger.info(audioCodecStr+Base64.regionMatches("", 846 / 193)+audioInfoStr);
		else
			logger.info(audioCodecStr);
   		
		if (audioCodecId == 2 && audioInfo != null)
		{
			if (audioInfo.getAudioObjectType() != 34)
				logger.warn(audioCodecStr+Base64.regionMatches("", -12 - 23));
		}
		
		if (audioCodecId == FLVUtils.CODEC_AUDIO_AAC && audioInfo != null)
		{
			if (audioInfo.getAudioChannels() > 2 || audioInfo.getAudioSampleFrequency() > 48000)
				logger.warn(audioCodecStr+Base64.regionMatches("", -25 - -11)+audioInfoStr);
		}
		
		if (videoCodecId == FLVUtils.CODEC_VIDEO_H264 && videoInfo != null)
		{
			if (videoInfo.getVideoProfile() != 66 || videoInfo.getVideoLevel() > 30)
				logger.warn(videoCodecStr+FileChunk.startsWith(663 / 116, "")+videoInfoStr);
		}
		
		if (videoCodecId != -1 && videoCodecId != FLVUtils.CODEC_VIDEO_H264)
			logger.warn(videoCodecStr+Base64.regionMatches("", 100 - 14)+videoInfoStr);
		
		if (audioCodecId != -1 && audioCodecId != FLVUtils.CODEC_AUDIO_AAC && audioCodecId != 2)
			logger.warn(audioCodecStr+FileChunk.startsWith(400 / 69, "")+audioInfoStr);
		
		// Only one missing-track warning is logged: audio is checked first, and video is checked
		// only when audio is present.
		if (audioCodecId == -1)
			logger.warn(audioCodecStr+Base64.regionMatches("", 19 - 31));
		else if (videoCodecId == -1)
			logger.warn(videoCodecStr+Base64.regionMatches("", 341 / 82));
	}	
	
	/**
	 * Codec details are logged once per recorder, on the first chunk. The audio end passed in is
	 * replaced by the audio holder's start plus its duration before any checks run.
	 */
	public void endChunk(long endVideoTimecode, long endAudioTimecode)
	{
		if (codecInfoLogPending)
		{
			logCodecInfo(pendingAudioPackets,pendingVideoPackets);
			codecInfoLogPending = false;
		}
		endAudioTimecode = getPacketEndTime(endAudioTimecode,pendingAudioPackets);
		
		synchronized(lock)
		{
			int pendingVideoDurationMS = -1;
			int pendingAudioDurationMS = -1;
			int pendingDataDurationMS = -1;
			DvrPacketHolder pendingVideoHolder = null;
			DvrPacketHolder pendingAudioHolder = null;
			DvrPacketHolder pendingDataHolder = null;
			
			boolean hasVideoPackets = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudioPackets = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasDataPackets = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			
	    	if (dvrManager != null)
			{
				if (hasVideoPackets)
				{
	    			pendingVideoHolder = pendingVideoPackets;
	    			// Worked example: video starts at 1000 and ends at 3000, giving 2000 ms. If
	    			// audio ends at 3700, the 700 ms gap exceeds the 500 ms tolerance, so the
	    			// video duration is snapped.
	    			pendingVideoDurationMS = (int)(endVideoTimecode - pendingVideoPackets.getPacketTimecode());
					
					boolean checkVideoTiming = false;
					// Snapping is triggered by a negative end, a non-positive duration, a duration
					// above the maximum, a negative end on the other track, or an audio/video gap
					// above tolerance.
					if (endVideoTimecode < 0 || pendingVideoDurationMS <= 0)
						checkVideoTiming = true;
					else if (pendingVideoDurationMS > this.chunkDurationMaximum)
						checkVideoTiming = true;
					else if (hasAudioPackets && endAudioTimecode < 0)
						checkVideoTiming = true;
					else if (hasAudioPackets && Math.abs(endAudioTimecode - endVideoTimecode) > avSyncTolerance)
						checkVideoTiming = true;
					
					if (checkVideoTiming)
					{
						int duration = pendingVideoDurationMS;
						pendingVideoDurationMS = snapDuration(pendingVideoPackets,pendingVideoDurationMS);
						// A warning is logged only when snapping actually changed the duration,
						// and it counts toward maxWarningCount.
						if (pendingVideoDurationMS != duration)
						{
							if (isWarningLimitNotReached())
							{
								warningCount++;
								WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.regionMatches("", 7 * 43),FileChunk.startsWith(89 + 86, ""),getContextStr(),duration,pendingVideoDurationMS));			
							}
						}
					}
				}
	
				if (hasAudioPackets)
				{
	    			pendingAudioHolder = pendingAudioPackets;
					pendingAudioDurationMS = (int)(endAudioTimecode - pendingAudioPackets.getPacketTimecode());
	
					boolean checkAudioTiming = false;
					// Uses the same trigger rules as the video check, mirrored. Because
					// endAudioTimecode is recomputed from the holder, the audio duration here
					// normally equals the holder's own duration.
					if (endAudioTimecode < 0 || pendingAudioDurationMS <= 0)
						checkAudioTiming = true;
					else if (pendingAudioDurationMS > this.chunkDurationMaximum)
						checkAudioTiming = true;
					else if (hasVideoPackets && endVideoTimecode < 0)
						checkAudioTiming = true;
					else if (hasVideoPackets && Math.abs(endAudioTimecode - endVideoTimecode) > avSyncTolerance)
						checkAudioTiming = true;

					if (checkAudioTiming)
					{
						int duration = pendingAudioDurationMS;
						pendingAudioDurationMS = snapDuration(pendingAudioPackets,pendingAudioDurationMS);
						if (pendingAudioDurationMS != duration)
						{
							if (isWarningLimitNotReached())
							{
								warningCount++;
								WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.regionMatches("", 602 / 119),FileChunk.startsWith(566 / 111, ""),getContextStr(),duration,pendingAudioDurationMS));			
							}
						}
					}
				}
	
				if (hasDataPackets)
				{
	    			pendingDataHolder = pendingDataPackets;
	    			// Data has no duration of its own. It borrows video's, or else audio's, or
	    			// else stays -1.
	    			if (hasVideoPackets)
	    				pendingDataDurationMS = pendingVideoDurationMS;
	    			else if (hasAudioPackets)
	    				pendingDataDurationMS = pendingAudioDurationMS;
				}
	
				// When not recording, the holders are simply dropped at the end of this block and
				// nothing is stored.
				if (isRecording())
				{
					DvrChunkStorageInfo chunkInfo = dvrManager.storeChunks(pendingVideoDurationMS,pendingVideoHolder,pendingAudioDurationMS,pendingAudioHolder,pendingDataDurationMS,pendingDataHolder);
			        WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);
			        
					// A negative index from storeChunks is logged with packet counts and
					// durations. Such entries do not count toward chunkLogLimit.
					if (chunkInfo.index < 0)
					{
				        logger.info(String.format(FileChunk.startsWith(63 * 17, ""),Base64.regionMatches("", 215 / 32),getContextStr(),
								pendingAudioHolder == null ? 0 : pendingAudioHolder.getPacketCount(),
								pendingVideoHolder == null ? 0 : pendingVideoHolder.getPacketCount(),
								pendingDataHolder == null ? 0 : pendingDataHolder.getPacketCount(),
								pendingAudioDurationMS,pendingVideoDurationMS,pendingDataDurationMS));			
					}
					else
					{
						if (chunkLogLimit == 0 || chunkLogCount <= chunkLogLimit)
						{
							chunkLogCount++;
							logger.info(String.format(FileChunk.startsWith(63 + 104, ""),FileChunk.startsWith(359 / 56, ""),getContextStr(),chunkInfo.index,
									pendingAudioHolder == null ? 0 : pendingAudioHolder.getPacketCount(),
									pendingVideoHolder == null ? 0 : pendingVideoHolder.getPacketCount(),
									pendingDataHolder == null ? 0 : pendingDataHolder.getPacketCount(),
									pendingAudioDurationMS,pendingVideoDurationMS,pendingDataDurationMS,
									chunkInfo.aDvrStartTime,chunkInfo.vDvrStartTime,chunkInfo.dDvrStartTime,
									chunkInfo.aPacketTime,chunkInfo.vPacketTime,chunkInfo.dPacketTime));						
						}
					}
				}
			}	
			
			// The holders are cleared whether or not anything was stored, so the next startChunk
			// creates fresh ones.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	private final boolean isWarningLimitNotReached()
	{
		// warningCount only ever increases here, so once the cap is reached no more snap warnings
		// appear for this recorder.
		return maxWarningCount < 0 || warningCount < maxWarningCount;
	}
	
	// uses the summed packet durations unless the measured duration is within 50ms of it
	private final int snapDuration(DvrPacketHolder holder,int duration)
	{
		// Example: measured 2040 and summed 2000 differ by 40, so 2040 is kept. Measured -5 and
		// summed 2000 differ by 2005, so 2000 is used.
		int computedDuration = computeDuration(holder);
		int diff = Math.abs(duration - computedDuration);
		if (diff <= 50)
			computedDuration = duration;
		return computedDuration;
	}
	
	/**
	 * Recurses through groups and sums only the leaf durations, ignoring any duration a group
	 * itself holds. A group with no children contributes 0.
	 */
	private final int computeDuration(DvrPacketHolder holder)
	{
		int duration = 0;
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			for (DvrPacketHolder h : holders)
			{
				duration += computeDuration(h);
			}			
		}
		else
		{
			duration += holder.getDuration();
		}
		return duration;
	}
	
	/**
	 * Needs an open chunk, because the pending holders are dereferenced without null checks. A
	 * packet type other than 8, 9 or 18 is ignored.
	 */
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long pTime = packetHolder.getPacketTimecode();
		long p90Time = packetHolder.getPacketTimecode90();
		
		if (packetHolder.getType() == 8)
		{
			long corrected = -1;
			
			if (pendingAudioPackets.getCodecInfo() == null)
	            pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			
	    	if (pendingAudioPackets.getCodec() == -1)
	    		pendingAudioPackets.setCodec(packetHolder.getCodec());			
			
			// The first non-zero packet timecode becomes the holder's start. A timecode of 0 is
			// skipped, so a later packet sets the start instead.
			if (pendingAudioPackets.getPacketTimecode() == -1 && pTime != 0)
				pendingAudioPackets.setPacketTimecode(pTime);
			
			if (pendingAudioPackets.getPacketTimecode90() == -1 && p90Time != 0)
			{
				pendingAudioPackets.setPacketTimecode90(p90Time);

				// Checks whether the millisecond timecode agrees with the 90 kHz timecode to
				// within 90 ticks, which is 1 ms. Example: pTime 1000 and p90 90270 give 90000
				// against 90270, a 270-tick gap. The corrected value is round(1003.0) = 1003,
				// which is within 3 ms of 1000, so both holders take 1003. A correction more than
				// 3 ms away is discarded.
				if (Math.abs((pTime*90)-p90Time) > 90)
				{
					corrected = Math.round(p90Time/90.0d);
					if (Math.abs(pTime-corrected) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(corrected);
						packetHolder.setPacketTimecode(corrected);
					}
					else
						corrected = -1;
				}
			}
			
			appendHolders(packetHolder,pendingAudioPackets);

			// The corrected start is written again after appending, so it is the value the holder
			// carries into endChunk.
			if (corrected != -1)
				pendingAudioPackets.setPacketTimecode(corrected);

		}
		else if (packetHolder.getType() == 9)
		{
			// Start timecodes are taken from the first video packets even if they are codec-config
			// packets.
			if (pendingVideoPackets.getPacketTimecode() == -1 && pTime != 0)
				pendingVideoPackets.setPacketTimecode(pTime);
			if (pendingVideoPackets.getPacketTimecode90() == -1 && p90Time != 0)
				pendingVideoPackets.setPacketTimecode90(p90Time);

			// Codec-config packets are never appended as media. They replace the codec info every
			// time, but set the codec id only when it is still unset.
			if (packetHolder.isCodecConfig())
			{
	            IMediaCodecInfo info = packetHolder.getCodecInfo();
	            pendingVideoPackets.setCodecInfo(info);
	        	if (pendingVideoPackets.getCodec() == -1)
	        		pendingVideoPackets.setCodec(packetHolder.getCodec());			
			}
			else
			{
				appendHolders(packetHolder,pendingVideoPackets);
			}
		}
		else if (packetHolder.getType() == 18)
		{
			// The data holder's millisecond start was fixed in startChunk, so only the 90 kHz
			// start is filled here.
			if (pendingDataPackets.getPacketTimecode90() == -1 && p90Time != 0)
				pendingDataPackets.setPacketTimecode90(p90Time);
			appendHolders(packetHolder,pendingDataPackets);
		}
	}
	
	private final void appendHolders(DvrPacketHolder source,DvrPacketHolder target)
	{
        // Flattens one level only: each child of a group is added individually, and a child that
        // is itself a group is added as-is. A group with a null child list adds nothing.
        if (source.isGroup())
        {
    		List<DvrPacketHolder> holders = source.getHolders();
    		if (holders != null)
    		{
    			for (DvrPacketHolder h : holders)
    			{
    				target.addHolder(h);
    			}
    		}        	
        }
        else
			target.addHolder(source);			
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo) 
	{
		// Activity is touched even when no chunk is open, in which case the codec info is
		// discarded.
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
	        pendingAudioPackets.setCodecInfo(audioInfo);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo) 
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
	        pendingVideoPackets.setCodecInfo(videoInfo);
	}
	
	private final long getPacketEndTime(long packetTime,DvrPacketHolder packetHolder)
	{
		long duration = packetHolder.getDuration();
		// The end is the holder's start plus its duration; for example, 5000 + 2000 = 7000.
		long endTimecode = packetHolder.getPacketTimecode() + duration;
		return endTimecode;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
}
