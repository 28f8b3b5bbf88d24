/*
 * Counts licensed connections for one license type. Each accepted, rejected or closed connection
 * comes in through a public entry method, which checks the caller's key array and then alters it.
 * The method then updates the shared counters and last-event times under the object's lock, and
 * tells every registered listener after that lock is released. An optional validator decides
 * whether a new connection may be taken, and with none set every connection passes. The holder's
 * grabConnection and releaseConnection results decide whether an event is recorded at all, and the
 * getters read the same fields under the same lock.
 */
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

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;

	private long total = 0L;
	private long totalAccepted = 0L;
	private long totalRejected = 0L;
	/**
	 * Rejections per pass value. With two slots, pass may only be 0 or 1, and the two by-reason
	 * arrays below use the same indexing.
	 */
	private long rejectCounts[] = new long[2];
	/**
	 * Connections accepted and not yet disconnected. Rejects never change it, and total always
	 * equals totalAccepted plus totalRejected, since each record method raises total together with
	 * exactly one of them.
	 */
	private long current = 0L;

	private Date lastAcceptedTime = null;
	/**
	 * Millisecond wall-clock values, where zero means no such event has happened yet. formatStamp
	 * relies on that zero.
	 */
	private long lastAcceptedStamp = 0L;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0L;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;

	private Date lastRejectedByReasonTime[] = new Date[2];
	private long lastRejectedByReasonStamp[] = new long[2];

	private ILicenseValidator validator = null;

	private List<ILicenseNotify> listeners = new ArrayList<ILicenseNotify>();
	
	
	public LicenseCounter(int licenseType)
	{
		super();
		this.licenseType = licenseType;
		clearRejectArrays();
	}
	
	/**
	 * Loops on rejectCounts.length, so the two by-reason arrays must stay at least as long as it.
	 */
	private final void clearRejectArrays()
	{
		for(int i=0;i<rejectCounts.length;i++)
		{
			rejectCounts[i]=0L;
			lastRejectedByReasonTime[i]=null;
			lastRejectedByReasonStamp[i]=0L;
		}
	}
	
	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		this.validator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte[] keyBytesRef)
	{
		// With no validator set, every new connection is allowed.
		return validator==null?true:validator.validateLicense(this,holder,keyBytesRef);
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte[] keyBytesRef)
	{
		// grabConnection decides whether this holder's accept is counted. When it declines,
		// nothing is recorded, but the caller's key array is still altered, so the array changes
		// on both paths.
		if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), keyBytesRef);
		}
		else
		{
			byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(748/132, ""))).toByteArray();
			for(int i=0;i<keyBytesRef.length;i++)
			{
				// Each byte is XORed in place with the key, starting eight bytes in and wrapping
				// around. With a 5-byte key, index 0 uses key byte 3, index 1 uses byte 4 and
				// index 2 uses byte 0.
				keyBytesRef[i] = (byte)(keyBytesRef[i] ^ keyBytes[(i+8)%keyBytes.length]);
			}
		}
	}

	/**
	 * Built lazily on first use and guarded by the lock below, which readers also take while
	 * comparing.
	 */
	private byte[] keyBytes = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	private final void verifyKey(byte[] keyBytesTest)
	{
		// Double-checked. The outer test skips the write lock once the bytes exist, and the inner
		// test stops a thread that waited on the lock from building them a second time.
		if (keyBytes == null)
		{
			lock.writeLock().lock();
			try
			{
				if (keyBytes == null)
				{
					keyBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
					byte[] cryptKeyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("",-43-28))).toByteArray();
					for(int i=0;i<keyBytes.length;i++)
					{
						// Same XOR scheme as the entry methods, but this key starts eleven bytes
						// in. With a 4-byte key, index 0 uses key byte 3 and index 1 uses byte 0.
						keyBytes[i] = (byte)(keyBytes[i] ^ cryptKeyBytes[(i+11)%cryptKeyBytes.length]);
					}	
				}
			}
			catch(Exception e) {}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			// Only the first lc.length bytes of the caller's array are compared. Any mismatch logs
			// both bytes and ends the whole process with exit status 1. Exceptions in either block
			// are caught and dropped.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (keyBytesTest[i] != keyBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(35+19, "")+keyBytesTest[i]+""+keyBytes[i]); System.exit(1);
				}
			}
		}
		catch (Exception e) {}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(LicenseHolder holder, Date acceptTime, long acceptStamp, byte[] keyBytesRef)
	{
		// The check runs before the array is altered, so the comparison sees the bytes exactly as
		// the caller passed them.
		verifyKey(keyBytesRef);
		byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(706/133, ""))).toByteArray();
		for(int i=0;i<keyBytesRef.length;i++)
		{
			keyBytesRef[i] = (byte)(keyBytesRef[i] ^ keyBytes[(i+8)%keyBytes.length]);
		}
		recordAccept(holder,acceptTime,acceptStamp);
    }

	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date acceptTime, long acceptStamp)
	{
		// The counters change together under the object's lock, so getters never see total and
		// totalAccepted out of step. Listeners are called only after the lock is released.
		synchronized(this)
		{
			lastAcceptedTime = acceptTime;
			lastAcceptedStamp = acceptStamp;
			total++;
			totalAccepted++;
			current++;
		}
		
		notifyAccept(holder, acceptTime, acceptStamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder holder, int pass, byte[] keyBytesRef)
	{
		if (holder.grabConnection(false))
		{
			incrementReject(holder, pass, new Date(), System.currentTimeMillis(), keyBytesRef);
		}
		else
		{
			byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(65 + 87, ""))).toByteArray();
			for(int i=0;i<keyBytesRef.length;i++)
			{
				keyBytesRef[i] = (byte)(keyBytesRef[i] ^ keyBytes[(i+8)%keyBytes.length]);
			}
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder holder, int pass, Date rejectTime, long rejectStamp, byte[] keyBytesRef)
	{
		verifyKey(keyBytesRef);
		byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(296/47, ""))).toByteArray();
		for(int i=0;i<keyBytesRef.length;i++)
		{
			keyBytesRef[i] = (byte)(keyBytesRef[i] ^ keyBytes[(i+8)%keyBytes.length]);
		}
		recordReject(holder,pass,rejectTime,rejectStamp);
    }

	@NoMBean
	private final void recordReject(LicenseHolder holder, int pass, Date rejectTime, long rejectStamp)
    {
    	
    	synchronized(this)
    	{
			lastRejectedTime = rejectTime;
			lastRejectedStamp = rejectStamp;
			
			// pass indexes two-slot arrays. Any value other than 0 or 1 throws before the counters
			// below change.
			lastRejectedByReasonTime[pass] = rejectTime;
			lastRejectedByReasonStamp[pass] = rejectStamp;
			
			rejectCounts[pass]++;
			
    		total++;
    		totalRejected++;
    	}
		
		notifyReject(holder, pass, rejectTime, rejectStamp);
    }
    
	@NoMBean
	public void disconnect(LicenseHolder holder,byte[] keyBytesRef)
	{
		verifyKey(keyBytesRef);
		byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(63-59, ""))).toByteArray();
		for(int i=0;i<keyBytesRef.length;i++)
		{
			keyBytesRef[i] = (byte) (keyBytesRef[i] ^ keyBytes[(i+8)%keyBytes.length]);
		}
		
		// The first flag says whether this release should be recorded at all. The second says
		// whether the connection had been accepted, and only that case lowers current.
		boolean[] tmpFlags = holder.releaseConnection();
		if (tmpFlags[0])
		{
			Date d = new Date();
			long l = System.currentTimeMillis();
			recordDisconnect(holder, tmpFlags[1], d, l);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder holder, boolean wasAcceptedConnection, Date disconnectTime, long disconnectStamp, byte[] keyBytesRef)
	{
		verifyKey(keyBytesRef);
		byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(86+5, ""))).toByteArray();
		for(int i=0;i<keyBytesRef.length;i++)
		{
			keyBytesRef[i] = (byte)(keyBytesRef[i] ^ keyBytes[(i+8)%keyBytes.length]);
		}
		recordDisconnect(holder, wasAcceptedConnection, disconnectTime, disconnectStamp);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean wasAcceptedConnection, Date disconnectTime, long disconnectStamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = disconnectTime;
			lastDisconnectStamp = disconnectStamp;
			if (wasAcceptedConnection)
				current--;
		}
		
		notifyDisconnect(holder, wasAcceptedConnection, disconnectTime, disconnectStamp);
	}

	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}

	/**
	 * The by-reason getters share the same precondition: pass must be 0 or 1.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int pass)
	{
		return formatStamp(lastRejectedByReasonStamp[pass]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int pass)
	{
		return lastRejectedByReasonStamp[pass];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int pass)
	{
		return lastRejectedByReasonTime[pass];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int pass)
	{
		return formatDate(lastRejectedByReasonTime[pass]);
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
		// A null date gives a fixed text. Any other date is formatted in the server's default time
		// zone and locale.
		return date==null?FileChunk.startsWith(37*41, ""):FastDateFormat.getInstance(FileChunk.startsWith(-40-27, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	private final String formatStamp(long stamp)
	{
		// A zero stamp gives a fixed text. Otherwise the elapsed time is formatted: a stamp 90000
		// ms before now passes 90000 to stampToString.
		return stamp==0?Base64.regionMatches("",-65-35):StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
	
	public int getLicenseType()
	{
		return licenseType;
	}

	private final void notifyAccept(LicenseHolder holder, Date acceptTime, long acceptStamp)
	{
		List<ILicenseNotify> listenerList = null;
		synchronized(listeners)
		{
			// Copying the list lets listeners add or remove listeners during a callback without a
			// ConcurrentModificationException. It also means listener code never runs while
			// holding the list's lock.
			listenerList = new ArrayList<ILicenseNotify>(listeners);
		}
		
		for(ILicenseNotify listener:listenerList)
		{
			listener.onAcceptLicense(this, holder, acceptTime, acceptStamp);
		}
	}

	private final void notifyReject(LicenseHolder holder, int pass, Date rejectTime, long rejectStamp)
	{
		List<ILicenseNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList<ILicenseNotify>(listeners);
		}
		
		for(ILicenseNotify listener:listenerList)
		{
			listener.onRejectLicense(this, holder, pass, rejectTime, rejectStamp);
		}
	}

	private final void notifyDisconnect(LicenseHolder holder, boolean wasAcceptedConnection, Date disconnectTime, long disconnectStamp)
	{
		List<ILicenseNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList<ILicenseNotify>(listeners);
		}
		
		for(ILicenseNotify listener:listenerList)
		{
			listener.onDisconnect(this, holder, wasAcceptedConnection, disconnectTime, disconnectStamp);
		}
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

}
