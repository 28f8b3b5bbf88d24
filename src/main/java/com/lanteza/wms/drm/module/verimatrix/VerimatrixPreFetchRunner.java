package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link Runnable} class that handles the retrieval of keys from the key server.
 *
 * Requests are queued and fetched one by one on a thread pool thread.
 *
 * Retrieved keys are cached so that they can be returned without having to query the server again.
 *
 * As needed this class will trim entries that were not used for the specified timeout period.
 */
public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	protected int trimTimeout = 10 * 60 * 1000; // 10 mins - in msec

	public VerimatrixPreFetchRunner()
	{
	}

	/**
	 * Initialize the class required data.
	 * @param threadPoolValue
	 * @param moduleValue
	 */
	public void init(ThreadPool threadPoolValue, ModuleDRMVerimatrix moduleValue)
	{
		threadPool = threadPoolValue;
		module = moduleValue;
	}

	/**
	 * Get a Key for the given {@link VerimatrixResource} details.
	 * Note that the key may already be cached, in which case it will just be returned or it will need
	 * to be pulled from the server in which case it could be a longer wait.
	 * @param streamId
	 * @param position
	 * @param streamName
	 * @return {@link VerimatrixResource} instance
	 */
	public VerimatrixResource getKey(long streamId, long position, String streamName)
	{
		VerimatrixResource resource = null;

		String keyName = VerimatrixResource.getPositionId(streamId, position, streamName);

		// check to see if we already have the key
		if(resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(keyName);
			}

			if (resource != null && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.startsWith(319 / 98, "")+keyName);
			}
		}

		// if not then retrieve it
		if(resource == null)
		{
			try
			{
				if(module.isServerAvailable())
				{
					// request a new key
					VerimatrixKeyResponse resp  = VerimatrixUtils.vermatrixKeyFileRequest(
							module.serverIpAddress,
							module.serverPort,
							module.pingTimeout,
							module.serverSecure,
							streamId,
							streamName,
							position);

					if (resp.isGoodKey())
					{
						resource = new VerimatrixResource(streamId, position, streamName);
						resource.keyBytes = resp.key;
						resource.licenseUrl = resp.location;
						resource.keyName = resp.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();

						// cache the key
						synchronized(lock)
						{
							resourceList.put(keyName, resource);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.startsWith(19 * 13, "")+e.toString());
			}

			if (resource != null &&  module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.startsWith(33 * 35, "")+keyName);
			}
		}

		if (resource == null &&  module.debugLog)
		{
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.regionMatches("", 11 * 11)+keyName);
		}

		return resource;
	}

	/**
	 * Prefetch a key and store it in a cache for quick retrieval later.
	 * @param streamId
	 * @param position
	 * @param streamName
	 */
	public void preFetchKey(long streamId, long position, String streamName)
	{
		preFetchKey(new VerimatrixResource(streamId, position, streamName));
	}

	/**
	 * Prefetch Key
	 * @param resource
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String keyName = resource.getPositionId();
		long ts = System.currentTimeMillis();

		VerimatrixResource cacheKey = null;
		synchronized(lock)
		{
			// check to see if we already have the key
			cacheKey = this.resourceList.get(keyName);

			// if we already have the key then just update the timestamp since it was used again
			if(cacheKey != null)
			{
				cacheKey.lastAccessTime = ts;
			}
			else
			// if it is not cached and not on the queue then queue it
			{
				// if it is not on the queue then add it
				if(!fetchQueue.contains(resource))
				{
					fetchQueue.add(resource);
				}
			}

			// if the runner is not running then launch it - check if work is waiting while synchronized and the logic of running it will also be synchronized
			this.runIfNeeded();
		}
	}

	/**
	 * This method is used to clear the cache that contains all the fetched keys.
	 */
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}

	/**
	 * Trim timeout in milliseconds.
	 * @return the trim timeout
	 */
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	/**
	 * Set the trim timeout
	 * @param v timeout in milliseconds
	 */
	public void setTrimTimeout(int v)
	{
		trimTimeout = v;
	}

	/**
	 * Is the sub-system running?
	 * @return true if running
	 */
	public boolean isRunning()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.isRunning;
		}
		return ret;
	}

	/**
	 * Run the sub-system if it is active, not already running and there is work to do.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			// if active and not running then launch it
			if(active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Are any keys waiting in queue?
	 * @return true if keys are waiting to be fetched
	 */
	public boolean isWorkWaiting()
	{
		boolean ret = false;
		// synch since others may update the queue
		synchronized(lock)
		{
			ret = fetchQueue.size() > 0;
		}
		return ret;
	}

	/**
	 * Deactivate the sub-system so it no longer processes queued key fetch requests.
	 */
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}

	public void trim()
	{
		List<VerimatrixResource> keys = new ArrayList<VerimatrixResource>();

		// sync while we copy the keys off
		synchronized(lock)
		{
			if(!active)
				return;

			keys.addAll(resourceList.values());
		}

		long ts = System.currentTimeMillis();

		// loop through the values
		for(VerimatrixResource key : keys)
		{
			// get the identifier
			String keyValue = key.getPositionId();

			// have we found an entry that we need to remove?
			boolean remove = false;

			// sync on each trim so that the rest of the code can run urgent processes (like getKey)
			synchronized(lock)
			{
				// is the cache key too old?
				if((ts - key.lastAccessTime) > trimTimeout)
				{
					// remove it
					resourceList.remove(keyValue);

					// set the flag so that we can log the entry
					remove = true;
				}

				// cache may have been deactivated - check in the sync block
				if(!active)
					return;
			}

			// log that the key has been removed
			if(remove && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.startsWith(430 / 87, "")+keyValue);
			}
		}
	}

	public void run()
	{
		VerimatrixResource workItem = null;

		boolean doLoop = true;
		while(doLoop)
		{
			try
			{
				doLoop = false;

				// process the current work item
				if(workItem != null)
				{
					if(module.isServerAvailable())
					{
						// Request a new key
						VerimatrixKeyResponse resp  = VerimatrixUtils.vermatrixKeyFileRequest(
								module.serverIpAddress,
								module.serverPort,
								module.pingTimeout,
								module.serverSecure,
								workItem.resourceId,
								workItem.resourceName,
								workItem.position);

						if (resp.isGoodKey())
						{
							String keyName = workItem.getPositionId();

							workItem.keyBytes = resp.key;
							workItem.licenseUrl = resp.location;
							workItem.keyName = resp.locationBase;
							workItem.lastAccessTime = System.currentTimeMillis();

							// cache the key
							synchronized(lock)
							{
								resourceList.put(keyName, workItem);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.regionMatches("", 58 + 89)+e.toString());
			}

			// check for the next work item and run it
			synchronized(lock)
			{
				if (active && fetchQueue.size() > 0)
				{
					workItem = fetchQueue.remove(0);
					doLoop = true;
				}
				else
				{
					isRunning = false;
				}
			}
		}
	}
}
