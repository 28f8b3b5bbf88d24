/*
 * Rebuilds fixed-size chunks of incoming video data into a buffer, decodes each full chunk as a
 * CupertinoRepeaterHolder, and replays the command it carries onto the
 * LiveStreamPacketizerCupertino that the shared MediaStreamMap holds for this stream and
 * packetizer name. init works out both names. The first addVideoData call then replaces that
 * packetizer with a new one marked as a repeater edge. close and resetTimecodes clear the buffer
 * and counters and set up that replacement again for the next video data. Audio and data input
 * only moves the inherited fill levels, and its bytes are dropped.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass= CupertinoStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount=0;
	private int audioChunkCount=0;
	/**
	 * Stays true until addVideoData has rebuilt the packetizer, and internalResetStream sets it
	 * back to true, so the first video after init or a reset always starts on a fresh packetizer.
	 */
	private boolean repeaterEdgePending=true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		this.appInstance=mediaStream.getStreams().getAppInstance();
		streamName=mediaStream.getName();
		// The source name is taken from the parsed id string. If it contains the marker substring,
		// the URL-decoded name is used, and if decoding returns null, streamName stays the full,
		// unparsed mediaStream name.
		String sourceStreamName=MediaCasterItem.parseIdString(streamName).getName();
		if(sourceStreamName.indexOf(Base64.regionMatches("", 17 * 33))>=0)
		{
			String decodeStreamName = LiveMediaStreamURL.decodeURLToStreamName(sourceStreamName);
			if(decodeStreamName !=null)
			{
				streamName=decodeStreamName;
			}
		}
		else
		{
			streamName=sourceStreamName;
		}
		packetizerName=mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Joins the application, instance and stream names for use as the prefix of every log line
		// here.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Throws away any partly filled video chunk and sets repeaterEdgePending again, so the next
	 * addVideoData call recreates the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(58 + 16, "")+getContextStr()+""+packetizerName); 
		videoBuffer=null;
		chunkCount=0;
		audioChunkCount=0;
		repeaterEdgePending=true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(43 * 37, "")+getContextStr()+""+streamName+""+packetizerName); 
		MediaStreamMap mediaStreams = mediaStream.getStreams();
		// Removing the packetizer from the shared map comes before the reset, so a later lookup
		// under the same names builds a new one.
		mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Remove and recreate run under the map's packetizer lock, so no other lookup can get in
	 * between the two calls and obtain the old instance or make a second one.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams=mediaStream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 559 / 104)+getContextStr()+""+streamName+""+packetizerName); 
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
			
			packetizer.setRepeaterEdge(true);
		}		
    		
	}	
	
	public int getAudioMissing(int chunkSize)
	{
		// Bytes still needed to complete the current chunk, for example chunkSize 4096 with
		// audioLevel 1000 gives 3096.
		return chunkSize - audioLevel;	
	}

	public int getDataMissing(int chunkSize)
	{
		return chunkSize - dataLevel;	
	}	
	
	public int getVideoMissing(int chunkSize)
	{
		return chunkSize - videoLevel;	
	}	
	
	public void addAudioData(byte[] arr,int offset,int length, int chunkSize,long timecode)
	{
		// Only the byte count is kept; the payload is ignored, and the level goes back to 0 as
		// soon as it reaches chunkSize.
		audioLevel+=length;
		if(audioLevel>=chunkSize)
			audioLevel=0;
	}
	
	public void addDataData(byte[] arr,int offset,int length, int chunkSize,long timecode)
	{
		dataLevel+=length;
		if(dataLevel>=chunkSize)
			dataLevel=0;
	}	
	
	private final void allocateVideoBuffer(int chunkSize)
	{
		// The buffer is allocated only when none exists, so the pieces of one chunk build up
		// across several calls.
		if(videoBuffer==null)
		{
			videoBuffer=new byte[chunkSize];
			videoLevel=0;
		}
	}
	
	public void addVideoData(byte[] arr, int offset,int length, int chunkSize,long timecode)
	{
		// Runs on the first video data after init or any reset, before anything is copied.
		if(repeaterEdgePending)
		{
			resetPacketizer();
			repeaterEdgePending=false;
		}

		int repCode=-1;
		
		allocateVideoBuffer(chunkSize);
		try
		{
			// If the copy fails, for example because the piece would overrun the buffer, the error
			// is logged and the level still advances, so the damaged chunk is still finished and
			// thrown away.
			System.arraycopy(arr, offset, videoBuffer, videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(37 - 10, "")+getContextStr()+""+packetizerName+FileChunk.startsWith(82 + 51, "")+e.toString()); 
		}
		videoLevel+=length;
		try
		{
			// Decoding waits until the buffer is full. With chunkSize 1000, pieces of 600 and then
			// 400 bytes set off decoding on the second call.
			if(videoLevel>=chunkSize && videoBuffer!=null)
			{
				MediaStreamMap mediaStreams = mediaStream.getStreams();
				ILiveStreamPacketizer packetizer = mediaStreams.getLiveStreamPacketizer(streamName,packetizerName,true); 
				// The packetizer is looked up again for every chunk, and chunks are dropped
				// without notice when it is not a Cupertino packetizer.
				if(packetizer!=null && packetizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino packetizerRemote = (LiveStreamPacketizerCupertino)packetizer;
					packetizerRemote.touch(System.currentTimeMillis());
					
					//parse the packet
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if(holder!=null)
					{
						repCode=holder.getRepeaterType();
						switch(repCode)
						{
							case CupertinoRepeaterHolder.REPEATER_START:
							{
								packetizerRemote.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
								break;
							}
							
							case CupertinoRepeaterHolder.REPEATER_END:
							{
								// chunkCount counts TS pieces since the last chunk end, and
								// audioChunkCount does the same for audio.
								chunkCount=0;
								packetizerRemote.endChunkTS(holder.getTimecode());
								break;
							}
							
							case CupertinoRepeaterHolder.REPEATER_TS:
							{
								chunkCount++;
								packetizerRemote.addToChunkTS(holder.getHolder());
								break;
							}
							
							case CupertinoRepeaterHolder.REPEATER_RESET:
							{
								packetizerRemote.resetStream();
								break;
							}

							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
							{
								packetizerRemote.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							}
							
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
							{
								packetizerRemote.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							}
								
							case CupertinoRepeaterHolder.REPEATER_AUDIO_START:
							{
								packetizerRemote.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
								break;
							}
							
							case CupertinoRepeaterHolder.REPEATER_AUDIO_END:
							{
								audioChunkCount=0;
								packetizerRemote.endChunkAudioTS(holder.getTimecode());
								break;
							}
							
							case CupertinoRepeaterHolder.REPEATER_AUDIO_TS:
							{
								audioChunkCount++;
								packetizerRemote.addToChunkAudioTS(holder.getHolder());
								break;
							}	
							
							case CupertinoRepeaterHolder.REPEATER_MSG:	//this is a message type.
							{
								// A message equal to the fixed string replaces the packetizer
								// under the lock, the same way resetPacketizer does.
								if(holder.getRepeaterMessage().equals(FileChunk.startsWith(25 * 17, "")))
								{
									synchronized(mediaStreams.getLiveStreamPacketizerLock())
									{
										mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer newPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
										newPacketizer.setRepeaterEdge(true);
										LiveStreamPacketizerCupertino newPacketizerRemote = (LiveStreamPacketizerCupertino)newPacketizer;
									}
								}
								break;
							}
								
							default:
								// Unknown repeater types are logged together with their code and
								// are otherwise ignored.
								WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(29 - -7, "")+repCode+""+getContextStr()+""+packetizerName+""); 
								break;
						}					
					}
				}
			}
		}
		catch(Exception e)
		{
			// repCode is still -1 here if the failure happened before a holder was decoded.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 61 * 47)+repCode+""+getContextStr()+""+packetizerName+Base64.regionMatches("", 19 * 5)+e.toString()); 
		}
		
		// The buffer is released after every full chunk, whether or not it was handled, so the
		// next chunk starts writing at offset 0.
		if(videoLevel>=chunkSize)
		{
			videoLevel=0;
			videoBuffer=null;
		}
	}	
}
