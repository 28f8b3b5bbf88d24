/*
 * Measures how much of a response reaches the network by tying each queued MINA write to the
 * response tracker that is pending at queue time. getPendingTracker creates that tracker on
 * demand. Each queued write adds its size and one packet to it and is indexed by write id;
 * progress callbacks lower its remaining size, and completion callbacks count packets down and
 * close the tracker when none remain. onResponseWriteStop detaches the pending tracker, so later
 * writes go uncounted until a new one is requested.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean enabled = false;
	
	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}
		
	/**
	 * After unhook, queued writes are not tracked, and callbacks for earlier writes find no
	 * tracker.
	 */
	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}
	
	@Override
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if(pendingTracker != null)
		{
			boolean countWrite = true;
			int len = 0;
			Object message = writeRequest.getMessage();
			if(message instanceof ByteBuffer)
			{
				ByteBuffer byteBuf = (ByteBuffer)message;
				len = byteBuf.limit();
			}
			else
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 21 * 17));
			
			if(countWrite)
			{
				long totalSize = pendingTracker.incTotalSize(len);
				pendingTracker.incPacketCount();
				// The new total equals this write's length only when nothing of nonzero size was
				// counted before, so the send time marks the tracker's first write.
				if(totalSize == len)
					pendingTracker.setSendTime(System.currentTimeMillis());
				
				trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
			}
		}

	}

	@Override
	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeRemaingLen)
	{
		long writeId = writeRequest.getWriteId();
        // Negative write ids are never tracked, so they are ignored here and on completion.
        if (writeId < 0)
            return;
		
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if(tracker != null)
		{
			tracker.decRemaingSize(writeRemaingLen);
			lastTracker = tracker;
		}
	}

	@Override
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
        long writeId = writeRequest.getWriteId();
        if (writeId < 0)
            return;
		
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));

		if(tracker != null)
		{
			tracker.decPacketCount();
			// When the last packet completes, whatever remaining size is left is subtracted and
			// the completion time is stamped.
			if(tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if(remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		pendingTracker = null;
	}
	
    public synchronized RTPResponseTracker getLastTracker()
    {
		return lastTracker;
	}
	
    public synchronized RTPResponseTracker getPendingTracker()
    {
		if(pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}
}
