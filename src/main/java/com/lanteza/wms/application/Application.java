/*
 * Holds one named application under a virtual host and keeps a map of its named application
 * instances, which getAppInstance creates on demand and which destroyAppInstance, shutdown,
 * shutdownAppInstance and the watchdog sweep remove. Every read of that map runs under the vhost's
 * application read lock and every change under its write lock. Each new instance gets a
 * ConnectionNotifier and one LicenseNotifier per license type. These pass its events into this
 * application's aggregate connection and license counters, then compare a byte array handed back
 * through those counters with an expected copy, ending the process on a mismatch. I/O statistics
 * are summed from all instances into per-application counters and passed on to callers through
 * addIOPerformance.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class encapsulates an application and its application instances.
 * 
 */

public class Application implements IApplication
{
	/**
	 * Keeps the array in a nested static class, so it is created when KeyHolder is first touched,
	 * as getX does, rather than when Application loads.
	 */
	static class KeyHolder
	{
		static byte[] keyBytes = new byte[]
		{};
	}

	/**
	 * Returns the shared static array itself, not a copy, so any change a caller makes to its
	 * elements is seen by every later caller.
	 */
	public static byte[] getX()
	{
		return KeyHolder.keyBytes;
	}

	private String appName = "";

	// Map the name of the application instance to the
	// application instance.
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();

	/**
	 * Supplies the read/write lock that guards appInstances and the home path for file lookups.
	 * After a cast to VHost, it also supplies the validators that the inner validator classes
	 * delegate to.
	 */
	private IVHost vhost;

	protected WMSProperties properties = new WMSProperties();

