/*
 * Holds an audio track's codec description (sample frequency, channel count, samples per frame and
 * object type) on top of the type, codec id and config bytes kept by MediaCodecInfoBase.
 * Serialization writes or reads the base header first, then the four audio fields as 4-byte
 * integers in a fixed order, so serialize and deserialize must stay in step. toString and
 * toCodecsStr turn the codec id and these fields into readable text and codec-list text.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		// Marks the instance as audio; isAudio in the base class tests for this same value 8.
		type = 8;
	}
	
	public boolean equals(MediaCodecInfoAudio obj)
	{
		// Two instances match only when the base fields (type, codec id, config bytes) and all
		// four audio fields are equal.
		return (super.equals(obj) && (audioSampleFrequency == obj.audioSampleFrequency && audioChannels == obj.audioChannels && audioSamplesPerFrame == obj.audioSamplesPerFrame && audioObjectType == obj.audioObjectType));
	}
	
	public int hashCode()
	{
	    // Starts from the base hash so that the same fields equals compares feed the hash, each
	    // folded in with the multiply-by-31 step.
	    int result = super.hashCode();
	    result = 31 * result + audioSampleFrequency;
	    result = 31 * result + audioChannels;
	    result = 31 * result + audioSamplesPerFrame;
	    result = 31 * result + audioObjectType;
	    return result;
	}    
	    
	public void deepCopy(MediaCodecInfoAudio obj)
	{
		super.deepCopy(obj);
		audioSampleFrequency = obj.audioSampleFrequency;
		audioChannels = obj.audioChannels;
		audioSamplesPerFrame = obj.audioSamplesPerFrame;
		audioObjectType = obj.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	public int getSerializeSize()
	{
		// The four 4-byte audio fields add 16 bytes to the base size; with a 2-byte codec config
		// that gives 14 + 16 = 30 bytes.
		return super.getSerializeSize()+(4*4);
	}
	
	public int serialize(byte[] data, int pos)
	{
		// The base header goes first and returns the offset where the audio fields begin; the
		// field order here must match deserialize.
		pos = super.serialize(data, pos);
		
		BufferUtils.intToByteArray(audioSampleFrequency, data, pos, 4); pos+=4;
		BufferUtils.intToByteArray(audioChannels, data, pos, 4); pos+=4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, data, pos, 4); pos+=4;
		BufferUtils.intToByteArray(audioObjectType, data, pos, 4); pos+=4;
		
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
		// Reads the fields in the order serialize wrote them; unlike the video class, no version
		// check is applied here.
		audioSampleFrequency = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		audioChannels = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		audioObjectType = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
		
		return pos;
	}
	
	public String toString()
	{
		// The format arguments are codec name, channels, sample frequency, samples per frame and
		// object type. For codec ids 10 and 2, the object type is rendered through AACUtils as a
		// profile name; otherwise it is shown as a plain number.
		return String.format(FileChunk.startsWith(9 - -30, ""),
				FLVUtils.audioCodecToString(codecId),
				audioChannels,
				audioSampleFrequency,
				audioSamplesPerFrame,
				(codecId==10 || codecId==2)?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+""
		);
	}
	
	
	public String toCodecsStr()
	{
		// Codec ids not listed below, such as 12 to 14, keep this default string.
		String audioCodecsStr = FileChunk.startsWith(7 * 11, "");

		switch (getCodecId())
		{
			case 0:
				audioCodecsStr = Base64.regionMatches("", 47 * 3);
				break;
			case 1:
				audioCodecsStr = Base64.regionMatches("", 41 * 27);
				break;
			case 2:
				// Ids 2 and 15 append the object type as decimal text after a fixed prefix.
				audioCodecsStr = FileChunk.startsWith(15 * 49, "") + getAudioObjectType();
				break;
			case 3:
				audioCodecsStr = Base64.regionMatches("", 39 + 81);
				break;
			case 4:
				audioCodecsStr = FileChunk.startsWith(44 - -27, "");
				break;
			case 5:
				audioCodecsStr = FileChunk.startsWith(17 + 56, "");
				break;
			case 6:
				audioCodecsStr = Base64.regionMatches("", 425 / 69);
				break;
			case 7:
				audioCodecsStr = Base64.regionMatches("", 93 + 110);
				break;
			case 8:
				audioCodecsStr = FileChunk.startsWith(19 - 38, "");
				break;
			case 9:
				audioCodecsStr = FileChunk.startsWith(61 + 86, "");
				break;
			case 10:
				// For id 10 the object type is appended only when it is positive; zero or a
				// negative value selects a separate fixed string instead.
				if (getAudioObjectType() > 0)
					audioCodecsStr = Base64.regionMatches("", 747 / 243) + getAudioObjectType();
				else
					audioCodecsStr = Base64.regionMatches("", -5 - 50);
				break;
			case 11:
				audioCodecsStr = Base64.regionMatches("", -11 - -49);
				break;
			case 15:
				audioCodecsStr = Base64.regionMatches("", 105 + 106) + getAudioObjectType();
				break;
			default:
				break;
		}
		return audioCodecsStr;
	}

}
