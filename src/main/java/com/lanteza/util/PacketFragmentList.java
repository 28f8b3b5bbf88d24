/*
 * Collects byte-array fragments in order and joins them into one array. totalSize grows as
 * fragments are added but is recomputed from the fragments on every getTotalSize call. This
 * matters because fragments are mutable and the list returned by getFragments can be edited
 * directly.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int totalSize = 0;

	public PacketFragmentList()
	{
	}

	public void addPacketFragment(IPacketFragment fragment)
	{
		if (fragment == null)
			return;
		this.fragments.add(fragment);
		this.totalSize += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
		// Iterating over a copy lets a list append itself without a
		// ConcurrentModificationException.
		for (IPacketFragment fragment : new ArrayList<IPacketFragment>(fragmentList.fragments))
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return this.fragments;
	}

	public int size()
	{
		return this.fragments.size();
	}

	public int getTotalSize()
	{
		int total = 0;
		for (IPacketFragment fragment : this.fragments)
			total += fragment.getLen();
		this.totalSize = total;
		return total;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[getTotalSize()];
		int pos = 0;
		for (IPacketFragment fragment : this.fragments)
		{
			// Fragments are copied back to back, so lengths 3 and 5 fill positions 0-2 and 3-7.
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
