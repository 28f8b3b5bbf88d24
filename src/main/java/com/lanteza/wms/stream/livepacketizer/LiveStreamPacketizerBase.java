/*
 * Runs a live-stream packetizer's work one event at a time on a handler thread pool. Callers queue
 * packet, start and reset events under runnerLock, and at most one pool task drains that queue in
 * FIFO order into the abstract internal* handlers that subclasses implement. Separately,
 * idle-worker callbacks run checkTimeout, which removes the packetizer from the application's
 * streams once touch() has gone quiet too long. init must run first, because it sets appInstance,
 * loads the limits from properties and registers for idle callbacks.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Timeouts are compared against differences of the systemTime values passed to onIdle and
	 * touch, so they share those values' units.
	 */
	protected int streamTimeout = 12000;
	/**
	 * Used instead of streamTimeout until the first touch, so with the defaults a new stream gets
	 * 24000 before it can be removed.
	 */
	protected int streamStartupTimeout = streamTimeout*2;
	protected int maxEventsPerRun = 20;
	/**
	 * -1 means touch has never been called, which puts checkTimeout in startup mode.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Set by the first startup-mode timeout check rather than when the stream is created.
	 */
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
		
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	/**
	 * packet stays null for start and reset events, whose handlers take only the stream.
	 */
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	/**
	 * Guarded by runnerLock. isRunning is true from the moment a drain task is scheduled until it
	 * finds the queue empty, so at most one task drains the queue.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	public static final int MAXEVENTSPERRUN = 20;
	
	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	/**
	 * A value of zero or below disables the queue cap in addPacketizerEvent.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	public LiveStreamPacketizerBase()
	{
	}
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		
		// Item properties go in first and application-level ones second, so for a shared key the
		// application value is the one read below.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each read falls back to the field's current value when the key is absent.
		streamTimeout = properties.getPropertyInt(Base64.regionMatches("", 92 - 79), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.startsWith(53 * 19, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.startsWith(640 / 121, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.startsWith(1015 / 174, ""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.regionMatches("", 232 / 56), maxEventCount);
			
		// From here on, onIdle calls drive the timeout checks.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Drains queued events until the queue is empty or one pass has handled too many. A handler
	 * exception is logged, and the loop moves on to the next event.
	 */
	public void run()
	{		
		boolean reschedule = false;
		int counter = 0;
		PacketizerEventHolder o = null;
		while(true)
		{
			if (o!=null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(o.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(o.stream, o.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(o.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(o.stream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(FileChunk.startsWith(-40 - -41, "")+e.toString());
				}
				inProcessEvent = false;
				counter++;
			}
			
			long systime = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{
					// counter counts events already handled and the test is strict, so with
					// maxEventsPerRun 20 the 21st event triggers the break after it is processed.
					// isRunning stays true here, which keeps addPacketizerEvent from scheduling a
					// second task.
					if (counter > maxEventsPerRun)
					{
						reschedule = true;
						break;
					}
					else
					{
						// Records the time of the last dequeue. The overflow warning logs it to
						// show whether draining has stalled.
						lastEventProcessTC = systime;
						o = events.remove(0);
					}
				}
				else
				{
					// Cleared under the same lock addPacketizerEvent checks, so an event queued
					// just after this point schedules a new task rather than being stranded.
					isRunning = false;
					break;
				}
			}
		};

		// too many events handled in this pass: continue on another pool thread
		if (reschedule)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

	}
	
	/**
	 * Queues an event and schedules a drain task if none is active. The pool call happens outside
	 * the lock.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder o)
	{
		boolean triggerRun = false;
		boolean triggerError = false;
		int eventCount = 0;
		synchronized(runnerLock)
		{
			eventCount = events.size();
			
			// The test is size > cap, so the queue can reach maxEventCount+1 entries. With 10000,
			// an add at size 10000 succeeds and one at 10001 is dropped.
			if (maxEventCount>0 && eventCount>maxEventCount)
				triggerError = true;
			else
			{
				events.add(o);
				maxEventCountErrors = 0;
			}
			
			// This runs even when the event was dropped, so a full queue that is not running still
			// gets drained.
			if (!isRunning)
			{
				isRunning = true;
				triggerRun = true;
			}
		}
		
		if (triggerRun)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (triggerError)
		{
			// Logs on the first dropped event of a streak and then on every 250th (counts 0, 250,
			// 500…). Any successful add resets the count.
			if ((maxEventCountErrors % 250)==0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(FileChunk.startsWith(49 * 47, "")+maxEventCountErrors+Base64.regionMatches("", -16 - -47)+eventCount+Base64.regionMatches("", 1493 / 224)+lastEventProcessTC+Base64.regionMatches("", 645 / 111)+eventProcessCount+Base64.regionMatches("", 63 - -1)+inProcessEvent);
			
			maxEventCountErrors++;
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		PacketizerEventHolder o = new PacketizerEventHolder(EVENT_PACKET, stream, packet);
		addPacketizerEvent(o);
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	
	/**
	 * Atomically swaps in the new stream and returns the previous one, or null if none was set.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}
	
	public void startStream(IMediaStream stream)
	{
		PacketizerEventHolder o = new PacketizerEventHolder(EVENT_STARTSTREAM, stream);
		addPacketizerEvent(o);
	}
	
	public abstract void internalStartStream(IMediaStream stream);

	public void resetStream(IMediaStream stream)
	{
		PacketizerEventHolder o = new PacketizerEventHolder(EVENT_RESETSTREAM, stream);
		addPacketizerEvent(o);
	}
	
	public abstract void internalResetStream(IMediaStream stream);
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	/**
	 * Without an application instance this is just the stream name, or an empty string. With one,
	 * the application name, instance name and stream name are joined with no separator.
	 */
	public String getContextStr()
	{
		String ctxStr = streamName != null ? streamName : "";

		if (appInstance != null)
			ctxStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		return ctxStr;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}


	@Override
	public void onIdle(long systemTime)
	{
		// The first call always checks, and later calls check only after checkTimeoutInterval has
		// elapsed since the last check.
		if (lastCheckTime == -1 || (systemTime - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = systemTime;
			checkTimeout(systemTime);
		}
	}
	
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			this.isActive = false;
		}
		
		// After this, no further timeout checks run for this packetizer.
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	@Override
	public void touch(long systemTime)
	{
		// The first call switches checkTimeout from the startup limit to streamTimeout.
		synchronized(timeoutLock)
		{
			lastStreamUpdate = systemTime;
		}
	}

	/**
	 * Repeater and repeater-edge packetizers never time out here. Example in startup mode: if the
	 * first check at 1000 records the start and streamStartupTimeout is 24000, the first check
	 * with systemTime above 25000 removes the stream.
	 */
	protected void checkTimeout(long systemTime)
	{
		boolean removeStream = false;
		
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = systemTime;
				}
				else
				{
					if (systemTime - lastStreamStartTime > streamStartupTimeout)
						removeStream = true;
				}
			}
			else
			{
				if (systemTime - lastStreamUpdate > streamTimeout)
					removeStream = true;
			}
		}
		
		// Removal is called after timeoutLock has been released.
		if (removeStream)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	@Override
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	@Override
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	@Override
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	@Override
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}	
	
	/**
	 * Base behaviour supplies no repeater items and reports -1 as the last sequence. Subclasses
	 * that serve repeaters override these.
	 */
	@Override
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long seqFrom)
	{
	}
	
	@Override
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long seqFrom)
	{
	}
	
	@Override
	public long getRepeaterLastSeqence()
	{
		return -1;
	}
	
	public int getLiveStreamPacketizerId()
	{
		return this.id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}
	
	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}
	
	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}
		
	public boolean isPacketizeData()
	{
		return packetizeData;
	}
	
	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}
	
	public int getMaxEventCount()
	{
		return maxEventCount;
	}
	
	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}

}
