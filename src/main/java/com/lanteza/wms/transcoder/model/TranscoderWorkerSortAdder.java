/*
 * Delivers packets that the packet sorter has ordered to one destination's publisher.
 * addSorterPacket queues holders under the session lock. run drains the queue in FIFO order and
 * dispatches on the packet type to addVideo, addAudio or addData. Each of these starts a packet on
 * the publisher with the fragment count and timecode, then appends every fragment, all under the
 * destination's lock. A run ends as soon as the queue is empty. init must be called first so the
 * destination name, session objects and lock are set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase  implements ITranscoderWorkerSorterSender
{
	/**
	 * Ordered holders waiting to be written, guarded by lock. It is appended to by addSorterPacket
	 * and drained from the front by run.
	 */
	List<TranscoderPacketSorterHolder>	holderQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData  = null;
	private TranscoderSessionDestination sessionDestination  = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
    	super.init(liveStreamTranscoder);
    	destinationName = destination.getName();
    	sessionData = transcodingSession.getSessionData();
    	sessionDestination = transcodingSession.getSessionDestination(destinationName);
    	// The session data's lock guards holderQueue and is the one isWorkWaiting and run
    	// synchronize on.
    	lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			return (holderQueue.size() > 0);
		}
	}

	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			holderQueue.add(holder);
		}
	}
	
	/**
	 * Returns true when the packet was written and also when there is no publisher. It returns
	 * false only when an exception is thrown, which is logged with the destination name.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean didSend = false;

		try
		{
			// The destination lock is held from startVideoData through the last fragment, so no
			// other sender can interleave its data into this packet.
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				
				if (publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode);
					// Fragments are written in list order, each with its own buffer, offset and
					// length.
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
				
				didSend = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.regionMatches("", 68 + 121) + destinationName + Base64.regionMatches("", 14 + 86) +e.toString());
		}
		
		return didSend;
	}

	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean didSend = false;

		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				
				if (publisher != null)
				{
					// Same sequence as addVideo, using the audio start and append calls.
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
				
				didSend = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.regionMatches("", 791 / 210) + destinationName + Base64.regionMatches("", 9 * 13) +e.toString());
		}
		
		return didSend;
	}
	
	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean didSend = false;

		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				
				if (publisher != null)
				{
					// Same sequence again for data packets. This path also prints the stack trace
					// on failure.
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
				
				didSend = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.regionMatches("", 45 - -31) + destinationName + Base64.regionMatches("", 5 + 80) +e.toString());
	    	e.printStackTrace();
		}
		
		return didSend;
	}

	public void run()
	{
		// Unlike the other workers there is no cycle limit, so a run continues until the queue is
		// found empty.
		while (true)
		{
			TranscoderPacketSorterHolder holder = null;
			
			synchronized(lock)
    		{
        		// An empty queue ends the run and clears isRunning while still holding the lock.
        		if (holderQueue.size() <= 0)
        		{
        			isRunning = false;
        	    	return;
        		}
    			
    			holder = holderQueue.remove(0);
    		}
			
			// packet types: 8 audio, 9 video, 18 data
			switch(holder.packetType)
			{
				case 9:
					addVideo(holder);
					break;
				case 8:
					addAudio(holder);
					break;
				case 18:
					addData(holder);
					break;
				// Holders with any other packet type are discarded.
				default:
					break;
			}
		}
	}
}
