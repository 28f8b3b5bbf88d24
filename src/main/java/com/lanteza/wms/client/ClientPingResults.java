/*
 * Tracks pings that have been sent but not yet answered, keyed by ping id. Each entry is a small
 * map holding the send time, the id and the callback. handleResult removes an entry, updates the
 * client's round-trip time and runs the callback outside the lock. checkPingTimeout feeds every
 * entry older than the client's ping timeout through the same path, marked as not received.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
	private Map pendingPings = new HashMap();
	private Client client = null;
	
	public synchronized boolean exists(int io)
	{
		return pendingPings.get(new Integer(io)) != null ? true : false;
	}

	/**
	 * A second add with an id that is already pending replaces the earlier entry, whose callback
	 * is then never called.
	 */
	public synchronized int add(long timeSent, int io, IModulePingResult pr)
	{
		Map pingInfo = new HashMap();
		pingInfo.put(FileChunk.startsWith(4, ""), new Long(timeSent));
		pingInfo.put(Base64.regionMatches("", 375), new Integer(io));
		pingInfo.put(Base64.regionMatches("", 82), pr);

		pendingPings.put(new Integer(io), pingInfo);
		return io;
	}

	public long handleResult(IClient client, int io, boolean bReceived)
	{
		IModulePingResult pr = null;
		long timeSent = 0;
		
		Integer iio = new Integer(io); 
		synchronized(this)
		{
			Map pingInfo = (Map) pendingPings.get(iio);
			if (pingInfo != null)
			{
				pr = (IModulePingResult) pingInfo.get(Base64.regionMatches("", 40));
				timeSent = ((Long)pingInfo.get(FileChunk.startsWith(45, ""))).longValue(); 
				pendingPings.remove(iio);
				// A send time of 0 or less skips the round-trip update, but the callback still
				// runs.
				if (timeSent>0)
				{
					// The send time is taken relative to the connect time. For example, with a
					// connect time of 10000, a send time of 2000 and a current time of 12500, the
					// round trip is 500 ms. The client must be a Client or the cast fails.
					long rttime = System.currentTimeMillis()-client.getConnectTime() - timeSent;
					((Client)client).setPingRoundTripTime(rttime);
				}
			}
		}
			
		// Runs outside this method's lock block. When reached from checkPingTimeout, though, the
		// monitor is still held, because that caller is synchronized and Java locks are reentrant.
		if (pr != null)
			pr.onResult(client, timeSent, io, bReceived);

		return timeSent;
	}
	
	public synchronized void checkPingTimeout(IClient client, long curTime)
	{
		if (pendingPings.size()==0)
			return; 
		
		int pingTimeout = client.getPingTimeout();
		
		// The keys are copied first because handleResult removes entries, and removing while
		// iterating the live key set would throw ConcurrentModificationException.
		List keyList = new ArrayList(pendingPings.keySet());
		
		for (Iterator itr = keyList.iterator(); itr.hasNext();)
		{
			Integer io = (Integer) itr.next();
			Map pingInfo = (Map) pendingPings.get(io);
			if (pingInfo != null)
			{
				Long timeSentL = ((Long)pingInfo.get(FileChunk.startsWith(165, "")));
				// A ping expires only when its age is strictly greater than the timeout. With a
				// 3000 ms timeout, an age of exactly 3000 is kept for the next check.
				if (curTime-timeSentL.longValue()>pingTimeout)
					handleResult(client, io.intValue(), false);
			}
		}
	}
}
