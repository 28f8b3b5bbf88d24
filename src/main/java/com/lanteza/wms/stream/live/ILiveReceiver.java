/*
 * Declares the receiving side of a live stream. Incoming media arrives per track (audio, video,
 * data) as a start call followed by pieces passed to the add methods with the packet's total
 * length and timecode, and the missing methods report how many bytes the caller should still
 * supply for a chunk. Completed packets are then exposed by count, first and last timecode, last
 * key frame and play list, while separate getters report received, sent and flushed timecodes per
 * track. It also keeps codec config packets per timecode, codec ids and latency and rate limits.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream ms);
	public void resetTimecodes();
	/**
	 * Each missing method takes the caller's chunk size for that track.
	 */
	public int getVideoMissing(int videoChunkSize);
	public int getDataMissing(int dataChunkSize);
	public int getAudioMissing(int audioChunkSize);
	public void startVideoPacket();
	/**
	 * offset and length select the piece of data; totalLength is the size of the whole packet the
	 * piece belongs to.
	 */
	public void addVideoData(byte[] data, int offset, int length, int totalLength, long timecode);
	public void startDataPacket();
	public void addDataData(byte[] data, int offset, int length, int totalLength, long timecode);
	public void startAudioPacket();
	public void addAudioData(byte[] data, int offset, int length, int totalLength, long timecode);
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void trim();
	public void setMaximumLiveLatency(int defaultMaxPacketWindowSize);
	public void setSrc(int src);
	public void shutdown();
	public void close();
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public void updateLoggingValues();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	/**
	 * Codec config packets are stored against a packet timecode and looked up by an absolute
	 * timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long absTimecode);
	public void addAudioCodecConfigPacket(long wmsPacketTimecode, AMFPacket audioCodecConfig);
	public AMFPacket getVideoCodecConfigPacket(long absTimecode);
	public void addVideoCodecConfigPacket(long wmsPacketTimecode, AMFPacket videoCodecConfig);
	public void flush();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerPath);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int codecId);
	public void setAudioCodecId(int codecId);
	/**
	 * Tells whether a published stream has the audio and video it requires.
	 */
	public boolean isPublishStreamReady(boolean requiresAudio, boolean requiresVideo);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
}
