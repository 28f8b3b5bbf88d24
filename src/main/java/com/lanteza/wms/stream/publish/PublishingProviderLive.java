/*
 * Relays a live stream that is already in the application's stream map to a Publisher, one batch
 * per play() call, rebasing every timecode so output starts at timeOffset. The constructor records
 * the newest buffered packet's sequence number and timecode. The first play() pass picks a start
 * point: the newest packet and the stream's last key frame, or the nearest key frame inside
 * startOnPreviousBufferTime. Each later pass forwards the packets whose sequence numbers lie past
 * lastSeq. sendPacket emits stream metadata once, and each codec config packet once, ahead of the
 * first real data.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it has been rebased against lastTimecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean firstPass = true;
	/**
	 * Sequence number of the last packet forwarded or skipped past. The -1 value means nothing has
	 * been seen yet.
	 */
	private long lastSeq = -1;
	/**
	 * Base subtracted from each packet's absolute timecode in sendPacket. Packets older than this
	 * base are dropped.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets other than key frames are skipped. It is set again whenever
	 * packets were lost from the buffer between calls.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debug = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	/**
	 * Wall-clock play time in ms, counted from the first play() call. After it elapses, play()
	 * returns false. Zero means unlimited.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;
    private boolean startOnPreviousKeyFrame = false;
	/**
	 * Upper limit, in ms of summed video timecode gaps, on how far back the first pass may look
	 * for a key frame.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Length of video, in ms, between the chosen earlier key frame and the newest packet. While it
	 * is positive, each play() call holds back that much of the buffer's tail, so the output stays
	 * delayed by about this amount.
	 */
	private long previousKeyFrameOffset = 0;
	
	public PublishingProviderLive(Publisher publisher, long offset, String streamId)
	{
		timeOffset = offset;
		streamName = streamId;
		
		// If the stream is absent or has no packets, lastSeq and lastTimecode stay at -1.
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(streamName);
	    if (stream == null)
	        return;

        List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
			return;

		AMFPacket inPacket = playPackets.get(playPackets.size() - 1);
		lastSeq = inPacket.getSeq();
		lastTimecode = inPacket.getAbsTimecode();
		debug = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	} 
	
	public void close()
	{
	}

	/**
	 * Returns the playing flag. It becomes false only when duration is exceeded, and a missing
	 * stream returns the current value unchanged.
	 */
	public boolean play(Publisher publisher)
	{
		MediaStreamMap appStreams = publisher.getAppInstance().getStreams();
		long curTime = System.currentTimeMillis();
		
		if (playStartTime < 0)
			playStartTime = curTime;
		if (duration > 0 && (curTime-playStartTime) >= duration)
		{
			playing = false;
		}
		else
		{
            IMediaStream stream = appStreams.getStream(streamName);
			if (stream == null)
		        return playing;
	
			List<AMFPacket> playPackets = stream.getPlayPackets();
			if (playPackets.size() > 0)
			{
				if (realTimeStart < 0)
					realTimeStart = curTime;
				if (firstPass)
                {
                    // Default start: the newest packet, with the stream's last key frame sent
                    // ahead of it.
                    AMFPacket startPacket = (AMFPacket)playPackets.get(playPackets.size()-1);
                    AMFPacket keyFrame = stream.getLastKeyFrame();
                    if(startOnPreviousKeyFrame)
                    {
	                    long moveTime = -1;
	                    long moveOffset = 0;
	                    
	                    // Walks video packets from newest to oldest and adds up clamped gaps. The
	                    // first key frame met before the sum reaches startOnPreviousBufferTime
	                    // becomes the start. With 33 ms frames and 4100 ms, about 124 frames back
	                    // can be searched.
	                    for(int i=playPackets.size()-1;i>=0;i--)
	                    {
	                    	AMFPacket currPacket = playPackets.get(i);
	                    	if (currPacket == null || currPacket.getType() != 9)
	                    		continue;
	                    	
	                        long tc = currPacket.getAbsTimecode();
	                        if (moveTime >= 0)
	                        {
	                        	// negative gaps count as 0, gaps over 1500 ms as 33 ms
	                        	long diff = moveTime-tc;
	                        	if (diff < 0)
	                        		diff = 0;
	                        	if (diff > 1500)
	                        		diff = 33;
	                        	moveOffset += diff;
	                        	if (moveOffset >= startOnPreviousBufferTime)
	                        		break;
	                        }
	                        moveTime = tc;
	                    		                        	
	                    	if (!FLVUtils.isVideoKeyFrame(currPacket))
	                    	{
	                    		continue;
	                    	}
                        	startPacket = currPacket;
                        	// Cleared so the separate last key frame is not sent, because the
                        	// start packet itself is replayed from the buffer.
                        	keyFrame = null;
                        	
                            long startTime = currPacket.getAbsTimecode();
							long startTime2 = startTime;
							long lastTime = startTime;
							// Sums the clamped gaps from the key frame forward to the newest video
							// packet. For example, timecodes 1000, 1033, 1066 and 5000 give
							// 33+33+33 (3934 clamped) = 99 ms.
							for(int n=i+1;n<playPackets.size();n++)
							{
								AMFPacket currPacket2 = playPackets.get(n);
								if (currPacket2 == null || currPacket2.getType() != 9)
									continue;

								long tc2 = currPacket2.getAbsTimecode();
								long diff2 = tc2 - lastTime;
								if(diff2 < 0)
									diff2 = 0;
								if(diff2 > 1500)
									diff2 = 33;
								startTime2 += diff2;
								lastTime = tc2;
							}
							previousKeyFrameOffset = startTime2 - startTime;
							break;						
	                    }
                    }
					if (startPacket != null)
					{
						// Sets lastSeq one below the start packet's sequence number so that the
						// forwarding loop below sends the start packet too. Its timecode becomes
						// the base, so it goes out at timeOffset.
						lastSeq = startPacket.getSeq() - 1;
						lastTimecode = startPacket.getAbsTimecode();
					}
					if (keyFrame != null)
					{
						// Both packets are stamped with lastTimecode, so they leave at a rebased
						// timecode of timeOffset.
						sendPacket(stream, publisher, null, lastTimecode);		// empty audio packet ahead of the key frame
						sendPacket(stream, publisher, keyFrame, lastTimecode);
					}
					firstPass = false;
				}
				
				AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
				if (lastPacket.getSeq() != lastSeq)
				{
			        WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.startsWith(171, "") + playPackets.size() + "" + lastPacket.getSeq() + "" + lastSeq);
	
			        // Assumes buffered sequence numbers are contiguous. For example, size 50,
			        // newest seq 1000 and lastSeq 990 give a start index of 40. A negative result
			        // means more packets arrived than the buffer holds, so output restarts at
			        // index 0 and waits for a key frame.
			        int startPacket = (int)(playPackets.size() - (lastPacket.getSeq() - lastSeq));
                    if (startPacket < 0)
					{
						waitingForKeyFrame = true;
						startPacket = 0;
					}
                    
                    int endPacket = playPackets.size();
                    
                    // Moves endPacket back from the end while the summed clamped video gaps stay
                    // below previousKeyFrameOffset-1. Packets in the newest part of the buffer are
                    // then left for a later call.
                    if(previousKeyFrameOffset>0)
                    {
                    	long moveTime = -1;
                    	long moveOffset = 0;
                    	int i = playPackets.size()-1;
                    	while(i>=0)
                    	{
                        	AMFPacket currPacket = playPackets.get(i);
                        	if (currPacket == null || currPacket.getType() != 9)
                        	{
                        		i--;
                        		continue;
                        	}
                        	
                            long tc = currPacket.getAbsTimecode();
                            if (moveTime >= 0)
                            {
                            	long diff = moveTime-tc;
                            	if (diff < 0)
                            		diff = 0;
                            	if (diff > 1500)
                            		diff = 33;
                            	moveOffset += diff;
                            	if (moveOffset >= (previousKeyFrameOffset-1))
                            		break;
                            	endPacket = i+1;
                            }
                                                            
                            moveTime = tc;
                    		i--;
                    	}			            	
                    }
                    
                    for(int i=startPacket;i<endPacket;i++)
                    {
                    	AMFPacket currPacket = playPackets.get(i);
				        // Only video packets are gated, so audio and data still pass while the
				        // code waits for a key frame.
				        if (waitingForKeyFrame && currPacket.getType() == 9)
				        {
				        	if (!FLVUtils.isVideoKeyFrame(currPacket))
				        		continue;
				        	waitingForKeyFrame = false;
				        }
				        sendPacket(stream, publisher, currPacket, -1);
				        lastSeq = currPacket.getSeq();
                    }
				}
			}
		}
		
		return playing;
	}
	
	/**
	 * A packetTC below 0 means the packet's own absolute timecode is used.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long packetTC)
	{
		long timecode = packetTC < 0?packet.getAbsTimecode():packetTC;
		timecode -= lastTimecode;
		// Returns before the metadata step, so metadata goes out only with the first packet that
		// survives this check.
		if (timecode < 0)
			return;
		timecode += timeOffset;
	
		// Cleared after one attempt even when sendOnMetadata is off or the provider throws, so
		// metadata is never retried.
		if (metadataPending)
		{
			if (sendOnMetadata) {
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
			
						// Receives the raw packetTC argument, which is -1 for ordinary buffered
						// packets, rather than the rebased timecode.
						metaDataProvider.onStreamStart(dataPackets, packetTC);
						
						Iterator<AMFPacket> dataPacketsItr = dataPackets.iterator();
						while(dataPacketsItr.hasNext())
						{
							AMFPacket dataPacket = (AMFPacket)dataPacketsItr.next();
							if (dataPacket != null && dataPacket.getSize() > 0)
							{
								byte [] data = dataPacket.getData();
								if (data == null)
									continue;
			
								if (debug)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches("", 141) + timecode);
			
					            publisher.addDataData(data, data.length, timecode);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.startsWith(207, "") + e.toString());
					e.printStackTrace();
				}
			}
            metadataPending = false;
		}
		
		// A null packet becomes zero-length audio data.
		if (packet == null)
		{
			if (debug)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches("", 175) + timecode + FileChunk.startsWith(10, ""));
			publisher.addAudioData(new byte[0], 0, timecode);
			return;
		}
		
		switch (packet.getType())
		{
		case 8:
			if (debug)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches("", 36) + timecode+""+packet.getSeq());
			
			// The audio config matching this packet's timecode goes out once, just before the
			// first audio packet and at the same timecode. The flag clears even when no config
			// exists.
			if (sendAudioConfig)
			{
				AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
				if (audioConfigPacket != null)
				{
				    publisher.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(), timecode);
				}
				sendAudioConfig = false;
			}
			
			publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
			break;
		case 9:
			if (debug)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches("", 17)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+timecode+""+packet.getSeq());

			if (sendVideoConfig)
			{
				AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
				if (videoConfigPacket != null)
				{
					publisher.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), timecode);
				}
				sendVideoConfig = false;
			}
			
			publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
			break;
		case 15:
		case 18:
			if (debug)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches("", 83) + timecode+""+packet.getSeq());
			publisher.addDataData(packet.getData(), packet.getSize(), timecode);
			break;
		}
	}

	/**
	 * A live relay keeps no seek position, so both overloads report failure.
	 */
	public boolean seek(long stime)
	{
		return false;
	}

    public boolean seek(long _seekTC,int seekType)
    {
        return false;
    }
    
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long d)
	{
		duration = d;
	}
	
	public void setRealTimeStartTime(long t) {
		realTimeStart = t;
	}
    
    public boolean isStartOnPreviousKeyFrame()
    {
		return startOnPreviousKeyFrame;
	}
    
	public void setStartOnPreviousKeyFrame(boolean start)
	{
		this.startOnPreviousKeyFrame = start;
	}
    
	public long getStartOnPreviousBufferTime() 
	{
		return startOnPreviousBufferTime;
	}

	/**
	 * Compared with millisecond timecode gaps in play()'s first pass.
	 */
	public void setStartOnPreviousBufferTime(long seconds) 
	{
		this.startOnPreviousBufferTime = seconds;
	} 
    
}
