/*
 * Measures how one response leaves the socket, using MINA write callbacks. getPendingTracker
 * creates a tracker, and each write queued after that adds its size and packet count to the
 * tracker and is mapped by write id. onResponseWriteStop clears the pending tracker, so later
 * writes are not counted. As buffers drain, onWriteWriteRequest lowers the tracker's remaining
 * bytes and records it as the last tracker. onCompleteWriteRequest drops the write id, and when
 * the tracker's packet count reaches zero it clears any leftover bytes and stamps the completion
 * time. getPendingTracker must be called before the response is queued, or its writes go
 * untracked.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Holds one entry per queued write that has not completed; several write ids can share one
	 * tracker.
	 */
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	/**
	 * Makes sure the client-id mismatch below is logged only once for this listener.
	 */
	private boolean debugLogged = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker != null)
		{
			boolean bTrack = true;
			int packetSize = 0;

			Object writeObj = writeRequest.getMessage(); 
			// For a raw buffer the size is its limit, unless a FastMinaMessage is attached as its
			// extra, in which case that message's size is used instead.
			if (writeObj instanceof ByteBuffer)
			{
				ByteBuffer buffer = (ByteBuffer)writeObj;
				packetSize = buffer.limit();
				Object o = buffer.getExtra();
				if (o != null && o instanceof FastMinaMessage)
				{
					FastMinaMessage fmm = (FastMinaMessage)o;
					packetSize = fmm.getSize();
				}
			}
			else if (writeObj instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage rtmpResponseMessage = (RtmpResponseMessage)writeObj;
				// Size is the value returned by outputHeader for this message, called with no
				// buffer, plus the body length.
				packetSize = RtmpResponseEncoder.outputHeader(rtmpResponseMessage, null) + rtmpResponseMessage.getBodyLength();

				// Only messages for this client are counted. The client id is copied onto the
				// write request so that the write and completion callbacks can reject requests
				// stamped for other clients.
				if (rtmpResponseMessage.getClientId() == client.getClientId())
					writeRequest.setClientId(client.getClientId());
				else
				{
					bTrack = false;
					if (!debugLogged)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.regionMatches("", -73) + rtmpResponseMessage.getClientId() + Base64.regionMatches("", 4) + client.getClientId() + Base64.regionMatches("", 192) + client.getProtocol());
						debugLogged=true;
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.regionMatches("", 245));
			
			if (bTrack)
			{
				long packetSizeRem = pendingTracker.incTotalSize(packetSize);
				
				pendingTracker.incPacketCount();
				// The send time is stamped only when the figure returned by incTotalSize equals
				// this packet's size.
				if (packetSizeRem==packetSize)
					pendingTracker.setSendTime(System.currentTimeMillis());

				trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
			}
		}
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long remainingBufSize)
	{
		long writeId = writeRequest.getWriteId();
		// A negative write id marks a request that is never tracked.
		if (writeId<0)
			return;
		
		int cid = writeRequest.getClientId();
		// A negative client id means the request was never stamped, so it is still looked up. Only
		// a different, non-negative id is skipped.
		if (cid>=0 && cid != client.getClientId())
			return;
		
		ClientResponseTracker clientResponseTracker = trackersByWriteId.get(new Long(writeId));
		if (clientResponseTracker != null)
		{
			clientResponseTracker.decRemaingSize(remainingBufSize);
			lastTracker = clientResponseTracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId<0)
			return;
		
		int cid = writeRequest.getClientId();
		if (cid>=0 && cid != client.getClientId())
			return;
		
		ClientResponseTracker clientResponseTracker = trackersByWriteId.remove(new Long(writeId));
		if (clientResponseTracker != null)
		{
			clientResponseTracker.decPacketCount();
			if (clientResponseTracker.getPacketCount()==0)
			{
				// Once every packet has completed, any bytes still counted as remaining are
				// cleared so the tracker ends at zero before its completion time is set.
				long remaining = clientResponseTracker.getRemaining();
				if (remaining != 0)
					clientResponseTracker.decRemaingSize(remaining);
				
				clientResponseTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpResponseMessage)
	{
	}
	
	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpResponseMessage)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * Creates a tracker on first call and returns the same one until onResponseWriteStop clears
	 * it.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		
		return pendingTracker;
	}
}
