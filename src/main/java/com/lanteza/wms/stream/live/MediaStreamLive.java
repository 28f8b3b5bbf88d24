/*
 * Live, published media stream that hands its data handling to a LiveReceiver. Incoming audio,
 * video and data bytes are passed to the receiver together with the current packet size and
 * timecode read from the base class under its lock, while playback queries, codec config,
 * timecodes, flushing and packetizer lookup are answered by the receiver. init binds the receiver
 * to this stream and applies its limits, so it must run before data arrives; close and shutdown
 * stop the receiver before the base class.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * One receiver per stream, created with the object and bound to it in init.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	@Override
	public void init(MediaStreamMap streams, int id, WMSProperties streamProps)
	{
		// The base init runs first, before this stream's properties are read for the receiver's
		// limits.
		super.init(streams, id, streamProps);

		liveReceiver.init(this);
		
		// Both limits come from stream properties, with 8000 and 200 as the fallbacks passed to
		// getPropertyInt.
		int maximumLiveLatency = getProperties().getPropertyInt(Base64.regionMatches("", -11 - -1), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);

		int maximumPacketsPerSecond = getProperties().getPropertyInt(FileChunk.startsWith(3 * 39, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);

		// The stream id becomes the receiver's source id.
		liveReceiver.setSrc(id);
		setMetaDataProvider(liveReceiver);
	}

	@Override
	public void startPublishing()
	{

	}

	@Override
	public void stopPublishing()
	{

	}

	@Override
	public int getVideoMissing()
	{
		// Missing-count queries copy the last size under the stream lock and call the receiver
		// outside it, so receiver work never runs while lock is held.
		int last = 0;
		synchronized (lock)
		{
			last = videoSize;
		}

		return liveReceiver.getVideoMissing(last);
	}

	@Override
	public int getDataMissing()
	{
		int last = 0;
		synchronized (lock)
		{
			last = dataSize;
		}
		return liveReceiver.getDataMissing(last);
	}

	@Override
	public int getAudioMissing()
	{
		int last = 0;
		synchronized (lock)
		{
			last = audioSize;
		}
		return liveReceiver.getAudioMissing(last);
	}

	@Override
	public void addVideoData(byte[] bytes, int offset, int len)
	{
		// Size and timecode are read in one lock hold so the receiver gets a matching pair even if
		// another thread updates them; the receiver call itself runs outside the lock.
		int size = 0;
		long timecode = 0;
		synchronized (lock)
		{
			size = videoSize;
			timecode = videoTC;
		}
		liveReceiver.addVideoData(bytes, offset, len, size, timecode);
	}

	@Override
	public void addDataData(byte[] bytes, int offset, int len)
	{
		int size = 0;
		long timecode = 0;
		synchronized (lock)
		{
			size = dataSize;
			timecode = dataTC;
		}

		liveReceiver.addDataData(bytes, offset, len, size, timecode);
	}

	@Override
	public void addAudioData(byte[] bytes, int offset, int len)
	{
		int size = 0;
		long timecode = 0;
		synchronized (lock)
		{
			size = audioSize;
			timecode = audioTC;
		}
		liveReceiver.addAudioData(bytes, offset, len, size, timecode);
	}

	@Override
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	@Override
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	@Override
	public void trim()
	{
		liveReceiver.trim();
	}

	@Override
	public void publish()
	{
	}

	@Override
	public void shutdown()
	{
		// Receiver is stopped before the base shutdown, and likewise before the base close below.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	@Override
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver logging values are refreshed only for publishing streams; RTP session values
		// whenever both an RTP stream and its session exist.
		if(!isPlay())
			liveReceiver.updateLoggingValues();

		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if(rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}
	
	/**
	 * These timecode and flush getters read straight from the receiver without taking the stream
	 * lock.
	 */
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Codec config packets are stored and looked up by timecode inside the receiver.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, audioPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, videoPacket);
	}

	/**
	 * Flush and the start-of-packet calls go directly to the receiver.
	 */
	@Override
	public void flush()
	{
		liveReceiver.flush();
	}

	@Override
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	@Override
	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	@Override
	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	/**
	 * Publish codec ids live in the receiver, so getters and setters here share its state.
	 */
	@Override
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	@Override
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	@Override
	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	@Override
	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	@Override
	public boolean isPublishStreamReady(boolean detectMixedAudio, boolean detectMixedVideo)
	{
		return liveReceiver.isPublishStreamReady(detectMixedAudio, detectMixedVideo);
	}
	
}
