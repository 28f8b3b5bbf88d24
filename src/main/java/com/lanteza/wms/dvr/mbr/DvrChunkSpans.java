/*
 * Groups the chunk spans of one identifier with the gaps between them and an optional bitrate.
 * Spans keep insertion order in a list, while gaps sit in a TreeSet ordered by DvrSpanGap's own
 * ordering, so gaps that compare equal are kept once. getSpansAndGaps merges both into one
 * time-ordered sequence for a chosen time scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class DvrChunkSpans
{
	public String identifier;
	/**
	 * Public and also returned by getGaps, so callers can change the set directly.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	/**
	 * Returns the list itself, so changes made by the caller change this object.
	 */
	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public Long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Merges spans and gaps like two sorted lists, which assumes spans were added in increasing
	 * time. Every gap that starts before a span's time on the chosen scale is placed ahead of that
	 * span, and the remaining gaps go at the end. For spans at 0 and 10000 with a gap at 5000, the
	 * result is span 0, gap, span 10000.
	 */
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> result = new ArrayList<Object>(spans.size() + gaps.size());
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int gapIndex = 0;
		for (DvrChunkSpan span : spans)
		{
			long spanTime = spanTime(span, timeScale);
			while (gapIndex < gapList.size() && gapList.get(gapIndex).startTime < spanTime)
				result.add(gapList.get(gapIndex++));
			result.add(span);
		}
		while (gapIndex < gapList.size())
			result.add(gapList.get(gapIndex++));
		return result;
	}

	/**
	 * Any scale other than packet or UTC time, null included, uses the DVR time.
	 */
	private static long spanTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}

	@Override
	public String toString()
	{
		return identifier + " " + bitrate + " " + spans + " " + gaps;
	}
}
