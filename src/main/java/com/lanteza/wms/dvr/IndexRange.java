/*
 * Represents an inclusive range of integer indexes that counts as empty whenever its start is
 * negative or above its end, so the default range of -1 to -1 is empty.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class IndexRange
{
	private static final Class<IndexRange> ownClass = IndexRange.class;
	
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
		this.startIndex = -1;
		this.endIndex = -1;
	}

	/**
	 * Both ends are inclusive, so [3,7] contains 3 and 7.
	 */
	public boolean isInRange(int index)
	{
		if (this.isEmpty())
			return false;
		return (index >= this.startIndex && index <= this.endIndex);
	}

	/**
	 * An end below the start is raised to the start, so (5,3) becomes the single index [5,5]. A
	 * negative start still gives an empty range.
	 */
	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		if (endIndex < startIndex)
			endIndex = startIndex;
		this.endIndex = endIndex;
	}

	/**
	 * Returns the overlap of two ranges: [2,8] and [5,12] give [5,8], while disjoint ranges or any
	 * empty input give a new empty range.
	 */
	public static IndexRange intersection(IndexRange range1, IndexRange range2)
	{
		if (range1.isEmpty() || range2.isEmpty())
			return new IndexRange();
		int start = Math.max(range1.getStartIndex(), range2.getStartIndex());
		int end = Math.min(range1.getEndIndex(), range2.getEndIndex());
		return start > end ? new IndexRange() : new IndexRange(start, end);
	}

	public boolean isEmpty()
	{
		return this.startIndex < 0 || this.startIndex > this.endIndex;
	}

	public int getStartIndex() {
		return this.startIndex;
	}

	public int getEndIndex()
	{
		return this.endIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 9 * 23), FileChunk.startsWith(-41 - 1, ""), this.startIndex, this.endIndex);
	}
}
