/*
 * Keeps one rendition's finished fragments in a TreeMap ordered by start timecode, with every
 * access guarded by one lock object. addFragment stores fragments and caches the newest non-null
 * media info, and trim drops the oldest ones. Readers ask for overall time windows, lists of
 * fragment times and one fragment's bytes by start time. Timecodes count 10,000 units per
 * millisecond, as the tolerance and buffer conversions show.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SmoothStreamingFragments
{
	public static final int MDATHEADERSIZE = 8;

	private int type = 9;
	/**
	 * Monitor for fragments and the cached media info; getLock hands it out so callers can hold it
	 * across several calls.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * Milliseconds that trim keeps back from the reference end; the default 50,000 ms becomes
	 * 500,000,000 timecode units.
	 */
	private int smoothBufferTargetDuration = 50 * 1000;
	private int smoothManifestTargetDuration = 24 * 1000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			return mediaInfoAudio;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return mediaInfoVideo;
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	/**
	 * Replaces any fragment already stored under the same start timecode. Media info is only
	 * overwritten by non-null values, and clear leaves it untouched.
	 */
	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			fragments.put(Long.valueOf(startTimecode), fragment);
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstEntry().getValue().getStartTimecode();
		}
	}

	/**
	 * Removes the oldest fragment while more than smoothBufferMinFragmentCount remain and the
	 * second-oldest starts at least the buffer duration before the end. With 20,000,000-unit
	 * fragments, end 1,000,000,000 and the default buffer, the first fragment kept starts at
	 * 500,000,000. A positive lastStartTimecode pulls that end back when it is earlier.
	 */
	public void trim(long lastStartTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			long endTimecode = fragments.lastEntry().getValue().getStopTimecode();
			if (lastStartTimecode > 0)
				endTimecode = Math.min(endTimecode, lastStartTimecode);
			long bufferDuration = smoothBufferTargetDuration * 10000L;
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				Long second = fragments.higherKey(fragments.firstKey());
				if (second == null || endTimecode - second.longValue() < bufferDuration)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	/**
	 * Returns {oldest start, newest stop, span of the newest minFragmentCount fragments}, or null
	 * when empty. Fragments 0–20M, 20M–40M and 40M–60M with count 2 give {0, 60M, 40M}. Asking for
	 * more fragments than exist uses the oldest start.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			long start = fragments.firstEntry().getValue().getStartTimecode();
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			long minStart = stop;
			int count = 0;
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				minStart = fragment.getStartTimecode();
				count++;
				if (count >= minFragmentCount)
					break;
			}
			return new long[]{start, stop, stop - minStart};
		}
	}

	/**
	 * Lists {start, stop} pairs from the first fragment overlapping [startTime, stopTime) up to
	 * the first that starts at or after stopTime; a negative stopTime means no upper bound. With
	 * 20M-long fragments at 0, 20M, 40M and 60M, startTime 50M, stopTime -1 and count 3, the match
	 * begins at index 2 and is widened back to index 1.
	 */
	public List<long[]> getTimeInfo(long startTime, long stopTime, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> all = new ArrayList<SmoothStreamingFragment>(fragments.values());
			int first = all.size();
			for (int i = 0; i < all.size(); i++)
			{
				SmoothStreamingFragment fragment = all.get(i);
				if (fragment.getStopTimecode() > startTime && (stopTime < 0 || fragment.getStartTimecode() < stopTime))
				{
					first = i;
					break;
				}
			}
			int last = all.size();
			for (int i = first; i < all.size(); i++)
			{
				if (stopTime >= 0 && all.get(i).getStartTimecode() >= stopTime)
				{
					last = i;
					break;
				}
			}
			// If nothing overlaps, first and last both equal the size, so this returns the newest
			// minFragmentCount fragments.
			if (last - first < minFragmentCount)
				first = Math.max(0, last - minFragmentCount);
			for (int i = first; i < last; i++)
			{
				SmoothStreamingFragment fragment = all.get(i);
				ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long startTime, boolean rangeRequest)
	{
		return getFragmentBytes(startTime, rangeRequest, 0);
	}

	/**
	 * Looks the fragment up by exact start timecode. With a positive tolerance it falls back to
	 * the nearest neighbour within that tolerance, and an equal distance goes to the earlier one.
	 * A tolerance of 100 ms is 1,000,000 units, so a request for 600,000 picks a fragment at 0
	 * over one at 20,000,000.
	 */
	public PacketFragmentList getFragmentBytes(long startTime, boolean rangeRequest, int toleranceMillis)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(Long.valueOf(startTime));
			if (fragment == null && toleranceMillis > 0)
			{
				long tolerance = toleranceMillis * 10000L;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(Long.valueOf(startTime));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(Long.valueOf(startTime));
				// A missing neighbour gets Long.MAX_VALUE, which always exceeds the tolerance, so
				// a null entry is never read.
				long floorDiff = floor == null ? Long.MAX_VALUE : startTime - floor.getKey().longValue();
				long ceilingDiff = ceiling == null ? Long.MAX_VALUE : ceiling.getKey().longValue() - startTime;
				if (floorDiff <= ceilingDiff && floorDiff <= tolerance)
					fragment = floor.getValue();
				else if (ceilingDiff <= tolerance)
					fragment = ceiling.getValue();
			}
		}
		if (fragment == null)
			return null;

		// Only the lookup runs under the lock; normal requests get the fragment's own list, not a
		// copy.
		PacketFragmentList fragmentList = fragment.getFragmentList();
		if (!rangeRequest)
			return fragmentList;

		// Range requests get only the first part minus its final MDATHEADERSIZE bytes. The result
		// is empty when there are no parts or that part is 8 bytes or shorter.
		PacketFragmentList ret = new PacketFragmentList();
		List<IPacketFragment> parts = fragmentList.getFragments();
		if (parts.size() > 0)
		{
			IPacketFragment header = parts.get(0);
			if (header.getLen() > MDATHEADERSIZE)
				ret.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - MDATHEADERSIZE));
		}
		return ret;
	}
}
