/*
 * Hands out random int ids that are not in use. When the timeout is positive, released ids are
 * held back until the timeout has passed. usedIds holds live ids, while recycledIds and
 * recycleQueue hold released ids with their release times, and doIdle clears the expired ones.
 * init must run before getNextId, because it creates the Random. Every access to the three
 * collections happens under the instance lock.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{

	/**
	 * Ten minutes in milliseconds, which is 600000.
	 */
	public static final long TIMEOUT = 10 * 60 * 1000;

	private long randomIdGeneratorTimeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;
	
	public RandomIdGenerator()
	{
	}

	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}
	
	public void init(WMSProperties properties)
	{
		random = new Random(System.currentTimeMillis());
		// A configured value replaces the timeout, with the current value as the default. Zero or
		// less turns the delayed reuse off.
		this.randomIdGeneratorTimeout = properties.getPropertyLong(Base64.regionMatches("", 13 - -24), this.randomIdGeneratorTimeout);
		if (this.randomIdGeneratorTimeout <= 0)
		{
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(FileChunk.startsWith(712 / 161, ""));
		}
	}
	
	/**
	 * Claims a specific id if it is free and takes it out of the held-back set so it can be reused
	 * at once. Returns -1 when the id is already in use.
	 */
	public int tryToGetId(int id)
	{
		Integer aId = new Integer(id);
		
		synchronized (this)
		{
			if (!this.usedIds.contains(aId))
			{
				this.usedIds.add(aId);
				if (randomIdGeneratorTimeout > 0L)
				{
					IdHolder idHolder = recycledIds.remove(aId);
					if (idHolder != null)
						recycleQueue.remove(idHolder);
				}
				return id;
			}
		}
		
		return -1;
	}
	
	public int getNextId()
	{
		int result = -1;
		
		while(true)
		{
			// nextInt(maxId) yields 0 to maxId - 1, and 0 is rejected, so ids fall in 1 to maxId -
			// 1. The loop keeps drawing until it finds a free one, and with a positive timeout it
			// also skips held-back ids.
			int cId = random.nextInt(maxId);

			if (cId <= 0)
				continue;
			
			Integer id = new Integer(cId);
			if (randomIdGeneratorTimeout > 0L)
			{
				synchronized (this)
				{
					if (usedIds.contains(id) || recycledIds.containsKey(id))
						continue;
					else
					{
						usedIds.add(id);
						result = cId;
						break;
					}
				}
			}
			else
			{
				synchronized (this)
				{
					if (!usedIds.contains(id))
					{
						usedIds.add(id);
						result = cId;
						break;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Removes the id from the used set. With a positive timeout the id is also recorded with its
	 * release time, so getNextId avoids it until doIdle expires it.
	 */
	public void releaseId(int id)
	{
		Integer aId = new Integer(id);
		if (randomIdGeneratorTimeout > 0L)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = aId;
			idHolder.releaseTime = System.currentTimeMillis();
			synchronized (this)
			{
				recycledIds.put(aId, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		
		synchronized (this)
		{
			usedIds.remove(aId);
		}
	}
	
	public int getRecycleSize()
	{
		synchronized (this)
		{
			return recycledIds.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return recycleQueue.size();
		}
	}

	/**
	 * Copies the queue under the lock, then removes expired entries one at a time, each under its
	 * own lock. It stops at the first entry that has not expired, which relies on the queue being
	 * in release order. With the default timeout, an id released at time 1000 expires once the
	 * clock passes 601000.
	 */
	public void doIdle()
	{
		if (randomIdGeneratorTimeout > 0L)
		{
			List<IdHolder> idsToRemove = new ArrayList<IdHolder>();
			synchronized (this)
			{
				idsToRemove.addAll(recycleQueue);
			}
			long curTimestamp = System.currentTimeMillis();
			for (IdHolder idHolder : idsToRemove)
			{
				if (idHolder.releaseTime + randomIdGeneratorTimeout < curTimestamp)
					synchronized (this)
					{
						recycledIds.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				else
					break;
			}
		}
	}
	
	public long getRandomIdGeneratorTimeout()
	{
		return randomIdGeneratorTimeout;
	}
	
	public void setRandomIdGeneratorTimeout(long randomIdGeneratorTimeout)
	{
		this.randomIdGeneratorTimeout = randomIdGeneratorTimeout;
	}

	class IdHolder
	{
		long releaseTime = -1;
		Integer id = null;
	}
}
