/*
 * Shared codec description for audio and video tracks: a type value (8 for audio, 9 for video), a
 * codec id and an optional codec config byte array. serialize and deserialize write and read a
 * fixed header that subclasses extend by calling super first and then appending their own fields.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize, from the first byte of the data. serialize always writes 2, and
	 * MediaCodecInfoVideo reads its frame rate only when this value is above 1.
	 */
	protected int version = -1;
	
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public void deepCopy(MediaCodecInfoBase obj)
	{
		type = obj.type;
		codecId = obj.codecId;
		
		// Copies the config into a new array so the two objects do not share bytes; a null source
		// leaves this field null.
		codecConfig = null;
		if (obj.codecConfig != null)
		{
			codecConfig = new byte[obj.codecConfig.length];
			System.arraycopy(obj.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}
	
	public boolean equals(MediaCodecInfoBase obj)
	{
		if (obj == null)
			return false;
		
		return (type == obj.type &&
				codecId == obj.codecId &&
				Arrays.equals(codecConfig, obj.codecConfig));
	}    
	
	public int hashCode()
	{
	    int result = 17;
	    result = 31 * result + type;
	    result = 31 * result + codecId;
	    result = 31 * result + Arrays.hashCode(codecConfig);
	    return result;
	}    
		
	public void setType(int type)
	{
		this.type = type;
	}
	public int getType()
	{
		return type;
	}
	public boolean isAudio()
	{
		return type == 8;
	}
	public boolean isVideo()
	{
		return type == 9;
	}
	
	public int getCodecId()
	{
		return codecId;
	}
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// One version byte, two 4-byte ints and a 3-byte config length come first, then the config
		// bytes. That is 12 bytes with no config and 14 with a 2-byte config.
		return 1+(4*2)+3+(codecConfig!=null?codecConfig.length:0);
	}
	
	public int serialize(byte[] data, int pos)
	{
		data[pos] = 2;
		pos++;
		
		BufferUtils.intToByteArray(type, data, pos, 4); pos+=4;
		BufferUtils.intToByteArray(codecId, data, pos, 4); pos+=4;
		
		if (codecConfig != null)
		{
			// The length takes three bytes, and a null config is written as length zero with no
			// bytes after it.
			BufferUtils.intToByteArray(codecConfig.length, data, pos, 3); pos+=3;
			System.arraycopy(codecConfig, 0, data, pos, codecConfig.length);
			pos += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, data, pos, 3); pos+=3;
		}
		return pos;
	}
	
	public int deserialize(byte[] data, int pos, int size)
	{
		version = data[pos]; 
		pos++;

		type = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		codecId = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		
		int configLength = BufferUtils.byteArrayToInt(data, pos, 3); pos+=3;
		// With a zero length, no array is made and codecConfig keeps its current value.
		if (configLength > 0)
		{
			codecConfig = new byte[configLength];
			System.arraycopy(data, pos, codecConfig, 0, configLength);
			pos+=configLength;
		}
		return pos;
	}
	
	public String toCodecsStr() 
	{
		return Base64.regionMatches("", 51 * 25);
	}
}
