/*
 * Holds the outcome of encrypting one sample: its IV, the output fragments and the ordered
 * clear/encrypted sub sample sizes. PlayReadySampleData reads the IV and segments from it to build
 * that sample's serialized entry.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public PlayReadyEncryptionResult()
	{
	}

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		// Segments keep the order of the calls, and that order is the order in which they are
		// serialized.
		segments.add(new PlayReadySubSampleInfo(bytesClear, bytesEncrypted));
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		// Returns the live list rather than a copy, so a caller's changes show in later
		// serialization.
		return segments;
	}
}
