package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * This is an abstract class that can be used when creating a custom implement of a <code>IMediaStream</code> interface for live streaming
 * 
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	protected ILiveReceiver liveReceiver = null;

	/**
	 * Initializes the <code>MediaStreamLiveAbstract</code> instance
	 */
	@Override
	public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties)
	{
		super.init(streamMap, streamid, properties);

		liveReceiver.init(this);

		int maxLiveLatency = getProperties().getPropertyInt(Base64.regionMatches("", 1726 / 249), 8000);
		liveReceiver.setMaximumLiveLatency(maxLiveLatency);

		int maxPacketsPerSecond = getProperties().getPropertyInt(FileChunk.startsWith(51 * 43, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		
		liveReceiver.setSrc(streamid);
	}

	/**
	 * This method is called when a stream is exposed to the Stream Manager (not used)
	 */
	public void startPublishing()
	{
		// not used
	}

	/**
	 * This method is called when a stream is unexposed to the Stream Manager (not used)
	 */
	public void stopPublishing()
	{
		// not used
	}

	public int getVideoMissing()
	{
		int vtc = 0;
		synchronized(lock)
		{
			vtc = videoSize;
		}
		return liveReceiver.getVideoMissing(vtc);
	}

	public int getDataMissing()
	{
		int vtc = 0;
		synchronized(lock)
		{
			vtc = dataSize;
		}
		return liveReceiver.getDataMissing(vtc);
	}

	public int getAudioMissing()
	{
		int vtc = 0;
		synchronized(lock)
		{
			vtc = audioSize;
		}
		return liveReceiver.getAudioMissing(vtc);
	}

	/**
	 * This method is called when the stream is publishing as a shared stream (not used)
	 */
	public void publish()
	{
		// not used
	}

	// basic, overridable packetizing methods

	/**
	 * Sends video data media packet to stream consumers
	 * @param data byte array data to be parsed an sent
	 * @param offset 0-based starting offset within the byte array to parse
	 * @param len number of bytes to be parsed from the byte array
	 */
	public void addVideoData(byte[] data, int offset, int len)
	{
		long tc = 0;
		int vtc = 0;
		synchronized(lock)
		{
			tc = videoTC;
			vtc = videoSize;
		}
		liveReceiver.addVideoData(data, offset, len, vtc, tc);
	}

	/**
	 * Sends data media packet to stream consumers
	 * @param data byte array data to be parsed an sent
	 * @param offset 0-based starting offset within the byte array to parse
	 * @param len number of bytes to be parsed from the byte array
	 */
	public void addDataData(byte[] data, int offset, int len)
	{
		long tc = 0;
		int dtc = 0;
		synchronized(lock)
		{
			tc = dataTC;
			dtc = dataSize;
		}
		liveReceiver.addDataData(data, offset, len, dtc, tc);
	}

	/**
	 * Sends audio media packet to stream consumers
	 * @param data byte array data to be parsed an sent
	 * @param offset 0-based starting offset within the byte array to parse
	 * @param len number of bytes to be parsed from the byte array
	 */
	public void addAudioData(byte[] data, int offset, int len)
	{
		long tc = 0;
		int vtc = 0;
		synchronized(lock)
		{
			tc = audioTC;
			vtc = audioSize;
		}
		liveReceiver.addAudioData(data, offset, len, vtc, tc);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	/**
	 * This method performs "cleanup" on old packets in the <code>PacketCache</code>.
	 */
	public void trim()
	{
		liveReceiver.trim();
	}

	/**
	 * This is called when <code>MediaStream</code> is closed and shutdown (used for packet based systems)
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * This is called when <code>MediaStream</code> is closed (used for MediaStream based systems)
	 */
	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	/**
	 * This method is used to reset timecodes for the <code>MediaStream</code>
	 */
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * This method is used by the Logger to update the logging values for the RTMP server logs
	 *  (used for MediaStream based systems)
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
		{
			liveReceiver.updateLoggingValues();
		}
	}

	/**
	 * This method returns the timecode offset for the <code>PacketCache</code> to use for stream cleanup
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

	public AMFPacket getAudioCodecConfigPacket(long lastTC)
	{
		return liveReceiver.getAudioCodecConfigPacket(lastTC);
	}

	public AMFPacket getVideoCodecConfigPacket(long lastTC)
	{
		return liveReceiver.getVideoCodecConfigPacket(lastTC);
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(tc, packet);
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(tc, packet);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String extension)
	{
		return liveReceiver.getLiveStreamPacketizer(extension);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	public boolean isPublishStreamReady(boolean expectAudio, boolean expectVideo) 
	{
		return liveReceiver.isPublishStreamReady(expectAudio, expectVideo);
	}


}
