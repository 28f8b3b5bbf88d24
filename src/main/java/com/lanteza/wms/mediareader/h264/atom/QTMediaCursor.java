/*
 * Expands a track's compact sample tables into flat per-sample arrays and moves over them with a
 * current-sample cursor. The constructor takes the timescale and stbl from the track, and build
 * decodes stts, stsz, stsc, stco, ctts and stss once; every later lookup is an array read or a
 * binary search. A track without mdia, minf or stbl gives an empty cursor with zero samples and a
 * timescale of 1000.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

public class QTMediaCursor
{
	private long timescale = 1000;
	private int sampleCount = 0;
	private long[] fileLocs = null;
	private int[] sizes = null;
	private long[] timecodes = null;
	private int[] ctts = null;
	private int[] sampleDescs = null;
	private long[] syncSamples = null;
	private long totalDuration = 0;
	/**
	 * The current sample. setSample may leave it one past the last sample, and there the
	 * per-sample getters return their defaults.
	 */
	private int sample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return;
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl == null)
			return;
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();
		build(stbl);
	}

	private void build(QTAtomstbl stbl)
	{
		IFastIntBuffer stts = stbl.getTimeToSample();
		IFastIntBuffer stsz = stbl.getSampleSizes();
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer stco = stbl.getChunkOffsets();
		IFastIntBuffer cttsBuf = stbl.getCttsValues();
		IFastLongBuffer stss = stbl.getSyncSamples();

		// The sample count comes from the size table when there is one, otherwise from the sum of
		// the stts run counts.
		int count = 0;
		if (stsz != null)
			count = stsz.getEntryCount();
		else if (stts != null)
		{
			for (int i = 0; i < stts.getEntryCount(); i++)
				count += stts.get(i, 0);
		}
		sampleCount = count;
		fileLocs = new long[count];
		sizes = new int[count];
		timecodes = new long[count];
		ctts = new int[count];
		sampleDescs = new int[count];

		for (int i = 0; i < count; i++)
			sizes[i] = stsz != null ? stsz.get(i, 0) : (int)stbl.getSampleSize();

		long tc = 0;
		int s = 0;
		if (stts != null)
		{
			for (int i = 0; i < stts.getEntryCount() && s < count; i++)
			{
				int entryCount = stts.get(i, 0);
				int duration = stts.get(i, 1);
				for (int j = 0; j < entryCount && s < count; j++)
				{
					timecodes[s++] = tc;
					tc += duration;
				}
			}
		}
		// Samples that stts does not cover all get the end time, and that time also becomes the
		// total duration.
		while (s < count)
			timecodes[s++] = tc;
		totalDuration = tc;

		if (cttsBuf != null)
		{
			s = 0;
			for (int i = 0; i < cttsBuf.getEntryCount() && s < count; i++)
			{
				int entryCount = cttsBuf.get(i, 0);
				int offset = cttsBuf.get(i, 1);
				for (int j = 0; j < entryCount && s < count; j++)
					ctts[s++] = offset;
			}
		}

		if (stsc != null && stco != null)
		{
			int chunkCount = stco.getEntryCount();
			int entries = stsc.getEntryCount();
			s = 0;
			for (int e = 0; e < entries && s < count; e++)
			{
				int firstChunk = stsc.get(e, 0);
				int samplesPerChunk = stsc.get(e, 1);
				int desc = stsc.get(e, 2);
				// An stsc entry covers chunks up to the one before the next entry's first chunk,
				// or up to the last chunk. For example, entries (1,2,1) and (3,1,2) with chunk
				// offsets [100, 500, 900] and sizes [10, 20, 30, 40] place samples 0 and 1 at 100
				// and 110, and samples 2 and 3 at 500 and 530.
				int lastChunk = e + 1 < entries ? stsc.get(e + 1, 0) - 1 : chunkCount;
				for (int chunk = firstChunk; chunk <= lastChunk && s < count; chunk++)
				{
					// Chunk numbers are 1-based; a chunk past the end of the offset table stops
					// this entry.
					if (chunk - 1 >= chunkCount)
						break;
					long pos = stco.get(chunk - 1);
					for (int j = 0; j < samplesPerChunk && s < count; j++)
					{
						fileLocs[s] = pos;
						// Description indexes are stored zero-based.
						sampleDescs[s] = Math.max(0, desc - 1);
						pos += sizes[s];
						s++;
					}
				}
			}
		}

		if (stss != null)
		{
			// Entries stay 1-based sample numbers, as in stss.
			syncSamples = new long[stss.getEntryCount()];
			for (int i = 0; i < syncSamples.length; i++)
				syncSamples[i] = stss.get(i);
		}
	}

	public long getTimescale()
	{
		return timescale;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getSample()
	{
		return sample;
	}

	public boolean isValidSample(long sampleNum)
	{
		return sampleNum >= 0 && sampleNum < sampleCount;
	}

	public boolean moveToSample(int sampleNum)
	{
		if (!isValidSample(sampleNum))
			return false;
		sample = sampleNum;
		return true;
	}

	/**
	 * Clamped to 0..sampleCount, so unlike moveToSample it accepts out-of-range values.
	 */
	public void setSample(long sampleNum)
	{
		sample = (int)Math.max(0, Math.min(sampleNum, sampleCount));
	}

	public long getFileLoc()
	{
		return getFileLoc(sample);
	}

	public long getFileLoc(long sampleNum)
	{
		return isValidSample(sampleNum) ? fileLocs[(int)sampleNum] : -1;
	}

	public long getSize()
	{
		return getSize(sample);
	}

	public long getSize(long sampleNum)
	{
		return isValidSample(sampleNum) ? sizes[(int)sampleNum] : 0;
	}

	public long getTimecode()
	{
		return sampleToTimecode(sample);
	}

	/**
	 * A sample past the end gives the total duration, and one before the start gives 0.
	 */
	public long sampleToTimecode(long sampleNum)
	{
		if (sampleCount == 0)
			return 0;
		if (sampleNum >= sampleCount)
			return totalDuration;
		if (sampleNum < 0)
			return 0;
		return timecodes[(int)sampleNum];
	}

	/**
	 * Binary search for the last sample whose start time is at or before timecode; a time before
	 * the first sample gives 0. For example, timecodes [0, 3000, 6000] with 4000 give 1. mid
	 * rounds up so that lo = mid always moves forward.
	 */
	public long timecodeToSample(long timecode)
	{
		if (sampleCount == 0)
			return -1;
		int lo = 0;
		int hi = sampleCount - 1;
		while (lo < hi)
		{
			int mid = (lo + hi + 1) >>> 1;
			if (timecodes[mid] <= timecode)
				lo = mid;
			else
				hi = mid - 1;
		}
		return lo;
	}

	/**
	 * For example, timecode 180000 at timescale 90000 gives 2000 ms.
	 */
	public long timecodeToTimeMillis(long timecode)
	{
		return (timecode * 1000L) / timescale;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return (timeMillis * timescale) / 1000L;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(getTimecode());
	}

	public int getCTTS()
	{
		return isValidSample(sample) ? ctts[sample] : 0;
	}

	public int getCTTSMillis()
	{
		return (int)((getCTTS() * 1000L) / timescale);
	}

	public long getSampleDesc()
	{
		return isValidSample(sample) ? sampleDescs[sample] : 0;
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame(sample);
	}

	/**
	 * With no stss table every sample is a key frame. Otherwise the 1-based number is looked up
	 * with binarySearch, which needs the table in ascending order.
	 */
	public boolean isKeyFrame(long sampleNum)
	{
		if (syncSamples == null)
			return true;
		return java.util.Arrays.binarySearch(syncSamples, sampleNum + 1) >= 0;
	}

	public int getKeyFrameCount()
	{
		return syncSamples == null ? sampleCount : syncSamples.length;
	}

	public long getKeyFrameSample(int index)
	{
		if (index < 0 || index >= getKeyFrameCount())
			return -1;
		// Turns the stored 1-based number back into a zero-based index.
		return syncSamples == null ? index : syncSamples[index] - 1;
	}

	public long getTotalSize()
	{
		long total = 0;
		for (int i = 0; i < sampleCount; i++)
			total += sizes[i];
		return total;
	}

	/**
	 * Clamps sampleNum into range and returns it if it is already a key frame. Otherwise, with the
	 * sync table [1, 31, 61] and sample 40, prev is 30 and next is 60. Direction 2 returns 60,
	 * direction 3 returns whichever is closer in time (a tie goes to 30), and any other direction
	 * returns 30. If one neighbour is missing, the other is returned.
	 */
	public long findKeySample(long sampleNum, int direction)
	{
		if (sampleCount == 0)
			return -1;
		sampleNum = Math.max(0, Math.min(sampleNum, sampleCount - 1));
		if (syncSamples == null || syncSamples.length == 0)
			return sampleNum;
		long target = sampleNum + 1;
		int idx = java.util.Arrays.binarySearch(syncSamples, target);
		if (idx >= 0)
			return sampleNum;
		int ins = -idx - 1;
		long prev = ins > 0 ? syncSamples[ins - 1] - 1 : -1;
		long next = ins < syncSamples.length ? syncSamples[ins] - 1 : -1;
		if (next >= sampleCount)
			next = -1;
		switch (direction)
		{
		case 2:
			return next >= 0 ? next : prev;
		case 3:
			if (prev < 0)
				return next;
			if (next < 0)
				return prev;
			return (sampleToTimecode(sampleNum) - sampleToTimecode(prev)) <= (sampleToTimecode(next) - sampleToTimecode(sampleNum)) ? prev : next;
		default:
			return prev >= 0 ? prev : next;
		}
	}
}
