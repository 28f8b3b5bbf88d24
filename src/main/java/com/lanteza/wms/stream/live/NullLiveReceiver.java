/*
 * Stub live receiver that stores no packets. Per track it only counts bytes of the current packet:
 * start sets the count to 0, each add call adds its length and wraps to 0 once the packet's total
 * length is reached, and the missing methods return chunk size minus that count. Timecode getters
 * return -1, packet queries return nothing, and codec ids, limits and source are just stored. Only
 * getLiveStreamPacketizer does real work, by asking the stream's map.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	/**
	 * Bytes gathered so far for the current audio, video and data packet.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * Codec ids stay -1 until a setter is called.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;
	protected int maximumLiveLatency = 0;
	protected int maximumPacketsPerSecond = 0;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void resetTimecodes()
	{
	}

	public int getVideoMissing(int videoChunkSize)
	{
		// With a fresh packet this returns the full chunk size; it drops as bytes are added.
		return videoChunkSize - videoLevel;
	}

	public int getDataMissing(int dataChunkSize)
	{
		return dataChunkSize - dataLevel;
	}

	public int getAudioMissing(int audioChunkSize)
	{
		return audioChunkSize - audioLevel;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int length, int totalLength, long timecode)
	{
		videoLevel += length;
		// Example: total 300 with pieces of 128, 128 and 44 gives levels 128, 256 and then 0 when
		// 300 is reached.
		if (videoLevel >= totalLength)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int totalLength, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= totalLength)
			dataLevel = 0;
	}

	public void addAudioData(byte[] data, int offset, int length, int totalLength, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= totalLength)
			audioLevel = 0;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// A new empty list on each call, so the caller may change it without affecting the
		// receiver.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public void trim()
	{
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void shutdown()
	{
	}

	public void close()
	{
		// close clears the byte counts; shutdown leaves them.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public long getMaxTimecode()
	{
		// -1 here and in the other timecode getters signals no timecode; getTimecodeOffset returns
		// 0 instead.
		return -1;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long absTimecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long wmsPacketTimecode, AMFPacket audioCodecConfig)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long absTimecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long wmsPacketTimecode, AMFPacket videoCodecConfig)
	{
	}

	public void flush()
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerPath)
	{
		// Returns null when init has not run or the stream has no map.
		if (stream == null || stream.getStreams() == null)
			return null;
		// Looks the packetizer up by the stream's own name and the given path in the stream's map.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerPath, false);
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public boolean isPublishStreamReady(boolean requiresAudio, boolean requiresVideo)
	{
		// Always ready, whatever audio or video is required.
		return true;
	}
}
