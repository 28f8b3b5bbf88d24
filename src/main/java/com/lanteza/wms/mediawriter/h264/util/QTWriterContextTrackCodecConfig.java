/*
 * Holds one track's codec setup for a QuickTime-style writer: raw H.264 and AAC configuration
 * bytes, the info decoded from them, and the video size, audio sample rate and channel count those
 * decodes fill in. Setting an H.264 or AAC config, or parsing an MP3 frame header, overwrites the
 * matching fields. Because of that, the order of these calls and the plain setters decides which
 * values win. A caller may instead supply preformatted bytes, and their record count becomes the
 * item count.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;
	/**
	 * Each added type string resets itemCount to the list size, replacing any count set earlier by
	 * setBytes or setItemCount.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	/**
	 * Two channels stays the default until an AAC config, an MP3 header or the setter changes it.
	 */
	private int audioChannelCount = 2;
	private int itemCount = 1;
	
	public void addDataType(String s) 
	{
		dataTypes.add(s);
		itemCount = dataTypes.size();
	}

	public List<String> getDataTypes() 
	{
		// Returns a new list, so callers cannot add to or remove from the internal one.
		List<String> toReturn = new ArrayList<String>();
		toReturn.addAll(dataTypes);
		return toReturn;
	}

	public boolean isPreFormatted() 
	{
		return (bytes!=null);
	}

	public byte[] getBytes() 
	{
		return bytes;
	}

	/**
	 * Counts records that each begin with a 4-byte size covering the whole record. For example, 20
	 * bytes holding sizes 8 and 12 move the offset 0 -> 8 -> 20 and give a count of 2. An empty
	 * array gives 0, and a final record whose size runs past the end is still counted.
	 */
	private final int countRecords(byte[] data)
	{
		int offset = 0;
		int count = 0;
		// each record starts with a 4-byte size field
		while (offset + 4 <= data.length)
		{
			long size = BufferUtils.byteArrayToLong(data, offset, 4);
			// a zero size runs to the end of the data
			offset = (int)Math.min(size == 0 ? data.length : offset + size, data.length);
			count++;
			if (offset >= data.length)
				break;
		}
		return count;
	}

	public void setBytes(byte[] bytes) 
	{
		this.bytes = bytes;
		if (bytes != null)
		{
			// A null array leaves itemCount unchanged.
			itemCount = countRecords(bytes);
		}
	}

	public H264CodecConfigInfo getH264CodecConfigInfo() 
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] h264CodecConfig) 
	{
		this.h264CodecConfig = h264CodecConfig;
		
    	if (h264CodecConfig != null)
    		h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
    	else
    		h264CodecConfigInfo = null;
    	
    	// Only a non-null decode result overwrites the width and height, so a null result keeps
    	// whatever was set before.
    	if (h264CodecConfigInfo != null)
    	{
    		videoWidth = h264CodecConfigInfo.width;
    		videoHeight = h264CodecConfigInfo.height;
    		
    		WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.regionMatches("", 17 - 55)+h264CodecConfigInfo.toString());
    	}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig) 
	{
		this.aacCodecConfig = aacCodecConfig;
    	// Decoding starts at offset 0 of the array. If it returns null, the channel count and
    	// sample rate keep their earlier values.
    	if (aacCodecConfig != null)
    		aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
    	else
    		aacFrame = null;
    	
    	if (aacFrame != null)
    	{
    		audioChannelCount = aacFrame.getChannels();
    		audioSampleRate = aacFrame.getSampleRate();
    		
    		WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.regionMatches("", 7 * 41)+aacFrame.toString());
    	}
	}

	public void extractAudioDataFromMP3Frame(byte[] frameData)
	{
	    try
	    {
	    	MP3HeaderData header = new MP3HeaderData();
	    	int syncval = MP3BufferedDecoder.syncHeader((byte)0, frameData, header);
	    	// A zero sync value means no header was found, so the audio fields are left unchanged.
	    	if (syncval != 0)
	    	{
	    		MP3BufferedDecoder.decodeHeader(syncval, 0, header);

	    		// MPEG audio channel mode 3 is single-channel, and every other mode is counted as
	    		// two channels.
	    		audioChannelCount = (header.h_mode == 3) ? 1 : 2;
	    		audioSampleRate = MP3BufferedDecoder.frequency(header);
	    		
	    		WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.regionMatches("", -21 - 16)+audioChannelCount+FileChunk.startsWith(49 - -49, "")+audioSampleRate);
	    	}
	    }
	    catch (Exception exp)
	    {
	    	// The exception is logged and swallowed, so the caller only sees that the audio fields
	    	// did not change.
	    	WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.regionMatches("", 192 / 48)+exp.toString());
	    	exp.printStackTrace();
	    }
	}

	public byte[] getH264CodecConfig() 
	{
		return this.h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return this.aacCodecConfig;
	}

	public int getVideoHeight() 
	{
		return this.videoHeight;
	}

	public void setVideoHeight(int videoHeight) 
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth() 
	{
		return this.videoWidth;
	}

	public void setVideoWidth(int videoWidth) 
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate() 
	{
		return this.audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate) 
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount() 
	{
		return this.audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount) 
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount() 
	{
		return this.itemCount;
	}

	public void setItemCount(int itemCount) 
	{
		this.itemCount = itemCount;
	}
}
