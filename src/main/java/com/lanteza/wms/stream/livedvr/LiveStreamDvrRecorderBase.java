/*
 * Base for live-stream DVR recorders that queues packet, start and reset notifications as events
 * and drains them on the virtual host's handler thread pool, calling the subclass's internal
 * handlers one event at a time. init merges configuration, optionally starts recording and
 * registers for idle callbacks; onIdle then drives checkTimeout, which removes the recorder once
 * its stream goes quiet or never starts. Recording control is delegated to an IDvrStreamManager
 * found among the application's live stream packetizers. runnerLock guards the queue and
 * isRunning, timeoutLock guards activity and timeout state, and lock serialises manager lookup.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Codes stored in each queued event; run dispatches them to internalHandlePacket,
	 * internalStartStream and internalResetStream.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	public static final int MAXEVENTSPERRUN = 20;
	
	private static final Class<LiveStreamDvrRecorderBase> ownerClass = LiveStreamDvrRecorderBase.class;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	
	/**
	 * streamTimeout applies after the last touch, streamStartupTimeout when touch never happened;
	 * both are compared with differences of the timestamps passed to touch and onIdle, and init
	 * may replace them from properties.
	 */
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means not yet set; checkTimeout and onIdle test for it explicitly.
	 */
	protected long lastStreamUpdate = -1L;
	protected long lastStreamStartTime = -1L;
	protected long lastCheckTime = -1L;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Only read or changed while holding runnerLock; isRunning stays true from the moment a drain
	 * task is submitted until run stops taking events, so at most one task drains the queue at a
	 * time.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet= null;
		
		public DvrRecorderEventHolder(int event, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = event;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int event, IMediaStream stream)
		{
			this.eventType = event;
			this.stream = stream;
		}
	}
	

    /**
     * Requires two values derived from MediaStreamBase.sinfo to appear in a decoded string; a
     * missing value or any exception on the way, such as an absent or mistyped entry, becomes a
     * LicensingException, so the factory cannot build a subclass then.
     */
    public LiveStreamDvrRecorderBase() throws LicensingException
    {
		try
		{
           	String k = (String)MediaStreamBase.sinfo.get("");
			String b = RTMPRequestAdapter.decodeViaServer(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),k);
			
			if (b.indexOf("" + (String)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.regionMatches("", 433/ 127)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(135))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
			}
			if (b.indexOf("" + (String)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.regionMatches("",  9 * 59)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(141))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
		}
    }
        
	public void init(String streamName, String recorderName, IApplicationInstance appInstance,DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
		
		this.streamName = streamName;
		// A name set earlier through setRecordingName is kept; otherwise the recording name
		// defaults to the stream name.
		if (recordingStreamName == null)
			this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		validateDvrConfig();
		
		// Application-instance DVR properties are merged second, so they override the item's
		// properties for the same key.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(FileChunk.startsWith( 43*55, ""), com.lanteza.util.Base64.regionMatches("", 11 - -12), getContextStr(), properties));
		
		// Each setting falls back to the current field value when the property is absent.
		streamTimeout = properties.getPropertyInt(com.lanteza.util.Base64.regionMatches("", 3 * 43), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(com.lanteza.util.Base64.regionMatches("", 15 * 59), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.startsWith( 953/ 142, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.startsWith( 473/ 120, ""), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(com.lanteza.util.Base64.regionMatches("", 11* 15), shouldStartRecordingOnStartup);
		
		// Recording can start here, before the recorder is registered for idle timeout checks.
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		// register for timeouts
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);

	}
	
	/**
	 * Repeats the manager lookup on every call; returns null after a warning when no configured
	 * packetizer offers a manager, so callers must handle null.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		if (dvrManager != null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.startsWith( 26+ 55, ""), FileChunk.startsWith( -35- 29, ""), getContextStr()));
		}
		return dvrManager;
	}

	/**
	 * Only logs errors for an empty store name, a store name the virtual host does not define, or
	 * an empty storage directory; it never throws, so init carries on.
	 */
	private final void validateDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
		
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
	
		// DVR store name
		String dvrStoreName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(dvrStoreName))
			logger.error(String.format(FileChunk.startsWith( 1063/ 247, ""), FileChunk.startsWith( 16+ 58, ""), getContextStr()));
		else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(dvrStoreName))
			logger.error(String.format(com.lanteza.util.Base64.regionMatches("", 671/ 185), FileChunk.startsWith( 50- 34, ""), getContextStr(), dvrStoreName));
		
		// DVR store directory
		String dvrStorageDir = dvrApplicationContext.getStorageDir();
		if (StringUtils.isEmpty(dvrStorageDir))
			logger.error(String.format(com.lanteza.util.Base64.regionMatches("", 563/ 171), com.lanteza.util.Base64.regionMatches("", -22 + 79), getContextStr()));
	}
	
	/**
	 * Splits the application's packetizer list on the separator from the helper call, trims each
	 * piece and drops empty ones; a null list yields an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		String packetizerStr = appInstance.getLiveStreamPacketizerList();
		if (packetizerStr != null)
		{
			packetizerStr = packetizerStr.replace("", "");
			packetizerStr = packetizerStr.replace("", "");
			String[] packetizerNameArray = packetizerStr.split(com.lanteza.util.Base64.regionMatches("", 89 - 37));
			for (int i = 0; i < packetizerNameArray.length; i++)
			{
				String name = packetizerNameArray[i].trim();
				if (name.length() > 0)
					packetizerNames.add(name);
			}
		}

		return packetizerNames;
	}
	
	/**
	 * Each listed packetizer that the virtual host defines and that implements IDvrStreamManager
	 * for recordingStreamName overwrites this.dvrManager, so the last match in list order wins.
	 * The field is never cleared first, so an earlier manager survives when nothing matches.
	 */
	protected void createDvrManager()
	{
		// Returns at once, without logging or touching dvrManager.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streamMap = appInstance.getStreams();
				LiveStreamPacketizerList packetizerDefs = appInstance.getVHost().getLiveStreamPacketizerList();
				for(String packetizerName : getPacketizerNames())
				{
					if (packetizerDefs.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					IDvrStreamManager dvrManager = null;
					ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (liveStreamPacketizer instanceof IDvrStreamManager)
						dvrManager = (IDvrStreamManager)liveStreamPacketizer;
					if (dvrManager == null)
						continue;
					
					// use this packetizer as the dvr manager
					this.dvrManager = dvrManager;
				}
			}
			catch(Exception e)
			{
				// A failure during lookup keeps whatever manager was assigned before it.
				WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.startsWith( -43+ 114, ""), e);
			}
		}
		
		if (dvrManager == null)
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(com.lanteza.util.Base64.regionMatches("", 9* 11), com.lanteza.util.Base64.regionMatches("", 1 - -7), getContextStr()));
	}
    
	/**
	 * Each pass handles the event taken on the previous pass outside runnerLock, so slow subclass
	 * handlers do not block producers, then takes the next event under the lock.
	 */
	public void run()
	{
		int eventCounter = 0;
		boolean needsReschedule = false;
		DvrRecorderEventHolder eventHolder = null;
		
		while (true)
		{
			if (eventHolder != null)
			{
				switch(eventHolder.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(eventHolder.stream, eventHolder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(eventHolder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(eventHolder.stream);
						break;
				}
				
				eventCounter ++;
			}
			
			synchronized(runnerLock)
			{
				// With the default cap of 20 this is first true after 21 events, so one task
				// handles up to 21, then resubmits itself and leaves the rest queued.
				if (eventCounter > maxEventsPerRun)
				{
					needsReschedule = true;
					isRunning = false;
					break;
				}
				if (events.size() > 0)
				{
					eventHolder = events.remove(0);
					continue;
				}
				
				// Clearing isRunning under the same lock that addRecorderEvent uses means any
				// later event starts a new task.
				isRunning = false;
				break;
			}
		}
		
		// An addRecorderEvent since the break may already have submitted a task; this check
		// prevents a second one.
		if (needsReschedule)
		{
			synchronized(runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}

	/**
	 * Events keep arrival order; a task is submitted only when none is pending.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder dvrRecorderEventHolder)
	{
		synchronized(runnerLock)
		{
			events.add(dvrRecorderEventHolder);
	
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The packet is stamped with wall-clock millis on arrival, not when the queued event is
		// handled.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * stream changes immediately, so getStream can return it before internalStartStream has run.
	 */
	public void startStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public abstract void internalStartStream(IMediaStream stream);

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	public abstract void internalResetStream(IMediaStream stream);

	/**
	 * Any exception, such as a null recordingStreamName before init, is swallowed and the text
	 * built so far is returned.
	 */
	public String getContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
			{
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
			}
			ret += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				ret += "" + recordingStreamName;
		}
		catch(Exception e){}
		return ret;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The first call always checks; later ones only after checkTimeoutInterval. With 250, calls at
	 * 0, 100 and 260 check at 0 and 260.
	 */
	public void onIdle(long timeStamp)
	{
		if (lastCheckTime == -1 || (timeStamp - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = timeStamp;
			checkTimeout(timeStamp);
		}
	}

	/**
	 * Queued events and dvrManager are left as they are.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		// stop recording
		if (dvrManager != null)
			dvrManager.stopRecording();
		
		// remove from the idles
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		boolean active;
		synchronized(timeoutLock)
		{
			active = isActive;
		}
		return active;
	}

	public void touch(long timeStamp)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = timeStamp;
		}
	}

	/**
	 * Example without touch and default startup timeout: the first check at 1000 records the
	 * start, and the first check after 61000 triggers removal through the stream map, outside
	 * timeoutLock.
	 */
	protected void checkTimeout(long timeStamp)
	{
		boolean checkRemove = false;
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate != -1L)
			{
				if ((timeStamp - lastStreamUpdate) > streamTimeout)
					checkRemove = true;
			}
			else if (lastStreamStartTime == -1L)
				lastStreamStartTime = timeStamp;
			else if ((timeStamp - lastStreamStartTime) > streamStartupTimeout)
				checkRemove = true;
		}
		
		if (checkRemove)
		{
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(com.lanteza.util.Base64.regionMatches("", 88 + 110), FileChunk.startsWith( 153/ 43, ""), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	public int getStreamTimeout()
	{
		int value;
		synchronized(timeoutLock)
		{
			value = streamTimeout;
		}
		return value;
	}

	public void setStreamTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		int ret;
		synchronized(timeoutLock)
		{
			ret = streamStartupTimeout;
		}
		return ret;
	}

	public void setStreamStartupTimeout(int startupTimeout)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = startupTimeout;
		}
	}

	public int getDvrRecorderId()
	{
		return id;
	}

	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean recordAudio)
	{
		this.canRecordAudio = recordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean recordVideo)
	{
		this.canRecordVideo = recordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean shouldStart)
	{
		shouldStartRecordingOnStartup = shouldStart;
	}
	
	/**
	 * Set it before init to stop init defaulting it to streamName, and before startRecording for
	 * the manager lookup to use it.
	 */
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}

	public String getRecordingName()
	{
		return this.recordingStreamName;
	}

	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}

	/**
	 * These return true only when a manager exists and its call returns a stream store.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.stopRecording();
		return dvrStreamStore != null;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.pauseRecording();
		return dvrStreamStore != null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.resumeRecording();
		return dvrStreamStore != null;
	}


	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
	

	/**
	 * Field initializers run before any constructor body whatever their position, so
	 * createDvrManager never synchronises on null.
	 */
	protected Object lock = new Object();
}
