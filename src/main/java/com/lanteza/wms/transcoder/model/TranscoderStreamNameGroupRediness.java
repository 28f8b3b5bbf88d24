/*
 * Collects the flags set by members' checkRediness calls; a flag turns true when any member lacks
 * that value.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	public String toString()
	{
		return Base64.regionMatches("", 845 / 227) + bitrateMissing + FileChunk.startsWith(36 + 75, "") + videoCodecIdMissing + FileChunk.startsWith(9 - -44, "") + audioCodecIdMissing + FileChunk.startsWith(23 * 13, "") + sizeMissing;
	}

	/**
	 * True only when none of the four flags is set; hasBitrate looks at the bitrate flag alone.
	 */
	final boolean isReady()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}
	
	final boolean hasBitrate()
	{
		return !bitrateMissing;
	}
}
