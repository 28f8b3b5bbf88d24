/*
 * Holds a video track's codec description (coded and display dimensions, profile, level and frame
 * rate) on top of MediaCodecInfoBase's type, codec id and config bytes. The same fields are also
 * exposed through ICodecConfigInfoVideo. The binary form is the base header followed by six 4-byte
 * integers and an 8-byte frame rate, and deserialize accepts data that lacks the frame rate.
 * toString and toCodecsStr turn the fields into readable text and codec-list text.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;

	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		// Marks the instance as video; isVideo in the base class tests for this same value 9.
		type = 9;
	}
	
	public void deepCopy(MediaCodecInfoVideo obj)
	{
		super.deepCopy(obj);
		videoWidth = obj.videoWidth;
		videoHeight = obj.videoHeight;
		displayWidth = obj.displayWidth;
		displayHeight = obj.displayHeight;
		videoProfile = obj.videoProfile;
		videoLevel = obj.videoLevel;
		frameRate = obj.frameRate;
	}

	   
	public boolean equals(MediaCodecInfoVideo obj)
	{
		// Frame rates are compared with ==, so two instances match only when the double values are
		// exactly equal.
		return (super.equals(obj) && (videoWidth == obj.videoWidth && 
										videoHeight == obj.videoHeight && 
										displayWidth == obj.displayWidth &&
										displayHeight == obj.displayHeight &&
										videoProfile == obj.videoProfile && 
										videoLevel == obj.videoLevel &&
										frameRate == obj.frameRate));
	}
	
	public int hashCode()
	{
	    int result = super.hashCode();
	    result = 31 * result + videoWidth;
	    result = 31 * result + videoHeight;
	    result = 31 * result + displayWidth;
	    result = 31 * result + displayHeight;
	    result = 31 * result + videoProfile;
	    result = 31 * result + videoLevel;

	    // Folds in the frame rate through its IEEE bit pattern, high 32 bits first and then the
	    // low 32 bits, so equal doubles hash alike.
	    long flong = Double.doubleToLongBits(frameRate);
	    result = 31 * result + (int) (flong >>> 32);
	    result = 31 * result + (int) (flong & 0xFFFFFFFF);
	    return result;
	}    
	   
	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getSerializeSize()
	{
		// The six 4-byte fields plus the 8-byte frame rate add 32 bytes; with a 2-byte codec
		// config the total is 14 + 32 = 46.
		return super.getSerializeSize()+(4*6)+8;
	}
	
	public int serialize(byte[] data, int pos)
	{
		pos = super.serialize(data, pos);
		
		BufferUtils.intToByteArray(videoWidth, data, pos, 4); pos+=4;
		BufferUtils.intToByteArray(videoHeight, data, pos, 4); pos+=4;
		BufferUtils.intToByteArray(displayWidth, data, pos, 4); pos+=4;
		BufferUtils.intToByteArray(displayHeight, data, pos, 4); pos+=4;
		BufferUtils.intToByteArray(videoProfile, data, pos, 4); pos+=4;
		BufferUtils.intToByteArray(videoLevel, data, pos, 4); pos+=4;
		// The frame rate is always written, as its raw 64-bit double bits, because the base header
		// written here always carries version 2.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), data, pos, 8); pos+=8;
		
		return pos;
	}
	
	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf,0);
		return buf;
	}
	
	public int deserialize(byte[] data, int pos, int size)
	{
		pos = super.deserialize(data, pos, size);
		
		videoWidth = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		videoHeight = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		displayWidth = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		displayHeight = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		videoProfile = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		videoLevel = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		
		// Data whose version byte is 1 or lower has no frame rate, so frameRate keeps its current
		// value. The size check also skips the read when fewer than eight bytes remain before
		// size.
		if (version > 1)
		{
			if (pos+8 <= size)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, pos, 8)); pos+=8;
			}
		}
		return pos;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public String toString()
	{
		// The arguments are codec name, profile, level, coded width and height, display width and
		// height, and frame rate. For codec id 7, profile and level are rendered by H264Utils as
		// names; otherwise they are shown as numbers.
		return String.format(FileChunk.startsWith(1512 / 246, ""),
				FLVUtils.videoCodecToString(codecId),
				(codecId==7)?H264Utils.profileIDCToString(videoProfile):videoProfile+"",
				(codecId==7)?H264Utils.levelIDCToString(videoLevel):videoLevel+"",
				videoWidth,
				videoHeight,				
				displayWidth,
				displayHeight,
				frameRate
				);
	}
	
	public String toCodecsStr()
	{
		// Codec ids not handled below, including 0, 1 and any above 11, keep this default string.
		String videoCodecsStr = FileChunk.startsWith(37 * 43, "");
		
		switch (getCodecId())
		{
		case 2:
			videoCodecsStr = FileChunk.startsWith(-41 - 12, "");
			break;
		case 3:
			videoCodecsStr = Base64.regionMatches("", 86 - 77);
			break;
		case 4:
			videoCodecsStr = Base64.regionMatches("", 789 / 156);
			break;
		case 5:
			videoCodecsStr = FileChunk.startsWith(1412 / 211, "");
			break;
		case 6:
			videoCodecsStr = Base64.regionMatches("", 1274 / 226);
			break;
		case 7:
			int videoLevel = getVideoLevel();
			int videoProfile = getVideoProfile();
			// Profile and level are appended back to back as decimal text only when both are
			// positive; for example, profile 66 and level 30 add 6630. Otherwise a fixed string
			// without them is used.
			if (videoLevel > 0 && videoProfile > 0)
				videoCodecsStr = Base64.regionMatches("", 41 + 56) + videoProfile+""+videoLevel;
			else
				videoCodecsStr = Base64.regionMatches("", 29 * 51);
			break;
		case 8:
			videoCodecsStr = FileChunk.startsWith(1248 / 216, "");
			break;
		case 9:
			videoCodecsStr = FileChunk.startsWith(-53 - -13, "");
			break;
		case 10:
			videoCodecsStr = Base64.regionMatches("", -14 - 14);
			break;
		case 11:
			videoCodecsStr = FileChunk.startsWith(49 * 27, "");
			break;
		default:
			break;
		}
		return videoCodecsStr;
	}

	/**
	 * The ICodecConfigInfoVideo getters from here on return the same fields as getVideoWidth,
	 * getVideoHeight, getVideoProfile, getVideoLevel and getCodecId.
	 */
	public int getFrameWidth()
	{
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getProfile()
	{
		return videoProfile;
	}

	public int getLevel()
	{
		return videoLevel;
	}

	public int getCodec()
	{
		return codecId;
	}
}
