/*
 * Reorders transcoded packets by timecode before handing them back to their senders. The add
 * methods queue packets per destination name. Once started as a thread, run() calls flush(false)
 * every flushInterval ms, which sorts each destination's list and releases packets that have
 * waited bufferSize. shutdown() leads to a final flush(true) that releases everything. The map and
 * sequence counter are guarded by lock, and senders are called outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderPacketSorterSession extends Thread
{
	private TranscoderSession transcoderSession = null;
	private Object lock = new Object();
	/**
	 * Milliseconds a packet must wait after being added before a flush may release it.
	 */
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	private boolean running = true;
	/**
	 * Goes up by one per added packet across all destinations, giving the tie-break order for
	 * equal timecodes.
	 */
	private long sequence = 0;
	/**
	 * LinkedHashMap keeps destinations in first-seen order, so flush collects them in that order.
	 */
	private Map<String, List<TranscoderPacketSorterHolder>> destinationPackets = new LinkedHashMap<String, List<TranscoderPacketSorterHolder>>();

	/**
	 * Orders by timecode, then by add order, so packets with equal timecodes keep their arrival
	 * order.
	 */
	private static final Comparator<TranscoderPacketSorterHolder> TIMECODE_ORDER = new Comparator<TranscoderPacketSorterHolder>()
	{
		public int compare(TranscoderPacketSorterHolder a, TranscoderPacketSorterHolder b)
		{
			if (a.packetTimecode != b.packetTimecode)
				return a.packetTimecode < b.packetTimecode ? -1 : 1;
			return a.sequence < b.sequence ? -1 : (a.sequence == b.sequence ? 0 : 1);
		}
	};

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		// A value of 0 would make lock.wait(0) wait until notified with no timeout, which would
		// stop periodic flushes. So 0 or -5 becomes 1.
		this.flushInterval = flushInterval < 1 ? 1 : flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	// the timecodes that the session submits are not kept: that the source has passed a timecode does not tell that
	// no earlier packet is still in an encoder, so flush orders by timecode after the buffer wait alone
	public void addVideoSubmitTimecode(long timecode)
	{
	}

	public void addAudioSubmitTimecode(long timecode)
	{
	}

	public void addDataSubmitTimecode(long timecode)
	{
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	private final void addPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			List<TranscoderPacketSorterHolder> packets = destinationPackets.get(destinationName);
			// A destination's list is created on its first packet and kept afterward, even when a
			// flush empties it.
			if (packets == null)
			{
				packets = new ArrayList<TranscoderPacketSorterHolder>();
				destinationPackets.put(destinationName, packets);
			}
			holder.sequence = sequence++;
			packets.add(holder);
		}
	}

	public int getPendingCount()
	{
		int count = 0;
		synchronized(lock)
		{
			for(List<TranscoderPacketSorterHolder> packets : destinationPackets.values())
				count += packets.size();
		}
		return count;
	}

	// hands on, in timecode order, every packet that is at or before the newest packet that has waited the buffer time
	public void flush(boolean flushAll)
	{
		List<TranscoderPacketSorterHolder> sendList = new ArrayList<TranscoderPacketSorterHolder>();
		long now = System.currentTimeMillis();

		synchronized(lock)
		{
			for(List<TranscoderPacketSorterHolder> packets : destinationPackets.values())
			{
				if (packets.size() <= 0)
					continue;

				// Sorting the stored list in place means the front always holds the earliest
				// timecode.
				Collections.sort(packets, TIMECODE_ORDER);

				int sendCount = 0;
				if (flushAll)
					sendCount = packets.size();
				else
				{
					// Scans from the end for the last packet in timecode order that has waited
					// bufferSize. That packet and all before it go out, even newer ones. With 750
					// and sorted packets added 900, 200 and 800 ms ago, the scan stops at index 2,
					// so all three are sent.
					for(int i = packets.size() - 1; i >= 0; i--)
					{
						if (now - packets.get(i).addTime >= bufferSize)
						{
							sendCount = i + 1;
							break;
						}
					}
				}

				// Taking from the front keeps timecode order, so sendList holds each destination's
				// packets in order, one destination after another.
				for(int i = 0; i < sendCount; i++)
					sendList.add(packets.remove(0));
			}
		}

		// Senders are gathered in a set, so each is told to run once per flush, after all its
		// packets are delivered.
		Set<ITranscoderWorkerSorterSender> senders = new HashSet<ITranscoderWorkerSorterSender>();
		for(TranscoderPacketSorterHolder holder : sendList)
		{
			// A holder with no sender is dropped, since it is already out of the queue.
			if (holder.sorterSender == null)
				continue;
			holder.sorterSender.addSorterPacket(holder);
			senders.add(holder.sorterSender);
		}

		for(ITranscoderWorkerSorterSender sender : senders)
		{
			// Only TranscoderWorkerBase senders get runIfNeeded.
			if (sender instanceof TranscoderWorkerBase)
				((TranscoderWorkerBase)sender).runIfNeeded();
		}
	}

	/**
	 * Waking the thread lets it exit its wait at once and do the final full flush.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
			lock.notifyAll();
		}
	}

	public void run()
	{
		while (true)
		{
			try
			{
				synchronized(lock)
				{
					// Checked before and after waiting, so a shutdown ends the loop without
					// another partial flush.
					if (!running)
						break;
					lock.wait(flushInterval);
					if (!running)
						break;
				}
				// An exception from one flush is logged and the loop goes on.
				flush(false);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error(sorterName + "" + e.toString());
			}
		}

		try
		{
			// After the loop, every remaining packet is released regardless of age.
			flush(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error(sorterName + "" + e.toString());
		}
	}
}
