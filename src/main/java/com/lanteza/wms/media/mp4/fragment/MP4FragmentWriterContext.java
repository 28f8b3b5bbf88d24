/*
 * Keeps a LIFO stack of start positions: each pushStartLoc must be matched by one popStartLoc,
 * innermost first. getDepth counts the open entries, and popping an empty stack throws
 * IllegalStateException.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;
import java.util.Deque;

public class MP4FragmentWriterContext
{
	private Deque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.push(startLoc);
	}

	public int popStartLoc()
	{
		if (startLocs.isEmpty())
			throw new IllegalStateException("MP4FragmentWriterContext: atom start stack is empty");
		return startLocs.pop();
	}

	public int getDepth()
	{
		return startLocs.size();
	}
}
