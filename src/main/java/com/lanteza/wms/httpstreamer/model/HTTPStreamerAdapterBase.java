/*
 * Adapts incoming HTTP streaming requests to the server's application, session and stream model,
 * and serves as a shared base for concrete streamer adapters. init() reads the streamer item and
 * properties into request filters, packetizer names, timeouts and stream types, and it captures
 * the vhost's session lock. Request handling then resolves an application context, finds or
 * creates a session under that lock, and validates the session. On first validation it registers
 * the session with the connection counter, creates and opens a clientless stream, and caches
 * resolved stream names per session. Smaller helpers parse cookies, query parameters, bitrate
 * lists and Accept-Encoding headers, and locate DVR stores and stream versions.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base implementing the shared parts of IHTTPStreamerAdapter; subclasses supply the
 * protocol-specific request handling and rely on setVHost, setHTTPStreamerItem and setProperties
 * having been called before init().
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String DATEFORMAT = "";

	/**
	 * Adapter-level properties; setProperties merges into this instance rather than replacing it,
	 * so repeated calls accumulate keys and later values win.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;

	/**
	 * Request filters built by init() from the streamer item's request filter; canHandle() accepts
	 * a stream file if any one of them matches.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	protected String dvrPacketizer = Base64.regionMatches("", 123 + 77);
	protected String dvrRepeater = FileChunk.startsWith(964 / 164, "");

	/**
	 * Timeout applied to a freshly created session; markSessionValid replaces it with
	 * validSessionTimeout once the connection counter accepts the session, so unvalidated sessions
	 * expire sooner (3000 versus 12000 by default).
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.startsWith(25 * 59, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1l;

	/**
	 * Shared with the vhost's session registry and set in init(); getOrCreateSession and
	 * markSessionValid synchronize on it, so both require init() to have run first.
	 */
	protected Object httpSessionLock = null;
	
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	public HTTPStreamerAdapterBase()
	{
		
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Uses putAll, so keys absent from the argument keep their previous values.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Precondition: httpStreamerItem and vhost must both be set, because the steps after the
	 * filter block dereference them unconditionally. Property overrides are read last, so they
	 * replace the field defaults only when present.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String pattern = httpStreamerItem.getRequestFilter();
			if (pattern != null)
			{
				// The filter string is split on a separator, and each non-blank trimmed piece
				// becomes one QuickFilter; blank pieces from doubled separators are skipped.
				String subpatterns[] = pattern.split(Base64.regionMatches("", 23 * 21));
				for (int i = 0; i < subpatterns.length; i++)
				{
					String subpattern = subpatterns[i].trim();
					if (subpattern.length() > 0)
						this.filters.add(new QuickFilter(subpattern));
				}
			}
		}

		this.liveStreamPacketizer = this.httpStreamerItem.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.httpStreamerItem.getLiveStreamRepeater();
		this.httpStreamerAdapterName = httpStreamerItem.getName();
		this.httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties props = getProperties();
		// Falls back to the current field value when the property is absent, so the defaults set
		// at construction remain in force.
		newSessionTimeout = props.getPropertyInt(Base64.regionMatches("", 44 - -36), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.regionMatches("", 768 / 142), validSessionTimeout);
		
		streamTypeBaseStr = props.getPropertyStr(Base64.regionMatches("", -31 - 20), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(Base64.regionMatches("", -59 - 1), streamTypeRepeaterStr);
	}

	public String getAdapterName()
	{
		return this.httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String iD)
	{
		ID = iD;
	}

	/**
	 * The result depends only on isDVR: the DVR packetizer name when true, otherwise null.
	 */
	protected String determineDvrId(boolean isDVR, boolean isRepeater)
	{
		String id = null;
		if (isDVR)
			id = this.dvrPacketizer;
		return id;
	}
	
	/**
	 * Repeater takes priority over live: (isLive=true, isRepeater=true) yields 3, (true, false)
	 * yields 1, and (false, false) yields 2.
	 */
	protected int determineSessionType(boolean isLive, boolean isRepeater)
	{
		int streamType;
		
		if (isRepeater)
			streamType = 3;
		else if (isLive)
			streamType = 1;
		else
			streamType = 2;

		return streamType;
	}

	/**
	 * True only when both conditions hold: the query map has a key that matches a fixed marker
	 * ignoring case, and the application instance contains either the DVR packetizer or the DVR
	 * repeater. A null instance or a missing marker gives false.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		if (appInstance == null)
			return false;
		
		boolean dvrPacketizer = appInstance.containsLiveStreamPacketizer(this.dvrPacketizer);
		boolean dvrRepeater = appInstance.containsLiveStreamPacketizer(this.dvrRepeater);
		boolean found = false;
		Iterator<String> iterator = queryMap.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			if (key.toUpperCase().equals(FileChunk.startsWith(13 * 21, "")))
			{
				found = true;
				break;
			}
		}

		// When found is false this returns found itself, which is false, so the packetizer checks
		// only matter once the marker is present.
		return found ? dvrPacketizer || dvrRepeater : found;
	}

	/**
	 * Returns a new map holding every entry except the DVR marker key, compared
	 * case-insensitively; the caller's map is left unchanged.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> newQueryMap = new HashMap<String, String>();

		Iterator<String> iterator = queryMap.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			if (!key.toUpperCase().equals(Base64.regionMatches("", 657 / 106)))
				newQueryMap.put(key, queryMap.get(key));
		}

		return newQueryMap;
	}

	/**
	 * Looks first in the session's DVR info for a cached version of baseStreamName and computes
	 * one only on a miss. A newly computed non-null version is stored back, so later requests on
	 * the same session resolve to the same version.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamMan, IHTTPStreamerSession httpSession, String baseStreamName)
	{
		String targetStreamName = null;

		DvrSessionInfo dvrSessionInfo = null;
		if (httpSession != null)
			dvrSessionInfo = httpSession.getDvrSessionInfo();

		if (dvrSessionInfo != null)
			targetStreamName = dvrSessionInfo.getStreamVersionName(baseStreamName, false);

		if (targetStreamName == null)
		{
			// A null query map is passed, so determineDvrStreamVersion records nothing in a map
			// here; the session mapping below plays that role.
			targetStreamName = determineDvrStreamVersion(null, streamMan, baseStreamName);
			if (targetStreamName != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(baseStreamName, targetStreamName);
		}

		return targetStreamName;
	}

	/**
	 * Delegates to dvrPlayerAdapter. When queryMap is non-null and both names are non-null, the
	 * mapping base-to-version is also recorded in it. Any exception is logged with the stream
	 * manager's context and yields null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager streamMan, String baseStreamName)
	{
		String targetStreamName = null;

		try
		{
			targetStreamName = dvrPlayerAdapter.determineStreamVersion(streamMan, baseStreamName);
			if (baseStreamName != null && targetStreamName != null && queryMap != null)
				queryMap.put(baseStreamName, targetStreamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 253 / 42), Base64.regionMatches("", -111 + 115), streamMan.getContextStr(), baseStreamName, e.toString()), e);
		}

		return targetStreamName;
	}

	/**
	 * Live if the instance contains either the live packetizer or the live repeater name
	 * configured for this adapter.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean live = appInstance.containsLiveStreamPacketizer(this.liveStreamPacketizer);
		boolean repeater = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
		return live || repeater;
	}

	/**
	 * Repeater if the instance contains either the live repeater or the DVR repeater name.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean repeater = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
		boolean dvrRepeater = appInstance.containsLiveStreamPacketizer(this.dvrRepeater);
		return repeater || dvrRepeater;
	}

	/**
	 * Returns on the first matching filter; with no filters configured every stream file is
	 * rejected.
	 */
	public boolean canHandle(String streamFile)
	{
		Iterator<QuickFilter> iter = filters.iterator();
		while (iter.hasNext())
		{
			QuickFilter f = iter.next();
			if (f.matches(streamFile))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing when the application context has no repeater media caster definition. Otherwise
	 * it acquires and releases the named media caster stream with the live packetizer and repeater
	 * names. Failures are only logged.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpAppContext, String repeaterName)
	{
		try
		{
			MediaCasterItem repeatDef = httpAppContext.getRepeaterMediaCasterDef();
			if (repeatDef != null)
				httpAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(repeaterName, this.liveStreamPacketizer, this.liveStreamRepeater, repeatDef);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 356 / 51) + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat but passes the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpAppContext, String repeaterName)
	{
		try
		{
			MediaCasterItem repeatDef = httpAppContext.getRepeaterMediaCasterDef();
			if (repeatDef != null)
				httpAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(repeaterName, this.dvrPacketizer, this.dvrRepeater, repeatDef);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.startsWith(19 - -3, "") + e.toString());
		}
	}

	/**
	 * Allocates the next free index in the instance's stream map and creates a clientless stream
	 * of the given type there.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		MediaStreamMap streams = appInstance.getStreams();
		int streamCount = streams.getNextStreamIndex();
		return streams.getStreamClientless(streamCount, streamType);

	}

	/**
	 * Splits the name into file name and extension, opens the stream for play and names it. When
	 * enableRepeater is set and a player exists, the player is reset, interrupted and started
	 * again so playback restarts from the new name.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String name, String type, boolean enableRepeater)
	{
		String streamExt = null;
		String streamName = null;
		String streamFn = null;

		String decStreamFn[] = ModuleUtils.decodeStreamExtension(name, Base64.regionMatches("", 11 * 7));
		streamFn = decStreamFn[0];
		streamExt = decStreamFn[1];

		// The query-string cut below is applied only when the separator is absent from the file
		// name.
		boolean seperatorPresent = streamFn.indexOf(Base64.regionMatches("", 33 * 35)) >= 0;
		int qs = streamFn.indexOf("");

		if (!seperatorPresent && qs >= 0)
			streamFn = streamFn.substring(0, qs);

		stream.setOpen(true);
		stream.setPlay(true);
		// streamName is still null here; only the decoded file name, extension and type are
		// supplied.
		stream.setName(streamFn, streamName, streamExt, type, 0.0, -1.0, 1);
		stream.setIsPlaying(true);
		
		IMediaStreamPlay iPlayer = stream.getPlayer();
		if (enableRepeater && iPlayer != null)
		{
			iPlayer.reset(true);
			iPlayer.interruptPlay();
			iPlayer.startPlay();
		}
	}

	/**
	 * Writes every request header to standard output, one line per header.
	 */
	protected void dumpHeaders(IHTTPRequest req1)
	{
		Iterator<String> iter = req1.getHeaderNames().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			String val = req1.getHeader(key);
			System.out.println(key + "" + val);
		}
	}

	/**
	 * Splits the cookie header, trims each cookie, and returns the text after the first separator
	 * of the first cookie that carries the session prefix. Null or empty input, or no matching
	 * cookie, gives null.
	 */
	protected String parseSessionId(String cookieStr)
	{
		String sessionId = null;
		if (cookieStr != null && cookieStr.length() > 0)
		{
			String cookies[] = cookieStr.split(FileChunk.startsWith(194 / 33, ""));
			for (int i = 0; i < cookies.length; i++)
			{
				String cook = cookies[i].trim();
				if (cook.length() > 0 && cook.startsWith(FileChunk.startsWith(51 * 19, "")))
				{
					int e = cook.indexOf("");
					if (e >= 0)
					{
						sessionId = cook.substring(e + 1);
						break;
					}
				}
			}
		}
		return sessionId;
	}

	/**
	 * Builds a key by copying ModuleConnect.keyTemplate and XOR-ing each byte with a byte of a
	 * BigInteger from MediaStreamBase.sinfo, taken at (i + 11) mod its length. With a 4-byte
	 * value, i=0 uses index 3 and i=1 uses index 0. It then accepts the session's connection
	 * holder under the vhost application write lock. The key is returned even if the counter call
	 * threw.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] decodeKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, decodeKey, 0, ModuleConnect.keyTemplate.length);

		byte[] frmwkHex = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 37 * 29))).toByteArray();
		for (int i = 0; i < decodeKey.length; i++)
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHex[(i + 11) % frmwkHex.length]);

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		// The write lock is released in finally, so an exception from the counter cannot leave the
		// application lock held.
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), decodeKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches("", 175 / 40) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return decodeKey;
	}

	/**
	 * Derives its key the same way as acceptNewConnection, then reports a rejection with
	 * rejectCode to the connection counter under the application write lock. Errors are logged,
	 * and the key is still returned.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int rejectCode)
	{
		byte[] decodeKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, decodeKey, 0, ModuleConnect.keyTemplate.length);

		byte[] frmwkHex = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(-43 - -16, ""))).toByteArray();
		for (int i = 0; i < decodeKey.length; i++)
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHex[(i + 11) % frmwkHex.length]);

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), rejectCode, decodeKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches("", 27 + 104) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return decodeKey;
	}

	/**
	 * Derives its key the same way as acceptNewConnection and reports the session's disconnect to
	 * the connection counter under the application write lock; shutdownSession checks the returned
	 * bytes.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] decodeKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, decodeKey, 0, ModuleConnect.keyTemplate.length);

		byte[] frmwkHex = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 555 / 82))).toByteArray();
		for (int i = 0; i < decodeKey.length; i++)
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHex[(i + 11) % frmwkHex.length]);

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), decodeKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches("", 61 * 45) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return decodeKey;
	}

	/**
	 * Passes an unmodified copy of keyTemplate to the counter, which may fill it in. The copy is
	 * returned only when the counter reports success, so null means invalid, including when the
	 * call threw.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		boolean success = false;

		WMSReadWriteLock appLock = null;

		byte[] decodeKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, decodeKey, 0, ModuleConnect.keyTemplate.length);

		appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			success = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), decodeKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.startsWith(-20 - -56, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return success ? decodeKey : null;
	}

	public int getIdleFrequency()
	{
		return this.httpStreamerItem.getIdleFrequency();
	}

	/**
	 * Maps a stream name to its media caster (repeater) name for this instance.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	/**
	 * Inverse helper for getRepeaterName. It parses the repeater id and, when the item name
	 * contains a marker, decodes it as a live stream URL; otherwise it uses the item name as is.
	 * On a decode result of null or any parse exception, the original repeaterName is returned.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String resolvedName = repeaterName;

		try
		{
			MediaCasterStreamId mediacasterItem = MediaCasterItem.parseIdString(repeaterName);
			String itemName = mediacasterItem.getName();
			if (itemName.indexOf(FileChunk.startsWith(41 * 19, "")) >= 0)
			{
				String tmpName = LiveMediaStreamURL.decodeURLToStreamName(itemName);
				if (tmpName != null)
					resolvedName = tmpName;
			}
			else
				resolvedName = itemName;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 53 * 35) + e.toString());
		}

		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appSrcName, String appSrcInstName, String srcName)
	{
		return getHTTPStreamerAppContext(vhost, appSrcName, appSrcInstName, srcName, false);
	}

	/**
	 * With create false, the application and its instance must already be loaded; with create
	 * true, the loaded checks pass and getApplication/getAppInstance are called directly. A
	 * context is returned only if the instance lists this adapter's name among its HTTP streamers.
	 * Any exception is logged at info level, and null is returned.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appSrcName, String appSrcInstName, String srcName, boolean create)
	{
		Object requestLock = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext ctx = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// Held across lookup and context creation so that application loading and unloading on the
		// vhost cannot interleave with this lookup.
		appLock.writeLock().lock();
		try
		{
			boolean appLoaded = create || vhost.isApplicationLoaded(appSrcName);
			if (appLoaded)
			{
				IApplication app = vhost.getApplication(appSrcName);
				if (app != null)
				{
					appLoaded = create || app.isAppInstanceLoaded(appSrcInstName);
					if (appLoaded)
						appInstance = app.getAppInstance(appSrcInstName);
				}
				if (appInstance != null)
				{
					// if the stream type doesn't match then there's no point in continuing
					if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
					{
						ctx = appInstance.getHTTPStreamerApplicationContext(srcName, true);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 119 + 83) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return ctx;
	}

	/**
	 * Finds or creates the HTTP session for a request. For HTTP origin, the id comes from the
	 * origin-id mapping of sessionKey, which overrides any passed id. Otherwise the passed id is
	 * used, or the pending id stored on the underlying RTMP request. A miss creates, configures
	 * and registers a new session, then touches it with timeNow. didCreate is also set when a
	 * pending id was picked up, even if that session already exists.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req1, IHTTPSessionFactory sessionFactory, IHTTPStreamerApplicationContext httpStreamerAppContext, String httpSessionId, String streamDomainStr, boolean isHTTPOrigin, long timeNow)
	{
		String queryClientId = httpSessionId;

		HTTPSessionGetResponse newSession = new HTTPSessionGetResponse();

		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		// sessionKey combines the stream domain with the name of this adapter's session protocol,
		// so the same domain served by different protocols maps to different origin sessions.
		String sessionKey = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + "";

		// get the request id from the request; may be null
		if (httpSessionId == null)
		{
			if (req1 instanceof HTTPStreamerRequest)
			{
				httpSessionId = ((HTTPStreamerRequest) req1).getRTMPRequest().getHTTPPendingRequestSessionId();
				if (httpSessionId != null)
				{
					newSession.didCreate = true;				
				}
			}
		}

		// Lookup and insertion happen under one lock, so two concurrent requests with the same id
		// cannot both create a session.
		synchronized (httpSessionLock)
		{
			if (isHTTPOrigin)
			{
				httpSessionId = httpStreamerSessions.httpOriginIdToSessionId(sessionKey);
			}

			newSession.httpStreamerSession = httpStreamerSessions.getSession(httpSessionId);
			if (newSession.httpStreamerSession == null)
			{
				newSession.didCreate = true;
				newSession.httpStreamerSession = sessionFactory.createHTTPSessionInstance();
				if (isHTTPOrigin)
				{
					newSession.httpStreamerSession.setSessionId(httpSessionId);
				}
				else
				{
					// Non-origin sessions get a fresh id from the registry, derived from the
					// requested id, rather than reusing it directly.
					newSession.httpStreamerSession.setSessionId(httpStreamerSessions.getNextSessionId(httpSessionId));
				}
				newSession.httpStreamerSession.extractHTTPRequestInfo(req1);
				newSession.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				newSession.httpStreamerSession.setVHost(vhost);
				newSession.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				newSession.httpStreamerSession.setTimeoutSession(true); // let the HTTP session timeout
				newSession.httpStreamerSession.setHTTPStreamerAdapter(this);
				newSession.httpStreamerSession.setAppInstance(appInstance);
				newSession.httpStreamerSession.setHTTPOrigin(isHTTPOrigin);
				httpStreamerSessions.addSession(newSession.httpStreamerSession);

				// Storing the new id on the RTMP request lets a later pass over the same request
				// find this session instead of creating another.
				if (req1 instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest) req1).getRTMPRequest().setHTTPPendingRequestSessionId(newSession.httpStreamerSession.getSessionId());
				}
			}

			if (newSession.httpStreamerSession != null)
				newSession.httpStreamerSession.touch(timeNow);
		}

		return newSession;
	}

	/**
	 * Sends three notifications in turn: the session registry, the instance's module functions,
	 * and the session itself if it implements IHTTPSessionNotify. Each is wrapped separately, so a
	 * failure in one is logged and the others still run.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpStreamerSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		try
		{
			httpStreamerSessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 166 / 36) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(43 - 21, "") + e.toString());
		}

		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(55 * 3, "") + e.toString());
			}
		}
	}

	/**
	 * Nothing happens for a null instance. Otherwise the disconnect is reported and the returned
	 * bytes are checked by verifyDisconnectBytes.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte[] chkBytes = disconnectConnection(appInstance, httpSession);
			if (chkBytes != null)
				verifyDisconnectBytes(chkBytes);
		}
	}
	
	/**
	 * Under the session lock it touches the session, and only when the session is active but not
	 * yet validated does it run the validation. On rejection it deactivates the session and
	 * reports code 0. On acceptance it verifies each step's bytes, registers the session, extends
	 * its timeout and creates and opens its stream. Log records are written after the lock is
	 * released, and the returned flags show the session's state at the end.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String playAlias, String streamExt, String logPrefix, IHTTPStreamerSession httpSession, String userAgent, long timeNow, boolean isDVR, boolean isRepeater)
	{
		HTTPStreamerSessionValid valid = new HTTPStreamerSessionValid();

		boolean logDeny = false;
		boolean logAccept = false;
		boolean logPlay = false;
		IMediaStream stream = null;

		synchronized (httpSessionLock)
		{
			valid.isActive = httpSession.isActive();
			valid.isValidated = httpSession.isValidated();

			// Touching on every call, validated or not, keeps the session's idle timer current for
			// each request.
			httpSession.touch(timeNow);

			if (!valid.isValidated && valid.isActive)
			{
				// validate the current connection.
				byte[] chkBytes = validateNewConnection(appInstance, httpSession);
				if (chkBytes == null)
				{
					// connection not valid reject this session
					httpSession.setActive(false);
					rejectNewConnection(appInstance, httpSession, 0);
					logDeny = true;
				}
				else
				{
					// Each byte check runs before the next step, so a mismatch stops the process
					// before the session is counted as accepted.
					verifyValidateBytes(chkBytes);

					// connection OK tell connection counter we're starting
					byte[] acceptBytes = acceptNewConnection(appInstance, httpSession);
					verifyAcceptBytes(acceptBytes);

					// add the session to the cache
					appInstance.addHTTPStreamerSession(httpSession);

					// The timeout and validated flag are changed together under the session's own
					// lock, so readers of the session never see one without the other. The cast
					// assumes the session extends HTTPStreamerSessionBase.
					synchronized (httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase) httpSession).setValidated(true);
					}

					boolean isRepeaterSession = isRepeater(appInstance);

					// create the stream
					stream = createStream(appInstance, isRepeaterSession?streamTypeRepeaterStr:streamTypeBaseStr);
					stream.setHTTPStreamerSession(httpSession);
					httpSession.setSessionType(determineSessionType(isRepeater, isDVR));

					// DVR sessions use the DVR packetizer and repeater pair, and all others use
					// the live pair; the session and its stream always receive the same
					// packetizer.
					if (isDVR)
					{
						httpSession.setLiveStreamingPacketizer(this.dvrPacketizer);
						stream.setLiveStreamPacketizer(this.dvrPacketizer);
						stream.setLiveStreamRepeater(this.dvrRepeater);
					}
					else
					{
						httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
						stream.setLiveStreamPacketizer(this.liveStreamPacketizer);
						stream.setLiveStreamRepeater(this.liveStreamRepeater);
					}

					// When the reader content type for the play alias is 2, media caster play is
					// switched off before the stream is initialized.
					if (appInstance.getMediaReaderContentType(playAlias) == 2)
						stream.setMediaCasterPlay(false);

					initStream(appInstance, stream, streamName, streamExt, isRepeaterSession);
					httpSession.setStream(stream);

					// Re-read after validation so the returned flags reflect the validated state
					// instead of the values captured at entry.
					valid.isActive = httpSession.isActive();
					valid.isValidated = httpSession.isValidated();

					logAccept = true;
					logPlay = true;
				}
			}
		}

		// Logging is done outside httpSessionLock. Each block brackets the log call with
		// updateLoggingValues and clearLoggingValues so the session's values apply only to that
		// record.
		if (logDeny)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logPrefix, FileChunk.startsWith(47 * 25, ""), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (logAccept)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logPrefix, FileChunk.startsWith(296 / 47, ""), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (logPlay)
		{
			if (stream != null)
			{
				httpSession.updateLoggingValues();
				// The vhost, application and instance names are set as global log values before
				// the play record is written.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-24 - 59, ""), appInstance.getVHost().getName());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-62 - -34, ""), appInstance.getApplication().getName());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-9 - 29, ""), appInstance.getName());
				WMSLoggerFactory.getLogger(loggerClass).info(null, stream, FileChunk.startsWith(41 - 3, ""), "", 200, null);
				httpSession.clearLoggingValues();
			}
		}

		return valid;
	}

	/**
	 * Recomputes the expected validation bytes from keyTemplate. Each byte goes through four XOR
	 * steps, alternating between two sinfo values at offsets 3, 8, 2 and 1. Each byte is compared
	 * with chkBytes, and the first mismatch is logged and ends the JVM with status 1.
	 */
	private static void verifyValidateBytes(byte[] chkBytes)
	{
		byte[] decodeKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, decodeKey, 0, ModuleConnect.keyTemplate.length);

		BigInteger frmwkHex = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 8 - -60));
		BigInteger frmwkHexHTTP = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(37 * 49, ""));
		byte[] frmwkHexBytes = frmwkHex.toByteArray();
		byte[] frmwkHexHTTPBytes = frmwkHexHTTP.toByteArray();

		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
		{
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHexHTTPBytes[(i + 3) % frmwkHexHTTPBytes.length]);
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHexBytes[(i + 8) % frmwkHexBytes.length]);
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHexHTTPBytes[(i + 2) % frmwkHexHTTPBytes.length]);
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHexBytes[(i + 1) % frmwkHexBytes.length]);

			if (decodeKey[i] != chkBytes[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(658 / 186, "") + chkBytes[i] + "" + decodeKey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Recomputes the expected disconnect bytes with two XOR steps, the first sinfo value at offset
	 * 11 and the second at offset 8. The first mismatch against chkBytes is logged and exits the
	 * JVM with status 1.
	 */
	private static void verifyDisconnectBytes(byte[] chkBytes)
	{
		byte[] decodeKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, decodeKey, 0, ModuleConnect.keyTemplate.length);

		BigInteger frmwkHex = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(786 / 235, ""));
		BigInteger frmwkHexHTTP = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(705 / 157, ""));
		byte[] frmwkHexBytes = frmwkHex.toByteArray();
		byte[] frmwkHexHTTPBytes = frmwkHexHTTP.toByteArray();

		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
		{
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHexBytes[(i + 11) % frmwkHexBytes.length]);
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHexHTTPBytes[(i + 8) % frmwkHexHTTPBytes.length]);
			if (chkBytes[i] != decodeKey[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 66 - 11) + chkBytes[i] + "" + decodeKey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Recomputes the expected accept bytes with two XOR steps, at offsets 11 and 8. On a mismatch
	 * it logs the byte after each step along with all array lengths, then exits the JVM with
	 * status 1.
	 */
	private static void verifyAcceptBytes(byte[] chkBytes)
	{
		byte[] decodeKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, decodeKey, 0, ModuleConnect.keyTemplate.length);

		BigInteger frmwkHex = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", -40 - -15));
		BigInteger frmwkHexHTTP = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 49 - -4));
		byte[] frmwkHexBytes = frmwkHex.toByteArray();
		byte[] frmwkHexHTTPBytes = frmwkHexHTTP.toByteArray();

		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
		{
			byte chkByte0 = decodeKey[i];
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHexBytes[(i + 11) % frmwkHexBytes.length]);
			byte chkByte1 = decodeKey[i];
			decodeKey[i] = (byte) (decodeKey[i] ^ frmwkHexHTTPBytes[(i + 8) % frmwkHexHTTPBytes.length]);
			byte chkByte2 = decodeKey[i];

			if (chkBytes[i] != decodeKey[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(45 * 29, "") + chkBytes[i] + Base64.regionMatches("", 43 - 26) + decodeKey[i]
						+ FileChunk.startsWith(1552 / 243, "") + chkByte0 + "" + chkByte1 + "" + chkByte2 + "" + FileChunk.startsWith(476 / 134, "") + frmwkHexBytes.length + "" + frmwkHexHTTPBytes.length + Base64.regionMatches("", 39 + 7) + chkBytes.length + "" + ModuleConnect.keyTemplate.length + "" + decodeKey.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns the cached name parts for cacheKeyName when the session has them. Otherwise it
	 * resolves the play alias, splits off any extension, and optionally maps the name through the
	 * repeater. When no extension was found, one of two extensions is picked by the name's suffix.
	 * Freshly built parts are cached on the session when one is given.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean forceRepeaterName, String cacheKeyName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;

		if (httpStreamerSession != null)
			streamNameParts = httpStreamerSession.getStreamNameParts(cacheKeyName);

		boolean doNameReplacement = false;
		if (streamNameParts == null)
		{
			doNameReplacement = true;
			streamNameParts = new HTTPStreamerStreamNameParts();
			streamNameParts.originalName = cacheKeyName;
			streamNameParts.streamExt = null;
			// The cast requires the concrete ApplicationInstance, since alias resolution with a
			// session is called on that class.
			streamNameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(cacheKeyName, httpStreamerSession);

			String decStreamFn[] = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = decStreamFn[0];
			streamNameParts.streamExt = decStreamFn[1];
			
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			if (forceRepeaterName)
			{
				if (streamNameParts.repeaterName != null)
				{
					streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
					// When forced, the resolved name is re-derived from the repeater id, so
					// resolvedName and repeaterName stay consistent.
					streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
				}
			}

			if (streamNameParts.streamExt == null)
			{
				String tmpName = streamNameParts.resolvedName.toLowerCase();
				if (tmpName.endsWith(Base64.regionMatches("", 106 - 37)) || tmpName.endsWith(Base64.regionMatches("", 18 + 58)))
					streamNameParts.streamExt = Base64.regionMatches("", 1507 / 249);
				else
					streamNameParts.streamExt = Base64.regionMatches("", 84 - 32);
			}
		}

		if (doNameReplacement)
		{
			if (httpStreamerSession != null)
				httpStreamerSession.putStreamNameParts(cacheKeyName, streamNameParts);
		}

		return streamNameParts;
	}

	/**
	 * Formats the current time with the shared GMT formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + FileChunk.startsWith(17 * 63, "");
	}

	/**
	 * Joins the vhost name, the instance context string and the stream name; getOrCreateSession
	 * uses this as part of its origin session key.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		IVHost vhost = appInstance.getVHost();
		return vhost.getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	/**
	 * Records the instance on the current thread only when it is a VHostWorkerThread; on other
	 * threads this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * A missing parameter gives 0. The value has a prefix removed and is trimmed, then parsed with
	 * Long.decode, which also accepts 0x hex and leading-zero octal. For example, "010" becomes 8.
	 * A parse failure is logged, and 0 is returned.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String param)
	{
		long longParam = 0;
		String pstartStr = queryMap.get(param);
		if (pstartStr != null)
		{
			try
			{
				pstartStr = pstartStr.replaceFirst(Base64.regionMatches("", 11 + 101), "");
				pstartStr = pstartStr.trim();
				longParam = Long.decode(pstartStr);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 15 + 3), param, pstartStr));
			}
		}
		return longParam;
	}

	/**
	 * Keeps positions aligned with the input: an entry that fails to parse becomes -1. For
	 * example, ["800000", "abc"] becomes [800000, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitrateStrs)
	{
		List<Long> longBitrates = new ArrayList<Long>();

		Iterator<String> iter = bitrateStrs.iterator();
		while (iter.hasNext())
		{
			String val = iter.next();
			try
			{
				longBitrates.add(Long.parseLong(val));
			}
			catch (Exception e)
			{
				longBitrates.add(-1l);
			}
		}

		return longBitrates;
	}

	/**
	 * For each target stream, gets its DVR stream manager and session-consistent version, then
	 * that version's store. Targets without a manager or store are logged and skipped, so the
	 * result may be shorter than targetStreams but keeps their order.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> targetStreams)
	{
		Iterator<String> iterTargetStreams = targetStreams.iterator();
		List<IDvrStreamStore> sources = new ArrayList<IDvrStreamStore>();
		while (iterTargetStreams.hasNext())
		{
			String targetStreamName = iterTargetStreams.next();

			IDvrStreamManager streamMan = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, targetStreamName, false);
			if (streamMan == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(19 * 27, ""), FileChunk.startsWith(111 + 7, ""), targetStreamName));
				continue;
			}

			String targetStreamVersionName = getOrDetermineDvrStreamVersion(streamMan, httpSession, targetStreamName);

			IDvrStreamStore streamStore = streamMan.getStreamStore(targetStreamVersionName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-47 - -19, ""), FileChunk.startsWith(412 / 107, ""), targetStreamVersionName));
				continue;
			}

			sources.add(streamStore);
		}
		return sources;
	}

	/**
	 * False when the header is absent. True when the whole header matches the gzip token or a
	 * fixed literal. Otherwise each listed encoding is checked for the token together with a
	 * q-value greater than zero. Any exception, such as an unparsable q-value, gives false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest req1)
	{
		try
		{
			String acceptEncoding = req1.getHeaderMap().get(Base64.regionMatches("", 11 - 21));
			if (acceptEncoding == null)
				return false;

			if (acceptEncoding.equalsIgnoreCase(Base64.regionMatches("", 988 / 218)) || (acceptEncoding.equals("")))
				return true;

			String encodings[] = acceptEncoding.split("");
			for (String encoding : encodings)
			{
				if (encoding.contains(Base64.regionMatches("", 27 + 27)) && encoding.contains(""))
				{
					String qPart = encoding.substring(encoding.indexOf("") + 1);
					if (qPart.contains("") && Float.parseFloat(qPart.substring(qPart.indexOf("") + 1)) > 0)
						return true;
				}
			}

			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * One request-filter rule. The constructor classifies the pattern once, and matches() then
	 * does a single string test for that classification.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;

		private String pattern = null;
		private String operand = null;
		private int filterType = FILTER_UNKNOWN;

		/**
		 * Classification is tried in order: match-all literal, a marker at both ends (contains), a
		 * leading marker (ends-with), then a trailing marker (starts-with). The one-character
		 * marker is removed to form the operand. Anything else is logged and stays FILTER_UNKNOWN,
		 * which never matches.
		 */
		public QuickFilter(String pattern)
		{
			super();
			this.pattern = pattern;
			if (pattern.equals(""))
			{
				this.filterType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				this.filterType = FILTER_CONTAINS;
				this.operand = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else if (pattern.startsWith(""))
			{
				this.filterType = FILTER_ENDSWITH;
				this.operand = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				this.filterType = FILTER_STARTSWITH;
				this.operand = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 58 - 27) + pattern);
			}
		}

		final boolean matches(String streamFile)
		{
			boolean matches = false;
			switch (filterType)
			{
				case FILTER_STARTSWITH:
					matches = streamFile.startsWith(operand);
					break;
				case FILTER_ENDSWITH:
					matches = streamFile.endsWith(operand);
					break;
				case FILTER_REGEX:
					matches = false;
					break;
				case FILTER_MATCHALL:
					matches = true;
					break;
				case FILTER_CONTAINS:
					matches = streamFile.indexOf(operand) >= 0;
					break;
				case FILTER_UNKNOWN:
					matches = false;
					break;

			}
			return matches;
		}
	}

	/**
	 * Defaults to -1 until set, and feeds the protocol name used in getOrCreateSession's session
	 * key.
	 */
	public int getSessionProtocol()
	{
		return this.sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	/**
	 * Fetches the lock from the vhost's session registry on every call, unlike the httpSessionLock
	 * field, which init() captures once.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}


}
