package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	protected long						   	   trackerSeqSource        = 0;
	protected IMediaStreamPlay 			   stream					= null;
	protected byte[] 						   workBuffer				= null;
	protected boolean						   isDebugLog				= false;

	protected long						   	   lastSeq					= -1;
	protected long							   lastAudioTC				= -1;
	protected long							   lastVideoTC				= -1;														
	protected long							   lastDataTC			   	= -1;
	protected long							   lastTC				   	= -1;
	protected long							   firstPacketTC			= -1;

	protected boolean						   isEnhancedSeekCapable	= false;
	protected boolean						   isBurstCapable		   	= false;
	protected boolean						   sendFirstKeyFrame		= true;
	protected boolean						   checkStreamProperties	= true;
	protected boolean						   sendFirstVideoFrame		= true;
	protected boolean						   sendFirstAudioFrame		= true;
	protected boolean						   sentPlayStart			= false;
	protected boolean						   sendPlayStop				= false;
	protected boolean						   sendPlaySwitch			= false;
	protected long							   lastSendTime				= -1;
	protected boolean						   waitForKeyFrame			= true;
	protected long							   lastTCOffset				= 0;
	// video frame filter bits: 1 = keyframes, 2 = inter frames, 4 = disposable frames
	protected int							   lastTCFilter				= 7;
	protected LiveTracker					   lastSentLiveTracker		= null;
	protected long							   trackerBufferTime		= 0;
	protected long							   trackerStartSeq			= -1;
	protected boolean						   sendStreamNotFound		= true;
	protected boolean						   waitForBufferFill		= true;
	protected boolean						   waitForBufferKeyFrame	= false;
	protected long							   waitForBufferFillStarTime= -1;
	
	// configuration parameters
	protected int							   maximumLiveLatency		= 8000;
	protected boolean						   disableLowBandwidthThrottling	= false;
	protected boolean 						   instantOn				= false;
	protected int							   instantOnBufferTime		= 0;
	protected int							   behindDropDFrames		= 500;
	protected int							   behindDropPFrames		= 1500;
	protected int							   behindDropKFrames		= 3000;
	protected int							   behindDropAudio			= 3000;
	
	protected boolean						   lastReceiveAudio			= true;
	protected boolean						   lastReceiveVideo			= true;
	protected int							   lastReceiveVideoFPS		= -1;
	
	protected double					       	   playStart 				= 0.0;
	protected double					       	   playLen 					= -1.0;
	protected int						           playTransition			= 0;
	
	protected boolean						   playlistEnd				= false;
	
	protected boolean						   bufferEmptyOnce			= false;
	
	protected Object 						   lock 					= new Object();
	
	protected AtomicReference<LivePlayerSwitch> liveSwitch				= new AtomicReference<LivePlayerSwitch>(null);
	protected boolean						   sendOriginalTimecodes 	= false;
	
	protected int							   packetsSent				= 0;
	protected int							   startPacketsSent			= 0;
	
	protected boolean						   referenceWrite			= true;
	protected int[]						   	   avgPacketSizes			= new int[8];
	protected long						   	   avgPacketSizeCount		= 0;
	protected long						   	   avgPacketSizeTotal 		= 0;
	protected int						   	   referenceWritePacketSizeThreshold 	= 500;
	
	private boolean							   burstCheckEnabled		= true;
	
	private PacketTimecodeDebug				   timecodeDebug			= null;

	protected class LiveTracker
	{
		public long totalLen	= 0;
		public long firstTC		= -1;
		public long lastTC		= -1;
    	public long trackerSeq  = 0;
    	
    	public LiveTracker()
    	{
			super();
			trackerSeq = ++trackerSeqSource;
		}
	}
	
    private class PacketTimecodeDebug
    {
    	long videoStartTime 	= -1;
    	long videoStartTC 		= -1;
    	long videoLastTC        = -1;
    	int videoCount 			= 0;
    	
    	long audioStartTime 	= -1;
    	long audioStartTC 		= -1;
    	long audioLastTC        = -1;
    	int audioCount 			= 0;

    	long lastCallTime 		= -1;
    }
 
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	@Override
	public Object getLock()
	{
		return lock;
	}

	@Override
	public void setLock(Object value)
	{
		lock = value;
	}
	
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean result = false;
		
		IClient client = stream.getClient();
		if (client != null)
			result = client.testFlashVersion(new int[]{}) >= 0;
		
		return result;
	}

	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean result = false;
		
		IClient client = stream.getClient();
		if (client != null)
			result = client.testFlashVersion(new int[]{}) >= 0;
		
		return result;
	}

	protected void sendBurstStart(OutputStream outstr, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstPacket = stream.getBurstStartStop(true);
			try
			{
				outstr.write(burstPacket);
			}
			catch (Exception e)
			{
			}
		}
	}

	protected void sendBurstEnd(OutputStream outstr, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstPacket = stream.getBurstStartStop(false);
			try
			{
				outstr.write(burstPacket);
			}
			catch (Exception e)
			{
			}
		}
	}

	protected int packetOutput(OutputStream outstr, IMediaStream stream, AMFPacket amfPacket, long basetime, AMFObj amfHeaderObj, byte[] buffer, int chunkSize)
    {
    	if (startPacketsSent == packetsSent)
    		sendBurstStart(outstr, stream);
    	packetsSent++;
    	
    	return StreamUtils.packetOutput(outstr, stream, amfPacket, basetime, amfHeaderObj, buffer, chunkSize, referenceWrite);
    }
	
	protected int doSwitch(IMediaStream writeStream, OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray, long basetime, byte frameFlags, AMFPacket amfHeadersPacket, AMFPacket amfTrailersPacket, AMFPacket amf1stVideoKeyFramePacket)
	{
		int written = 0;
		AMFPacket amfPacket = null;
		int chunkSize = ((Client)writeStream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);

		amfPacket = new AMFPacket(8, writeStream.getSrc(), 0);
		if (amfPacket != null)
		{
			statsArray[0] += 0;
			statsArray[1] += 1;
			written += packetOutput(outstr, writeStream, amfPacket, basetime, amfAudioObj, workBuffer, chunkSize);
			amfAudioObj.setNew(true);
		}		
		
		// AVC: send an end-of-sequence packet
		AMFPacket videoPacket = null;
		if ((frameFlags&0x0f) == 7)
		{
			videoPacket = new AMFPacket(9, writeStream.getSrc(), 5);
			if (videoPacket != null)
			{
				byte[] buf = new byte[5];
				buf[0] = (byte)(((1 << 4) & 0xF0) | (byte)(frameFlags&0x0f));
				buf[1] = 2;
				buf[2] = 0;
				buf[3] = 0;
				buf[4] = 0;
				videoPacket.addData(buf, 0, buf.length);
			}
		}		
		
		if (videoPacket != null)
		{
			statsArray[2] += videoPacket.getSize();
			statsArray[3] += 1;
			written += packetOutput(outstr, writeStream, videoPacket, basetime, amfVideoObj, workBuffer, chunkSize);
			amfVideoObj.setNew(true);
		}
		
		written += writeStream.sendPlayStatus(outstr, basetime, 1, 0.0, 0.0);
		written += writeStream.sendPlayStart(outstr, writeStream.getName(), true, true, basetime, null);
		
		if (amfPacket != null)
		{
			statsArray[0] += 0;
			statsArray[1] += 1;
			written += packetOutput(outstr, writeStream, amfPacket, basetime, amfAudioObj, workBuffer, chunkSize);
			amfAudioObj.setNew(true);
		}
		
		if (amfHeadersPacket != null)
		{
			ResponseFunction seekCmd = null;
			
			seekCmd = new ResponseFunction(writeStream.getClient(), writeStream.getRespAMFDataObj());
			seekCmd.createSeekMessage(Base64.regionMatches("", 53 * 15));
			seekCmd.setSrc(writeStream.getSrc());
			seekCmd.setType(18);
			seekCmd.setTimecode(basetime);
			
			AMFDataObj respAmfObj = new AMFDataObj();
			respAmfObj.put(Base64.regionMatches("", 110 + 99), new AMFDataItem(FileChunk.startsWith(25 * 23, "")));
			seekCmd.addBody(respAmfObj);
			written += seekCmd.write(outstr, true, chunkSize);

			written += packetOutput(outstr, writeStream, amfHeadersPacket, basetime, amfDataObj, workBuffer, chunkSize);
		}
		
		if (amf1stVideoKeyFramePacket != null)
		{
			byte firstByte = (byte)amf1stVideoKeyFramePacket.getFirstByte();
			
			AMFPacket videoSeekPacket = null;
			if ((firstByte&0x0f) == 7)
			{
				videoSeekPacket = new AMFPacket(9, writeStream.getSrc(), 5);
				if (videoSeekPacket != null)
				{
					byte[] buf = new byte[5];
					buf[0] = (byte)(((1 << 4) & 0xF0) | (byte)(firstByte&0x0f));
					buf[1] = 2;
					buf[2] = 0;
					buf[3] = 0;
					buf[4] = 0;
					videoSeekPacket.addData(buf, 0, buf.length);
				}
			}		
			
			if (isEnhancedSeekCapable && videoSeekPacket != null)
				written += packetOutput(outstr, writeStream, getEnhanceSeekPacket(writeStream, firstByte, true), basetime, amfVideoObj, workBuffer, chunkSize);

			if (videoSeekPacket != null)
			{
				statsArray[2] += videoSeekPacket.getSize();
				statsArray[3] += 1;
				written += packetOutput(outstr, writeStream, videoSeekPacket, basetime, amfVideoObj, workBuffer, chunkSize);
			}
			
			statsArray[2] += amf1stVideoKeyFramePacket.getSize();
			statsArray[3] += 1;
			written += packetOutput(outstr, writeStream, amf1stVideoKeyFramePacket, basetime, amfVideoObj, workBuffer, chunkSize);
			
			if (isEnhancedSeekCapable && videoSeekPacket != null)
				written += packetOutput(outstr, writeStream, getEnhanceSeekPacket(writeStream, firstByte, false), basetime, amfVideoObj, workBuffer, chunkSize);
			
			if (amfTrailersPacket != null)
				written += packetOutput(outstr, writeStream, amfTrailersPacket, basetime, amfVideoObj, workBuffer, chunkSize);
		}

		return written;
	}
	
	public void init(IMediaStream stream, MediaStreamMap rtpStreamMap)
  	{
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(FileChunk.startsWith(48 - -29, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.startsWith(31 - 29, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.regionMatches("", 18 - -32), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(FileChunk.startsWith(1250 / 219, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.startsWith(49 * 11, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(FileChunk.startsWith(100 - 4, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.regionMatches("", 325 / 69), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.regionMatches("", 748 / 160), behindDropKFrames);
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.regionMatches("", 17 + 4), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(FileChunk.startsWith(61 - -11, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.startsWith(330 / 54, ""), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.regionMatches("", 31 + 42), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.startsWith(1194 / 190, ""), referenceWrite);
			burstCheckEnabled = props.getPropertyBoolean(FileChunk.startsWith(59 * 25, ""), burstCheckEnabled);

			if (props.getPropertyBoolean(FileChunk.startsWith(59 + 124, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
  	}

    protected boolean testVideoFrame(int seq, int numFrames)
    {
    	return (seq & (1 << (((numFrames & 0x30)>>4)-1))) != 0;
    }
	   
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean allocateBuffer = false;
		if (workBuffer == null)
			allocateBuffer = true;
		else if (workBuffer.length < sendChunkSize)
			allocateBuffer = true;
		
		if (allocateBuffer)
			workBuffer = new byte[sendChunkSize];
	}
	
    protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int flags, boolean seekBegin)
    {
		AMFPacket enhanceSeekPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte[] enhanceSeekData = new byte[2];
		enhanceSeekData[0] = (byte)(0x50 | (byte)(flags & 0x0f));
		enhanceSeekData[1] = (byte)(seekBegin ? 0 : 1);
		enhanceSeekPacket.addData(enhanceSeekData, 0 , enhanceSeekData.length);
		return enhanceSeekPacket;
    }

	protected int playKeyFrame(IMediaStream writeStream, OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		int written = 0;
		if (!stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		startPacketsSent = packetsSent;
    	
    	synchronized(lock)
    	{  		
            int chunkSize = ((Client)stream.getParent().getClient()).getSendChunkSize();
    		checkWorkBuffer(chunkSize);

    		isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
    		if (burstCheckEnabled)
    			isBurstCapable = isBurstCapable(stream.getParent());
			
			AMFPacket amfPacket = getLastKeyFrame(writeStream);
			
    		if (amfPacket != null)
			{
            	long basetime = 0;
            	int videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
			
        		if (!sentPlayStart)
        		{
        			// this is a new stream so clean up anything from the previous stream
        			if (sendPlayStop)
        			{
        				written += stream.getParent().sendPlayStop(outstr, basetime, stream.getParent().getName());
        				sendPlayStop = false;
        			}
					
					written += stream.getParent().sendLivePlayStart(outstr, stream.getParent().getName(), basetime, firstPacketTC);
        			sentPlayStart = true;
        			sendPlayStop = true;
        			stream.getParent().setSendPlayStopLogEvent(true);
        			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 1282 / 192), new Long(0));
        			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.regionMatches("", 803 / 117), "", 200, stream.getParent().getName());
        			stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

        			amfDataObj.setNew(true);
        			amfAudioObj.setNew(true);
        			amfVideoObj.setNew(true);
        		}
        		
        		if (sendFirstKeyFrame)
        		{
        			IMediaStreamMetaDataProvider provider = writeStream.getMetaDataProvider();
					if (provider != null)
					{
				    	List<AMFPacket> amfHeadersPackets = new ArrayList<AMFPacket>();
			    		provider.onStreamStart(amfHeadersPackets, 0);
			    		if (amfHeadersPackets.size()>0)
			    		{
							ResponseFunction seekCmd = null;
							
							seekCmd = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
							seekCmd.createSeekMessage(Base64.regionMatches("", 730 / 143));
							seekCmd.setSrc(stream.getParent().getSrc());
							seekCmd.setType(18);
							seekCmd.setTimecode(basetime);
							
							AMFDataObj respAmfObj = new AMFDataObj();
							respAmfObj.put(FileChunk.startsWith(956 / 228, ""), new AMFDataItem(FileChunk.startsWith(24 + 115, "")));
							seekCmd.addBody(respAmfObj);
							written += seekCmd.write(outstr, true, chunkSize);
							
			            	for(AMFPacket metaPacket : amfHeadersPackets)
	        				{
			            		written += packetOutput(outstr, stream.getParent(), metaPacket, basetime, amfDataObj, workBuffer, chunkSize);
	        				}
	        			}
	        		}
	        		
	        		boolean sendEnhancedSeek = false;
	        		if (sendFirstVideoFrame)
					{
						AMFPacket headerPacket = writeStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
						if (headerPacket != null)
						{
							written += packetOutput(outstr, stream.getParent(), headerPacket, basetime, amfVideoObj, workBuffer, chunkSize);
						}
						sendFirstVideoFrame = false;
						sendEnhancedSeek = true;
					}
					
	        		if (sendEnhancedSeek && isEnhancedSeekCapable)
	        		{
	        			written += packetOutput(outstr, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), amfPacket.getFirstByte(), true), basetime, amfVideoObj, workBuffer, chunkSize);
	        		}
					
					statsArray[2] += amfPacket.getSize();
					statsArray[3] += 1;
					written += packetOutput(outstr, stream.getParent(), amfPacket, basetime, amfVideoObj, workBuffer, chunkSize);

	        		if (sendEnhancedSeek && isEnhancedSeekCapable)
	        			written += packetOutput(outstr, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), amfPacket.getFirstByte(), false), basetime, amfVideoObj, workBuffer, chunkSize);
					
					amfPacket = new AMFPacket(8, writeStream.getSrc(), 0);
					if (amfPacket != null)
					{
						statsArray[0] += 0;
						statsArray[1] += 1;
						written += packetOutput(outstr, stream.getParent(), amfPacket, basetime, amfAudioObj, workBuffer, chunkSize);
						amfAudioObj.setNew(true);
					}
					
					// AVC: send an end-of-sequence packet
					if (videoCodec == FLVUtils.CODEC_VIDEO_H264)
					{
						amfPacket = new AMFPacket(9, writeStream.getSrc(), 5);
						if (amfPacket != null)
						{
							statsArray[2] += 5;
							statsArray[3] += 1; 
							byte[] buf = new byte[5];
							buf[0] = 23;
							buf[1] = 2;
							buf[2] = 0;
							buf[3] = 0;
							buf[4] = 0;
							amfPacket.addData(buf, 0, buf.length);
							written += packetOutput(outstr, stream.getParent(), amfPacket, basetime, amfVideoObj, workBuffer, chunkSize);
						}
					}
										
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.startsWith(35 * 5, ""), "", 200, stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}
				
					written += stream.getParent().sendPlayStatus(outstr, basetime, 2, 0.0, 0.0);
					written += stream.getParent().sendPlayStop(outstr, basetime, stream.getParent().getName());
					sendPlayStop = false;
                    sendFirstKeyFrame = false;
	        	}
        		
        		playlistEnd = true;
			}
    	}
        
		// send burst end
        if (startPacketsSent != packetsSent)
        	sendBurstEnd(outstr, stream.getParent());
    	
        return written;
	}
	
	protected List getPlayPackets(IMediaStream writeStream)
	{
		return writeStream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream writeStream)
	{
		return writeStream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	protected long[] getLastPacketTimecodes(List<AMFPacket> packetList)
	{
		long[] timecodes = new long[2];
		timecodes[0] = -1;
		timecodes[1] = -1;
		
		for(int i=packetList.size()-1; i>=0; i--)
		{
			AMFPacket amfPacket = packetList.get(i);
			
			int packetType = amfPacket.getType();
			long absTimecode = amfPacket.getAbsTimecode();
			
			if (packetType == 8)
			{
				if (timecodes[0] == -1)
					timecodes[0] = absTimecode;
			}
			else if (packetType == 9)
			{
				if (timecodes[1] == -1)
					timecodes[1] = absTimecode;
			}
			
			if (timecodes[0] >= 0 && timecodes[1] >= 0)
				break;
		}

		return timecodes;
	}
	
	protected int playAll(IMediaStream writeStream, OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
    	int written = 0;

		startPacketsSent = packetsSent;
		
		written += playAllInternal(writeStream, outstr, amfAudioObj, amfVideoObj, amfDataObj, statsArray);
		
		IMediaStream newWriteStream = null;
		LivePlayerSwitch ls = liveSwitch.get();
		if (ls != null && ls.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			lastSeq = ls.switchVideoKeyFrameSeq;
			
			((MediaStream)stream.getParent()).setJustName(ls.getName());

			newWriteStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
			stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}

		if (newWriteStream != null)
	    	written += playAllInternal(newWriteStream, outstr, amfAudioObj, amfVideoObj, amfDataObj, statsArray);
		
		// send burst end
        if (startPacketsSent != packetsSent)
        	sendBurstEnd(outstr, stream.getParent());
 
		return written;
	}
	
	protected int playAllInternal(IMediaStream writeStream, OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{		
		int written = 0;
		if (!stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
    	
    	List basePlayPacketsList  = null;
    	AMFPacket amfPacket = null;
    	
    	boolean recvAudio = true;
    	boolean recvVideo = true;
    	int recvVideoFPS = -1;

    	synchronized(stream.getParent())
    	{
    		recvAudio = stream.getParent().isReceiveAudio();
    		recvVideo = stream.getParent().isReceiveVideo();
    		recvVideoFPS = stream.getParent().getReceiveVideoFPS();
    	}
    	
		long curTime = System.currentTimeMillis();	
		if (timecodeDebug != null)
		{
			long callTimeDelta = 0;
			if (timecodeDebug.lastCallTime >= 0)
				callTimeDelta = curTime - timecodeDebug.lastCallTime;
			
			timecodeDebug.lastCallTime = curTime;
			
			String debugLog = FileChunk.startsWith(21 * 43, "") + stream.getParent().getContextStr() + FileChunk.startsWith(-45 - -46, "") + callTimeDelta;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(debugLog);
			else
				WMSLoggerFactory.getLogger(null).info(debugLog);
		}

    	synchronized(lock)
		{  		
    		LivePlayerSwitch ls = liveSwitch.get();

    		basePlayPacketsList = getPlayPackets(writeStream);
			
			AMFPacket lastKeyFrame = writeStream.getLastKeyFrame();

    		if (checkStreamProperties)
        	{
        		isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
        		if (burstCheckEnabled)
        			isBurstCapable = isBurstCapable(stream.getParent());
        		
        		IClient client = stream.getParent().getClient();
        		if (client != null && client.getLiveRepeaterCapabilities() > 0)
        			sendOriginalTimecodes = true;
        			
        		checkStreamProperties = false;
        	}
      		
    		int chunkSize = ((Client)stream.getParent().getClient()).getSendChunkSize();

    		int frameFlags = 7;
    		boolean throttleAudio = false;
    		long trackerBacklog = 0;
        	AMFPacket seekKeyFrame = null;
        	LiveTracker trackerInfo = null;
        	
        	ClientWriteListener writeListener = ((Client)stream.getParent().getClient()).getWriteListener();
        	String trackerKey = Base64.regionMatches("", 295 / 74) + stream.getParent().getSrc();
        	
			int packetsSize = basePlayPacketsList.size();

        	sendPackets:
        	{
				if (packetsSize == 0)
				{
					bufferEmptyOnce = true;
				}
				else
				{
		    		AMFPacket firstPacket = (AMFPacket)basePlayPacketsList.get(0);
		    		
		    		if (waitForBufferFill && sendFirstKeyFrame)
		    		{
    					boolean checkBufferFill = true;
    					long bufferTime = Math.min((long)stream.getParent().getBufferTime(), (long)maximumLiveLatency);

    					if (waitForBufferFillStarTime == -1)
    					{
    						waitForBufferFillStarTime = curTime;
    					}
    					else
    					{
    						long fillDelta = curTime - waitForBufferFillStarTime;
    						if (fillDelta > bufferTime)
    						{
    							if (!waitForBufferKeyFrame)
    								checkBufferFill = false;
    						}
    					}

    					if (checkBufferFill && bufferTime > 0)
		    			{
        					AMFPacket lastPacket = (AMFPacket)basePlayPacketsList.get(packetsSize-1);
			    			if (lastPacket.getAbsTimecode() - firstPacket.getAbsTimecode() < bufferTime)
		    					break sendPackets;
			    			
			    			if (waitForBufferKeyFrame)
	    					{
	    						// no keyframe yet: keep waiting once more than two video packets are buffered
    							if (lastKeyFrame == null)
    							{
    								int videoPacketCount = 0;
    								for(int i=0; i<packetsSize; i++)
    								{
    									AMFPacket listPacket = (AMFPacket)basePlayPacketsList.get(i);
    									if (listPacket.getType() == 9)
    									{
    										videoPacketCount++;
    										if (videoPacketCount > 2)
    											break;
    									}
    								}
    								if (videoPacketCount > 2)
    									break sendPackets;
    							}
	    					}
			    		}
		    		}
		    		
		    		int i = 0;
		    		long packetSeq = firstPacket.getSeq();
		    		if (lastSeq == -1)
		    			i = 0;
		    		else
		    			i = (int)(lastSeq-packetSeq+1);
		    		
		    		if (i < 0)
		    			i = 0;
		    		
		    		if (i < packetsSize)
		    		{
		    			if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
		    			{
		        			long lastClipTC = -1;
		        			int seekIdx = -1;
		        			trackerBufferTime = 0;
		        			
		        			long instantBufferTime = stream.getParent().getBufferTime();
	        				for(int j=packetsSize-1;j>=0;j--)
		        			{
		        				AMFPacket listPacket = (AMFPacket)basePlayPacketsList.get(j);
		        				int packetType = listPacket.getType();
		        				if (packetType != 9)
		        					if (packetType != 8)
		        						continue;
		        				
		        				long seekTime = listPacket.getAbsTimecode();
		        				if (lastClipTC == -1)
		        				{
		        					lastClipTC = seekTime;
		        				}
		        				else
		        				{
		        					if (seekIdx == -1)
		        						trackerBufferTime = lastClipTC-seekTime;
		        						
		        					if (seekIdx == -1)
		        						if (lastClipTC-seekTime > instantBufferTime)
		        							seekIdx = j;
		        				}
		        				
		        				if (packetType == 9)
		        				{
		        					boolean keyFrame = FLVUtils.isVideoKeyFrame(listPacket);
		        					if (isEnhancedSeekCapable)
		        					{
		        						if (seekIdx != -1 && keyFrame)
		        						{
		        							seekKeyFrame = listPacket;
		        							if (instantOnBufferTime <= 0 || lastClipTC-seekTime >= instantOnBufferTime)
		        								break;
		        						}
		        					}
		        					else if (keyFrame)
		        						seekKeyFrame = listPacket;
		        				}
		
		        				if (!isEnhancedSeekCapable)
		        					if (seekIdx != -1)
		        						break;
		        			}
	        				
	        				if (seekIdx < 0)
	        					seekIdx = 0;
		        			i = seekIdx;
		    			}
		
		    			if (i == 0 && lastSeq != -1)
		    			{
		    				if (((AMFPacket)basePlayPacketsList.get(i)).getSeq() != lastSeq+1)
		    					waitForKeyFrame = true;
		    			}
		
		    			ClientResponseTracker lastTracker = writeListener.getLastTracker();
		    			
		    			LiveTracker lastTrackerInfo =  null; 
		    			if (lastTracker != null)
		    				lastTrackerInfo = (LiveTracker)lastTracker.getInfo(trackerKey);
		    			
		    			// only use a tracker written since playback started
		    			if (lastTrackerInfo != null && lastSentLiveTracker != null && lastTrackerInfo.trackerSeq >= trackerStartSeq)
		    			{
		    				long sent = lastTracker.getSent();
		    				long size = lastTracker.getSize();
		    				long lastClipTC = lastTrackerInfo.firstTC + ((lastTrackerInfo.lastTC - lastTrackerInfo.firstTC) * sent / size);
		    				trackerBacklog = (lastSentLiveTracker.lastTC-lastClipTC)-trackerBufferTime;
		    				
		    				if (!disableLowBandwidthThrottling)
		    				{
		    					if (trackerBacklog > behindDropAudio)
		    						throttleAudio = true;
		    					
		    					if (trackerBacklog > behindDropKFrames)
		    						frameFlags = 0;
		    					else if (trackerBacklog > behindDropPFrames)
		    						frameFlags = 1;
		    					else if (trackerBacklog > behindDropDFrames)
		    						frameFlags = 3;
		    				}
		    				
		    				if (lastTCFilter != frameFlags)
		    					WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.startsWith(127 + 39, "")+trackerKey+Base64.regionMatches("", 1201 / 172)+lastTCFilter+""+frameFlags+FileChunk.startsWith(908 / 239, "")+trackerBacklog+Base64.regionMatches("", -66 - 21)+lastSentLiveTracker.lastTC+Base64.regionMatches("", -62 - -13)+lastTrackerInfo.lastTC+Base64.regionMatches("", 860 / 233)+trackerBufferTime+Base64.regionMatches("", -8 - -59)+lastTC);
		    				
		    				lastTCFilter = frameFlags;  
		    			}
		    		
		    			lastTCOffset = trackerBacklog;
		    			
		    			// negative rates request a reduced set of video frames
		    			if (recvVideoFPS < -1)
		    			{
			    			if (recvVideoFPS == -2)
			    			{
			    				if (frameFlags == 7)
			    					frameFlags = 3;
			    			}
			    			else if (recvVideoFPS == -3)
			    			{
			    				if (frameFlags == 7 || frameFlags == 3)
			    				{
			    					frameFlags = 1;
			    					waitForKeyFrame = true;
			    				}
			    			}
		    			}
		    			
						int packetClipJump = 300;
		    			
		    			if (ls != null)
		    			{
		    				IMediaStream stream2Write = stream.getParent().getStreams().getStream(ls.getName());
		    				List packetList2Write = null;
		    				if (stream2Write != null)
		    					packetList2Write = stream2Write.getPlayPackets();
		    				
		    				if (ls.switchMode == -1)
		    				{
								if (ls.getPlayerTransition() == 12)
									ls.switchMode = 1;

								long seekTC = 0;
		    					if (ls.switchMode == -1)
		    					{
		    						int switchMode = 1;
		    						if (packetList2Write != null && packetList2Write.size() > 0)
		    						{
			    						long[] lastTCs1 = getLastPacketTimecodes(basePlayPacketsList);
			    						long[] lastTCs2 = getLastPacketTimecodes(packetList2Write);
			    						
			    						long audioTCDiff = -1;
			    						boolean audioFound = false;
			    						long videoTCDiff = -1;
			    						boolean videoFound = false;
			    						
			    						if (lastTCs1[0] >= 0 && lastTCs2[0] >= 0)
			    						{
			    							audioTCDiff = lastTCs2[0]-lastTCs1[0];
			    							audioFound = true;
			    						}
			    						
			    						if (lastTCs1[1] >= 0 && lastTCs2[1] >= 0)
			    						{
			    							videoTCDiff = lastTCs2[1]-lastTCs1[1];
			    							videoFound = true;
			    						}
			    						
			    						if (audioFound && videoFound)
			    						{
			    							if (Math.abs(videoTCDiff) < Math.abs(audioTCDiff))
			    								seekTC = videoTCDiff;
			    							else
			    								seekTC = audioTCDiff;
			    						}
			    						else if (videoFound)
			    						{
			    							seekTC = videoTCDiff;
			    						}
			    						else
			    						{
			    							seekTC = audioTCDiff;
			    						}
			    						
			    						// streams close enough in time switch without a timecode offset
			    						if (Math.abs(seekTC) <= packetClipJump)
			    							switchMode = 0;
		    						}
			    					
			    					ls.switchMode = switchMode;
		    					}
		    					
		    					switch (ls.switchMode)
		    					{
		    						case 0:
		    							ls.switchTimecodeOffset = 0;
		    							break;
		    						case 1:
		    							ls.switchTimecodeOffset = seekTC;
		    							break;
		    						default:
		    							break;
		    					}
		    				}
		    				
		    				// pick the starting position in the new stream
		    				if (ls.lastSeq == -1 && packetList2Write != null)
		    				{
		    					int packetList2WriteSize = packetList2Write.size();
		    					if (packetList2WriteSize > 0)
		    					{
		    						long minTCAudio = -1;
		    						long maxTCAudio = -1;
		    						long minTCVideo = -1;
		    						long maxTCVideo = -1;
		    						for(int j=i; j<packetsSize; j++)
		    						{
		    							AMFPacket listPacket1 = (AMFPacket)basePlayPacketsList.get(j);
		    							int packetType1 = listPacket1.getType();
		    							
		    							long ts1  = listPacket1.getAbsTimecode();
		    							if (packetType1 == 8)
		    							{			    					
		    								if (minTCAudio == -1)
		    									minTCAudio = ts1;
		    								maxTCAudio = ts1;
		    							}
		    							else if (packetType1 == 9)
		    							{
		    								if (minTCVideo == -1)
		    									minTCVideo = ts1;
		    								maxTCVideo = ts1;
		    							}
		    						}
		    						
		    						long minTC = Math.max(maxTCVideo-minTCVideo, maxTCAudio-minTCAudio);
		    						
		    						long lastTCAudio = -1; 
		    						long lastTCVideo = -1;
		    						
		    						int seekIdx = -1;
		    						// go back in the new stream by as much as is still queued from the current stream
		    						for(int j=packetList2WriteSize-1; j>=0; j--)
		    						{
		    							AMFPacket listPacket1 = (AMFPacket)packetList2Write.get(j);
		    							int packetType1 = listPacket1.getType();
		    							long ts1  = listPacket1.getAbsTimecode();
		    							if (packetType1 == 8)
		    							{
		    								if (lastTCAudio == -1)
		    									lastTCAudio = ts1;
		    								else if (lastTCAudio-ts1 >= minTC)
		    								{
		    									seekIdx = j;
		    									break;
		    								}
		    							}
		    							else if (packetType1 == 9)
		    							{
		    								if (lastTCVideo == -1)
		    									lastTCVideo = ts1;
		    								else if (lastTCVideo-ts1 >= minTC)
		    								{
		    									seekIdx = j;
		    									break;
		    								}
		    							}
		    						}
		    						
		    						if (seekIdx <0)
		    							seekIdx = 0;
		    						
		    						ls.lastSeq = ((AMFPacket)packetList2Write.get(seekIdx)).getSeq();
		    					}
		    				}
		    				
		    				// scan the new stream for the keyframe to switch on
		    				if (ls.lastSeq >=0 && ls.switchVideoKeyFrameSeq < 0 && packetList2Write != null)
		    				{
		    					int packetList2WriteSize = packetList2Write.size();
		    					if (packetList2WriteSize > 0)
		    					{
		    						long firstSeq2 = ((AMFPacket)packetList2Write.get(0)).getSeq();
		    						int j = ls.lastSeq == -1 ? 0 : (int)(ls.lastSeq-firstSeq2+1);
		    						if (j < 0)
		    							j = 0;

		    						if (j < packetList2WriteSize)
		    						{
			    						for(; j<packetList2WriteSize; j++)
			    						{
			    							AMFPacket listPacket1 = (AMFPacket)packetList2Write.get(j);
			    							long seq1  = listPacket1.getSeq();
			    							
			    							int packetType1 = listPacket1.getType();
			    							ls.lastSeq = seq1;
		    								if (packetType1 == 9 && FLVUtils.isVideoKeyFrame(listPacket1))
		    								{
		    									long ts1 = listPacket1.getAbsTimecode();
		    									ls.switchVideoKeyFrameSeq = seq1-1;
		    									ls.switchTimecodeTarget = ts1+ls.switchTimecodeOffset;
		    								}
			    						}
			    					}
			    				}
		    				}
		    			}
		    			
		    			if (!sendFirstKeyFrame)
		    			{
		    				if (lastReceiveVideo != recvVideo)
		    				{
		    					if (recvVideo)
		    						waitForKeyFrame = true;
		    					lastReceiveVideo = recvVideo;
		    				}
		    			}
		    			
						checkWorkBuffer(chunkSize);
						
						long lastBasePacketSeq = -1;
						for (; i<packetsSize;i++)
			        	{
							amfPacket = (AMFPacket)basePlayPacketsList.get(i);

							int packetSize = 0;
							AMFObj amfObj2Write = null;
			
							long packetTimecode = amfPacket.getAbsTimecode();
								
			    			long basets = 0;

							int packetType = amfPacket.getType();
				
		    				if (ls != null)
		    				{
		    					if (packetType == 9)
		    					{
		    						if (ls.switchVideoKeyFrameSeq >= 0 && packetTimecode >= ls.switchTimecodeTarget)
		        						if (!ls.switchTimecodeFound)
		        							ls.switchTimecodeFound = true;
		    					}
		    					
		    					if (ls.switchTimecodeFound)
		    						break;
		    				}
			
							switch(packetType)
				            {
				            	case 8:
				            	{
				            		if (!recvAudio)
				            			break;
				            		else if (throttleAudio)
				            			break;
				            		
					    			if (firstPacketTC == -1)
					    			{
					    				basets = 0;
					    				firstPacketTC = packetTimecode;
					    			}
					    			else
					    			{
					    				basets = packetTimecode-firstPacketTC;
					    			}
					
					    			if (sendOriginalTimecodes)
					    				basets = packetTimecode;
					    			
					    			if (basets < 0)
					    				break;

				            		amfObj2Write = amfAudioObj;
				            		lastTC = basets;
									lastAudioTC = basets;
				        			packetSize = amfPacket.getSize();
					    			statsArray[0] += packetSize;
				        			statsArray[1] += 1;
				            		
				            		break;
				            	}
				            	case 9:
				        		{
				        			int flags = amfPacket.getFirstByte();
				        			int codecType = FLVUtils.getVideoCodec(flags);

				        			if (!recvVideo && codecType != FLVUtils.CODEC_VIDEO_H264)
				        				break;

					        		boolean filterResult = (frameFlags == 7);
			        				if (!filterResult)
			        				{
						        		filterResult = testVideoFrame(frameFlags, flags);
			        				}
		        					
			        				if (filterResult)
			        				{
					    				if (waitForKeyFrame)
					    				{
						        			if (!FLVUtils.isVideoKeyFrame(amfPacket))
						        				break;

			        						WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.startsWith(635 / 163, ""));
					    					waitForKeyFrame = false;
					    				}
				
				    					if (firstPacketTC == -1)
						    			{
						    				basets = 0;
						    				firstPacketTC = packetTimecode;
						    			}
						    			else
						    			{
						    				basets = packetTimecode-firstPacketTC;
						    			}
				
						    			if (sendOriginalTimecodes)
						    				basets = packetTimecode;
						    			
						    			if (basets < 0)
						    				break;
						    			
			            				amfObj2Write = amfVideoObj;
					            		lastTC = basets;
										lastVideoTC = basets;
										
										// with video off only the leading AVC bytes are forwarded
										if (!recvVideo && codecType == FLVUtils.CODEC_VIDEO_H264)
										{
											packetSize = Math.min(amfPacket.getSize(), 5);
											AMFPacket clonePacket = amfPacket.clone();
											clonePacket.truncatePacket(packetSize);
											amfPacket = clonePacket;
										}
										
						    			packetSize = amfPacket.getSize();
						    			statsArray[2] += packetSize;
						    			statsArray[3] += 1;
						    			break;
			        				}

			        				// skipping on basis of video flags
			        				packetSize = amfPacket.getSize();
					    			statsArray[6] += packetSize;
					    			statsArray[7] += 1;
					    			break;
				        		}
				            	case 15:
				        		case 18:
				        		{
					    			if (firstPacketTC == -1)
					    			{
					    				basets = 0;
					    				firstPacketTC = packetTimecode;
					    			}
					    			else
					    			{
					    				basets = packetTimecode-firstPacketTC;
					    			}
					
					    			if (sendOriginalTimecodes)
					    				basets = packetTimecode;
					    			
					    			if (basets < 0)
					    				basets = 0;
				        			
					    			amfObj2Write = amfDataObj;
				            		lastTC = basets;
				        			lastDataTC = basets;
				        			statsArray[4] += amfPacket.getSize();
				        			statsArray[5] += 1;

				        			break;
				        		}
				        		default:
				        			WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(FileChunk.startsWith(250 / 42, "") + amfPacket.getType());
				        			break;
							}

							if (packetSize > 0)
							{
								avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
								avgPacketSizeTotal += packetSize;
								avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetSize;
								avgPacketSizeCount += 1;
							}
							
							if (amfObj2Write != null)
							{					
			    				if (!sentPlayStart)
				    			{
				    				// this is a new stream so clean up anything from the previous stream
				    				if (sendPlayStop)
				    				{
				    					written += stream.getParent().sendPlayStop(outstr, basets, stream.getParent().getName());
				    					sendPlayStop = false;
				    				}
				    				
				    				written += stream.getParent().sendLivePlayStart(outstr, stream.getParent().getName(), basets, sendOriginalTimecodes ? 0 : firstPacketTC);
				    				sentPlayStart = true;
				    				sendPlayStop = true;
				    				stream.getParent().setSendPlayStopLogEvent(true);
				    				
				    				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(54 + 68, ""), new Long(0));
				        			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.startsWith(-36 - 30, ""), "", 200, stream.getParent().getName());
				        			
				        			stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

				    				amfDataObj.setNew(true);
				    				amfAudioObj.setNew(true);
				    				amfVideoObj.setNew(true);
				    			}
				    			
				    			if (sendPlaySwitch)
				    			{
				    				sendPlaySwitch = false;
									written += stream.getParent().sendLivePlaySwitch(outstr, writeStream.getName(), basets);
			    					IMediaStreamMetaDataProvider provider = writeStream.getMetaDataProvider();
			    					if (provider != null)
			    					{
										List<AMFPacket> amfHeadersPackets = new ArrayList<AMFPacket>();
							    		provider.onStreamStart(amfHeadersPackets, amfPacket.getAbsTimecode());
							    		if (amfHeadersPackets.size()>0)
							    		{
							            	for(AMFPacket metaPacket : amfHeadersPackets)
			        						{
							            		written += packetOutput(outstr, stream.getParent(), metaPacket, basets, amfDataObj, workBuffer, chunkSize);
			        						}
			        					}
			    					}
			    				}
									
								if (trackerInfo == null)
								{
								   trackerInfo =  new LiveTracker();
								   trackerInfo.firstTC = packetTimecode;
								}
								trackerInfo.lastTC = packetTimecode;
								
				        		boolean sendEnhancedSeek = false;
					        	if (sendFirstKeyFrame)
					        	{
					        		IMediaStreamMetaDataProvider provider = writeStream.getMetaDataProvider();
									if (provider != null)
									{
								    	List<AMFPacket> amfHeadersPackets = new ArrayList<AMFPacket>();
							    		provider.onStreamStart(amfHeadersPackets, amfPacket.getAbsTimecode());
							    		if (amfHeadersPackets.size()>0)
							    		{
											ResponseFunction seekCmd = null;
											
											seekCmd = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
											seekCmd.createSeekMessage(Base64.regionMatches("", -35 - -30));
											seekCmd.setSrc(stream.getParent().getSrc());
											seekCmd.setType(18);
											seekCmd.setTimecode(basets);
											
											AMFDataObj respAmfObj = new AMFDataObj();
											respAmfObj.put(Base64.regionMatches("", 499 / 120), new AMFDataItem(FileChunk.startsWith(-21 - 48, "")));
											seekCmd.addBody(respAmfObj);
							        				
											written += seekCmd.write(outstr, true, chunkSize);
											
							            	for(AMFPacket metaPacket : amfHeadersPackets)
			        						{
							            		written += packetOutput(outstr, stream.getParent(), metaPacket, basets, amfDataObj, workBuffer, chunkSize);
			        						}
			        					}
			        				}

					        		boolean foundKeyFrame = true;
					        		if (seekKeyFrame == null)
					        		{
					        			seekKeyFrame = getLastKeyFrame(writeStream);
					        			foundKeyFrame = false;
					        		}
					        		
					        		if (!recvVideo)
					        			seekKeyFrame = null;
									
					        		if (seekKeyFrame != null)
									{
										if (sendFirstVideoFrame)
										{
											AMFPacket headerPacket = writeStream.getVideoCodecConfigPacket(seekKeyFrame.getAbsTimecode());
											if (headerPacket != null)
											{
												written += packetOutput(outstr, stream.getParent(), headerPacket, basets, amfObj2Write, workBuffer, chunkSize);
											}
											sendFirstVideoFrame = false;
											sendEnhancedSeek = true;
										}

										if (sendEnhancedSeek && isEnhancedSeekCapable)
							        		written += packetOutput(outstr, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), seekKeyFrame.getFirstByte(), true), basets, amfObj2Write, workBuffer, chunkSize);

										statsArray[2] += seekKeyFrame.getSize();
						    			statsArray[3] += 1;
										
						    			written += packetOutput(outstr, stream.getParent(), seekKeyFrame, basets, amfVideoObj, workBuffer, chunkSize);
					        			amfVideoObj.setNew(true);

					        			if (isEnhancedSeekCapable)
					        			{
					        				int seekKeyFrameIdx = (int) (seekKeyFrame.getSeq()-packetSeq+1);
					        				
											if (foundKeyFrame)
												waitForKeyFrame = false;

											// replay the non-seek video frames between the keyframe and the current packet
											if (foundKeyFrame && seekKeyFrameIdx >= 0 && seekKeyFrameIdx < packetsSize)
					        				{
					        					int skipped = 0;
					        					for(int j=seekKeyFrameIdx;j<i;j++)
					        					{
					        						AMFPacket listPacket = (AMFPacket)basePlayPacketsList.get(j);
					        						if (listPacket.getType() == 9 && FLVUtils.getFrameType(listPacket.getFirstByte()) != FLVUtils.FLV_DFRAME)
				        							{
				    									statsArray[2] += listPacket.getSize();
				    					    			statsArray[3] += 1;
				    					    			written += packetOutput(outstr, stream.getParent(), listPacket, basets, amfVideoObj, workBuffer, chunkSize);
				    					    			skipped++;
				        							}
					        					}
					        				}
					        			}

					        			if (sendEnhancedSeek && isEnhancedSeekCapable)
					        				written += packetOutput(outstr, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), seekKeyFrame.getFirstByte(), false), basets, amfObj2Write, workBuffer, chunkSize);

					        			sendEnhancedSeek = false;
									}

					        		trackerStartSeq = trackerInfo.trackerSeq;
                            		sendFirstKeyFrame = false;
                            		lastReceiveAudio = recvAudio;
                            		lastReceiveVideo = recvVideo;
                            		lastReceiveVideoFPS = recvVideoFPS;
                            	}
                            	else if (lastReceiveAudio != recvAudio)
                            	{
				    				if (recvAudio)
				    					written += stream.getParent().sendLivePlaySeek(outstr, stream.getParent().getName(), basets);
				    				AMFPacket emptyAudioPacket = new AMFPacket(8, writeStream.getSrc(), 0);
				    				if (emptyAudioPacket != null)
				    				{
				    					statsArray[0] += 0;
				    					statsArray[1] += 1;
				    					written += packetOutput(outstr, stream.getParent(), emptyAudioPacket, basets, amfAudioObj, workBuffer, chunkSize);
				    				}
				    				lastReceiveAudio = recvAudio;
                            	}
					    			
                            	if (sendFirstAudioFrame || sendFirstVideoFrame)
                            	{
	    							if (packetType == 8 && sendFirstAudioFrame)
	    							{
	    								AMFPacket emptyAudioPacket = new AMFPacket(8, writeStream.getSrc(), 0);
	    								if (emptyAudioPacket != null)
	    								{
	    									statsArray[0] += 0;
	    									statsArray[1] += 1;
	    									written += packetOutput(outstr, stream.getParent(), emptyAudioPacket, basets, amfAudioObj, workBuffer, chunkSize);
	    									amfAudioObj.setNew(true);
	    								}

	    								AMFPacket headerPacket = writeStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
									
	    								if (headerPacket != null)
	    								{
	    									written += packetOutput(outstr, stream.getParent(), headerPacket, basets, amfObj2Write, workBuffer, chunkSize);
	    								}
	    								sendFirstAudioFrame = false;
	    							}
	    							else if (packetType == 9 && sendFirstVideoFrame)
	    							{
	    								AMFPacket headerPacket = writeStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
	    								if (headerPacket != null)
	    								{
	    									written += packetOutput(outstr, stream.getParent(), headerPacket, basets, amfObj2Write, workBuffer, chunkSize);
	    								}
	    								sendFirstVideoFrame = false;
										sendEnhancedSeek = true;
	    							}
                            	}
                            		
                            	if (timecodeDebug != null)
                            	{
                            		long recvAbsTimecode = System.currentTimeMillis();
                            		if (packetType == 8)
                            		{
                            			if (timecodeDebug.audioCount < 30)
                            			{
                            				timecodeDebug.audioStartTime = recvAbsTimecode;
                            				timecodeDebug.audioStartTC = basets;
                            				timecodeDebug.audioCount++;
                            				timecodeDebug.audioLastTC = basets;
                            			}
                            			else
                            			{
                    		        		String flags1 = StringUtils.intToHexStr(amfPacket.getFirstByte()&0xFF, 2);
                    		        		String packetSize1 = StringUtils.intToStr(amfPacket.getSize(), 5);
                    		        		
    				                		long timecodeDelta = (timecodeDebug.audioStartTime + (basets-timecodeDebug.audioStartTC) - recvAbsTimecode); 
    				                		String ts = timecodeDelta + "";
    				                		if (timecodeDelta > 0)
    				                			ts = " "+timecodeDelta;
    				                		
    										long timecodeIncrement = basets-timecodeDebug.audioLastTC;

											String debugLog = Base64.regionMatches("", 108 + 125) + stream.getParent().getContextStr() + FileChunk.startsWith(20 - -62, "") + flags1 + FileChunk.startsWith(113 - 63, "") + packetSize1 + Base64.regionMatches("", 7 * 33) + basets + "" + timecodeIncrement + "" + recvAbsTimecode + "" + ts;
											if (isDebugLog)
												WMSLoggerFactory.getLogger(null).debug(debugLog);
											else
												WMSLoggerFactory.getLogger(null).info(debugLog);

											timecodeDebug.audioLastTC = basets;
                            			}
                            		}
                            		else if (packetType == 9)
                                	{
                            			if (timecodeDebug.videoCount < 30)
                            			{
                            				timecodeDebug.videoStartTime = recvAbsTimecode;
                            				timecodeDebug.videoStartTC = basets;
                            				timecodeDebug.videoLastTC = basets;
                            				timecodeDebug.videoCount++;
                            			}
                            			else
                            			{
                    		        		String flags1 = StringUtils.intToHexStr(amfPacket.getFirstByte()&0xFF, 2);
                    		        		String packetSize1 = StringUtils.intToStr(amfPacket.getSize(), 5);

    				                		long timecodeDelta = (timecodeDebug.videoStartTime + (basets-timecodeDebug.videoStartTC) - recvAbsTimecode); 
    				                		String ts = timecodeDelta + "";
    				                		if (timecodeDelta > 0)
    				                			ts = " "+timecodeDelta;
    				                		
    										long timecodeIncrement = basets-timecodeDebug.videoLastTC;

    										String debugLog = Base64.regionMatches("", 54 - -58) + stream.getParent().getContextStr() + Base64.regionMatches("", 382 / 90) + flags1 + FileChunk.startsWith(15 * 15, "") + packetSize1 + Base64.regionMatches("", 26 - 59) + basets + "" + timecodeIncrement + "" + recvAbsTimecode + "" + ts;
											if (isDebugLog)
												WMSLoggerFactory.getLogger(null).debug(debugLog);
											else
												WMSLoggerFactory.getLogger(null).info(debugLog);
											
											timecodeDebug.videoLastTC = basets;
                            			}
                                	}
                            	}
                            		
				    			if (sendEnhancedSeek && isEnhancedSeekCapable)
									written += packetOutput(outstr, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), amfPacket.getFirstByte(), true), basets, amfObj2Write, workBuffer, chunkSize);
		
								written += packetOutput(outstr, stream.getParent(), amfPacket, basets, amfObj2Write, workBuffer, chunkSize);

				        		if (sendEnhancedSeek && isEnhancedSeekCapable)
									written += packetOutput(outstr, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), amfPacket.getFirstByte(), false), basets, amfObj2Write, workBuffer, chunkSize);
							}
							
							lastBasePacketSeq = amfPacket.getSeq();
							
							if (playLen > 0)
							{
								if(basets >= Math.round(playLen))
								{
									if (stream.getParent().isSendPlayStopLogEvent())
									{
										stream.getParent().setSendPlayStopLogEvent(false);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.startsWith(242 / 55, ""), "", 200, stream.getParent().getName());
										stream.getParent().notifyActionStop();
									}
								
									written += stream.getParent().sendPlayStatus(outstr, basets, 2, 0.0, 0.0);
									written += stream.getParent().sendPlayStop(outstr, basets, stream.getParent().getName());
									playlistEnd = true;
									break;
								}
							}
			        	}
						
						if (frameFlags == 0 || frameFlags == 1)
						{
							waitForKeyFrame = true;
						}	
						
						if (lastBasePacketSeq != -1)
							lastSeq = lastBasePacketSeq;
		    		}
				}
        	}
        	
        	long packetSizeAvg = 0;
        	
        	if (avgPacketSizeCount > avgPacketSizes.length<<1)
        	{
        		packetSizeAvg = avgPacketSizeTotal/avgPacketSizes.length;
        	
        		if (referenceWritePacketSizeThreshold > 0)
        		{
        			referenceWrite = packetSizeAvg >= referenceWritePacketSizeThreshold;
        		}
        	}
        	
        	if (isDebugLog)
        	{
	        	long curSendTime = System.currentTimeMillis();
	
	        	long wTimeMillis = lastSendTime == -1 ? 0 : curSendTime - lastSendTime;
	        	
				lastSendTime = curSendTime;
	        	
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.regionMatches("", 26 - 44) + stream.getParent().getClientId() + FileChunk.startsWith(-39 - -10, "") + written + "" + packetSizeAvg + Base64.regionMatches("", -42 + 78) + frameFlags + FileChunk.startsWith(55 * 45, "") + wTimeMillis + FileChunk.startsWith(407 / 114, "") + trackerBacklog + Base64.regionMatches("", 33 - 62) + referenceWrite);
        	}
        	
			if (trackerInfo != null)
			{
			   trackerInfo.totalLen = written;
			   lastSentLiveTracker = trackerInfo;
			   writeListener.getPendingTracker().putInfo(trackerKey, trackerInfo);
			}
		}
        
		return written;
	}
	
	public int play(IMediaStream writeStream, OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		int written = 0;	
		if (playLen == 0.0)
			written += playKeyFrame(writeStream, outstr, amfAudioObj, amfVideoObj, amfDataObj, statsArray);
		else
			written += playAll(writeStream, outstr, amfAudioObj, amfVideoObj, amfDataObj, statsArray);

		return written;
	}

	public int play(OutputStream outstr, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray)
	{
		int written = 0;

		if (!stream.getParent().isOpen())
			return 0;
		
		IMediaStream writeStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (writeStream != null)
			written += play(writeStream, outstr, amfAudioObj, amfVideoObj, amfDataObj, statsArray);

		return written;
	}
	
	public boolean play(IMediaStream writeStream)
	{
		if (!stream.getParent().isOpen())
			return false;
		
		return true;
	}

	public boolean play()
	{
		// playback can start once the source stream exists
    	IMediaStream writeStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
    	if (writeStream == null)
    	{
    		if (sendStreamNotFound)
        		stream.getParent().sendStreamNotFound(stream.getParent().getName());
    	}
    	sendStreamNotFound = false;
    	  
    	return writeStream != null;
	}

	public void stopName(String name, String switchFilePath, String scheme, String query, double start, double len, int transition)
	{
	}

	public void setName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition)
	{
		playStart = start;
		playLen = len;
		playTransition = transition;
	}

	public void startPlay()
	{
	}

	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;;
		}
	}

	public void reset(boolean fullReset)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 107 - 69), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.startsWith(-33 - -64, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(fullReset, true);
	}
	
	protected void resetInternal(boolean fullReset, boolean lookupLastSeq)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;

			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (lookupLastSeq)
			{
				IMediaStream writeStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (writeStream != null)
				{
					AMFPacket amfPacket = getLastPacket(writeStream);
					if (amfPacket != null)
						lastSeq = amfPacket.getSeq();           		
				}
			}
		}	
	}
	
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(9 * 25, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.regionMatches("", 37 + 125), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}

	public void seek(int offset)
	{	
	}

	public void pause(int pause, long timecode)
	{
	}

	public void shutdown()
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}
	
	public void interruptPlay()
	{
	}
	
	public void setBufferTime(int bufferTime)
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
		long logValue = lastTC;
		if (logValue < 0)
			logValue = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.startsWith(1 - -57, "")))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(33 * 37, ""), new Long(logValue));
	}

	public void switchPlay()
	{
	}

	public void switchName(String streamName, String switchFilePath, String scheme, String query, double start, double len, int transition)
	{
		IMediaStream stream1 = stream.getParent();
		IApplicationInstance appInstance = stream1.getStreams().getAppInstance();
		
		String streamType = stream.getParent().getStreamType();
		boolean mapStreamName = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			mapStreamName = streamItem.getProperties().getPropertyBoolean(Base64.regionMatches("", 33 * 13), mapStreamName);

		if (mapStreamName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream1.getClient(), streamName);
		
		liveSwitch.set(new LivePlayerSwitch(streamName,switchFilePath,transition));
	}

	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
