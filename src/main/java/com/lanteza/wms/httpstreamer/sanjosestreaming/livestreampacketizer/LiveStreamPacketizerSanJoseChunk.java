/*
 * Collects one chunk of packetized live stream output as an ordered list of byte blocks, together
 * with a running byte total and the chunk's timing, cache, encryption, codec and per-media
 * counters. Callers append media and framing blocks through addBlock, insertBlock and the header
 * and footer helpers, and each of these keeps size in step with the bytes added. addRTMPHeader and
 * addRTMPFooter bracket one media payload. addMDATHeader prepends a length-prefixed header over
 * everything added so far, so it must come after the last block. The counters and setters hold
 * plain state that is read back when the chunk is assembled.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the lengths passed to addBlock and insertBlock; setSize overwrites it and
	 * setBlockList does not recompute it.
	 */
	private int size = 0;
	/**
	 * Counted apart from size: adding blocks never changes it, only setDataSize and incDataSize
	 * do.
	 */
	private int dataSize = 0;

	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;

	// encryption
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	
	private boolean writePAT = true;
	
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	
	private int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] bytes, int offset, int length)
	{
		blockList.add(new LiveStreamingSanJoseBlock(bytes, offset, length));
		size += length;
	}

	public void insertBlock(int pos, byte[] bytes, int offset, int length)
	{
		blockList.add(pos, new LiveStreamingSanJoseBlock(bytes, offset, length));
		size += length;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int count)
	{
		size = count;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long timecode)
	{
		this.startTimecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Returns the live list itself, so blocks added through it are not counted in size.
	 */
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return this.blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int count)
	{
		this.dataSize += count;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}
	
	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Builds the same 11-byte layout FLV tags use: one type byte, a 24-bit big-endian payload
	 * length, the timestamp, and a 3-byte stream id that is always zero.
	 */
	public void addRTMPHeader(int type, int len, long timecode)
	{
		// RTMP Header size = 11 bytes
		byte[] bytes = new byte[11];
		int offset = 0;
		
		int msgTypeId = (type & 0xFF);
		bytes[offset + 0] = (byte)((msgTypeId)); // message type id
		offset++;		
		// Only the low 24 bits of len survive, so for example len 300 becomes 0x00 0x01 0x2C.
		bytes[offset + 0] = (byte)((0xFF & (len >> 16))); // message length
		bytes[offset + 1] = (byte)((0xFF & (len >> 8)));
		bytes[offset + 2] = (byte)((0xFF & (len >> 0)));
		offset = offset + 3;
		
		// timestamp, upper byte last
		bytes[offset + 0] = (byte)((0xFF & (timecode >> 16)));
		bytes[offset + 1] = (byte)((0xFF & (timecode >> 8)));
		bytes[offset + 2] = (byte)((0xFF & (timecode >> 0)));
		bytes[offset + 3] = (byte)((0xFF & (timecode >> 24)));
		offset = offset + 4;
		
		// stream id
		bytes[offset + 0] = (byte)((0));
		bytes[offset + 1] = (byte)((0));
		bytes[offset + 2] = (byte)((0));
		offset = offset + 3;

		addBlock(bytes, 0, bytes.length);
	}

	/**
	 * Call after the payload block that followed addRTMPHeader, passing that payload's length.
	 */
	public void addRTMPFooter(int dataSize)
	{
		// put rtmp tag size after media data
		byte[] bytes = new byte[4];
		int offset = 0;
		// The 11 accounts for the header written by addRTMPHeader, so a 300-byte payload gives
		// 311, written as 00 00 01 37.
		int size = dataSize + 11;
		bytes[offset + 0] = (byte)((0xFF & (size >> 24)));
		bytes[offset + 1] = (byte)((0xFF & (size >> 16)));
		bytes[offset + 2] = (byte)((0xFF & (size >> 8)));
		bytes[offset + 3] = (byte)((0xFF & (size)));

		addBlock(bytes, 0, bytes.length);
	}

	public void addMDATHeader()
	{
		// put mdat header before media data
		byte[] bytes = new byte[8];
		int offset = 0;
		// Reads size at call time, so every data block must already be present; the 8 counts this
		// header itself, so 1000 bytes of blocks give 1008.
		BufferUtils.intToByteArray(size + 8, bytes, offset, 4);
		// Only the first four bytes of the looked-up string are copied in after the length.
		byte[] tmp = Base64.regionMatches("", 14).getBytes();
		System.arraycopy(tmp, 0, bytes, offset + 4, 4);

		// Inserted at index 0 so it precedes all data; insertBlock adds 8 to size, which then
		// equals the length just written.
		insertBlock(0, bytes, offset, bytes.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
	
	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
