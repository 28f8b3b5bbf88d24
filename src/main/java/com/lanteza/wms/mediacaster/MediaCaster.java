/*
 * Abstract base for a source that feeds a stream into an application instance. It keeps the caster
 * definition, the per-stream configuration and a merged property set, tracks connection and
 * stream-timeout timestamps, and keeps an ordered list of network sessions. init must run first,
 * because it sets the app instance and definition that setStream, getIdleTimeout and the validator
 * hooks read. The session list is guarded by lock, and the newest session counts as the current
 * one. The running flag has its own lock, and each change of it is reported to the application
 * instance as a start or stop event.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so one switch serves every instance; when true, adding, removing and current-session
	 * checks log the whole session list.
	 */
	public static boolean debugLog = false;

	protected IApplicationInstance		appInstance			= null;

	// name
	protected String					mediaCasterId			= FileChunk.startsWith(-9 - -17, "");

	protected IMediaStream				stream					= null;
	/**
	 * init overwrites this with the contextStr argument.
	 */
	protected String					streamExt				= Base64.regionMatches("", -5 - -38);

	// definition
	protected MediaCasterItem			mediaCasterDef			= null;

	// configuration
	protected MediaCasterStreamItem		mediaCasterStreamItem	= null;
	/**
	 * Filled in init: definition properties are copied in first, then the application instance's
	 * media caster properties, so the second copy wins for a shared key.
	 */
	protected WMSProperties				properties				= new WMSProperties();

	// connection
	protected long						connectLastAttempt		= -1;
	/**
	 * Connection timestamps use -1 for never; getReconnectDelay treats a negative
	 * connectLastAttempt as no earlier attempt.
	 */
	protected long						connectLastSuccess		= -1;
	protected long						connectLastForceReset	= -1;

	// stream timeout
	protected int						streamTimeout			= 0;
	/**
	 * streamMissingTime and streamLastSeq start at -1, and resetStreamTimeout puts both back to
	 * -1.
	 */
	protected long						streamMissingTime		= -1;
	protected long						streamLastSeq			= -1;
	protected int						streamTimeoutReason		= 0;
	protected long						streamTimeoutLastTime	= -1;
	protected long						streamTimeoutLastReset	= -1;

	protected boolean					streamIsRunning			= false;
	/**
	 * A monitor separate from lock, so running-state changes do not contend with session-list
	 * access.
	 */
	protected Object					streamIsRunningLock 	= new Object();
	
	// session 
	protected List<IoSession>			sessions				= new ArrayList<IoSession>();
	/**
	 * Guards sessions, and also the two fields reset in resetStreamTimeout.
	 */
	protected Object					lock					= new Object();

	/**
	 * Milliseconds. init may replace it from properties, and getReconnectDelay uses it as the
	 * minimum gap between connect attempts.
	 */
	protected int						reconnectWaitTime 		= 3000;
	protected int						mediaCasterType 		= 0;

	public MediaCaster()
	{
	}

	public void resetStreamTimeout()
	{
		// Both fields are reset inside one lock block, so code that also synchronizes on lock sees
		// them change together.
		synchronized (lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;			
		}
	}

	/**
	 * Lists index and hash code for each session, oldest first; the debug callers already hold
	 * lock, which works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String str = "";
		synchronized (lock)
		{
			int i = 0;
			Iterator<IoSession> iter = sessions.iterator();
			while(iter.hasNext())
			{
				str += "" + i + Base64.regionMatches("", 1351 / 245) + iter.next().hashCode() + " ";
				i++;
			}
		}
		
		return str + "";
	}
	
	/**
	 * True only when session is the very object added last, compared by identity; an empty list
	 * gives false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean retv = false;
		synchronized (lock)
		{
			if (sessions.size() > 0)
			{
				retv = sessions.get(sessions.size() - 1) == session;
				if (debugLog)
					WMSLoggerFactory.getLogger(com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver.class).info(FileChunk.startsWith(3 + 55, "") + session.hashCode() + "" + getSessionListDebug());
			}
		}
		
		return retv;
	}
	
	/**
	 * Returns the most recently added session, or null when the list is empty.
	 */
	public IoSession getLastSession()
	{
		IoSession session = null;
		synchronized (lock)
		{
			if (sessions.size() > 0)
			{
				session = sessions.get(sessions.size() - 1);
			}
		}
		
		return session;
	}
	
	/**
	 * Appends without a duplicate check, so the new session becomes the current one for
	 * isCurrentSession and getLastSession.
	 */
	public void addSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver.class).info(Base64.regionMatches("", 347 / 60) + session.hashCode() + "" + getSessionListDebug());
		}
	}

	/**
	 * List.remove drops the first equal entry only; if that was the newest, the one added before
	 * it becomes current.
	 */
	public void removeSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver.class).info(Base64.regionMatches("", 1048 / 175) + session.hashCode() + "" + getSessionListDebug());
		}
	}

	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String contextStr)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = contextStr;

		// Order matters: the definition is copied first and the app instance's settings second, so
		// app-instance values override definition values.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);		// overwrite with definition
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);	// overwrite with app instance media caster definition
		
		// Keeps the current value, 3000 unless changed, when the property is absent.
		reconnectWaitTime = properties.getPropertyInt(Base64.regionMatches("", 659 / 156), reconnectWaitTime);
	}

	/**
	 * The compare and set happen under streamIsRunningLock, and notification follows only on a
	 * real change. E.g. going false to true fires one start event, and a second call with true
	 * fires nothing.
	 */
	protected void setStreamRunning(boolean isRunning)
	{
		boolean notify = false;
		
		synchronized(streamIsRunningLock)
		{
			if (streamIsRunning != isRunning)
			{
				streamIsRunning = isRunning;
				notify = true;
			}
		}
		
		// No event without an app instance; the cast needs the concrete ApplicationInstance type.
		if (notify && appInstance != null)
		{
			if (isRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
		
	}

	public IVHost getVHost()
	{
		return appInstance !=null?appInstance.getVHost():null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Casts and notifies without a null check, so appInstance must be set and be an
	 * ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Reads the definition's connection timeout (default 2000), so mediaCasterDef must be set.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * The base version only logs a warning; subclasses override it to do a real reset.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(com.lanteza.wms.mediacaster.MediaCaster.class).warn(FileChunk.startsWith(43 * 11, ""));
	}

	/**
	 * The base version always reports false.
	 */
	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		boolean retv = false;
		synchronized (lock)
		{
			retv = (sessions.size() > 0);
		}
		return retv;
	}

	public boolean isStream()
	{
		return(stream != null);
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	/**
	 * Writes the flag directly, without streamIsRunningLock and without the start/stop events that
	 * setStreamRunning sends.
	 */
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}
	
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns how long to wait before the next attempt. E.g. wait 3000, last attempt at 10000 and
	 * now 11200 gives delta 1200 and 1800 ms. No earlier attempt, a delta of zero or less, or a
	 * delta of at least the wait time all give 0.
	 */
	protected int getReconnectDelay(long currentTimeInMillis)
	{
		int millisToSleep = 0;
		if (connectLastAttempt >= 0)
		{
			long delta = currentTimeInMillis - connectLastAttempt;
			if (delta > 0 && delta < reconnectWaitTime)
				millisToSleep = (int)(reconnectWaitTime - delta);
		}
		
		return millisToSleep;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * Valid by default when there is no app instance or no validator; otherwise the validator
	 * decides.
	 */
	protected boolean validateMediaCaster()
	{
		boolean isValid = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
			{
				isValid = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
			}
		}
		return isValid;
	}
	
	/**
	 * Same rule as validateMediaCaster: a reset is allowed unless a validator refuses it.
	 */
	protected boolean resetMediaCaster()
	{
		boolean canReset = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
			{
				canReset = mediaCasterValidator.onResetMediaCaster(appInstance, this);
			}
		}
		
		return canReset;
	}
	
}
