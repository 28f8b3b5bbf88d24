/*
 * Plain public-field holder: numbers start at 0, flags at false and arrays at null, and subSample
 * stays null unless it is set.
 */
package com.lanteza.wms.drm.playready;

/**
 * Encryption data of one sample: its IV, key and, when present, its clear/encrypted sub samples.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;

	public PlayReadySampleInfo()
	{
	}
}
