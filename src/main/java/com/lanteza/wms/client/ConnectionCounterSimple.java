/*
 * Keeps connection statistics: request, accepted and rejected totals, a current-connection count,
 * and the last accept, reject and disconnect events held both as a Date and as a millisecond
 * stamp, plus per-reason rejection counts and times. Callers record events through
 * incrementAccept, incrementReject and decrement, which take the event time from the caller and
 * update fields while holding the object's monitor. Getters synchronize on the same monitor, so
 * none of them reads a field midway through an update. The String getters go through the two
 * private formatting helpers at the end.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
 	private long total = 0;													//  The total number of connection requests
	private long totalAccepted = 0;											//  The total number of accepted connections
	private long totalRejected = 0;											//  The total number of rejected connections
	/**
	 * The per-reason arrays have two slots, so the valid reason indexes are 0 and 1.
	 */
	private long rejectedByReasonCount[] = new long[2];						//  The number of rejected connections per reason
	private long current = 0;												//  The number of current connections 
	private Date lastConnectAcceptedTime = null;							//  The last successful connection time
	private long lastConnectAcceptedStamp = 0;								//  The last successful connection stamp (System.currentTimeMillis)
	private Date lastConnectRejectedTime = null;							//  The last unsuccessful connection time
	private long lastConnectRejectedStamp = 0;								//  The last unsuccessful connection stamp (System.currentTimeMillis)
	private Date lastDisconnectTime = null;									//  The last disconnect time
	private long lastDisconnectStamp = 0;									//  The last disconnect stamp (System.currentTimeMillis)
	private Date lastConnectRejectedByReasonTime[] = new Date[2];			//  The last unsuccessful connection time per reason
	private long lastConnectRejectedByReasonStamp[] = new long[2];			//  The last unsuccessful connection stamp per reason

	public ConnectionCounterSimple()
	{
		resetCounters();
	}
	
	/**
	 * Sets each per-reason slot to zero or null; on a new instance these already equal the array
	 * defaults.
	 */
	private final void resetCounters()
	{
    	for(int i=0; i<rejectedByReasonCount.length; i++)
    	{
			rejectedByReasonCount[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
    	}
	}

	/**
	 * Stores the caller's time and stamp as given, without reading connectionHolder. Each call
	 * adds one to total, totalAccepted and current; for example, two accepts and one reject give
	 * total 3, totalAccepted 2, current 2.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date lastConnectAcceptedTime, long lastConnectAcceptedStamp)
	{
		synchronized(this)
		{
			this.lastConnectAcceptedTime = lastConnectAcceptedTime;
			this.lastConnectAcceptedStamp = lastConnectAcceptedStamp;

			total++;
			totalAccepted++;
			current++;
		}
	}
	
	/**
	 * A reason outside 0..1 throws ArrayIndexOutOfBoundsException at the per-reason store, after
	 * the two overall last-rejected fields have already been set and before any counter changes.
	 */
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int lastRejectedReason, Date lastConnectRejectedTime, long lastConnectRejectedStamp)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = lastConnectRejectedTime;
			this.lastConnectRejectedStamp = lastConnectRejectedStamp;
	
			lastConnectRejectedByReasonTime[lastRejectedReason] = lastConnectRejectedTime;
			lastConnectRejectedByReasonStamp[lastRejectedReason] = lastConnectRejectedStamp;
			rejectedByReasonCount[lastRejectedReason]++;
			total++;
			totalRejected++;
		}
		
	}
	
	/**
	 * Disconnect time and stamp are updated on every call, but current drops only when
	 * isAPICreated is true; nothing keeps current from going below zero.
	 */
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean isAPICreated, Date lastDisconnectTime, long lastDisconnectStamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = lastDisconnectTime;
			this.lastDisconnectStamp = lastDisconnectStamp;
	
			if (isAPICreated)
				current--;
		}

	}

	/**
	 * Since only the three update methods change these counters, total always equals totalAccepted
	 * plus totalRejected when read here.
	 */
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	/**
	 * Reason indexes the same two-slot arrays, so only 0 and 1 are accepted here and in the other
	 * per-reason getters.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;	
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;	
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;	
	}
	
	private final String formatDate(Date date)
	{
		String ret = "";
		// A null date means no such event has been recorded yet, so a fixed text from the helper
		// is returned instead of a formatted time.
		if (date == null)
			ret = Base64.regionMatches("", 49 - 54);	
		else
			ret = (FastDateFormat.getInstance(FileChunk.startsWith(63 - -13, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale)).format(date);	

		return ret;
	}

	private final String formatStamp(long stamp)
	{
		String ret = "";
		// A zero stamp means never recorded; otherwise the result is the elapsed time, now minus
		// stamp, so a stamp 5000 ms in the past is passed to stampToString as 5000.
		if (stamp == 0)
			ret = FileChunk.startsWith(63 * 7, "");	
		else
			ret = (StringUtils.stampToString(System.currentTimeMillis() - stamp));	

		return ret;
	}

}
