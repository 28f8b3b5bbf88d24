/*
 * Gathers one track's sample data across fragments and turns it into ordinary sample table
 * buffers. Parsers append durations, sizes, composition offsets, sync samples and chunks as they
 * read each fragment, and a chunk's file offset may arrive after the chunk itself. apply then
 * writes everything into an stbl atom: run-length time tables, one sample-to-chunk entry per
 * chunk, and 1-based sync sample numbers.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

public class QTFragmentTrakData
{
	private int trakId = 0;
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sizes = new ArrayList<Integer>();
	private List<Integer> ctts = new ArrayList<Integer>();
	private Set<Long> syncSamples = new TreeSet<Long>();	// trun sample flags and sdtp may both mark a sample
	/**
	 * Each entry is {sampleCount, sampleDescriptionIndex}. chunkOffsets runs parallel to this
	 * list, and -1 there means the offset is not known yet.
	 */
	private List<int[]> chunks = new ArrayList<int[]>();
	private List<Long> chunkOffsets = new ArrayList<Long>();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sizes.add(size);
	}

	public void addCTTS(int value)
	{
		ctts.add(value);
	}

	public void addSyncSample(long sampleIndex)
	{
		syncSamples.add(sampleIndex);
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunks.add(new int[]{sampleCount, sampleDescriptionIndex});
		chunkOffsets.add(-1L);
	}

	/**
	 * Fills the oldest chunk still waiting for an offset. If none is waiting, the offset is
	 * appended on its own, and apply ignores it because apply walks only the chunks list.
	 */
	public void addChunkFileOffset(long fileOffset)
	{
		for (int i = 0; i < chunkOffsets.size(); i++)
		{
			if (chunkOffsets.get(i) < 0)
			{
				chunkOffsets.set(i, fileOffset);
				return;
			}
		}
		chunkOffsets.add(fileOffset);
	}

	private static byte[] toBytes(long[] values, int width)
	{
		byte[] ret = new byte[values.length * width];
		for (int i = 0; i < values.length; i++)
			BufferUtils.longToByteArray(values[i], ret, i * width, width);
		return ret;
	}

	/**
	 * Each entry is made of fields values of 4 bytes each, so a two-field time-to-sample entry
	 * spans 8 bytes.
	 */
	private static IFastIntBuffer intBuffer(long[] values, int fields)
	{
		FastIntDirect buffer = new FastIntDirect();
		buffer.setEntrySize(4 * fields);
		buffer.setDataSize(4);
		buffer.setData(toBytes(values, 4));
		return buffer;
	}

	private static IFastLongBuffer longBuffer(long[] values, int width)
	{
		FastLongDirect buffer = new FastLongDirect();
		buffer.setEntrySize(width);
		buffer.setDataSize(width);
		buffer.setData(toBytes(values, width));
		return buffer;
	}

	/**
	 * Collapses runs of equal values into count, value pairs; for example [10, 10, 20] gives [2,
	 * 10, 1, 20].
	 */
	private static long[] runLength(List<Integer> values)
	{
		List<Long> out = new ArrayList<Long>();
		int i = 0;
		while (i < values.size())
		{
			int v = values.get(i);
			int n = 1;
			while (i + n < values.size() && values.get(i + n) == v)
				n++;
			out.add((long)n);
			out.add((long)v);
			i += n;
		}
		long[] ret = new long[out.size()];
		for (int j = 0; j < ret.length; j++)
			ret[j] = out.get(j);
		return ret;
	}

	public void apply(QTAtomstbl stbl)
	{
		if (stbl == null || sizes.size() == 0)
			return;

		long[] sizeValues = new long[sizes.size()];
		for (int i = 0; i < sizeValues.length; i++)
			sizeValues[i] = sizes.get(i) & 0xffffffffL;
		stbl.setSampleSizes(intBuffer(sizeValues, 1));
		// A sample size of 0 makes readers take each size from the table instead of using one
		// constant.
		stbl.setSampleSize(0);

		stbl.setTimeToSample(intBuffer(runLength(durations), 2));

		boolean hasCtts = false;
		for (Integer v : ctts)
		{
			if (v != 0)
				hasCtts = true;
		}
		// The ctts table is written only when some offset is non-zero; with all-zero offsets,
		// whatever the stbl already held is left alone.
		if (hasCtts)
			stbl.setCttsValues(intBuffer(runLength(ctts), 2));

		int chunkCount = 0;
		for (int i = 0; i < chunks.size(); i++)
		{
			if (chunkOffsets.get(i) >= 0)
				chunkCount++;
		}
		long[] stsc = new long[chunkCount * 3];
		long[] stco = new long[chunkCount];
		int c = 0;
		for (int i = 0; i < chunks.size(); i++)
		{
			if (chunkOffsets.get(i) < 0)
				continue;
			// Chunks still without an offset are skipped, and each written chunk gets its own
			// entry whose first chunk is c + 1. A description index of 0 or less is written as 1.
			stsc[c * 3] = c + 1;
			stsc[c * 3 + 1] = chunks.get(i)[0];
			stsc[c * 3 + 2] = chunks.get(i)[1] > 0 ? chunks.get(i)[1] : 1;
			stco[c] = chunkOffsets.get(i);
			c++;
		}
		stbl.setSampleToChunk(intBuffer(stsc, 3));
		stbl.setChunkOffsets(longBuffer(stco, 8));

		// A sync table is written only when some but not all samples are marked. The + 1 turns
		// zero-based indexes into 1-based sample numbers.
		if (syncSamples.size() > 0 && syncSamples.size() < sizes.size())
		{
			long[] sync = new long[syncSamples.size()];
			int i = 0;
			for (Long sample : syncSamples)
				sync[i++] = sample + 1;
			stbl.setSyncSamples(longBuffer(sync, 4));
		}
	}
}
