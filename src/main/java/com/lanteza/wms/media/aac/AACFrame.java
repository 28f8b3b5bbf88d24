/*
 * Mutable description of one AAC frame or codec config. AACUtils fills it when decoding ADTS
 * headers or AudioSpecificConfig and reads it back when encoding them. The index setters also
 * derive the matching sample rate or channel count from the AACUtils tables. The plain setters
 * store a value without touching its index, so the two can disagree if only one is set.
 */
package com.lanteza.wms.media.aac;

public class AACFrame
{
	/**
	 * The default object type 2 is reported as LC by profileObjectTypeToString. sampleCount
	 * defaults to 1024 samples per frame.
	 */
	protected int profileObjectType = 2;
	protected int rateIndex = 0;
	protected int sampleRate = 0;
	protected int channelIndex = 0;
	protected int channels = 0;
	protected int sampleCount = 1024;
	protected int rdb = 0;
	protected int size = 0;
	protected boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
		// Derives the rate from the index table. Index 13 to 15, or any index out of range, yields
		// 0, so a caller with an explicit rate must call setSampleRate after this.
		this.sampleRate = AACUtils.indexToSampleRate(rateIndex);
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
		// Index 7 maps to 8 channels. An index outside 0 to 7 gives 0 channels.
		this.channels = AACUtils.indexToChannels(channelIndex);
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public String toString()
	{
		return "{AACFrame: profile:" + AACUtils.profileObjectTypeToString(profileObjectType) + " sampleRate:" + sampleRate + " channels:" + channels + " sampleCount:" + sampleCount + " size:" + size + "}";
	}
}
