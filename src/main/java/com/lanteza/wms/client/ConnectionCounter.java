package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
 	private long total = 0;													//  The total number of connection requests
	private long totalAccepted = 0;											//  The total number of accepted connections
	private long totalRejected = 0;											//  The total number of rejected connections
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
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	private byte[] key = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		resetCounters();
	}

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
	 * Adds the connection listener to the connection counter.  Do this if you want to monitor connection transaction changes to the connection counter.
	 * 
	 * @param notify
	 */
	@NoMBean
	public void addConnectionListener(IConnectionNotify notify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(notify);
		}
	}
	
	/**
	 * Removes the connection listener from the connection counter. 
	 * 
	 * @param notify
	 */
	@NoMBean
	public void removeConnectionListener(IConnectionNotify notify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(notify);
		}
	}
	
	/**
	 * This method is called internally by the connection counter when a connection is accepted.  
	 *
	 */
	private final void notifyAccept(ConnectionHolder connectionHolder, Date date, long stamp)
	{
		ArrayList list = null;
		
		synchronized(connectionListeners)
		{
			list = new ArrayList(connectionListeners);
		}
		
		for(int i=0; i<list.size(); i++)
		{
			IConnectionNotify notify = (IConnectionNotify)list.get(i); 
			notify.onAcceptConnection(this, connectionHolder, date, stamp);
		}
	}
	
	/**
	 * This method is called internally by the connection counter when a connection is rejected.  
	 *
	 */
	private final void notifyReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp)
	{
		ArrayList list = null;
		synchronized(connectionListeners)
		{
			list = new ArrayList(connectionListeners);
		}
		
		for(int i=0; i<list.size(); i++)
		{
			IConnectionNotify notify = (IConnectionNotify)list.get(i); 
			notify.onRejectConnection(this, connectionHolder, reason, date, stamp);
		}
	}

	/**
	 * This method is called internally by the connection counter when a connection is disconnected.  
	 *
	 */
	private final void notifyDisconnect(ConnectionHolder connectionHolder, boolean isAPICreated, Date date, long stamp)
	{
		ArrayList list = null;
		synchronized(connectionListeners)
		{
			list = new ArrayList(connectionListeners);
		}
		
		for(int i=0; i<list.size(); i++)
		{
			IConnectionNotify notify = (IConnectionNotify)list.get(i); 
			notify.onDisconnect(this, connectionHolder, isAPICreated, date, stamp);
		}
	}
	
	/**
	 * This method sets a custom connection validator on a connection counter.
	 * 
	 * If set, this connection validator is called to validate new connections. 
	 * 
	 * If null it's ignored.
	 * 
	 * @param connectionValidatior the IConnectionValidator object to validate the connection
	 * @see com.lanteza.wms.client.IConnectionValidator
	 */
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidatior)
	{
		this.connectionValidator = connectionValidatior;
	}
	
	/** 
	 * Validates a connection request.  This method calls a custom connection validator if set.
	 *
	 * @return  "true" if the connection request was valid; "false" if the connection request was not valid.
	 * @see  com.lanteza.wms.client.ConnectionCounter#setConnectionValidator
	 * @see  com.lanteza.wms.client.IConnectionValidator
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] key)
	{
		if (connectionValidator == null)
			return true;

		return connectionValidator.validateConnection(this, connectionHolder, key);
	}
	
	/**
	 * Accepts a connection request.
	 *
	 */
	@NoMBean
	public void acceptConnection(ConnectionHolder connectionHolder, byte[] key)
	{
		if (connectionHolder.grabConnection(true))
			incrementAccept(connectionHolder, new Date(), System.currentTimeMillis(), key);
        else
        {
            // scramble the caller's key in place
            byte[] modulus = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 433 / 76))).toByteArray();
            for (int i = 0; i < key.length; i ++)
                key[i] = (byte) (key[i] ^ modulus[(i + 8) % modulus.length]);
        }
	}

	private final void verifyKey(byte[] key)
	{
		// build the expected key once, then compare the caller's key against it
		if (this.key == null)
		{
			lock.writeLock().lock();
			try {
				if (this.key == null)
				{
					this.key = new byte[ModuleConnect.keyTemplate.length];
					System.arraycopy(ModuleConnect.keyTemplate, 0, this.key, 0, ModuleConnect.keyTemplate.length);
					
					byte[] modulus = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(27 * 59, ""))).toByteArray();
					for (int i = 0; i < this.key.length; i ++)
						this.key[i] = (byte) (this.key[i] ^ modulus[(i + 11) % modulus.length]);
    			}
			} catch (Exception e) {
			} finally {
				lock.writeLock().unlock();
			}
		}

		lock.readLock().lock();
		try {
			for (int i = 0; i < ModuleConnect.keyTemplate.length; i ++)
				if (key[i] != this.key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 29 * 47) + key[i] + "" + this.key[i]);
					System.exit(1);
				}
		} catch (Exception e) {
			return;
		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Accepts a connection request and updates the counters.
	 * 
	 * @see com.lanteza.wms.client.IConnectionValidator
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date lastConnectAcceptedTime, long lastConnectAcceptedStamp, byte[] key)
	{
		verifyKey(key);
        byte[] modulus = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(-48 - -8, ""))).toByteArray();
        for (int i = 0; i < key.length; i ++)
            key[i] = (byte) (key[i] ^ modulus[(i + 8) % modulus.length]);

		recordAccept(connectionHolder, lastConnectAcceptedTime, lastConnectAcceptedStamp);
	}
	
	@NoMBean
	private final void recordAccept(ConnectionHolder connectionHolder, Date lastConnectAcceptedTime, long lastConnectAcceptedStamp)
	{
		synchronized(this)
		{
			this.lastConnectAcceptedTime = lastConnectAcceptedTime;
			this.lastConnectAcceptedStamp = lastConnectAcceptedStamp;

			total++;
			totalAccepted++;
			current++;
		}

		// notify any listeners of the accept count transaction
		notifyAccept(connectionHolder, lastConnectAcceptedTime, lastConnectAcceptedStamp);
	}
	
	/**
	 * Rejects a connection request.
	 */
	@NoMBean
	public void rejectConnection(ConnectionHolder connectionHolder, int lastRejectedReason, byte[] key)
	{
        if (connectionHolder.grabConnection(false))
            incrementReject(connectionHolder, lastRejectedReason, new Date(), System.currentTimeMillis(), key);
        else
        {
            byte[] modulus = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 932 / 156))).toByteArray();
            for (int i = 0; i < key.length; i ++)
                key[i] = (byte) (key[i] ^ modulus[(i + 8) % modulus.length]);
        }
	}

	/**
	 * Rejects a connection request and updates the counters.
	 * 
	 * @see com.lanteza.wms.client.IConnectionValidator
	 */
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int lastRejectedReason, Date lastConnectRejectedTime, long lastConnectRejectedStamp, byte[] key)
	{
		verifyKey(key);
		byte[] modulus = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(35 * 19, ""))).toByteArray();
        for (int i = 0; i < key.length; i ++)
        	key[i] = (byte) (key[i] ^ modulus[(i + 8) % modulus.length]);

        recordReject(connectionHolder, lastRejectedReason, lastConnectRejectedTime, lastConnectRejectedStamp);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder connectionHolder, int lastRejectedReason, Date lastConnectRejectedTime, long lastConnectRejectedStamp)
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
		
		// notify any listeners of the reject count transaction
		notifyReject(connectionHolder, lastRejectedReason, lastConnectRejectedTime, lastConnectRejectedStamp);
	}
	
	/**
	 * Disconnects a connection.
	 *   
	 * <br> <b>Be careful not to call both the disconnect and decrement functions.</b>
	 */
	@NoMBean
	public void disconnect(ConnectionHolder connectionHolder, byte[] key)
	{
		verifyKey(key);
		byte[] modulus = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 35 * 49))).toByteArray();
        for (int i = 0; i < key.length; i ++)
        	key[i] = (byte) (key[i] ^ modulus[(i + 8) % modulus.length]);

        boolean[] status = connectionHolder.releaseConnection();
        if (status[0])
		{
			Date decrementTime = new Date();
			long decrementStamp = System.currentTimeMillis();

			recordDisconnect(connectionHolder, status[1], decrementTime, decrementStamp);
		}
	}
	
	/**
	 * Records a disconnect and updates the counters.
	 * @param isAPICreated whether the current connection count is decremented
	 * @param lastDisconnectTime the last time the connection was disconnected
	 * @param lastDisconnectStamp the last time the connection was disconnected in milliseconds
	 * 
	 * @see com.lanteza.wms.client.IConnectionValidator
	 */
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean isAPICreated, Date lastDisconnectTime, long lastDisconnectStamp, byte[] key)
	{
		verifyKey(key);
		byte[] modulus = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 43 * 9))).toByteArray();
        for (int i = 0; i < key.length; i ++)
        	key[i] = (byte) (key[i] ^ modulus[(i + 8) % modulus.length]);

		recordDisconnect(connectionHolder, isAPICreated, lastDisconnectTime, lastDisconnectStamp);
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder connectionHolder, boolean isAPICreated, Date lastDisconnectTime, long lastDisconnectStamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = lastDisconnectTime;
			this.lastDisconnectStamp = lastDisconnectStamp;
	
			if (isAPICreated)
				current--;
		}

		// notify any listeners of the disconnection
		notifyDisconnect(connectionHolder, isAPICreated, lastDisconnectTime, lastDisconnectStamp);
	}
	
    /**
     * Gets the current connection count.
     */	
	public synchronized long getCurrent()
	{
		return current;
	}

	/**
	 * Gets the last connect accepted stamp as a long datatype in milliseconds.
	 */	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	/** 
	 * Gets the last connect accepted stamp and returns it as a String object.
	 */	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	/**
	 * Gets the last connect accepted time as a Date object.
	 */	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	/** 
	 * Gets the last connect accepted time and returns it in a human readable format as a String object.
	 */	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	/**
	 * Gets the last connect rejected stamp as a long datatype in milliseconds.  
	 */
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	/** 
	 * Gets the last connect rejected stamp and returns it in a human readable format as a String object.
	 */	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	/**
	 * Gets the last connect rejected time as a Date object.
	 */	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

    /**
     * Gets the last connect rejected time and returns it in a human readable format as a String object.
     */	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

    /**
     * Gets the last connect rejected by reason stamp and returns it in a human readable format as a String object.
     * @param reason the reason for rejection
     */
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

	/**
	 * Gets the last connect rejected by reason stamp as a long datatype in milliseconds.
	 * @param reason the reason for rejection
	 */
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}

	/**
	 * Gets the last connect rejected by reason time as a Date object.
	 * @param reason the reason for rejection
	 * @return the last time a connection was rejected
	 */
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}

	/** 
     * Gets the last connect rejected by reason time and returns it in a human readable format as a String object.
     * 
     * @param reason  the reason for rejection
     * @return  the last time a connection was rejected in human readable time
     */	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}

	/**
	 * Gets the last disconnect stamp and returns it in a human readable format as a String object.
	 */
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	/**
	 * Gets the last disconnect stamp as a long datatype in milliseconds. 
	 */
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	/**
	 * Gets the last disconnect time as a Date object. 
	 */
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
		if (date == null)
			ret = FileChunk.startsWith(8 + 74, "");	
		else
			ret = (FastDateFormat.getInstance(Base64.regionMatches("", 30 - -2), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale)).format(date);	

		return ret;
	}

	private final String formatStamp(long stamp)
	{
		String ret = "";
		if (stamp == 0)
			ret = Base64.regionMatches("", 21 + 82);	
		else
			ret = (StringUtils.stampToString(System.currentTimeMillis() - stamp));	

		return ret;
	}

}
