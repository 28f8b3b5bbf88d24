/*
 * Queues pass-through data packets and onMetadata packets for one transcoder destination, and
 * drains them on a worker thread that forwards them downstream. The add methods append holders
 * under the session lock and then call runIfNeeded. run pops one holder at a time. A plain packet
 * goes through the session's packet sorter when there is one, and straight to the destination
 * publisher otherwise. An onMetadata packet is applied to the session destination. After each
 * holder, run asks the destination to send its metadata update. init must be called first, because
 * it resolves the destination, the session objects, the sort-adder worker and the shared lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData  = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	/**
	 * FIFO of pending holders, guarded by lock. A holder may carry a plain packet, an onMetadata
	 * packet, or both, and run checks each field separately.
	 */
	private List<TranscoderEncodeFrameHolder> 			frameQueue 			= new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender  				sortAdderWorker 	= null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
    	super.init(liveStreamTranscoder);

    	destinationName = destinationData.getDestination().getName();
    	sessionData = transcodingSession.getSessionData();
    	sessionDestination = transcodingSession.getSessionDestination(destinationName);
    	sortAdderWorker = transcodingSession.getSortAdderWorker(destinationName);
    	// This lock belongs to the session data, so this queue is serialized with any other code
    	// that locks on the same session data.
    	lock = sessionData.getLock();
    	passThrough = destinationData.isPassThrough();
		this.destinationData =  destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet,long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet, timecode, isSetDataFrame));
			// Called while the lock is still held, so isWorkWaiting already sees the new holder.
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are dropped here. They enter only through
		// addPassThroughOnMetadataPacket, so they are applied through updateOnMetadata and are
		// never forwarded as raw data.
		if (FLVUtils.isOnMetadataPacket(packet))
			return;

		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work, so holders already queued are not drained while
			// it is inactive.
			if (!active)
				return false;

			return (frameQueue.size() > 0);
		}
	}
	

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		destinationName = name;
	}

	/**
	 * Returns false only when updateOnMetadata throws. The exception is logged with the
	 * destination name and is not rethrown.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		boolean didSend = false;

		try
		{
			sessionDestination.updateOnMetadata(packet, timecode, isSetDataFrame);
			didSend = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(96 + 68, "") + destinationName + Base64.regionMatches("", 27 - 32) +e.toString());
	    	e.printStackTrace();
		}
		
		return didSend;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean didSend = false;

		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();

			// When the session has a sorter, the payload is copied into a sorter holder tagged
			// with sortAdderWorker, so the sorter can order it against audio and video. Without a
			// sorter, the payload is written directly under the destination's lock.
			if (packetSorter != null)
			{
				// 18 is the data packet type
				TranscoderPacketSorterHolder sorterPacket = new TranscoderPacketSorterHolder(sortAdderWorker, 18, packet.getAbsTimecode());
				sorterPacket.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(destinationName, sorterPacket);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					// With no publisher the packet is dropped, yet didSend is still set to true.
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			
			didSend = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(11 * 57, "") + destinationName + FileChunk.startsWith(205 / 31, "") +e.toString());
	    	e.printStackTrace();
		}

		return didSend;
    }

	public void run()
	{
		// Counts holders across one call to run. Once it exceeds maxCycleCount, the run ends after
		// maxCycleCount+1 holders, and runIfNeeded is called on the way out.
		int cycleCount = 0;

		// If a send throws, the exception is logged and this loop re-enters the drain with
		// cycleCount kept.
		while (true)
		{
			try
			{
				boolean doAbort = false;
				TranscoderEncodeFrameHolder holder;

		    	while (true)
		    	{
		    		holder = null;
		
		    		synchronized(lock)
		    		{
		        		if (!active || cycleCount > maxCycleCount)
		        			doAbort = true;
		        		else if (frameQueue.size() > 0)
		        		{
		        			holder = frameQueue.remove(0);
		        			cycleCount++;
		        		}
		        		else
		        			doAbort = true;
		
		        		if (doAbort)
		        		{
		        			// isRunning is cleared inside the lock before runIfNeeded is called.
		        			isRunning = false;
		        			runIfNeeded();
		        	    	return;
		        		}
		    		}
		    		
		    		// Sending happens outside the lock, so producers can keep queueing while a
		    		// packet is being forwarded.
		    		if (holder.packet != null)
		    			sendPassThroughPacket(holder.packet);
		    		
		    		if (holder.onMetadataPacket != null)
		    			sendPassThroughOnMetadataPacket(holder.onMetadataPacket, holder.timecode, holder.isSetDataFrame);
		    		
					// Runs after every holder, whether or not the sends above succeeded.
					sessionDestination.sendOnMetadataUpdate();
		    	}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(35 * 43, "") + e.toString());
		    	e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}




}
