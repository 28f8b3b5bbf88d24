/*
 * Reorders incoming live packets by absolute timecode and holds each one until it is old enough to
 * release. All three track entry points feed one shared list, kept sorted under a lock, and
 * getPackets drains its front once a packet's arrival time is at least sortTime before now.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class LiveReceiverPacketSorter
{
	/**
	 * Pairs a packet with the time it was added so release can be decided by age while order is
	 * decided by timecode.
	 */
	class SortItem
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortItem(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private List<SortItem> pending = new ArrayList<SortItem>();
	/**
	 * Guards pending for both adding and draining, which can happen on different threads.
	 */
	private Object lock = new Object();

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addPacket(AMFPacket packet, long arrivalTime)
	{
		// Null packets are dropped without error.
		if (packet == null)
			return;
		synchronized(lock)
		{
			SortItem item = new SortItem(packet, arrivalTime);
			int idx = pending.size();
			// Scans back from the end and inserts after the last packet whose timecode is not
			// greater. Example: timecodes [10, 30] and a new 20 give [10, 20, 30]; an equal
			// timecode goes after existing ones, keeping arrival order.
			while (idx > 0)
			{
				SortItem prev = pending.get(idx - 1);
				if (prev.packet.getAbsTimecode() <= packet.getAbsTimecode())
					break;
				idx--;
			}
			pending.add(idx, item);
		}
	}

	public List getPackets(long now, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		synchronized(lock)
		{
			// Example: now 1000 and sortTime 200 release packets that arrived at or before 800.
			long releaseTime = now - sortTime;
			while (pending.size() > 0)
			{
				SortItem item = pending.get(0);
				// Stops at the first packet that is too recent even if later ones arrived earlier,
				// so timecode order is never broken.
				if (item.arrivalTime > releaseTime)
					break;
				pending.remove(0);
				ret.add(item.packet);
			}
		}
		return ret;
	}
}
