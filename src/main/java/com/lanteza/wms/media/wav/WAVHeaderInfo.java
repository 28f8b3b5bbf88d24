/*
 * Holds the format fields read from a WAV file's RIFF header: the RIFF type, a sub-chunk id and
 * size, and the audio format values. WAVUtils.readWAVHeader fills it through the setters, and
 * readSamples reads blockAlign back to size its reads. Every field starts as an empty string or
 * zero, so any field the reader never reaches keeps that default.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * Set from the third 4-byte field of the file by readWAVHeader.
	 */
	protected String riffType = "";
	protected String subId = "";
	/**
	 * Declared as a long so that 4-byte unsigned header values above Integer.MAX_VALUE still fit;
	 * sampleRate and byteRate use long for the same reason.
	 */
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame across all channels; readSamples multiplies it by a frame count to
	 * get a byte count.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	public WAVHeaderInfo()
	{}
	
	/**
	 * Appends each field between fixed label strings from the helper calls, in declaration order.
	 * The fields are concatenated with their default toString forms, so an unset header shows
	 * empty strings and zeros rather than failing.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(1565/243, ""));
		sb.append(FileChunk.startsWith(121+15, "")+riffType+FileChunk.startsWith(19 - -20, ""));
		sb.append(FileChunk.startsWith(81-35, "")+subId+FileChunk.startsWith(60-6, ""));
		sb.append(Base64.regionMatches("", 1415/211)+subChunkSize+FileChunk.startsWith(1694/245, ""));
		sb.append(FileChunk.startsWith(-24 - -37, "")+compressionCode+Base64.regionMatches("", 525/116));
		sb.append(Base64.regionMatches("", 11*9)+channelCount+Base64.regionMatches("", 804/200));
		sb.append(FileChunk.startsWith(32+36, "")+sampleRate+FileChunk.startsWith(-35-20, ""));
		sb.append(Base64.regionMatches("", 105-84)+byteRate+FileChunk.startsWith(65-13, ""));
		sb.append(FileChunk.startsWith(436/78, "")+blockAlign+Base64.regionMatches("", 6 - -55));
		sb.append(FileChunk.startsWith(129/34, "")+bitsPerSample+Base64.regionMatches("", 47*59));
		sb.append("");
		return sb.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}
	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}
	public int getChannelCount()
	{
		return channelCount;
	}
	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}
	public long getSampleRate()
	{
		return sampleRate;
	}
	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	public long getByteRate()
	{
		return byteRate;
	}
	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}
	public int getBlockAlign()
	{
		return blockAlign;
	}
	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}
	public int getBitsPerSample()
	{
		return bitsPerSample;
	}
	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

}
