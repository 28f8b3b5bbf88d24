/*
 * Collects the encryption results of one fragment's samples and serializes them lazily into
 * per-sample entries. add only marks the data dirty. getFragments and getSize call flush, which
 * rebuilds every entry from scratch, so a sample with sub samples that arrives late switches all
 * earlier entries to the sub sample layout. The result list, fragments and size are guarded by the
 * instance lock, while key id and algorithm id use plain unsynchronized accessors.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-sample encryption data of one fragment: for each sample its IV and, when any sample has
 * sub samples, a 2 byte count followed by 2 bytes clear and 4 bytes encrypted per sub sample.
 */
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	/**
	 * Holds one fragment per result, in add order; it is valid only after flush.
	 */
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private boolean dirty = false;
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	/**
	 * Starts at the small CTR IV size and then follows the length of the last non-null IV added.
	 */
	private int ivLen = PlayReadyEncryptor.CTR_IVSIZESMALL;
	/**
	 * Set to true as soon as any added result has segments, and never reset.
	 */
	private boolean subSamples = false;
	/**
	 * Total byte length of all entries, recomputed by each flush.
	 */
	private int size = 0;

	public PlayReadySampleData()
	{
	}

	public synchronized void add(PlayReadyEncryptionResult result)
	{
		if (result == null)
			return;
		results.add(result);
		if (result.getSegments().size() > 0)
			subSamples = true;
		if (result.getIv() != null)
			ivLen = result.getIv().length;
		// Any add forces the next flush to rebuild every entry, not just the new one.
		dirty = true;
	}

	public synchronized void flush()
	{
		if (!dirty)
			return;

		// the sub sample table is written for every sample or for none
		fragments.clear();
		size = 0;
		for (PlayReadyEncryptionResult result : results)
		{
			byte[] entry = toEntry(result);
			fragments.add(new PacketFragment(entry, 0, entry.length));
			size += entry.length;
		}
		dirty = false;
	}

	private byte[] toEntry(PlayReadyEncryptionResult result)
	{
		byte[] iv = result.getIv();
		int ivSize = iv == null ? 0 : iv.length;
		List<PlayReadySubSampleInfo> segments = result.getSegments();

		// Example: an 8 byte IV with 2 sub samples gives 8 + 2 + 2 * 6 = 22 bytes. The same IV
		// without sub samples in the fragment gives 8 bytes.
		byte[] entry = new byte[ivSize + (subSamples ? 2 + 6 * segments.size() : 0)];
		int p = 0;
		// A null IV writes nothing, so the entry then holds only the sub sample table, or is
		// empty.
		if (ivSize > 0)
		{
			System.arraycopy(iv, 0, entry, 0, ivSize);
			p += ivSize;
		}
		if (subSamples)
		{
			// If this sample has no segments but another one does, a count of 0 is still written
			// so that every entry keeps the same layout.
			BufferUtils.intToByteArray(segments.size(), entry, p, 2);
			p += 2;
			for (PlayReadySubSampleInfo segment : segments)
			{
				BufferUtils.intToByteArray(segment.bytesClear, entry, p, 2);
				p += 2;
				BufferUtils.intToByteArray(segment.bytesEncrypted, entry, p, 4);
				p += 4;
			}
		}
		return entry;
	}

	public synchronized List<PacketFragment> getFragments()
	{
		flush();
		// Returns the internal list itself; a flush after a later add clears and refills it.
		return fragments;
	}

	public synchronized int getCount()
	{
		// Counts results directly, so no flush is needed.
		return results.size();
	}

	public synchronized int getSize()
	{
		flush();
		return size;
	}

	public synchronized boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
