package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	public static final int BEHINDFILTER_VIDEO_ALL		= 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME		= 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME		= 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME		= 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY		= 4;
	public static final int BEHINDFILTER_VIDEO_OFF		= 255;
	
	public static final int BEHINDFILTER_AUDIO_ALL		= 0;
	public static final int BEHINDFILTER_AUDIO_OFF		= 255;
	
	public static final int TRANSCODERCOUNT_AUDIO		= 0;
	public static final int TRANSCODERCOUNT_VIDEO		= 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO	= 2;
	public static final int TRANSCODERCOUNT_TOTAL		= 3;
	
	private Object lock = new Object();
	
	private int waitForShutdownTimeout = 3000;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;
	
	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	private TranscoderWorkerAudioDecoder audioDecoder = null;

	private Map<String, TranscoderWorkerVideoEncoder> videoEncoders = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoders = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoders = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdders = new HashMap<String, TranscoderWorkerSortAdder>();

	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(); 
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(); 
	private TranscoderSessionData sessionData = new TranscoderSessionData(); 

	private boolean metadataPending = true;
	
	private TranscoderPacketSorterSession packetSorter = null;
	
	private long lastBehindFilterTime = -1; 
	private long behindFilterInterval = 1000; 
	private long[] behindFilterSamples = new long[5];
	private long behindFilterSum = 0;
	private long behindFilterSampleCount = 0;
	private boolean behindFilterBypass = false;
	private int videoSkip1Threshold = 1500;
	private int videoSkip2Threshold = 2500;
	private int videoSkip4Threshold = 3500;
	private int videoKeyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 12000;
	private int behindFilterCycleInterval = 20000;
	private long behindFilterCycleStart = -1;
	private int behindFilterCycleCount = 0;
	private boolean behindFilterCycleEnabled = false;
	private boolean logBehindFilterStats = false;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private int videoFilterLevel = BEHINDFILTER_VIDEO_ALL;
	private int audioFilterLevel = BEHINDFILTER_AUDIO_ALL;
	
	private boolean bitrateCheckEnabled = true;
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;

	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;

	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeout = 500;

	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
		WMSProperties props = liveStreamTranscoder.getProperties();
		
		behindFilterBypass = props.getPropertyBoolean(FileChunk.startsWith(19 * 5, ""), behindFilterBypass);
		videoSkip1Threshold = props.getPropertyInt(FileChunk.startsWith(55 * 59, ""), videoSkip1Threshold);
		videoSkip2Threshold = props.getPropertyInt(Base64.regionMatches("", 1001 / 246), videoSkip2Threshold);
		videoSkip4Threshold = props.getPropertyInt(Base64.regionMatches("", 1061 / 182), videoSkip4Threshold);
		videoKeyOnlyThreshold = props.getPropertyInt(Base64.regionMatches("", 48 - -40), videoKeyOnlyThreshold);
		videoOffThreshold = props.getPropertyInt(Base64.regionMatches("", 805 / 119), videoOffThreshold);
		audioOffThreshold = props.getPropertyInt(Base64.regionMatches("", 125 + 20), audioOffThreshold);
		logBehindFilterStats = props.getPropertyBoolean(FileChunk.startsWith(68 + 103, ""), logBehindFilterStats);
		waitForShutdownTimeout = props.getPropertyInt(Base64.regionMatches("", 37 + 3), waitForShutdownTimeout);		
		
		try
		{
			nativeObj = nativeSession.createInstance();
			
			doNativeLogging();
			
			if (nativeObj == 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-60 - -15, ""));
			else 
			{
				String cs = (String)MediaStreamBase.sinfo.get("");
				String vs = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), cs);
		
				String h = (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(346 / 114, ""));
				
				boolean check2 = vs.indexOf(""+h+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0;
				
				if (check2)
				{
		    		TranscoderLongByReference status = new TranscoderLongByReference();
		    		nativeSession.getLicenseChallenge(nativeObj, status);
					
					byte bso[] = (byte[])BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					
					byte baso[] = BufferUtils.longToByteArray(status.value);
					
					int c1 = 0xFF & baso[3];
					int c2 = 0xFF & baso[5];
					
					// answer the native challenge by xoring its bytes with the key bytes
					for(int i = 0; i<16; i++)
						baso[(c1+i) % 8] = (byte)(baso[(c1+i) % 8] ^ bso[(c2+i) % 16]);
					
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(baso));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 232 / 74)+e.toString());
			e.printStackTrace();
		}
		
		startPacketSorter();
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		int audioCount = 0, videoCount = 0, dataCount = 0;
		
	  	Iterator<TranscoderStreamDestination> destinationIterator = destinations.iterator();
	  	
		Set<Integer> videoFourCCSet = new HashSet<Integer>();
	  	while (destinationIterator.hasNext())
	  	{
	  		TranscoderStreamDestination destination = destinationIterator.next();
	  		
	  		if (!destination.isEnable())
	  			continue;
	  		
	  		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
	  		sessionDestinations.put(destination.getName(), sessionDestination);
	  		
	  		liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
	  		
	  		TranscoderStreamDestinationVideo destVideo = destination.getVideo();
	  		if (destVideo != null)
	  		{
	  			TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
	  			videoEncoders.put(destination.getName(), videoEncoder);
  				TranscoderSessionVideoEncode encodeSession = sessionVideo.addEncodeSession(destination.getName());
  				encodeSession.setLock(videoEncoder.getLock());
	  			videoFourCCSet.add(destVideo.getFourcc());
	  			videoCount++;
	  			
		  		liveStreamTranscoder.notifySessionVideoEncodeCreate(encodeSession);
	  		}
	  		
	  		if (destination.getAudio() != null)
	  		{
	  			TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
	  			audioEncoders.put(destination.getName(), audioEncoder);
  				TranscoderSessionAudioEncode encodeSession = sessionAudio.addEncodeSession(destination.getName());
  				encodeSession.setLock(audioEncoder.getLock());
	  			audioCount++;
	  			
		  		liveStreamTranscoder.notifySessionAudioEncodeCreate(encodeSession);
	  		}
	  		
	  		if (destination.getData() != null)
	  		{
	  			TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
	  			dataEncoders.put(destination.getName(), dataEncoder);
  				TranscoderSessionDataEncode encodeSession = sessionData.addEncodeSession(destination.getName());
  				encodeSession.setLock(dataEncoder.getLock());
	  			dataCount++;
	  			
		  		liveStreamTranscoder.notifySessionDataEncodeCreate(encodeSession);
	  		}

	  		TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
  			sortAdders.put(destination.getName(), sortAdder);
	  	}
	  	
		if (videoFourCCSet.size() == 1)
		{
			int fourcc = -1;
			for(int fourccTmp: videoFourCCSet)
				fourcc = fourccTmp;
			
			// NV12 is decoded as YV12
			if (fourcc == 842094158)
				fourcc = 842094169;
			
			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}
	  	
	  	TranscoderStreamSource streamSource = transcoderStream.getSource();
	  	TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
	  	TranscoderStreamSourceAudio sourceAudio = streamSource.getAudio();

	  	sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
	  	sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
	  	sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
	  	sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
	  	sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
	  	sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
	  	sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
	  	
	  	if (videoCount > 0 && sourceVideo != null)
	  	{
	  		videoDecoder = new TranscoderWorkerVideoDecoder();
	  		videoScaler = new TranscoderWorkerVideoScaler();
	  		
	  		videoDecoder.init(liveStreamTranscoder, sourceVideo);
	  		videoScaler.init(liveStreamTranscoder, sourceVideo);
	  	}
	  	
	  	if (audioCount > 0 && sourceAudio != null)
	  	{
	  		audioDecoder = new TranscoderWorkerAudioDecoder();

	  		audioDecoder.init(liveStreamTranscoder, sourceAudio);
	  	}
	  	
	  	Iterator<TranscoderStreamDestination> it2 = destinations.iterator();
	  	while (it2.hasNext())
	  	{
	  		TranscoderStreamDestination destination = it2.next();
	  		
	  		if (!destination.isEnable())
	  			continue;
	  		
	  		TranscoderStreamDestinationVideo destVideo = destination.getVideo();
	  		if (destVideo != null)
	  		{
		  		TranscoderWorkerVideoEncoder videoEncoder = videoEncoders.get(destination.getName());
		  		if (videoEncoder != null)
		  			videoEncoder.init(liveStreamTranscoder, destVideo);
		  		
		  		liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
	  		}
	  		
	  		TranscoderStreamDestinationAudio destAudio = destination.getAudio();
	  		if (destAudio != null)
	  		{
		  		TranscoderWorkerAudioEncoder audioEncoder = audioEncoders.get(destination.getName());
		  		if (audioEncoder != null)
		  			audioEncoder.init(liveStreamTranscoder, destAudio);
		  		
		  		liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
	  		}
	  		
	  		TranscoderStreamDestinationData destData = destination.getData();
	  		if (destData != null)
	  		{
		  		TranscoderWorkerDataEncoder dataEncoder = dataEncoders.get(destination.getName());
		  		if (dataEncoder != null)
		  			dataEncoder.init(liveStreamTranscoder, destData);
		  		
		  		liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
	  		}

	  		TranscoderWorkerSortAdder sortAdder = sortAdders.get(destination.getName());
	  		if (sortAdder != null)
	  			sortAdder.init(liveStreamTranscoder, destination);
	  	}
	  	
	  	doNativeLogging();

	  	IMediaStream stream = liveStreamTranscoder.getStream();
	  	if (stream != null)
	  		extractStreamInfo(stream);
	}
	
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);
		
		if (logStatements.size() > 0)
		{
			WMSLogger loggerLC = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement logStatement: logStatements)
			{
				String contextStr = Base64.regionMatches("", 121 + 69);
				if (logStatement.contextType >= 0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					
					String contextId = null;
					String contextIdxStr = logStatement.contextType+""+logStatement.contextIndex;
					
					synchronized(logContextMap)
					{
						contextId = logContextMap.get(contextIdxStr);
					}
					
					if (contextId != null)
						contextStr += (""+contextId);
				}
				
				logStatement.statement = FileChunk.startsWith(21 * 23, "")+logStatement.statement.replace(Base64.regionMatches("", 588 / 105), contextStr);
				
				switch(logStatement.level)
				{
					case 1: loggerLC.debug(logStatement.statement); break;
					case 2: loggerLC.info(logStatement.statement); break;
					case 3: loggerLC.warn(logStatement.statement); break;
					case 4: loggerLC.error(logStatement.statement); break;
					case 5: loggerLC.fatal(logStatement.statement); break;
				}
			}
		}
	}
	
	
	public Object getLock()
	{
		return lock;
	}
	
	private final void startPacketSorter()
	{
		if (liveStreamTranscoder.isSortPackets())
		{
			String name = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
			
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(name);
			packetSorter.setName(FileChunk.startsWith(827 / 239, "")+name);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}		
	}
	
	private final void shutdownPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	private final void initDestinations(IMediaStream stream)
	{
		for(TranscoderSessionDestination sessionDestination: sessionDestinations.values())
			sessionDestination.init(stream);
	}

	private final void shutdownDestinations()
	{
		for(TranscoderSessionDestination sessionDestination: sessionDestinations.values())
			sessionDestination.shutdown();
	}
	
	private final void resetDestinations()
	{
		for(TranscoderSessionDestination sessionDestination: sessionDestinations.values())
			sessionDestination.reset();
	}
	
	private final void closeDestinations()
	{
		for(TranscoderSessionDestination sessionDestination: sessionDestinations.values())
			sessionDestination.close();
	}
	
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean clear)
	{
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 79 - 65)+e.toString());
			}

			metadataPending = false;
		}
		
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(timecode);

		calculateBitrate(stream, packet);
		encodeOnMetadataPacket(stream, packet, timecode, clear);
	}
	
	private final boolean isSupportedPacket(AMFPacket packet)
	{
		boolean output = false;
		
		switch(packet.getType())
		{
		case 9:
			int codec = FLVUtils.getVideoCodec(packet);
			output = (codec == FLVUtils.CODEC_VIDEO_H264
					|| codec == 10
					|| codec == 11
					|| codec == 9);
			
			if (packet.getSize() > 0 && !output && videoCodecWarned)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 75 + 64)+liveStreamTranscoder.getAppInstance().getContextStr()+FileChunk.startsWith(169 / 53, "")+FLVUtils.videoCodecToString(codec));
				videoCodecWarned = false;
			}
			break;
			
		case 8:
			codec = FLVUtils.getAudioCodec(packet);
			output = (codec == FLVUtils.CODEC_AUDIO_AAC
				|| codec == 2
				|| codec == 11
				|| codec == 7
				|| codec == 8);
			
			if (packet.getSize() > 0 && !output && audioCodecWarned)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches("", 547 / 164)+liveStreamTranscoder.getAppInstance().getContextStr()+FileChunk.startsWith(-11 - -51, "")+FLVUtils.audioCodecToString(codec));
				audioCodecWarned = false;
			}
			break;
			
		case 15:
		case 18:
			output = true;
			break;
		}
		
		return output;
	}
	
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean foundAudio = false, foundVideo = false;
		
		long ts = Math.max(stream.getAudioTC(), stream.getVideoTC());
		ts = (ts < 0 ? 0 : ts);

		IMediaStreamMetaDataProvider ssProvider = stream.getMetaDataProvider();
		
		if (ssProvider != null)
		{
			List<AMFPacket> packetList = new ArrayList<AMFPacket>();
			ssProvider.onStreamStart(packetList, ts);
						
			if (packetList.size() > 0)
			{
				AMFPacket onMetaDataPacket = packetList.get(0);
				OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(onMetaDataPacket);
				if (onMetaData != null)
				{
					if (onMetaData.audiodatarate > 0.0 && !foundAudio)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = (int)(onMetaData.audiodatarate*1024.0);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						foundAudio = true;
					}

					if (onMetaData.videodatarate > 0.0 && !foundVideo)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(onMetaData.videodatarate*1024.0);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						foundVideo = true;
					}
				}
			}
		}
		
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack rtpTrack = rtpStream.getVideoTrack();
			if (rtpTrack != null)
			{
				int bitrate = rtpTrack.getBitrate();
				if (bitrate > 0 && !foundVideo)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					foundVideo = true;
				}
			}

			rtpTrack = rtpStream.getAudioTrack();
			if (rtpTrack != null)
			{
				int bitrate = rtpTrack.getBitrate();
				if (bitrate > 0 && !foundAudio)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					foundAudio = true;
				}
			}			
		}
		
		
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
		{
			bitrateCalculator.setCalculating(false);
		}
	}
	
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			
			if (!bitrateCalculator.isCalculating())
			{
				boolean setVideoBitrate = false;
				boolean setAudioBitrate = false;
				
				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						setVideoBitrate = true;
					}
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						setAudioBitrate = true;
					}
				}
				
				if (setVideoBitrate)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (setAudioBitrate)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!isSupportedPacket(packet))
			return;
		
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 669 / 165)+e.toString());
			}

			metadataPending = false;
		}

		long currentMS = System.currentTimeMillis();
		
		updateBehindFilter(currentMS);
		
		int type = packet.getType();

		synchronized(lock)
		{
			if (sourceAudioCodec == -1)
			{
				int stmAudioCodec = stream.getPublishAudioCodecId();
				if (stmAudioCodec == -1 && type == 8)
					stmAudioCodec = FLVUtils.getAudioCodec(packet);
				if (stmAudioCodec != -1)
					sourceAudioCodec = stmAudioCodec;
			}
			if (sourceVideoCodec == -1)
			{
				int stmVideoCodec = stream.getPublishVideoCodecId();
				if (stmVideoCodec == -1 && type == 9)
					stmVideoCodec = FLVUtils.getVideoCodec(packet);
				if (stmVideoCodec != -1)
					sourceVideoCodec = stmVideoCodec;
			}
		}
		
		calculateBitrate(stream, packet);
		
		try
		{
			switch(type)
			{
			case 15:
			case 18:
				if (packetSorter != null)
					packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
				encodeDataPacket(stream, packet);
				break;
				
			case 9:
				if (packetSorter != null)
					packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				
				if (videoDecoder != null)
				{
					incMediaPacketsVideoProcessed();
					touchMediaPacketsReceived(currentMS);
					videoDecoder.handlePacket(stream, packet);
				}
				break;
				
			case 8:
				if (packetSorter != null)
					packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				
				if (audioDecoder != null)
				{
					incMediaPacketsAudioProcessed();
					touchMediaPacketsReceived(currentMS);
					audioDecoder.handlePacket(stream, packet);
				}
				break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(986 / 178, "")+type+Base64.regionMatches("", 39 + 76)+e.toString());			
		}
	}
	
	protected void updateBehindFilter(long currentMS)
	{
		if (lastBehindFilterTime < 0 || currentMS - lastBehindFilterTime > behindFilterInterval)
		{
			lastBehindFilterTime = currentMS;
			
			if (behindFilterBypass)
				return;
			
			long oldSystime = Long.MAX_VALUE;
			
			TranscoderAMFPacketHolder videoPacket = sessionVideo.peekPacket();
			if (videoPacket != null && videoPacket.systime < oldSystime)
				oldSystime = videoPacket.systime;
			
			TranscoderAMFPacketHolder audioPacket = sessionAudio.peekPacket();
			if (audioPacket != null && audioPacket.systime < oldSystime)
				oldSystime = audioPacket.systime;
			
			long behindSampleMS = 0;
			
			if (behindFilterCycleEnabled)
			{
				if (behindFilterCycleStart < 0)
					behindFilterCycleStart = currentMS;
				
				boolean cycleChanged = false;
				if (currentMS - behindFilterCycleStart > behindFilterCycleInterval)
				{
					behindFilterCycleStart = currentMS;
					behindFilterCycleCount++;
					cycleChanged = true;
				}
				
				switch (behindFilterCycleCount % 11)
				{
				case 0: behindSampleMS = 0; break;
				case 1: behindSampleMS = videoSkip1Threshold; break;
				case 2: behindSampleMS = videoSkip2Threshold; break;
				case 3: behindSampleMS = videoSkip4Threshold; break;
				case 4: behindSampleMS = videoKeyOnlyThreshold; break;
				case 5: behindSampleMS = videoOffThreshold; break;
				case 6: behindSampleMS = audioOffThreshold; break;
				case 7: behindSampleMS = videoKeyOnlyThreshold; break;
				case 8: behindSampleMS = videoSkip4Threshold; break;
				case 9: behindSampleMS = videoSkip2Threshold; break;
				case 10: behindSampleMS = videoSkip1Threshold; break;
				}
				
				if (cycleChanged)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 189 / 45)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.regionMatches("", -12 - -40)+behindSampleMS);
			}
			else
			{
				if (oldSystime == Long.MAX_VALUE)
					behindSampleMS = 0;
				else
					behindSampleMS = currentMS - oldSystime;
			}
			
			long behindMS = behindSampleMS;

			int sampleIdx = (int)(behindFilterSampleCount % behindFilterSamples.length);
			
			if (behindFilterSampleCount >= behindFilterSamples.length)
				behindFilterSum -= behindFilterSamples[sampleIdx];

			behindFilterSum += behindSampleMS;
			behindFilterSamples[sampleIdx] = behindSampleMS;
			behindFilterSampleCount++;

			if (behindFilterSampleCount > behindFilterSamples.length)
			{
				long behindAvgMS = behindFilterSum / behindFilterSamples.length;
				
				if (logBehindFilterStats)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 50 + 89)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+FileChunk.startsWith(976 / 174, "")+behindMS+FileChunk.startsWith(7 - 59, "")+behindAvgMS);
				
				int calculatedVideoFilterLevel = BEHINDFILTER_VIDEO_ALL;
				int calculatedAudioFilterLevel = BEHINDFILTER_AUDIO_ALL;
				
				if (videoOffThreshold > 0 && behindAvgMS >= videoOffThreshold)
					calculatedVideoFilterLevel = BEHINDFILTER_VIDEO_OFF;
				else if (videoKeyOnlyThreshold > 0 && behindAvgMS >= videoKeyOnlyThreshold)
					calculatedVideoFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
				else if (videoSkip4Threshold > 0 && behindAvgMS >= videoSkip4Threshold)
					calculatedVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (videoSkip2Threshold > 0 && behindAvgMS >= videoSkip2Threshold)
					calculatedVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (videoSkip1Threshold > 0 && behindAvgMS >= videoSkip1Threshold)
					calculatedVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
				
				if (calculatedVideoFilterLevel != videoFilterLevel)
				{
					switch(calculatedVideoFilterLevel)
					{
					case BEHINDFILTER_VIDEO_ALL:
						sessionVideo.setDecoderFilter(0);
						setVideoEncodersSkipFrames(0);
						break;
					case BEHINDFILTER_VIDEO_SKIP1FRAME:
						sessionVideo.setDecoderFilter(0);
						setVideoEncodersSkipFrames(1);
						break;
					case BEHINDFILTER_VIDEO_SKIP2FRAME:
						sessionVideo.setDecoderFilter(0);
						setVideoEncodersSkipFrames(2);
						break;
					case BEHINDFILTER_VIDEO_SKIP4FRAME:
						sessionVideo.setDecoderFilter(0);
						setVideoEncodersSkipFrames(4);
						break;
					case BEHINDFILTER_VIDEO_KEYONLY:
						sessionVideo.setDecoderFilter(1);
						setVideoEncodersSkipFrames(0);
						break;
					case BEHINDFILTER_VIDEO_OFF:
						sessionVideo.setDecoderFilter(255);
						setVideoEncodersSkipFrames(0);
						break;
					}

					if (getMediaPacketsVideoProcessed() > 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(53 * 25, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+FileChunk.startsWith(41 * 41, "")+getVideoFilterName(calculatedVideoFilterLevel));
					
					videoFilterLevel = calculatedVideoFilterLevel;
				}
								
				if (audioOffThreshold > 0 && behindAvgMS >= audioOffThreshold)
					calculatedAudioFilterLevel = BEHINDFILTER_AUDIO_OFF;

				if (calculatedAudioFilterLevel != audioFilterLevel)
				{
					switch(calculatedAudioFilterLevel)
					{
					case BEHINDFILTER_AUDIO_ALL:
						sessionAudio.setDecoderFilter(0);
						break;
					case BEHINDFILTER_AUDIO_OFF:
						sessionAudio.setDecoderFilter(255);
						break;
					}

					if (getMediaPacketsAudioProcessed() > 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", 535 / 131)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+FileChunk.startsWith(17 * 39, "")+getAudioFilterName(calculatedAudioFilterLevel));
					
					audioFilterLevel = calculatedAudioFilterLevel;
				}
			}
		}
	}

	private final void setVideoEncodersSkipFrames(int skipFrames)
	{
		for(TranscoderSessionVideoEncode videoEncodeSession : sessionVideo.getEncodes())
		{
			videoEncodeSession.setSkipFrameCount(skipFrames);
		}
	}
	
	private final String getVideoFilterName(int state)
	{
		String videoFilterName = FileChunk.startsWith(261 / 45, "");
		
		switch(state)
		{
		case BEHINDFILTER_VIDEO_ALL: videoFilterName = Base64.regionMatches("", 1184 / 171); break;
		case BEHINDFILTER_VIDEO_SKIP1FRAME: videoFilterName = Base64.regionMatches("", 816 / 189); break;
		case BEHINDFILTER_VIDEO_SKIP2FRAME: videoFilterName = Base64.regionMatches("", 1006 / 151); break;
		case BEHINDFILTER_VIDEO_SKIP4FRAME: videoFilterName = FileChunk.startsWith(77 + 23, ""); break;
		case BEHINDFILTER_VIDEO_KEYONLY: videoFilterName = FileChunk.startsWith(393 / 76, ""); break;
		case BEHINDFILTER_VIDEO_OFF: videoFilterName = FileChunk.startsWith(57 * 59, ""); break;
		}
		
		return videoFilterName;
	}

	private final String getAudioFilterName(int state)
	{
		String audioFilterName = Base64.regionMatches("", 178 / 56);
		
		switch(state)
		{
		case BEHINDFILTER_AUDIO_ALL: audioFilterName = Base64.regionMatches("", 21 * 25); break;
		case BEHINDFILTER_AUDIO_OFF: audioFilterName = FileChunk.startsWith(93 - 90, ""); break;
		}
		
		return audioFilterName;
	}
	
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long timecode, boolean clear)
	{
		Iterator<TranscoderWorkerDataEncoder> dataEncodersIterator = dataEncoders.values().iterator();
		while (dataEncodersIterator.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoder = dataEncodersIterator.next();
			if(dataEncoder.isActive())
				dataEncoder.addPassThroughOnMetadataPacket(packet, timecode, clear);
		}
	}

	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		Iterator<TranscoderWorkerDataEncoder> dataEncodersIterator = dataEncoders.values().iterator();
		while (dataEncodersIterator.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoder = dataEncodersIterator.next();
			if(dataEncoder.isActive())
				dataEncoder.addPassThroughPacket(packet);
		}
	}

	public void shutdownWorkers(boolean wait)
	{
		List<ITranscoderWorker> staleThreads = new ArrayList<ITranscoderWorker>();

		// Stop the threads
		if (videoDecoder != null && videoDecoder.deactivate())
		{
			staleThreads.add(videoDecoder);
		}

		if (videoScaler != null && videoScaler.deactivate())
		{
			staleThreads.add(videoScaler);
		}
		
		if (audioDecoder != null && audioDecoder.deactivate())
		{
			staleThreads.add(audioDecoder);
		}
		
		Iterator<TranscoderWorkerVideoEncoder> videoEncodersIterator = videoEncoders.values().iterator();
		while (videoEncodersIterator.hasNext())
		{
			TranscoderWorkerVideoEncoder videoEncoder = videoEncodersIterator.next();
			if(videoEncoder.deactivate())
				staleThreads.add(videoEncoder);
		}
		
		Iterator<TranscoderWorkerAudioEncoder> audioEncodersIterator = audioEncoders.values().iterator();
		while (audioEncodersIterator.hasNext())
		{
			TranscoderWorkerAudioEncoder audioEncoder = audioEncodersIterator.next();
			if(audioEncoder.deactivate())
				staleThreads.add(audioEncoder);
		}
		
		Iterator<TranscoderWorkerDataEncoder> dataEncodersIterator = dataEncoders.values().iterator();
		while (dataEncodersIterator.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoder = dataEncodersIterator.next();
			if(dataEncoder.deactivate())
				staleThreads.add(dataEncoder);
		}
		
		if (wait && staleThreads.size() > 0)
		{
			// Verify the thread stop.
			long start = System.currentTimeMillis();
			long now;
			while(true)
			{
				for(ITranscoderWorker rt:new ArrayList<ITranscoderWorker>(staleThreads))
				{
					if (rt.isRunning())
						continue;
					
					// Remove stopped workers from the stale threads list
					staleThreads.remove(rt);
				}

				// Test for timeout
				now = System.currentTimeMillis();
				if ((now - start) > waitForShutdownTimeout)
				{
					break;
				}
				
				if (staleThreads.size() <= 0)
				{
					break;
				}

				try {Thread.currentThread().sleep(1);}catch (Exception e) {}
			}
			
			if ((now - start) > waitForShutdownTimeout)
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.regionMatches("", 89 + 34)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.regionMatches("", -53 - 61)+waitForShutdownTimeout);
		}
	}

	private final void logStoppedStreams()
	{
		TranscoderStreamSource source = transcoderStream.getSource();
		
		if (source.getVideo() != null && source.getVideo().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.startsWith(964 / 238, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
		
		if (source.getAudio() != null && source.getAudio().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.startsWith(35 * 35, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
	  	
	  	Iterator<TranscoderStreamDestination> iterator = destinations.iterator();
	  	while (iterator.hasNext())
	  	{
	  		TranscoderStreamDestination destination = iterator.next();
	  		
	  		if (destination.getVideo() != null && destination.getVideo().isLogStop())
	  		{
	  			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.regionMatches("", 1120 / 181)+destination.getName()+FileChunk.startsWith(34 + 39, ""), null, Base64.regionMatches("", 62 + 3), "", 200, liveStreamTranscoder.getStreamName());
	  		}
	  		
	  		if (destination.getAudio() != null && destination.getAudio().isLogStop())
	  		{
	  			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.startsWith(13 * 17, "")+destination.getName()+Base64.regionMatches("", 9 * 21), null, FileChunk.startsWith(17 + 7, ""), "", 200, liveStreamTranscoder.getStreamName());
	  		}
	  	}
	  	
	}
	
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches("", -8 - -61)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		try
		{
			resetDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 31 * 9)+e.toString());
		}
	}

	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(63 - -31, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		try
		{
			closeDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(23 + 88, "")+e.toString());
		}
	}

	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(-23 - 23, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		
		logStoppedStreams();
		
		try
		{
			shutdownPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", -49 - -56)+e.toString());
		}
		
		try
		{
			shutdownWorkers(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 15 * 7)+e.toString());
		}

		try {
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			nativeObj = 0;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 39 * 61)+e.toString());
		}
		
		shutdownDestinations();
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoder;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScaler;
	}
	
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder encoderWorker)
	{
		synchronized(videoEncoders)
		{
			videoEncoders.put(name, encoderWorker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		synchronized(videoEncoders)
		{
			return videoEncoders.get(name);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		synchronized(videoEncoders)
		{
			return videoEncoders.remove(name);
		}
	}

	
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> output = new HashSet<String>();
		synchronized(videoEncoders)
		{
			output.addAll(videoEncoders.keySet());
		}
		return output;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> output = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoders)
		{
			output.addAll(videoEncoders.values());
		}
		return output;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder dataEncoderWorker = null;
		synchronized(dataEncoders)
		{
			dataEncoderWorker = dataEncoders.get(name);
		}
		return dataEncoderWorker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder sortAdderWorker = null;
		synchronized(sortAdders)
		{
			sortAdderWorker = sortAdders.get(name);
		}
		return sortAdderWorker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> output = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoders)
		{
			output.addAll(dataEncoders.values());
		}
		return output;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> output = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdders)
		{
			output.addAll(sortAdders.values());
		}
		return output;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> output = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoders)
		{
			output.addAll(audioEncoders.values());
		}
		return output;
	}
	
	public TranscoderSessionDestination getSessionDestination(String streamName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(streamName);
		}
	}
	
	public TranscoderSessionDestination removeSessionDestination(String streamName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(streamName);
		}
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> output = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			output.addAll(sessionDestinations.keySet());
		}
		return output;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> output = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			output.addAll(sessionDestinations.values());
		}
		return output;
	}
	
	public long getNativeObj()
	{
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession() 
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker() 
	{
		return audioDecoder;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}
	
	public void setWaitForShutdownTimeout(int waitForShutdownTimeoutMS)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeoutMS;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}
	
	public void addLogContextMap(String key, String data)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, data);
		}
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}

	public void touchMediaPacketsReceived(long currentMS)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = currentMS;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}

	public boolean isSessionActive(long currentMS)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			return (currentMS - mediaPacketsLastReceivedTimecode) <= sessionActiveTimeout;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	public int getDestinationCount()
	{
		int count = 0;
		synchronized (sessionDestinations)
		{
			count = sessionDestinations.size();
		}
		
		return count;
	}
	
	public int[] getEncoderCounts()
	{
		int counts[] = new int[TRANSCODERCOUNT_TOTAL];
		List<String> names = new ArrayList<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		
		Iterator<String> it=names.iterator();
		while(it.hasNext())
		{
			String streamName = it.next();
			ITranscoderWorker workerA=null, workerV=null;
			synchronized (sessionDestinations)
			{
				workerA = audioEncoders.get(streamName);
				workerV = videoEncoders.get(streamName);
			}
			
			boolean activeA=false, activeV=false;
			if (workerA != null)
				activeA = workerA.isEncoderInUse();
			if (workerV != null)
				activeV = workerV.isEncoderInUse();
			if (activeA && activeV)
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (activeA)
				counts[TRANSCODERCOUNT_AUDIO]++;
			else if (activeV)
				counts[TRANSCODERCOUNT_VIDEO]++;
		}
		
		return counts;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}
}
