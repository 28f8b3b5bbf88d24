/*
 * Runs a set of IdleWorkerUtil daemon threads and spreads idle clients across them round-robin.
 * Each assignment is remembered so unregister reaches the same worker. Listeners are told as each
 * worker is created or halted. All public operations except the setters synchronize on this
 * object.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdleWorkersUtil
{
	/**
	 * workerCount, pollFreq and minimumWaitTime are read only in start, so later changes take
	 * effect only after halt and start again.
	 */
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> assignments = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;
	private boolean started = false;

	public synchronized void start()
	{
		if (started)
			return;
		started = true;
		// At least one worker is created even when workerCount is zero or negative.
		for (int i = 0; i < Math.max(1, workerCount); i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		// Assignments are dropped, and clients are not re-registered on the next start; they must
		// call registerIdleClient again.
		assignments.clear();
		started = false;
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Null and already registered clients are ignored.
		if (client == null || assignments.containsKey(client))
			return;
		// Starts the workers on first registration if start was never called or halt emptied them.
		if (workers.isEmpty())
			start();
		// Round-robin: with 3 workers, successive clients go to workers 0, 1, 2, 0.
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		nextWorker = (nextWorker + 1) % workers.size();
		assignments.put(client, worker);
		worker.registerIdleClient(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		IdleWorkerUtil worker = assignments.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
}
