/*
 * One packet waiting in TranscoderPacketSorterSession. It records the sender to hand it back to,
 * its type and timecode, the time it was queued, and its data as a list of fragments. addTime is
 * stamped at construction and decides how long flush holds the packet. The session assigns
 * sequence to break timecode ties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

public class TranscoderPacketSorterHolder
{
	public static class FragmentList
	{
		private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
		/**
		 * Running sum of fragment lengths, so size() gives bytes, not fragment count: fragments of
		 * 100 and 28 give 128.
		 */
		private int totalSize = 0;

		public void add(IPacketFragment fragment)
		{
			fragments.add(fragment);
			totalSize += fragment.getLen();
		}

		public int size()
		{
			return totalSize;
		}

		/**
		 * Returns the live list. Adding to it directly would leave totalSize behind.
		 */
		public List<IPacketFragment> getFragmentsInternal()
		{
			return fragments;
		}
	}

	public ITranscoderWorkerSorterSender sorterSender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public long addTime = 0;
	public long sequence = 0;
	public FragmentList fragmentList = new FragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int packetType, long packetTimecode)
	{
		this.sorterSender = sorterSender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.addTime = System.currentTimeMillis();
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.add(new PacketFragment(buffer, offset, len));
	}
}