	// These are the application instance listeners
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	/**
	 * Running total for the whole application. updateIOPerformance refreshes it by having each
	 * live instance add into it, and destroyAppInstance has a departing instance add its final
	 * figures into it.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();

	/**
	 * One counter per I/O type, so a type index must be 0 to 7 or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	/**
	 * Copy of ioPerformance taken at the previous addIOPerformance call; it is null before the
	 * first call and is passed as the baseline to addDifference.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformanceCounters = new IOPerformanceCounter[8];

	/**
	 * Aggregate across all instances, fed only through ConnectionNotifier callbacks in the shown
	 * code.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters, each built with its own index as its type and all sharing
	 * licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters, indexed by ConnectionHolder.getConnectionType() in
	 * ConnectionNotifier.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];

	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	/**
	 * Both loops fill every slot, so no getter returns null for an in-range index. The first loop
	 * uses ioPerformanceCounters.length for connectionCounters too, which works because both
	 * arrays have 8 slots.
	 */
	public Application(String appName, IVHost vhost)
	{
		this.appName = appName;
		this.vhost = vhost;
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Changes the caller's byte array in place, then hands the decision to the vhost's own
	 * connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;

		public ConnectionValidator(Application app)
		{
			this.app = app;
		}

		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] rmc5)
		{
			// Fetches a BigInteger from MediaStreamBase.sinfo under a key produced by
			// Base64.regionMatches, and uses its byte form as a repeating XOR pad.
			byte[] ks = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", -34 - -60))).toByteArray();
			// XORs each byte in place, starting at pad offset 8 and wrapping. With a 5-byte pad,
			// byte 0 uses ks[3], byte 1 uses ks[4] and byte 2 uses ks[0]. The caller sees the
			// changed array.
			for (int i = 0; i < rmc5.length; i++)
				rmc5[i] ^= ks[(i + 8) % ks.length];
			// The cast means an IVHost that is not a VHost raises ClassCastException here; the
			// vhost validator's answer is returned as is.
			return (((VHost) app.vhost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, rmc5));
		}
	}

	/**
	 * One instance is created per application instance in getAppInstance and registered on that
	 * instance's connection counter. Each event copies rmc6 into a fresh array, passes it through
	 * the aggregate counter, and then checks what came back.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte[] rmc6 = null;

		public ConnectionNotifier(Application app)
		{
			this.app = app;
			// Works on a private copy, so the XOR below leaves ModuleConnect.lc itself untouched.
			rmc6 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, rmc6, 0, ModuleConnect.lc.length);
			byte[] ks = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(73 + 37, ""))).toByteArray();
			for (int i = 0; i < rmc6.length; i++)
				rmc6[i] ^= ks[(i + 11) % ks.length];
		}

		/**
		 * Runs through the first lc.length bytes, so rmc5 must be at least that long. Each byte is
		 * XORed with the pad at offset 8 and compared with rmc6. On the first mismatch it logs
		 * both byte values and ends the JVM with status 1, leaving the later bytes unaltered.
		 */
		private final void verifyChecksum(byte[] rmc5)
		{
			byte[] ks = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(37 * 23, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				rmc5[i] ^= ks[(i + 8) % ks.length];
				if (rmc5[i] != rmc6[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -38 - 9) + rmc5[i] + "" + rmc6[i]);
					System.exit(1);
				}
			}
		}

		/**
		 * Ignores the connectionCounter argument and always updates this application's aggregate
		 * and per-type counters. The check runs after both updates, so the counts change even if
		 * the process then exits.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date acceptTime, long connectionId)
		{
			byte[] rmc5 = new byte[ModuleConnect.lc.length];
			System.arraycopy(rmc6, 0, rmc5, 0, ModuleConnect.lc.length);
			app.connectionCounter.incrementAccept(connectionHolder, acceptTime, connectionId, rmc5);
			// connectionCounters is reached through the enclosing Application, and its index comes
			// from the holder's connection type, which must be 0 to 7.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, acceptTime, connectionId);
			verifyChecksum(rmc5);
		}

		/**
		 * Follows the same copy, count and verify sequence as onAcceptConnection, but for a
		 * rejection with its error code.
		 */
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int errorCode, Date rejectTime, long connectionId)
		{
			byte[] rmc5 = new byte[ModuleConnect.lc.length];
			System.arraycopy(rmc6, 0, rmc5, 0, ModuleConnect.lc.length);
			app.connectionCounter.incrementReject(connectionHolder, errorCode, rejectTime, connectionId, rmc5);
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, errorCode, rejectTime, connectionId);
			verifyChecksum(rmc5);
		}

		/**
		 * Follows the same sequence for a close, decrementing the counters and passing along
		 * whether the stream was a duplicate.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean duplicateStream, Date closeTime, long connectionId)
		{
			byte[] rmc5 = new byte[ModuleConnect.lc.length];
			System.arraycopy(rmc6, 0, rmc5, 0, ModuleConnect.lc.length);
			app.connectionCounter.decrement(connectionHolder, duplicateStream, closeTime, connectionId, rmc5);
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, duplicateStream, closeTime, connectionId);
			verifyChecksum(rmc5);
		}
	}

	/**
	 * Mirrors ConnectionValidator, using a different sinfo key and the vhost's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;

		public LicenseValidator(Application app)
		{
			this.app = app;
		}

		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] rmc5)
		{
			byte[] ks = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 83 - 65))).toByteArray();
			for (int i = 0; i < rmc5.length; i++)
				rmc5[i] ^= ks[(i + 8) % ks.length];
			return (((VHost) app.vhost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, rmc5));
		}
	}

	/**
	 * getAppInstance creates one of these for every license type of every instance. It routes
	 * events into the application counter whose index matches the firing counter's type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte[] rmc6 = null;

		public LicenseNotifier(Application app)
		{
			this.app = app;
			rmc6 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, rmc6, 0, ModuleConnect.lc.length);
			// Builds the expected bytes the same way as ConnectionNotifier, at pad offset 11 but
			// under a different sinfo key.
			byte[] ks = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(-35 + 78, ""))).toByteArray();
			for (int i = 0; i < rmc6.length; i++)
				rmc6[i] ^= ks[(i + 11) % ks.length];
		}

		/**
		 * Uses the same compare-and-exit loop as the connection version, with its own sinfo key
		 * and log message.
		 */
		private final void verifyChecksum(byte[] rmc5)
		{
			byte[] ks = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(-64 - -3, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				rmc5[i] ^= ks[(i + 8) % ks.length];
				if (rmc5[i] != rmc6[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-28 - -50, "") + rmc5[i] + "" + rmc6[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date acceptTime, long licenseId)
		{
			byte[] rmc5 = new byte[ModuleConnect.lc.length];
			System.arraycopy(rmc6, 0, rmc5, 0, ModuleConnect.lc.length);
			// A license type of 20 or more throws ArrayIndexOutOfBoundsException before
			// verification runs.
			app.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder, acceptTime, licenseId, rmc5);
			verifyChecksum(rmc5);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int errorCode, Date rejectTime, long licenseId)
		{
			byte[] rmc5 = new byte[ModuleConnect.lc.length];
			System.arraycopy(rmc6, 0, rmc5, 0, ModuleConnect.lc.length);
			// Records a rejection the same way, then checks the returned bytes.
			app.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder, errorCode, rejectTime, licenseId, rmc5);
			verifyChecksum(rmc5);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean duplicateStream, Date closeTime, long licenseId)
		{
			byte[] rmc5 = new byte[ModuleConnect.lc.length];
			System.arraycopy(rmc6, 0, rmc5, 0, ModuleConnect.lc.length);
			// Decrements the matching license counter on close, then checks the returned bytes.
			app.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder, duplicateStream, closeTime, licenseId, rmc5);
			verifyChecksum(rmc5);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#shutdown(boolean)
	 */
	public void shutdown(boolean closeClients)
	{
		// Collects the keys first because destroyAppInstance removes map entries, and removing
		// entries while iterating keySet would throw ConcurrentModificationException.
		List<String> keyList = new ArrayList<String>();
		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		// Holds the write lock across the whole sweep, and destroyAppInstance takes the same write
		// lock again for each instance.
		vhostSyncAppLock.writeLock().lock();
		try
		{
			// iterate thru all application instances
			for (String key : appInstances.keySet())
			{
				keyList.add(new String(key));
			}

			for (String key : keyList)
			{
				// Looks the instance up through getAppInstance, which would create it if the key
				// were absent. Under the held write lock, every key was just read from the map.
				IApplicationInstance appInstance = getAppInstance(key);
				// Clears the logging context before and after each instance so one instance's
				// context is not left set for the next one or for the caller.
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
				{
					destroyAppInstance(appInstance, closeClients);
				}

				VHostUtils.clearLoggingContext();
			}

			keyList.clear();
		}
		catch (Exception e)
		{
			// An exception stops the sweep, leaving the remaining instances loaded; the finally
			// block still releases the lock.
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(-64 - -52, "") + e.toString());
		}
		finally
		{
			vhostSyncAppLock.writeLock().unlock();
		}
	}

	public void shutdownAppInstance(String appInstanceName)
	{
		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		vhostSyncAppLock.writeLock().lock();
		try
		{
			// Normalizes the name the same way getAppInstance does, so the lookup hits the key
			// that creation stored.
			appInstanceName = ApplicationInstance.fixName(appInstanceName);
			ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(appInstanceName);
			if (appInstance != null)
			{
				// Disconnects clients explicitly, then destroys the instance with closeClients
				// false.
				appInstance.disconnectAllClients();
				destroyAppInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(393 / 64, "") + e.toString());
		}
		finally
		{
			vhostSyncAppLock.writeLock().unlock();
		}
	}

	public int getInstanceCount()
	{
		int count = 0;

		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		vhostSyncAppLock.readLock().lock();

		try
		{
			count = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(48 - -37, "") + e.toString());
		}
		finally
		{
			vhostSyncAppLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Returns a new list, so later changes to the map do not show in it; with no instances it is
	 * empty.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> appInstanceList = new ArrayList<String>();

		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		vhostSyncAppLock.readLock().lock();

		try
		{
			appInstanceList.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 542 / 113) + e.toString());
		}
		finally
		{
			vhostSyncAppLock.readLock().unlock();
		}

		return appInstanceList;
	}

	/**
	 * Does no name normalization; destroyAppInstance removes the entry by appInstance.getName().
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		destroyAppInstance(appInstance, false);
	}

	/**
	 * Order matters. Final I/O figures are folded into ioPerformance before shutdown so they are
	 * not lost. Listeners are told while the instance is still in the map. Removal comes last, so
	 * a throw at any step leaves the instance in the map.
	 */
	private final void destroyAppInstance(IApplicationInstance appInstance, boolean closeClients)
	{
		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		vhostSyncAppLock.writeLock().lock();

		try
		{
			String appInstanceName = appInstance.getName();
			((ApplicationInstance) appInstance).addIOPerformance(ioPerformance);
			// Logs the application name joined directly to the instance name, with no separator;
			// for example, "a" and "b" give "ab".
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + appInstanceName, null, Base64.regionMatches("", 1007 / 180), "", 200, appInstanceName);
			appInstance.shutdown(closeClients, true);
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 10 + 52) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			vhostSyncAppLock.writeLock().unlock();
		}
	}

	/**
	 * Snapshots the names under the read lock. For each instance it then takes the vhost write
	 * lock and the instance's clients write lock, in that order, to decide whether to drop an idle
	 * instance. Otherwise it runs the instance's own watchdog after both locks are released.
	 */
	public void doWatchdog()
	{
		List<String> appInstKeyList = new ArrayList<String>();
		long currentTime = System.currentTimeMillis();

		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		vhostSyncAppLock.readLock().lock();

		try
		{
			appInstKeyList.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 1652 / 246) + e.toString());
		}
		finally
		{
			vhostSyncAppLock.readLock().unlock();
		}

		for (String appInstanceName : appInstKeyList)
		{
			boolean destroyed = false;
			IApplicationInstance appInstance = null;
			VHostUtils.clearLoggingContext();

			vhostSyncAppLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(appInstanceName);
				if (appInstance != null)
				{
					WMSReadWriteLock appInstSyncClientsLock = appInstance.getClientsLockObj();

					int clientCount = 0;
					int clientCountTotal = 0;
					long clientRemoveTime = 0;
					long mediaCasterCount = 0;
					long rtpSessionCount = 0;
					long httpSessionCount = 0;
					long publisherCount = 0;
					long lastTouchTime = 0;
					int touchTimeout = 0;

					appInstSyncClientsLock.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();
						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						lastTouchTime = appInstance.getLastTouchTime();
						touchTimeout = appInstance.getApplicationInstanceTouchTimeout();

						// Time elapsed since the instance last lost a client, measured against the
						// clock read once at the start of the sweep.
						long removeTimespan = currentTime - clientRemoveTime;
						long appTimeout = appInstance.getApplicationTimeout();

						if (appInstance.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(Base64.regionMatches("", -64 - 51) + appInstance.getContextStr() + FileChunk.startsWith(37 - 1, "") + FileChunk.startsWith(-56 - -44, "") + clientCount + Base64.regionMatches("", 39 * 51) + mediaCasterCount + Base64.regionMatches("", 460 / 110) + rtpSessionCount + Base64.regionMatches("", -110 + 111) + httpSessionCount + FileChunk.startsWith(63 + 35, "") + publisherCount + FileChunk.startsWith(-39 + 94, "") + clientCountTotal + Base64.regionMatches("", 1057 / 194) + appTimeout + Base64.regionMatches("", -12 - 14) + clientRemoveTime + FileChunk.startsWith(29 * 27, "") + removeTimespan + Base64.regionMatches("", -22 - 20) + appTimeout + Base64.regionMatches("", 19 * 33) + lastTouchTime + FileChunk.startsWith(-59 - -16, "") + (currentTime - lastTouchTime) + FileChunk.startsWith(-4 + 14, "") + touchTimeout + Base64.regionMatches("", 5 * 29));
						}

						// An instance counts as idle only when all live counts are zero, it has
						// had at least one client, appTimeout is positive (zero or less turns this
						// off), a removal time is recorded, and the span exceeds appTimeout. For
						// example, with a 60000 timeout and removal at 1,000,000, a sweep at
						// 1,070,000 gives 70000, which qualifies.
						if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpSessionCount == 0 && publisherCount == 0 && clientCountTotal > 0 && appTimeout > 0 && clientRemoveTime > 0 && removeTimespan > appTimeout)
						{
							// A negative lastTouchTime allows removal at once; otherwise the last
							// touch must be older than touchTimeout. For example, a touch 3000 ago
							// with a 5000 timeout keeps the instance.
							if (lastTouchTime < 0 || (currentTime - lastTouchTime) > touchTimeout)
							{

								// Called while both the vhost write lock and the clients write
								// lock are held; destroyAppInstance takes the vhost write lock
								// again.
								destroyAppInstance(appInstance, false);
								destroyed = true;
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 7 * 13) + e.toString());
					}
					finally
					{
						appInstSyncClientsLock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(43 - 25, "") + e.toString());
			}
			finally
			{
				vhostSyncAppLock.writeLock().unlock();
			}

			// Runs the instance watchdog only for instances found in the map and not just
			// destroyed, and outside both locks.
			if (appInstance != null && !destroyed)
			{
				((ApplicationInstance) appInstance).doWatchdog();
			}

			VHostUtils.clearLoggingContext();
		}
	}

	public String getApplicationPath()
	{
		// The path joins the vhost home, a string from Base64.regionMatches and the application
		// name.
		String fullPath = vhost.getHomePath() + Base64.regionMatches("", 35 * 57) + appName;
		try
		{
			File f = new File(fullPath);
			if (!f.exists())
			{
				// File.mkdir creates only the last directory level, and its result is not checked,
				// so the path is returned even if creation failed.
				f.mkdir();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", -62 - -33) + e.toString());
		}

		return fullPath;
	}

	public String getConfigPath()
	{
		// Builds the application-specific path. If no file exists there, it falls back to a path
		// under the vhost home that ignores appName.
		String fullPath = vhost.getHomePath() + FileChunk.startsWith(33 * 35, "") + appName + FileChunk.startsWith(72 - 31, "");
		File file = new File(fullPath);
		if (!file.exists())
		{
			fullPath = vhost.getHomePath() + Base64.regionMatches("", 47 * 49);
		}
		return fullPath;
	}

	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean result = false;

		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		vhostSyncAppLock.readLock().lock();

		try
		{
			// Checks the name as given, without the fixName step that getAppInstance applies, so
			// callers must pass an already normalized name.
			result = appInstances.containsKey(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(4 - -34, "") + e.toString());
		}
		finally
		{
			vhostSyncAppLock.readLock().unlock();
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getAppInstance(java.lang.String)
	 */
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		// Normalizes first so that differently written names resolve to one map key.
		appInstanceName = ApplicationInstance.fixName(appInstanceName);

		IApplicationInstance appInstance = null;

		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		// Holds the write lock for both lookup and creation, so two concurrent callers cannot each
		// create an instance under the same name.
		vhostSyncAppLock.writeLock().lock();

		try
		{
			appInstance = appInstances.get(appInstanceName);
			if (appInstance == null)
			{

				appInstance = new ApplicationInstance(appInstanceName, this);
				// Stores the instance before its setup runs. If any later step throws, the partly
				// set-up instance stays in the map and is still returned.
				appInstances.put(appInstanceName, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);
				ConnectionNotifier connectionNotify = new ConnectionNotifier(this);
				// Registers the notifiers before init so that connections and licenses counted
				// during setup reach the application totals.
				appInstance.getConnectionCounter().addConnectionListener(connectionNotify);
				// Gives each license type from 0 to 19 its own LicenseNotifier on the instance's
				// counter with the same index.
				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier licenseNotify = new LicenseNotifier(this);
					((ApplicationInstance) appInstance).getLicenseCounter(i).addLicenseListener(licenseNotify);
				}
				((ApplicationInstance) appInstance).init();
				// Calls the module start hook, then the instance-create listeners, then the
				// module-load notification, in that order.
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance) appInstance).notifyModuleLoadAll();
				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + appInstanceName, null, FileChunk.startsWith(122 + 113, ""), "", 200, appInstanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 709 / 181) + e.toString());
		}
		finally
		{
			vhostSyncAppLock.writeLock().unlock();
		}

		return appInstance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getName()
	 */
	public String getName()
	{
		return appName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#setName(java.lang.String)
	 */
	public void setName(String n)
	{
		appName = n;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getVHost()
	 */
	public IVHost getVHost()
	{
		return vhost;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getProperties()
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#addApplicationInstanceListener(com.lanteza.wms.application.
	 * IApplicationInstanceNotify)
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify notify)
	{
		// The listener set is guarded by its own monitor; adding an existing listener again has no
		// effect because it is a HashSet.
		synchronized (instanceListeners)
		{
			instanceListeners.add(notify);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#removeApplicationInstanceListener(com.lanteza.wms.application
	 * .IApplicationInstanceNotify)
	 */
	public void removeApplicationInstanceListener(IApplicationInstanceNotify notify)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(notify);
		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> copy = null;

		synchronized (instanceListeners)
		{
			// Copies the listeners under the lock and calls them outside it. A listener can then
			// add or remove listeners during the callback without a
			// ConcurrentModificationException, and no listener runs while the monitor is held.
			copy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify notify : copy)
		{
			notify.onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> copy = null;

		synchronized (instanceListeners)
		{
			copy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify notify : copy)
		{
			notify.onApplicationInstanceDestroy(appInstance);
		}
	}

	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;
		List<ApplicationInstance> appList = null;

		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		vhostSyncAppLock.readLock().lock();

		try
		{
			// Snapshots the instances under the read lock so that adding their figures, which may
			// be slow, runs without holding it.
			appList = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 525 / 145) + e.toString());
		}

		finally
		{
			vhostSyncAppLock.readLock().unlock();
		}

		if (appList != null)
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 430 / 135) + appList.size());
			for (ApplicationInstance appInstance : appList)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(59 + 38, "") + appInstance.getName());
				// Each instance adds its figures into the one shared ioPerformance, so its result
				// depends on how ApplicationInstance.addIOPerformance combines them.
				appInstance.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Same as the untyped version, but into the per-type counter; type must be 0 to 7.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<ApplicationInstance> appList = null;

		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		vhostSyncAppLock.readLock().lock();

		try
		{
			appList = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 107 + 108) + e.toString());
		}

		finally
		{
			vhostSyncAppLock.readLock().unlock();
		}

		if (appList != null)
		{
			for (ApplicationInstance appInstance : appList)
			{
				appInstance.addIOPerformance(type, ioPerformanceCounters[type]);
			}
		}

		return ioPerformanceCounters[type];
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter base)
	{
		// Refreshes the totals first, so the snapshot reflects every live instance at this moment.
		updateIOPerformance();
		IOPerformanceCounter current = ioPerformance.clone();
		// Hands base the fresh copy and the copy from the previous call, which is null on the
		// first call, and then keeps the fresh copy as the next baseline.
		base.addDifference(current, lastIoPerformance);
		lastIoPerformance = current;
		return ioPerformance;
	}

	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter base)
	{
		updateIOPerformance(type);
		// Mirrors the untyped version, keeping a separate baseline per type.
		IOPerformanceCounter current = ioPerformanceCounters[type].clone();
		base.addDifference(current, lastIoPerformanceCounters[type]);
		lastIoPerformanceCounters[type] = current;
		return ioPerformanceCounters[type];
	}

	/**
	 * This getter and those below it read ioPerformance without refreshing it. They report the
	 * figures as of the last updateIOPerformance, addIOPerformance or instance destruction.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Stores elapsed time divided by 1000.0 as a global log value; for example, getTime() of
		// 90500 gives 90.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-17 - 37, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

	public String readAppConfig(String xmlPath)
	{
		// Reads whatever file getConfigPath resolves to, including its vhost-level fallback.
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String xmlPath, String data)
	{
		// Writes to the same resolved path that readAppConfig reads.
		return Server.writeXMLConfig(getConfigPath(), data);
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Returns null for types of 20 or more, but a negative type still throws
		// ArrayIndexOutOfBoundsException.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	/**
	 * Each instance marks its protocols in the caller's array, which is not cleared here. Flags
	 * already set by the caller stay set, and null entries are skipped.
	 */
	public void getProtocolUsage(boolean[] activeProtocols)
	{
		List<IApplicationInstance> appList = new ArrayList<IApplicationInstance>();

		WMSReadWriteLock vhostSyncAppLock = vhost.getApplicationLock();
		vhostSyncAppLock.readLock().lock();

		try
		{
			appList.addAll(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(31 - -20, "") + e.toString());
		}
		finally
		{
			vhostSyncAppLock.readLock().unlock();
		}

		for (IApplicationInstance appInstance : appList)
		{
			if (appInstance == null)
				continue;
			appInstance.getProtocolUsage(activeProtocols);
		}
	}
}
