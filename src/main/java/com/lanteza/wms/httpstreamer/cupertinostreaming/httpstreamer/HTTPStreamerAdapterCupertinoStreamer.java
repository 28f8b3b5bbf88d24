/*
 * Serves segmented HTTP streaming requests that arrive on a MINA IoSession as RTMP-style request
 * messages, and also acts as the factory for the per-viewer HTTP sessions. service either re-runs
 * a request parked on the connection's RtmpSessionInfo or, on an idle poll, enforces the idle and
 * keep-alive timeouts. serviceMsg routes each new request by one request header and the URL suffix
 * to onCheckAvailibility, onPlaylist, onEncKey or onMediaFile. Each handler fills a RequestInfo,
 * resolves the application context, HTTP session and stream name, then takes content from a DVR
 * stream store, a live packetizer or a file-based index. A handler that cannot answer yet marks
 * the request pending so later polls retry it; any other unhandled request gets 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Besides the HTTPStreamerAdapterBase behaviour, this class implements IHTTPSessionFactory, and
 * the MIME type and query parameter fields below are shared by every request handler. Those fields
 * are written only in init, so later requests read them without further setup.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used for every log call in the class, including the static
	 * getChunkDurationTarget.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	/**
	 * Set to true in init only when debug logging is enabled at that moment, so a log level change
	 * after init is not picked up. It gates the debug and info output in canHandle, serviceMsg,
	 * parseRequest and onMediaFile.
	 */
	protected boolean debugLog = false;

	// request timeout in ms
	protected int requestTimeout = 8000;	
	
	/**
	 * Idle time in ms after which service closes a connection whose last request asked to close on
	 * idle; init may override it from the adapter properties.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in ms for keep-alive connections with nothing queued, and also the longest time
	 * service lets a non-empty write queue stay the same size before closing the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	    
    /**
     * Content types for the responses: the playlist type goes on playlist and availability
     * replies, the key type on key replies, and onMediaFile picks the video or one of the three
     * audio types from the chunk's stream mode. The values here are defaults that init replaces
     * when the adapter properties define them.
     */
    protected String playlistMimeType = Base64.regionMatches("", 51 * 51);
    protected String videoMimeType = Base64.regionMatches("", 1033 / 196);
    protected String audioAACMimeType = FileChunk.startsWith(1546 / 224, "");
    protected String audioMP3MimeType = Base64.regionMatches("", 893 / 156);
    protected String audioAC3MimeType = FileChunk.startsWith(5 - 15, "");
    protected String keyMimeType = Base64.regionMatches("", 93 - 76);
    
    /**
     * Query parameter names. parseRequest checks only whether the audio-only name is present, the
     * play start and duration values are parsed as long, and all three names are also written into
     * playlist templates in onPlaylist.
     */
    protected String audioOnlyQueryParameter = FileChunk.startsWith(-12 - -32, "");
	protected String playStartQueryParameter = FileChunk.startsWith(37 - 56, "");
	protected String playDurationQueryParameter = FileChunk.startsWith(693 / 148, "");

	/**
	 * super.init runs first so getProperties already holds the adapter settings when the fields
	 * below read them. The DVR player adapter must stay a DvrPlayerAdapterCupertino, because
	 * onPlaylist and getDvrCupertinoFragments cast it to that type.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(1);

		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

        // Each lookup passes the field's current value as the default, so a property that is not
        // set leaves the built-in value in place.
        playlistMimeType = getProperties().getPropertyStr(FileChunk.startsWith(14 - 56, ""), playlistMimeType);
        videoMimeType = getProperties().getPropertyStr(FileChunk.startsWith(72 - 16, ""), videoMimeType);
        audioAACMimeType = getProperties().getPropertyStr(FileChunk.startsWith(9 * 13, ""), audioAACMimeType);
        audioMP3MimeType = getProperties().getPropertyStr(FileChunk.startsWith(120 - 20, ""), audioMP3MimeType);
        audioAC3MimeType = getProperties().getPropertyStr(Base64.regionMatches("", 1012 / 146), audioAC3MimeType);
        keyMimeType = getProperties().getPropertyStr(FileChunk.startsWith(-60 - 37, ""), keyMimeType);
        // The three timeouts read here drive the checks in service; a property of 0 for
        // tcpTimeToLive would close a close-on-idle connection at its first idle poll.
        requestTimeout = getProperties().getPropertyInt(FileChunk.startsWith(31 * 3, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.startsWith(-24 - -51, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.startsWith(-61 - -5, ""), tcpKeepAliveTimeout);
		
		// Changing these names changes both what parseRequest and the handlers look for and what
		// onPlaylist writes into generated playlists, so old playlists with the previous names
		// stop matching.
		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.regionMatches("", 704 / 103), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.startsWith(13 + 93, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.startsWith(3 * 17, ""), playDurationQueryParameter);

		// Checked once here rather than per request, so the cost of the level check is paid only
		// at init.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}
	
	/**
	 * Reads a minimum target with a default of 10000 and a maximum whose default is that minimum,
	 * and returns the maximum. With neither set the result is 10000; with only the minimum set to
	 * 6000 it is 6000; with the maximum set to 8000 it is 8000 whatever the minimum is, and the
	 * minimum is never used otherwise.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int min = props.getPropertyInt(Base64.regionMatches("", 860 / 127), 10000);
		int max = props.getPropertyInt(FileChunk.startsWith(22 + 66, ""), min);
		return max;
	}

	/**
	 * The path is cut at the first match of a fixed marker before the base class decides, so
	 * super.canHandle sees only the part before that marker.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int idx = path.indexOf("");
		if (idx >= 0)
			path = path.substring(0, idx);

		boolean canHandle = super.canHandle(path);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.regionMatches("", 11 - 24) + path + Base64.regionMatches("", -2 - 6) + canHandle);
		return canHandle;
	}

	/**
	 * Called for every message on the connection. Type 3 messages carry no new work here: they are
	 * used to retry the request parked on the connection, or, when none is parked, to check
	 * whether the connection has gone idle or its writes have stalled. Any other type is a new
	 * request and goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long creationTime = System.currentTimeMillis();
		if (rtmpRequest.getType() == 3)
		{
			// The RtmpSessionInfo attribute must already be on the IoSession; the parked request
			// and the keep-alive bookkeeping both live in it.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(-20 - -21, ""));
			// The parked request is removed before it is re-served. If the handler still cannot
			// answer, it parks the request again, which is what isPendingRequest detects just
			// below.
			RtmpRequestMessage reqRecvd = sessionInfo.getAndClearPendingRequest();
			if (reqRecvd != null)
			{
				serviceMsg(creationTime, session, reqRecvd, rtmpResponse);
				if (sessionInfo.isPendingRequest())
				{
					// Age is measured from the request's original creation time, not from this
					// poll. With requestTimeout 8000 and a request created at t=0, a poll at
					// t=8500 gives 8500 > 8000, so the request is dropped and 404 is set; at
					// exactly 8000 it stays pending.
					if (creationTime-reqRecvd.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(459 / 121, "") + requestTimeout);
						
						// Clearing it stops later polls from serving the same request again after
						// the 404.
						sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else 
			{
				boolean keepAliveExceeded = false; 
				// Idle time since the last read or write on the socket, in ms.
				long timeSinceLastState = creationTime - session.getLastIoTime(); // ms
	    		long scheduledWriteBytes = session.getScheduledWriteBytes();
	    		// Nothing is waiting to be written, so the stall tracker is reset to -1 and a
	    		// later backlog starts a fresh measurement.
	    		if (scheduledWriteBytes <= 0)
	    		{
	    			sessionInfo.setLastBytesToWriteBytes(-1);
	    			
	    			// Close-on-idle comes from the connection header of the latest request, set in
	    			// serviceMsg. Such connections use the shorter tcpTimeToLive (default 500 ms)
	    			// instead of tcpKeepAliveTimeout (default 5000 ms).
	    			if (sessionInfo.isCloseOnIdle())
	    			{
	    				if (timeSinceLastState >= tcpTimeToLive)
	    				{
	    					session.close();
	    				}
	    			}
	    			else 
	    			{
		    			if (timeSinceLastState >= tcpKeepAliveTimeout)
		    			{
		    				session.close();
		    				keepAliveExceeded = true;
		    			}	    				
	    			}
	    		}
	    		else
	    		{
	    			// Stall detection: whenever the queued byte count changes, the count and the
	    			// time are recorded; if it stays the same for more than tcpKeepAliveTimeout
	    			// the connection is closed. With 40000 bytes queued at t=0 and still 40000 at
	    			// t=5001 it closes; if the count drops to 30000 at t=3000 the timer restarts
	    			// from 3000.
	    			long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
	    			long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
	    			if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
	    			{
						sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(creationTime);
	    			}
	    			else if (creationTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout) 
	    			{
						session.close();
						keepAliveExceeded = true;
					}
	    		}
				
	    		// HTTP sessions on this connection are touched only if the connection stays open,
	    		// so their own timeouts start counting once the connection is closed here.
	    		if (!keepAliveExceeded)
	    		{
		    		// The double cast converts the untyped set returned by getHTTPSession into a
		    		// set of IHTTPStreamerSession.
		    		Set<IHTTPStreamerSession> sessions = (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession();
		    		for(IHTTPStreamerSession httpSession : sessions)
		    		{
		    			httpSession.touch(creationTime);
		    		}	    			
	    		}
			}
		}
		else
		{
			serviceMsg(creationTime, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Exceptions thrown while routing are logged here and no response code is set by this method;
	 * handler exceptions are caught inside each handler instead.
	 */
	public void serviceMsg(long creationTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try 
		{
			// Same connection attribute that service reads; it must exist before setCloseOnIdle
			// below.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 33 * 3));
			String url = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(FileChunk.startsWith(57 - -59, "") + url);

			HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(rtmpResponse);
			IVHost vhost = rtmpRequest.getVHost();
			
			// The value of one request header is read here; it decides further down whether this
			// is an availability probe.
			String etag = req.getHeader(Base64.regionMatches("", 77 - 63));

			// check for keep-alive
			boolean closeOnIdle = false;
			String conhdr = req.getHeader(Base64.regionMatches("", -52 - -32));
			// The match is case-insensitive; a missing header keeps closeOnIdle false.
			if (conhdr != null && conhdr.equalsIgnoreCase(FileChunk.startsWith(-44 - -52, "")))
			{
				closeOnIdle = true;
			}
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			boolean availReq = false;
			// The request counts as an availability probe only when the trimmed header is
			// non-empty, contains the marker, and the text after the first marker equals one fixed
			// type string. A missing or blank header sends the request on to URL-based routing.
			if (etag != null)
			{
				etag = etag.trim();
				if (etag.length() > 0)
				{
					int c = etag.indexOf("");
					if (c >= 0)
					{
						String etagType = etag.substring(c+1);
						if (etagType.equals(Base64.regionMatches("", 47 * 3)))
							availReq = true;
					}
				}
			}
			
			// The URL is cut at the first marker, so the suffix tests below ignore whatever
			// follows it.
			int idx = url.indexOf("");
			if (idx >= 0)
			{
				url = url.substring(0, idx);
			}
			
			// An availability probe wins over every URL suffix. Among suffixes, the playlist
			// handler is tried first, then the key handler, then the three media suffixes; a URL
			// that matches none of them gets no handler and no response code from this method.
			if (availReq)
			{
				onCheckAvailibility(creationTime, session, vhost, req, resp);
			}
			else if (url.endsWith(Base64.regionMatches("", 40 - 1)) || url.endsWith(FileChunk.startsWith(61 * 53, "")))
			{
				onPlaylist(creationTime, session, vhost, req, resp);
			}
			else if (url.endsWith(FileChunk.startsWith(718 / 108, "")))
			{
				onEncKey(creationTime, session, vhost, req, resp);
			}
			else if (url.endsWith(Base64.regionMatches("", 8 - 53)) || url.endsWith(Base64.regionMatches("", 1186 / 208)) || url.endsWith(Base64.regionMatches("", 13 * 15)))
			{
				onMediaFile(creationTime, session, vhost, req, resp);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 45 * 41) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * With a non-empty replacement every occurrence of pattern is replaced. With an empty one, up
	 * to three passes each remove a fixed variant of the pattern with surrounding text, and the
	 * loop stops as soon as the pattern no longer appears. onPlaylist uses this for its query
	 * string placeholders, so an empty query string removes the placeholder together with the text
	 * next to it.
	 */
	private final String replaceSubstring(String srcStr, String pattern, String replaceWithStr)
	{
		String newStr = null;
		if (replaceWithStr.length() <= 0)
		{
			newStr = srcStr;
			
			for(int x=0; x < 3; x++)
			{
				if (newStr.indexOf(pattern) < 0)
					break;
				
				switch(x)
				{
					case 0:
						if (newStr.indexOf("" + pattern + "") >= 0)
						{
							newStr = newStr.replace(("" + pattern + ""), "");
						}
						break;
					case 1:
						if (newStr.indexOf("" + pattern + "") >= 0)
						{
							newStr = newStr.replace(("" + pattern + ""), "");
						}
						break;
					case 2:
						if (newStr.indexOf("" + pattern) >= 0)
						{
							newStr = newStr.replace(("" + pattern), "");
						}
						break;
				}	
			}
		}
		else
		{
			newStr = srcStr.replace(pattern, replaceWithStr);
		}
		return newStr;
	}

	/**
	 * Holds the per-request state for one handler call; each handler makes a new one. At the end
	 * of every handler, handled means the response is complete, pending means the request is
	 * parked on sessionInfo for a later poll, and neither leads to 404. As a non-static inner
	 * class it reads adapter members such as debugLog and getHTTPStreamerAppContext.
	 */
	class RequestInfo
	{
		boolean handled = false;
		boolean pending = false;
		RtmpSessionInfo sessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		long bitrate = 0L;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;
		
		/**
		 * Returns true only when the request URL header exists and an application context can be
		 * found or created; only then are appContext, appInstance and playlistBaseUrl set. Each
		 * handler calls this first and skips all its work on false, which leads to the 404 tail.
		 * The action string is used only in log messages.
		 */
		final boolean parseRequest(IHTTPRequest req, String action)
		{
			boolean success = false;
			
			requestUrl = req.getHeader(FileChunk.startsWith(236 / 36, ""));
			if (requestUrl != null)
			{
				// The URL is decoded before parsing, so stream names, bitrate and query string
				// come from the decoded form.
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.startsWith(905 / 140, "") + action + FileChunk.startsWith(84 - 15, "") + requestUrl);

				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				
				// splitQueryStr gives the map that later code both reads and changes, for example
				// when onPlaylist adds the session id before building the outgoing query string.
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				// Only the presence of the key matters; the parameter with an empty value or any
				// value still turns audio-only mode on.
				boolean audioOnlyParam = queryParams.containsKey(audioOnlyQueryParameter);
				
				audioOnly = audioOnlyParam;

				boolean allowCreate = true;
				// allowCreate is true, so a context is created on demand; a null here means none
				// could be obtained for this vhost, application and instance, and the request ends
				// as 404.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), allowCreate);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 1053 / 204) + action + Base64.regionMatches("", 46 - -11) + requestUrl + Base64.regionMatches("", 1573 / 228) + appName + "" + appInstanceName);
				}
				else
				{
					// Base URL order: a configured playlist host domain wins, then the value of
					// the request header read just below, then the empty string. The protocol from
					// the context is put in front in the first two cases, so a configured domain D
					// with protocol P gives P followed by D.
					playlistHostDomain = appContext.getPlaylistHostDomain();
					// include protocol in playlistBaseUrl
					playlistBaseUrl = req.getHeader(Base64.regionMatches("", 9 - 3));
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistBaseUrl != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
					else
						playlistBaseUrl = "";

					appInstance = appContext.getAppInstance();
					
					success = true;
				}
			}

			return success;
		}
	}
	
	/**
	 * Answers an availability probe with a short fixed body whose text depends on the source kind,
	 * without creating a real HTTP session. Sources are tested in order: content type 2 and then
	 * plain content both need the file to exist, DVR needs a stream manager, live needs a
	 * packetizer. For a repeater with no DVR manager or live packetizer yet, the probe is parked
	 * and retried by service until requestTimeout.
	 */
	public void onCheckAvailibility(long creationTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo reqInfo = new RequestInfo();

		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(-7 - -33, ""));
		
		// The labelled try lets break processing skip the rest of the work and drop to the pending
		// or 404 tail after the catch.
		processing:
		try
		{
			if (reqInfo.parseRequest(req, Base64.regionMatches("", 39 * 55)))
			{
				setThreadContext(reqInfo.appInstance);

				boolean isLive = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);
				boolean isDvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrStreamId = determineDvrId(isDvr, isRepeater);
				
				// A throwaway session is used only so resolveStreamName has a session to read
				// request details from; it is not registered anywhere.
				IHTTPStreamerSession dummySession = createPhantomSessionIfNeeded(null, req);
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(dummySession, reqInfo.appInstance, isRepeater, reqInfo.streamName);
				// A stream name that cannot be resolved leaves handled false, which ends in 404.
				if (streamNameParts.resolvedName != null)
				{
					String responseStr = "";
					
					if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						if (!HTTPStreamerSessionCupertino.doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
							break processing;
						
						responseStr = FileChunk.startsWith(14 + 63, "");
					}
					else if (isDvr)
					{
						if (isRepeater)
						{
							// Repeating is started before the manager lookup, so a manager that is
							// missing now can appear by the time service retries the parked probe.
							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						}
						
						String streamName = streamNameParts.resolvedName;
						
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStreamId, streamName, !isRepeater);
						if (dvrStreamManager == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(-13 - 17, ""), Base64.regionMatches("", 52 - 7), reqInfo.requestUrl, streamName));
							}
							break processing;
						}
						
						responseStr = Base64.regionMatches("", 34 - -48);
					}
					else if (isLive)
					{
						// The packetizer lookup goes through the adapter's liveStreamPacketizer
						// name; the final false is passed the same way in every handler.
						MediaStreamMap streams = reqInfo.appInstance.getStreams();

						if (isRepeater)
						{
							startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						}

						ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
						if (streamPacketizer == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
							}
							else
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(-46 - 4, "") + reqInfo.requestUrl + Base64.regionMatches("", 33 + 45) + streamNameParts.resolvedName);
							break processing;
						}
						
						responseStr = FileChunk.startsWith(521 / 94, "");
					}
					else
					{
						// now check content
						if (!HTTPStreamerSessionCupertino.doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
							break processing;
						
						responseStr = Base64.regionMatches("", 29 * 59);
					}
					
					// Headers are set before the body is written, with the cache-control value
					// taken from the application context's playlist setting.
					resp.setHeader(FileChunk.startsWith(-15 - 5, ""), playlistMimeType);
					
					resp.setHeader(FileChunk.startsWith(-62 - -15, ""), reqInfo.appContext.getCacheControlPlaylist());
					String httpdate = getHTTPDate();
					resp.setHeader(FileChunk.startsWith(123 - 58, ""), httpdate);

					// create the response
				    resp.getOutputStream().write(responseStr.getBytes());
				    reqInfo.handled = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(-47 - -26, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Returns the given session unchanged when it is non-null. Otherwise it returns a new,
	 * unregistered HTTPStreamerSessionCupertino filled from the request when one is given, so
	 * stream name resolution always has a session even when getOrCreateSession returned none.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession sessionObj, IHTTPRequest req)
	{
		IHTTPStreamerSession dummySession = sessionObj;
		if (dummySession == null)
		{
			dummySession = new HTTPStreamerSessionCupertino();
			if (req != null)
				dummySession.extractHTTPRequestInfo(req);
		}
		return dummySession;
	}	

	/**
	 * Builds and sends a playlist. After the shared checks (parse, periodic license check, session
	 * lookup, name resolution, DVR store setup, validity and stream domain), it produces one of
	 * three shapes: the index's own playlist for content type 2 without a bitrate, a generated
	 * multi-bitrate wrapper when the URL is not a chunk list, or a single-rendition playlist from
	 * DVR, live or index. Missing sources for repeaters and empty playlists park the request;
	 * other failures end in 404.
	 */
	public void onPlaylist(long creationTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo reqInfo = new RequestInfo();

		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 43 * 61));
		
		processing:
		try
		{
			 if (reqInfo.parseRequest(req, Base64.regionMatches("", 34 - 11)))
			 {
				setThreadContext(reqInfo.appInstance);

				// serverName is checked against the session's valid stream domains near the end of
				// the checks.
				String serverName = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				String sessionId = parseSessionId(reqInfo.queryStr);

				boolean isStreamDomainProtected = reqInfo.appContext.isHTTPOriginOn();
				// When origin mode is on, a check is run at most once per 5000 ms, with the timer
				// shared through lastHTTPOriginLicenseCheck. Any failure or exception inside it
				// becomes a LicensingException, which the outer catch logs, leaving the request
				// unhandled and answered with 404.
				if (isStreamDomainProtected)
				{
					if (lastHTTPOriginLicenseCheck < 0 || creationTime-lastHTTPOriginLicenseCheck > 5000) 
					{
						lastHTTPOriginLicenseCheck = creationTime;
						
						try
						{
							String rsk = ((String)MediaStreamBase.sinfo.get(""));
							String origin = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), rsk);
							
							if (origin.indexOf(FileChunk.startsWith(1350 / 193, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
								origin.indexOf("" + ((String)MediaStreamBase.sinfo.get(FileChunk.startsWith(1122 / 187, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}						
				}
				
				// didCreate is true only for the request that created the session, and it gates
				// all one-time setup below: stream name and extension, DVR session info, repeater
				// start and notifySessionCreate.
				HTTPSessionGetResponse sessionResp = getOrCreateSession(req, this, reqInfo.appContext, sessionId, serverName, isStreamDomainProtected, creationTime);
				IHTTPStreamerSession sessionObj = sessionResp.httpStreamerSession;
				boolean addSession = sessionResp.didCreate;

				// A URL that is not a chunk list asks for the multi-bitrate wrapper playlist.
				boolean multiBitrate = !reqInfo.streamingUrl.isChunkList();
				boolean isLive = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);
				boolean isDvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrStreamId = determineDvrId(isDvr, isRepeater);

				DvrPlaylistRequest request = null;
				IDvrMbrPlaylistAlignment alignment = null;
				
				IHTTPStreamerSession dummySession = createPhantomSessionIfNeeded(sessionObj, req);
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(dummySession, reqInfo.appInstance, isRepeater, reqInfo.streamName);

				if (streamNameParts.resolvedName != null)
				{
					if (sessionObj == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", -55 - -36) + reqInfo.requestUrl + FileChunk.startsWith(58 - -7, "") + reqInfo.appName + "" + reqInfo.appInstanceName);
					}
					else
					{
						// On the first request of a DVR repeater session, repeating is started for
						// every stream named in the content-type-2 index, or for the single
						// resolved stream otherwise. The loop stops at the first name that cannot
						// be resolved, so later names in the index are not started.
						if (addSession && isDvr && isRepeater) // start repeating all the streams
						{
							if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								HTTPStreamerSessionCupertino sessionMS = (HTTPStreamerSessionCupertino)sessionObj;
						
								IHTTPStreamerCupertinoIndex index = sessionMS.getIndex(reqInfo.appContext, sessionObj, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
								if (index != null)
								{
									List<String> streamNames = index.getStreamNames();
									for(int i=0; i<streamNames.size(); i++)
									{
										String streamName = streamNames.get(i);
										
										HTTPStreamerStreamNameParts repeaterNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), reqInfo.appInstance, isRepeater, streamName);
										if (repeaterNameParts.resolvedName == null)
											break;
				
										if (isRepeater)
										{
											startDvrRepeat(reqInfo.appContext, repeaterNameParts.repeaterName);
										}								
									}
								}
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break processing;
								
								if (isRepeater)
								{
									startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
								}
							}
						}
						
						// on the first request, determine the stream stores
						if (isDvr)
						{
							// A session that already exists reuses the playlist request and
							// alignment stored on the first request, so later playlist windows are
							// computed the same way. A new session builds them from the stream
							// stores found now.
							if (!addSession)
							{
								if (sessionObj != null)
								{
									DvrSessionInfo dvrSessionInfo = sessionObj.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										request = dvrSessionInfo.getPlaylistRequest();
										alignment = dvrPlayerAdapter.getPlaylistAlignment(sessionObj);
									}
								}
							}
							else
							{
								// For a content-type-2 index, stores and bitrates are collected
								// into two parallel lists at the same positions, which the
								// alignment manager pairs up. A stream without a manager or store
								// is skipped with continue; for a repeater it also marks the
								// request pending, which is acted on after the loop.
								if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									HTTPStreamerSessionCupertino sessionMS = (HTTPStreamerSessionCupertino)sessionObj;
									
									IHTTPStreamerCupertinoIndex index = sessionMS.getIndex(reqInfo.appContext, sessionObj, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
									
									List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
									List<Long> dvrStreamBitrates = new ArrayList<Long>();

									if (index != null)
									{
										List<Long> bitrates = index.getStreamBitrates();
										List<String> streamNames = index.getStreamNames();
										for(int i=0; i<streamNames.size(); i++)
										{
											String streamName = streamNames.get(i);
											long bitrate = bitrates.get(i);
											
											// check for DVR
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStreamId, streamName, true);
											if (dvrStreamManager == null)
											{
												if (isRepeater)
												{
													reqInfo.pending = true;
												}
												else
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(3 + 46, ""), Base64.regionMatches("", 15 * 5), reqInfo.requestUrl, streamName));
												}
												continue;
											}
		
											// check for stream store
											String contentStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sessionObj, streamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(contentStreamVersion);
											if (dvrStreamStore == null)
											{
												if (isRepeater)
												{
													reqInfo.pending = true;
												}
												else
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(108 - 98, ""), FileChunk.startsWith(5 * 63, ""), reqInfo.requestUrl, contentStreamVersion));
												}
												continue;
											}
											
											dvrStreamStores.add(dvrStreamStore);
											dvrStreamBitrates.add(bitrate);
										}
										
										// Request and alignment are built only when at least one
										// store was found; with none, both stay null and the
										// DvrSessionInfo below is created without them.
										if (!dvrStreamStores.isEmpty())
										{
											if (request == null)
											{
												request = dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, dvrStreamStores, reqInfo.queryParams);
											}
											if (alignment == null)
											{
												alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(reqInfo.appContext, dvrStreamBitrates, dvrStreamStores);
											}
										}
									}
								}
								else
								{
									// check for stream manager
									String streamName = streamNameParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStreamId, streamName, true);
									if (dvrStreamManager == null)
									{
										if (isRepeater)
										{
											reqInfo.pending = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 262 / 47), FileChunk.startsWith(-65 - -9, ""), reqInfo.requestUrl, streamName));
										}
										break processing;
									}
	
									// check for stream store
									String contentStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sessionObj, streamName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(contentStreamVersion);
									if (dvrStreamStore == null)
									{
										if (isRepeater)
										{
											reqInfo.pending = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 61 + 45), Base64.regionMatches("", 62 + 87), reqInfo.requestUrl, contentStreamVersion));
										}
										break processing;
									}
		
									if (request == null)
									{
										request = dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, dvrStreamStore, reqInfo.queryParams);
									}
								}
							}
							
							// Pending is checked only after the DVR setup, so a partly found set
							// of stores still parks the request before the session is given its
							// stream name and DVR info.
							if (reqInfo.pending)
							{
								break processing;
							}
						}
						
						// Only the creating request stores the resolved name and DVR info on the
						// session. The alignment is stored by id, which
						// dvrPlayerAdapter.getPlaylistAlignment resolves on later requests.
						if (addSession)
						{
							sessionObj.setStreamExt(streamNameParts.streamExt);
							sessionObj.setStreamName(streamNameParts.resolvedName);
							
							if (isDvr)
							{
								String alignmentId = null;
								if (alignment != null)
									alignmentId = alignment.getId();
								sessionObj.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStreamId, null, request, alignmentId));
							}
						}
						
						// Without origin mode the session id is written into the query map, so
						// every URL in the playlist carries it and later chunk and key requests
						// find the same session through parseSessionId. outgoingQueryStr is built
						// from the map as filtered by getQueryMapNoDvr.
						if (!isStreamDomainProtected)
							reqInfo.queryParams.put(FileChunk.startsWith(49 * 63, ""), sessionObj.getSessionId());
						String queryStr = HTTPUtils.assembleQueryStr(reqInfo.queryParams);

						String outgoingQueryStr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(reqInfo.queryParams));

						// add to session info
						reqInfo.sessionInfo.addHTTPSession(sessionObj);

						// start the stream if needed
						if (isDvr && (isRepeater && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
						{
							if (isRepeater)
							{
								startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
							}

							// check for stream manager
							String streamName = streamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStreamId, streamName, false);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
								{
									reqInfo.pending = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 316 / 89), Base64.regionMatches("", 43 + 90), reqInfo.requestUrl, streamName));
								}
								break processing;
							}

							// check for stream store
							String contentStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sessionObj, streamName);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(contentStreamVersion);
							if (dvrStreamStore == null)
							{
								if (isRepeater)
								{
									reqInfo.pending = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 27 + 53), FileChunk.startsWith(-43 - 5, ""), reqInfo.requestUrl, contentStreamVersion));
								}
								break processing;
							}
						}
						else if (isLive && isRepeater && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							MediaStreamMap streams = reqInfo.appInstance.getStreams();

							if (isRepeater)
							{
								startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
							}
							
							ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (streamPacketizer == null)
							{
								if (isRepeater)
								{
									reqInfo.pending = true;
								}
								else
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(-21 - 56, "") + reqInfo.requestUrl + Base64.regionMatches("", -47 - 57) + streamNameParts.resolvedName);
								break processing;
							}
						}
						
						// mark session as valid
						boolean isValid = false;
						boolean isActive = false;
						if (sessionObj != null)
						{
							HTTPStreamerSessionValid sessionState = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, Base64.regionMatches("", 1 - -55), sessionObj, req.getRemoteAddr(), creationTime, isDvr, isLive);
							isValid = sessionState.isValidated;
							isActive = sessionState.isActive;
						}
		
						if (!isValid)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 117 + 80) + reqInfo.requestUrl + FileChunk.startsWith(598 / 186, ""));
							resp.setResponseCode(403);
							reqInfo.handled = true;
							return;
						}
	
						// verify stream is active
						if (!isActive)
						{
							resp.setResponseCode(403);
							reqInfo.handled = true;
							return;
						}
	
						// The create notification is sent only after validity and activity passed,
						// so a session rejected above is never announced.
						if (addSession)
						{
							notifySessionCreate(sessionObj, reqInfo.appInstance);
						}
	
						// Play range defaults come from the session, or 0 and -1 without one, and
						// are replaced by the query parameters when they parse as long. A value of
						// 30000 gives 30000; a non-numeric value is ignored and the session value
						// stays.
						long playStart = (sessionObj==null)?0:sessionObj.getPlayStart();
						long playDuration = (sessionObj==null)?-1:sessionObj.getPlayDuration();
						
						String playStartStr = reqInfo.queryParams.get(playStartQueryParameter);
						if (playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(playStartStr);
							}
							catch(Exception e) {}
						}
						String playDurationStr = reqInfo.queryParams.get(playDurationQueryParameter);
						if (playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(playDurationStr);
							}
							catch(Exception e) {}
						}
						
						// verify that the session can be accepted
						if (!sessionObj.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 794 / 240) + reqInfo.requestUrl + FileChunk.startsWith(51 - -19, "") + sessionObj.getSessionId() + "");
							resp.setResponseCode(403);
							reqInfo.handled = true;
							return;
						}

						// redirect http session if necessary
						if (sessionObj.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", -47 - -45) + reqInfo.requestUrl + FileChunk.startsWith(47 * 11, "") + sessionObj.getSessionId() + FileChunk.startsWith(50 - 35, "") + sessionObj.getRedirectSessionURL());
							sessionObj.doSessionRedirect(resp);
							reqInfo.handled = true;
							return;
						}

						// A request is refused only when the server name is not a valid stream
						// domain for the session and domain protection is active; either condition
						// alone lets it through.
						if (!sessionObj.isValidStreamDomainStr(serverName) && reqInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(224 / 39, "") + reqInfo.requestUrl + Base64.regionMatches("", 43 - -51) + sessionObj.getSessionId() + FileChunk.startsWith(1062 / 186, "") + serverName + FileChunk.startsWith(32 + 13, "") + sessionObj.validStreamDomainToString());
							resp.setResponseCode(403);
							reqInfo.handled = true;
							return;
						}

						String playlistStr = null;
						// replace the placeholders in the playlist before sending it
						boolean adjustPlaylist = false;
						boolean useGzip = false;
						// Defaults used unless the DVR single-bitrate branch replaces them from
						// the DVR adapter context; every other branch leaves useGzip false, so
						// their playlists are never compressed.
						int zipThreshold = 4000;
						IHTTPStreamerCupertinoIndex index = null;

						// For content type 2, the index is loaded with the play range, its raw
						// stream names become valid stream domains for the session, and repeater
						// streams are locked with either the live or the DVR packetizer and
						// repeater pair.
						if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							HTTPStreamerSessionCupertino sessionMS = (HTTPStreamerSessionCupertino)sessionObj;
							
							index = sessionMS.getIndex(reqInfo.appContext, sessionObj, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
							if (index == null)
							{
								break processing;
							}
							
				    		if (sessionObj != null)
							{
				    			sessionObj.addStreamDomainStrs(index.getStreamNamesRaw());

				    			if (isRepeater && !isDvr)
								{
									sessionObj.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
								}
								else if (isDvr && isRepeater)
								{
									sessionObj.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
								}
							}
						}

						// First playlist shape: no bitrate in the URL and content type 2, so the
						// index supplies the whole playlist. adjustPlaylist makes the template
						// substitution below apply to it.
						if (reqInfo.bitrate <= 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// The user query string is appended to both query strings; the
							// separator is added only when queryStr is already non-empty.
							String userQueryStr = sessionObj.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (queryStr.length() > 0)
									queryStr = queryStr + "";
								queryStr = queryStr + userQueryStr;
								outgoingQueryStr = outgoingQueryStr + userQueryStr;
							}
							
							if (index == null)
							{
								break processing;
							}
							
							playlistStr = index.getPlaylistStr(reqInfo.audioOnly);
							adjustPlaylist = true;
						}
						else if (multiBitrate)
						{
							// multi bitrate playlist
							String userQueryStr = sessionObj.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (queryStr.length() > 0)
									queryStr = queryStr + "";
								queryStr = queryStr + userQueryStr;
								outgoingQueryStr = outgoingQueryStr + userQueryStr;
							}
							
							// baseUrl is the request URL cut at the first marker (a marker at
							// position 0 is ignored because the test is idx > 0), then a fixed
							// segment found case-insensitively is replaced by another fixed
							// string. The matched segment is taken as 10 characters long, since
							// substring(idx2+10) skips that many.
							String baseUrl = reqInfo.requestUrl;
							int idx = baseUrl.indexOf("");
							if (idx > 0)
								baseUrl = baseUrl.substring(0, idx);
							
							int idx2 = baseUrl.toLowerCase().indexOf(FileChunk.startsWith(969 / 245, ""));
							if (idx2 >= 0)
								baseUrl = baseUrl.substring(0, idx2) + Base64.regionMatches("", 37 * 41) + baseUrl.substring(idx2+10);

							boolean autoCreateMultibitratePlaylist = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
							boolean useCalculatedVideoBitrate = reqInfo.appContext.isUseCalculatedVideoBitrate();
							boolean useCalculatedAudioBitrate = reqInfo.appContext.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = reqInfo.appContext.isCalculatePlaylistBitrates();
							boolean calculateCodecs = reqInfo.appContext.isCalculateCodecs();
							boolean calculateResolution = reqInfo.appContext.isCalculateResolution();
							boolean relativePlaylistPlaylists = reqInfo.appContext.isRelativePlaylistPlaylists();
							int defaultVideoBitrate = reqInfo.appContext.getDefaultVideoBitrate();
							int defaultAudioBitrate = reqInfo.appContext.getDefaultAudioBitrate();
							
							// These start at the configured defaults and are replaced only when a
							// DVR store reports audio or video below.
							int dvrAudioBitrate = defaultAudioBitrate;
							int dvrVideoBitrate = defaultVideoBitrate;
							
							String chunkListName = reqInfo.appContext.getChunklistName();
							int maxCalulatedAudioBitrate = reqInfo.appContext.getMaxCalulatedAudioBitrate();
							int maxCalulatedVideoBitrate = reqInfo.appContext.getMaxCalulatedVideoBitrate();
							int bitrateAdjustmentFactor = reqInfo.appContext.getBitrateAdjustmentFactor();
							
							String resolutionStr = "";
							String codecsStr = "";
							String codecsAudioStr = "";
							LiveStreamPacketizerCupertino packetizer = null;
							boolean audioOnlyStream = false;
							IHTTPStreamerCupertinoIndex indexWithBitrate = null;
			
							// The source is probed for codecs, resolution and bitrates only when
							// the wrapper is auto-created or its bitrates are calculated;
							// otherwise the configured defaults and empty attribute strings are
							// used.
							if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates) 
							{
								if (isDvr)
								{
						 			if (isRepeater)
						 			{
						 				startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						 			}

									// check for stream manager
									String streamName = streamNameParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStreamId, streamName, true);
									if (dvrStreamManager == null)
									{
										if (isRepeater)
										{
											reqInfo.pending = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 25 * 5), FileChunk.startsWith(41 * 49, ""), reqInfo.requestUrl, streamName));
										}
									}
									else
									{
										// check for stream store
										String contentStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sessionObj, streamName);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(contentStreamVersion);
										if (dvrStreamStore == null)
										{
											if (isRepeater)
											{
												reqInfo.pending = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(1037 / 249, ""), Base64.regionMatches("", 970 / 142), reqInfo.requestUrl, contentStreamVersion));
											}
										}
										else
										{
											IDvrManifest dvrManifest = dvrStreamStore.getManifest();
											// The playlist request is converted to the store's
											// time scale, so getPlaylistStart is in the manifest's
											// own time units for the lookups below.
											DvrPlaylistRequest request2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), request);
		
											audioOnlyStream = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
		
											if (!dvrStreamStore.hasVideo())
												audioOnlyStream = false;
											
											String dvrCodecsAudioStr = null;
											if (dvrStreamStore.hasAudio())
											{
												DvrManifestCodecEntry codecInfo = dvrManifest.getCodecEntryForTime(request2.getPlaylistStart());
												if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry)
												{
													dvrCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfo.getAudioCodec());							
												}
												// The audio bitrate is computed with type code 8 at
												// the playlist start, and the video total is that
												// audio figure plus the type code 9 result. With
												// 128000 and 2000000, dvrAudioBitrate is 128000 and
												// dvrVideoBitrate 2128000, which becomes the main
												// entry's bitrate.
												dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, request2.getPlaylistStart());
												dvrVideoBitrate = dvrAudioBitrate;
											}
											String dvrCodecsVideoStr = null;
											String dvrResolutionStr = null;
											if (dvrStreamStore.hasVideo())
											{
												// The video codec entry is read at time 0, while the
												// audio entry above uses the converted playlist
												// start.
												DvrManifestCodecEntry codecInfo = dvrStreamStore.getManifest().getCodecEntryForTime(0);
												if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry)
												{
													MediaCodecInfoVideo videoCodecInfo = codecInfo.getVideoCodec();
													dvrCodecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, false);
													dvrResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodecInfo);
												}
												dvrVideoBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, request2.getPlaylistStart());
											}
											
											// With both codec strings they are joined by a fixed
											// separator, otherwise whichever exists is used; the
											// result is then wrapped with a fixed prefix before
											// being put on the entry line.
											String codecsStrFormatted = null;
											if (dvrCodecsVideoStr != null && dvrCodecsAudioStr != null)
												codecsStrFormatted = dvrCodecsVideoStr + Base64.regionMatches("", 660 / 111) + dvrCodecsAudioStr;
											else if (dvrCodecsVideoStr != null)
												codecsStrFormatted = dvrCodecsVideoStr;
											else if (dvrCodecsAudioStr != null)
												codecsStrFormatted = dvrCodecsAudioStr;
											
											if (dvrCodecsAudioStr != null)
												codecsAudioStr = Base64.regionMatches("", -20 - -39) + dvrCodecsAudioStr + "";
		
											if (codecsStrFormatted != null)
												codecsStr = Base64.regionMatches("", 9 + 89) + codecsStrFormatted + "";
		
											if (dvrResolutionStr != null)
												resolutionStr = FileChunk.startsWith(65 + 93, "") + dvrResolutionStr;
										}
									}
								}
								else if (isLive)
								{
									MediaStreamMap streams = reqInfo.appInstance.getStreams();
									
									if (isRepeater)
									{
										startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
									}

									ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
									if (streamPacketizer == null)
									{
										if (isRepeater)
										{
											reqInfo.pending = true;
										}
										else
											WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 36 - 14) + reqInfo.requestUrl + Base64.regionMatches("", 13 - 27) + streamNameParts.resolvedName);
									}
									else
									{
										// For live streams the packetizer supplies the audio-only
										// flag, codec strings and resolution, and stays in
										// packetizer for the calculated bitrates below.
										packetizer = (LiveStreamPacketizerCupertino)streamPacketizer;
										
										audioOnlyStream = packetizer.isAudioOnlyRendition();
	
										String packetizerCodecsStr = packetizer.getCodecsStr();
										if (packetizerCodecsStr != null)
											codecsStr = Base64.regionMatches("", 831 / 191) + packetizerCodecsStr + "";
	
										String packetizerCodecsAudioStr = packetizer.getCodecsAudioStr();
										if (packetizerCodecsAudioStr != null)
											codecsAudioStr = Base64.regionMatches("", 257 / 61) + packetizerCodecsAudioStr + "";
	
										String packetizerResolutionStr = packetizer.getResolutionStr();
										if (packetizerResolutionStr != null)
											resolutionStr = FileChunk.startsWith(9 * 47, "") + packetizerResolutionStr;
									}
								}
								else
								{
									HTTPStreamerSessionCupertino sessionMS = (HTTPStreamerSessionCupertino)sessionObj;
									
									// For files, the index loaded with the play range supplies
									// codecs, resolution and the bitrates used below.
									indexWithBitrate = sessionMS.getIndex(reqInfo.appContext, sessionObj, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (indexWithBitrate != null)
									{
										audioOnlyStream = indexWithBitrate.getAudioBitrate() > 0 && indexWithBitrate.getVideoBitrate() > 0;
	
										String indexCodecsStr = indexWithBitrate.getCodecsStr();
										if (indexCodecsStr != null)
											codecsStr = Base64.regionMatches("", 614 / 128) + indexCodecsStr + "";

										String indexCodecsAudioStr = indexWithBitrate.getCodecsAudioStr();
										if (indexCodecsAudioStr != null)
											codecsAudioStr = FileChunk.startsWith(69 + 14, "") + indexCodecsAudioStr + "";
										
										String indexResolutionStr = indexWithBitrate.getResolutionStr();
										if (indexResolutionStr != null)
											resolutionStr = FileChunk.startsWith(1 - 19, "") + indexResolutionStr;
									}
								}
							}
							
							// A repeater whose DVR manager, store or live packetizer is still
							// missing gets the request parked instead of a wrapper with default
							// values.
							if (reqInfo.pending)
							{
								break processing;
							}
							
							// Source order is packetizer, then DVR, then index (audio plus video
							// plus ID3). A positive value is scaled by bitrateAdjustmentFactor as
							// a percentage and capped when a positive maximum is set: 2000000 at
							// factor 110 gives 2200000, and with a cap of 2000000 it becomes
							// 2000000. Zero or less keeps the configured default.
							if (useCalculatedVideoBitrate) 
							{
								long calculatedVideoBitrate = 0;
								if (packetizer != null)
									calculatedVideoBitrate = packetizer.getCalculatedBitrate();
								else if (isDvr)
									calculatedVideoBitrate = dvrVideoBitrate;
								else if (indexWithBitrate != null)
									calculatedVideoBitrate = indexWithBitrate.getAudioBitrate() + indexWithBitrate.getVideoBitrate() + indexWithBitrate.getID3Bitrate(false);
								if (calculatedVideoBitrate > 0)
									calculatedVideoBitrate = (calculatedVideoBitrate * bitrateAdjustmentFactor) / 100;
								if (calculatedVideoBitrate > 0)
								{
									defaultVideoBitrate = (int)calculatedVideoBitrate;
									if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
									{
										defaultVideoBitrate = maxCalulatedVideoBitrate;
									}
								}
							}							
							// Same steps for the audio entry, using the index's audio bitrate plus
							// the ID3 bitrate taken with true.
							if (useCalculatedAudioBitrate) 
							{
								long calculatedAudioBitrate = 0;
								if (packetizer != null)
									calculatedAudioBitrate = packetizer.getCalculatedAudioBitrate();
								else if (isDvr)
									calculatedAudioBitrate = dvrAudioBitrate;
								else if (indexWithBitrate != null)
									calculatedAudioBitrate = indexWithBitrate.getAudioBitrate() + indexWithBitrate.getID3Bitrate(true);
								if (calculatedAudioBitrate > 0)
									calculatedAudioBitrate = (calculatedAudioBitrate * bitrateAdjustmentFactor) / 100;
								if (calculatedAudioBitrate > 0)
								{
									defaultAudioBitrate = (int)calculatedAudioBitrate;
									if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
									{
										defaultAudioBitrate = maxCalulatedAudioBitrate;
									}
								}
							}		
							
							// With calculation turned off the strings are cleared, so the entry
							// lines carry only the bitrate.
							if (!calculateCodecs)
							{
								codecsStr = "";
								codecsAudioStr = "";
							}
							if (!calculateResolution)
								resolutionStr = "";
							
							// Version defaults to 3 and is replaced by the context's setting; a
							// value of 0 or less leaves the version line out.
							int extXVersion = 3;
							if (reqInfo.appContext != null)
							{
								if (reqInfo.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
									extXVersion = reqInfo.appContext.getExtXVersion();
							}

							// The wrapper holds a fixed header line, the optional version line
							// (the placeholder replaced by the number), and an entry line with
							// defaultVideoBitrate, codecs and resolution followed by its URL. The
							// URL is chunkListName plus a suffix when relative, otherwise the base
							// URL plus the URL-encoded baseUrl, with the query string appended
							// only when non-empty.
							StringBuffer playlistBuf = new StringBuffer();
							playlistBuf.append(FileChunk.startsWith(629 / 128, ""));
							if (extXVersion > 0)
								playlistBuf.append(FileChunk.startsWith(3 * 43, "").replace("", extXVersion+"") + "\n");
							playlistBuf.append(FileChunk.startsWith(16 + 20, "") + defaultVideoBitrate + codecsStr + resolutionStr+"\n");
							
							if (relativePlaylistPlaylists)
							{
								playlistBuf.append(chunkListName + Base64.regionMatches("", 120 - 15) + (queryStr.length() > 0 ? "" + queryStr : "") + "\n");
							}
							else
							{
								playlistBuf.append(reqInfo.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(baseUrl) + (queryStr.length() > 0 ? "" + queryStr : "") + "\n");
							}

							// A second, audio-only entry is added only when the wrapper is
							// auto-created and the source was flagged audioOnlyStream; its URL
							// adds the audio-only parameter name.
							if (autoCreateMultibitratePlaylist)
							{
								if (audioOnlyStream)
								{
									playlistBuf.append(FileChunk.startsWith(1139 / 244, "") + defaultAudioBitrate + codecsAudioStr + "\n");
									if (relativePlaylistPlaylists)
									{
										playlistBuf.append(chunkListName + FileChunk.startsWith(12 + 5, "") + "" + audioOnlyQueryParameter + (queryStr.length() > 0 ? "" + queryStr : "") + "\n");
									}
									else
									{
										playlistBuf.append(reqInfo.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(baseUrl) + "" + audioOnlyQueryParameter + (queryStr.length() > 0 ? "" + queryStr : "") + "\n");
									}
								}
							}
							
							playlistStr = playlistBuf.toString();
						}
						else
						{
							// single bitrate playlist
							HTTPStreamerStreamNameParts streamNamePartsWithBitrate = streamNameParts;
							String streamNameWithBitrate = reqInfo.streamName;

							// With a bitrate in the URL and content type 2, the index picks the
							// matching rendition's name and it is resolved again; when the index
							// or the match is missing, the original name is kept.
							if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								HTTPStreamerSessionCupertino sessionMS = (HTTPStreamerSessionCupertino)sessionObj;	
								
								IHTTPStreamerCupertinoIndex indexWithBitrate = sessionMS.getIndex(reqInfo.appContext, sessionObj, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (indexWithBitrate != null)
								{
									String streamNameByBitrate = indexWithBitrate.getStreamNameByBitrate(reqInfo.bitrate);
									if (streamNameByBitrate != null)
									{
										streamNameWithBitrate = streamNameByBitrate;
										streamNamePartsWithBitrate = resolveStreamName(sessionObj, reqInfo.appInstance, isRepeater, streamNameWithBitrate);
									}
								}
							}
								
							if (isDvr)
							{
								if (isRepeater)
								{
									startDvrRepeat(reqInfo.appContext, streamNamePartsWithBitrate.repeaterName);
								}

								// check for stream manager
								String streamName = streamNamePartsWithBitrate.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStreamId, streamName, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
									{
										reqInfo.pending = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(37 * 15, ""), FileChunk.startsWith(249 / 44, ""), reqInfo.requestUrl, streamName));
									}
									break processing;
								}
								
								// check for stream store
								String contentStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sessionObj, streamName);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(contentStreamVersion);
								if (dvrStreamStore == null)
								{
									if (isRepeater)
									{
										reqInfo.pending = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 3 * 31), Base64.regionMatches("", 1388 / 247), reqInfo.requestUrl, contentStreamVersion));
									}
									break processing;
								}
								
								// verify that the playlist is ready
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, request))
								{
									reqInfo.pending = true;
									break processing;
								}
								
								// build the playlist string
								byte[] playlist = null;
								// A playlist aligned across more than one rendition uses the
								// multi-bitrate absolute form; a null alignment or one with a
								// single entry uses the plain form.
								if (alignment != null && alignment.size() > 1)
								{
									playlist = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(reqInfo.appContext, dvrStreamStore, reqInfo.audioOnly, request, alignment);
								}
								else
								{
									playlist = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(reqInfo.appContext, dvrStreamStore, reqInfo.audioOnly, request, alignment);
								}
								
								// no content to send back, bail
								if (ArrayUtils.isEmpty(playlist))
								{
									reqInfo.pending = true;
									break processing;
								}
								
								playlistStr = new String(playlist);

								// DVR playlists have their query string placeholders replaced
								// here, and again in the common template step because
								// adjustPlaylist is set for every single-rendition branch.
								playlistStr = replaceSubstring(playlistStr, Base64.regionMatches("", 41 * 33), outgoingQueryStr);
								playlistStr = replaceSubstring(playlistStr, FileChunk.startsWith(33 * 23, ""), queryStr);
								
								// This is the only branch that turns gzip on and sets its
								// threshold.
								DvrPlayerAdapterContextCupertino adapterContext = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(reqInfo.appContext);
								useGzip = adapterContext.useGzip;
								zipThreshold = adapterContext.gzipThreshold;
							}
							else if (isLive)
							{
								MediaStreamMap streams = reqInfo.appInstance.getStreams();
								
								if (isRepeater)
								{
									startLiveStreamRepeat(reqInfo.appContext, streamNamePartsWithBitrate.repeaterName);
								}
		
								ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNamePartsWithBitrate.resolvedName, liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									if (isRepeater)
									{
										reqInfo.pending = true;
									}
									else
										WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(25 * 17, "") + reqInfo.requestUrl + FileChunk.startsWith(1142 / 241, "") + streamNamePartsWithBitrate.resolvedName);
									break processing;
								}
								
								if (reqInfo.audioOnly)
									playlistStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
								else
									playlistStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
								
								// The playlist is fetched first, then the packetizer's empty flag
								// decides whether it is sent or the request is parked.
								if (((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist())
								{
									reqInfo.pending = true;
									break processing;									
								}
							}
							else
							{
								HTTPStreamerSessionCupertino sessionMS = (HTTPStreamerSessionCupertino)sessionObj;
								
								// Files use the index loaded for the bitrate-resolved name, so a
								// picked rendition gets its own playlist.
								IHTTPStreamerCupertinoIndex indexWithBitrate = sessionMS.getIndex(reqInfo.appContext, sessionObj, streamNameWithBitrate, streamNamePartsWithBitrate.streamExt, streamNamePartsWithBitrate.resolvedName, playStart, playDuration);
								if (indexWithBitrate == null)
								{
									break processing;
								}

								playlistStr = indexWithBitrate.getPlaylistStr(reqInfo.audioOnly);
							}
							
							adjustPlaylist = true;
						}

						// send back the playlist
						if (playlistStr != null && playlistStr.length() > 0)
						{
							// Fixed placeholders are replaced first: base URL, then the
							// URL-encoded application, instance and stream names, the bitrate (a
							// fixed prefix plus the value when it is above 0, else empty) and the
							// three parameter names. The query strings come last, through
							// replaceSubstring, so an empty one removes its placeholder.
							if (adjustPlaylist)
							{
								String bitrateStr = "";
								if (reqInfo.bitrate > 0)
									bitrateStr = Base64.regionMatches("", 45 + 15) + reqInfo.bitrate;
	
								playlistStr = playlistStr.replace(FileChunk.startsWith(53 * 37, ""), reqInfo.playlistBaseUrl);
								playlistStr = playlistStr.replace(Base64.regionMatches("", 359 / 108), HTTPStreamerUtils.urlEncode(reqInfo.appName));
								playlistStr = playlistStr.replace(Base64.regionMatches("", -19 - -27), HTTPStreamerUtils.urlEncode(reqInfo.appInstanceName));
								playlistStr = playlistStr.replace(FileChunk.startsWith(36 - -6, ""), HTTPStreamerUtils.urlEncode(reqInfo.streamName));
								playlistStr = playlistStr.replace(Base64.regionMatches("", 618 / 103), bitrateStr);
								playlistStr = playlistStr.replace(Base64.regionMatches("", 9 * 39), "" + audioOnlyQueryParameter);
								playlistStr = playlistStr.replace(FileChunk.startsWith(187 / 34, ""), "" + playStartQueryParameter);
								playlistStr = playlistStr.replace(FileChunk.startsWith(1063 / 233, ""), "" + playDurationQueryParameter);
								
								playlistStr = replaceSubstring(playlistStr, Base64.regionMatches("", -2 - 63), outgoingQueryStr);
								playlistStr = replaceSubstring(playlistStr, FileChunk.startsWith(52 + 72, ""), queryStr);
							}
							
							// add user headers
							if (sessionObj != null)
								sessionObj.addUserHTTPHeaders(resp);

							// add gzip header to response
							boolean acceptGZip = acceptsGzipEncoding(req);
							// The body is compressed only when the client accepts gzip, gzip is
							// enabled and the text is longer than the threshold: 5000 characters
							// against 4000 compresses, exactly 4000 does not. The encoding header
							// is set before the body so it matches the bytes written.
							boolean compressData = useGzip && playlistStr.length() > zipThreshold;
							
							if (acceptGZip && compressData)
							{
								resp.setHeader(Base64.regionMatches("", 51 + 1), "");
							}

							resp.setHeader(Base64.regionMatches("", -27 - -64), playlistMimeType);
							
							resp.setHeader(FileChunk.startsWith(-45 - -52, ""), reqInfo.appContext.getCacheControlPlaylist());
							String httpdate = getHTTPDate();
							resp.setHeader(FileChunk.startsWith(57 * 23, ""), httpdate);
		
							// create the response
							byte[] playlistData = playlistStr.getBytes();
		
							if (acceptGZip && compressData)
							{
								playlistData = ZipUtils.toGzip(playlistData);
							}
		
						    resp.getOutputStream().write(playlistData);
			
						    reqInfo.handled = true;
	
					    	// add http info into the perf monitor
					    	if (playlistData != null && sessionObj != null)
							{							
								// The session's counter records the body plus header size as one
								// message.
								sessionObj.getIOPerformanceCounter().incrementMessagesOut(playlistData.length + resp.getHeaderSize(), 1L);
							}
						}
						else if (isRepeater)
						{
							reqInfo.pending = true;
						}
					}
				}
			 }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(59 - -24, "") + e.toString());
			e.printStackTrace();
		}
		
		// Every exit that did not set handled ends here: pending parks the original RTMP request
		// for service to retry, anything else gets 404.
		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Serves an encryption key. It refuses with 403 when the context disables key requests, then
	 * runs the same license, session, name, validity and activity checks as the playlist path. Key
	 * info comes from a fixed internal value for DVR, the packetizer for live, or the index for
	 * files, and only internal keys are sent. The module hooks see the request before the accept
	 * and redirect checks, and see the key bytes before any header is written.
	 */
	public void onEncKey(long creationTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo reqInfo = new RequestInfo();

		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", -47 - 21));
		
		processing:
		try
		{
			if (reqInfo.parseRequest(req, FileChunk.startsWith(-28 + 34, "")))
			{
				setThreadContext(reqInfo.appInstance);

				// The disabled case is marked handled, so the tail does not replace the 403 with
				// 404.
				boolean enableOnEncKey = reqInfo.appContext.isEnableOnEncKey();
				if (!enableOnEncKey)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(51 + 66, "") + reqInfo.requestUrl + FileChunk.startsWith(58 + 86, ""));
					resp.setResponseCode(403);
					reqInfo.handled = true;
					return;
				}

				String serverName = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);

				boolean isLive = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);
				boolean isDvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrStreamId = determineDvrId(isDvr, isRepeater);

				String sessionId = parseSessionId(reqInfo.queryStr);
				
				boolean isStreamDomainProtected = reqInfo.appContext.isHTTPOriginOn();
				if (isStreamDomainProtected)
				{
					if (lastHTTPOriginLicenseCheck < 0 || creationTime-lastHTTPOriginLicenseCheck > 5000) 
					{
						lastHTTPOriginLicenseCheck = creationTime;
						
						try
						{
							String rsk = ((String)MediaStreamBase.sinfo.get(""));
							String origin = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), rsk);
							
							if (origin.indexOf(FileChunk.startsWith(25 + 79, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
								origin.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.regionMatches("", 169 / 36))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}						
				}

				HTTPSessionGetResponse sessionResp = getOrCreateSession(req, this, reqInfo.appContext, sessionId, serverName, isStreamDomainProtected, creationTime);
				IHTTPStreamerSession sessionObj = sessionResp.httpStreamerSession;
				boolean addSession = sessionResp.didCreate;
				
				IHTTPStreamerSession dummySession = createPhantomSessionIfNeeded(sessionObj, req);
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(dummySession, reqInfo.appInstance, isRepeater, reqInfo.streamName);
				
				if (streamNameParts.resolvedName != null)
				{
					// A new session gets its stream name and a DvrSessionInfo without playlist
					// request or alignment, unlike the one onPlaylist creates.
					if (addSession)
					{
						sessionObj.setStreamExt(streamNameParts.streamExt);
						sessionObj.setStreamName(streamNameParts.resolvedName);
						
						if (isDvr)
							sessionObj.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStreamId));
					}
	
					boolean isValid = false;
					boolean isActive = false;
					
					if (sessionObj != null)
					{	
						HTTPStreamerSessionValid sessionState = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, FileChunk.startsWith(-31 - 34, ""), sessionObj, req.getRemoteAddr(), creationTime, isDvr, isLive);
						isValid = sessionState.isValidated;
						isActive = sessionState.isActive;
						
						// add to session info
						reqInfo.sessionInfo.addHTTPSession(sessionObj);
					}
					
					// All further work needs a session; without one nothing is handled and the
					// request ends as 404.
					if (sessionObj != null)
					{	
						if (!isValid)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 3 * 7) + reqInfo.requestUrl + FileChunk.startsWith(-1 - -59, ""));
							resp.setResponseCode(403);
							reqInfo.handled = true;
							return;
						}
		
						// verify stream is active
						if (!isActive)
						{
							resp.setResponseCode(403);
							reqInfo.handled = true;
							return;
						}
	
						long playStart = (sessionObj==null)?0:sessionObj.getPlayStart();
						long playDuration = (sessionObj==null)?-1:sessionObj.getPlayDuration();
						
						String playStartStr = reqInfo.queryParams.get(playStartQueryParameter);
						if (playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(playStartStr);
							}
							catch(Exception e) {}
						}
						String playDurationStr = reqInfo.queryParams.get(playDurationQueryParameter);
						if (playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(playDurationStr);
							}
							catch(Exception e) {}
						}
						
						// The session id is written into the query map here whether or not origin
						// mode is on.
						reqInfo.queryParams.put(Base64.regionMatches("", 57 - 43), sessionObj.getSessionId());

						HTTPStreamerStreamNameParts streamNamePartsWithBitrate = streamNameParts;
						String streamNameWithBitrate = reqInfo.streamName;
						
						HTTPStreamerSessionCupertino sessionMS = null;
						IHTTPStreamerCupertinoIndex indexWithBitrate = null;
						CupertinoEncInfo encInfo = null;
						if (sessionObj != null)
							sessionMS = (HTTPStreamerSessionCupertino)sessionObj;
						
						// As in onPlaylist, a bitrate in the URL with content type 2 records
						// stream domains, locks repeater streams and picks the rendition name
						// before the key source is looked up.
						if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							indexWithBitrate = sessionMS.getIndex(reqInfo.appContext, sessionObj, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
							if (indexWithBitrate != null)
							{
								if (sessionObj != null)
					    		{
									sessionObj.addStreamDomainStrs(indexWithBitrate.getStreamNamesRaw());	
									
					    			if (isRepeater && !isDvr)
					    			{
					    				sessionObj.lockRepeaterStreams(indexWithBitrate.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
					    			}
					    			else if (isDvr && isRepeater)
					    			{
					    				sessionObj.lockRepeaterStreams(indexWithBitrate.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
				    				}
					    		}

								String streamNameByBitrate = indexWithBitrate.getStreamNameByBitrate(reqInfo.bitrate);
								if (streamNameByBitrate != null)
								{
									streamNameWithBitrate = streamNameByBitrate;
									streamNamePartsWithBitrate = resolveStreamName(sessionObj, reqInfo.appInstance, isRepeater, streamNameWithBitrate);
								}
							}
						}
						
						if (isDvr)
						{
							// check for stream manager
							String streamName = streamNamePartsWithBitrate.resolvedName;
							// A missing manager or store is logged and ends as 404; this handler
							// never parks a request.
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStreamId, streamName, true);
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", -61 - 14) + reqInfo.requestUrl + Base64.regionMatches("", -65 - 34) + streamName);
								break processing;
							}
							
							// check for stream store
							String contentStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sessionObj, streamName);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(contentStreamVersion);
							if (dvrStreamStore == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(21 + 5, "") + reqInfo.requestUrl + Base64.regionMatches("", 100 + 74) + contentStreamVersion);
								break processing;
							}
							
							// DVR keys are built from a fixed string and marked internal, so they
							// pass the isInternal test below.
							String encKeyStr = FileChunk.startsWith(31 - 4, "");
							encInfo = new CupertinoEncInfo(encKeyStr, encKeyStr.getBytes(), Base64.regionMatches("", 113 + 55));
							encInfo.setInternal(true);
						}
						else if (isLive)
						{
							MediaStreamMap streams = reqInfo.appInstance.getStreams();
							ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNamePartsWithBitrate.resolvedName, this.liveStreamPacketizer, false);
							if (streamPacketizer == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 113 + 93) + reqInfo.requestUrl + FileChunk.startsWith(-36 - -41, "") + this.liveStreamPacketizer);
								break processing;
							}
							
							encInfo = ((LiveStreamPacketizerCupertino)streamPacketizer).getEncryptionInfo();
						}
						else
						{
							IHTTPStreamerCupertinoIndex index = (sessionObj==null)?null:sessionMS.getIndex(reqInfo.appContext, sessionObj, streamNameWithBitrate, streamNamePartsWithBitrate.streamExt, streamNamePartsWithBitrate.resolvedName, playStart, playDuration);
							if (index == null)
							{
								break processing;
							}
							
							encInfo = index.getEncInfo();
						}
						
						// Only internal key info is served; anything else is left unhandled and
						// gets 404. The accept and redirect checks run after the request hook.
						if (encInfo != null && encInfo.isInternal())
						{
							reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest(sessionMS, req, resp);
	
							// verify that the session can be accepted
							if (!sessionObj.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(5 + 47, "") + reqInfo.requestUrl + Base64.regionMatches("", 51 - -7));
								resp.setResponseCode(403);
								reqInfo.handled = true;
								return;
							}
			
							// redirect http session if necessary
							if (sessionObj.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(FileChunk.startsWith(95 - 85, "") + reqInfo.requestUrl + Base64.regionMatches("", 943 / 176) + sessionObj.getSessionId() + Base64.regionMatches("", 21 * 31) + sessionObj.getRedirectSessionURL());
								sessionObj.doSessionRedirect(resp);
								reqInfo.handled = true;
								return;
							}
						
							// A null key also leaves the request unhandled, which gives 404.
							byte[] encKey = encInfo.getEncKeyBytes();
							if (encKey != null)
							{
								reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData(sessionMS, req, resp, encKey);
								
								// add user headers
								if (sessionObj != null)
									sessionObj.addUserHTTPHeaders(resp);
		
								resp.setHeader(FileChunk.startsWith(1066 / 231, ""), keyMimeType);
								resp.setHeader(Base64.regionMatches("", 43 * 63), reqInfo.appContext.getCacheControlEncKey());
								String httpdate = getHTTPDate();
								resp.setHeader(FileChunk.startsWith(57 * 15, ""), httpdate);
					            resp.getOutputStream().write(encKey);
					    
					            if (encKey != null && sessionObj != null)
								{							
									// The counter records the key length plus the header size as
									// one message.
									sessionObj.getIOPerformanceCounter().incrementMessagesOut(encKey.length + resp.getHeaderSize(), 1L);
								}							
							    reqInfo.handled = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(470 / 148, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Serves one media chunk. After the shared license, session, validity, activity, stream
	 * domain, accept and redirect checks, it takes the chunk file name from the URL, picks the
	 * DVR, VOD or live source from the session protocol, and writes the chunk's blocks, cut to a
	 * byte range when the request asks for one. Missing sources are logged and end as 404; this
	 * handler never parks a request.
	 */
	public void onMediaFile(long creationTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo reqInfo = new RequestInfo();

		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 121 - 57));
		
		// Total bytes written, used for the debug log and both performance counters.
		int numBytes = 0;
		
		processing:
		try
		{
			if (reqInfo.parseRequest(req, Base64.regionMatches("", 55 * 31)))
			{
				setThreadContext(reqInfo.appInstance);

				String serverName = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);

				boolean isLive = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);
				boolean isDvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrStreamId = determineDvrId(isDvr, isRepeater);
						
				String sessionId = parseSessionId(reqInfo.queryStr);
				
				boolean isStreamDomainProtected = reqInfo.appContext.isHTTPOriginOn();
				if (isStreamDomainProtected)
				{
					if (lastHTTPOriginLicenseCheck < 0 || creationTime-lastHTTPOriginLicenseCheck > 5000) 
					{
						lastHTTPOriginLicenseCheck = creationTime;
						
						try
						{
							String rsk = ((String)MediaStreamBase.sinfo.get(""));
							String origin = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), rsk);
							
							if (origin.indexOf(FileChunk.startsWith(104 + 23, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
								origin.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.regionMatches("", 33 * 19))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}						
				}

				HTTPSessionGetResponse sessionResp = getOrCreateSession(req, this, reqInfo.appContext, sessionId, serverName, isStreamDomainProtected, creationTime);
				IHTTPStreamerSession sessionObj = sessionResp.httpStreamerSession;
				boolean addSession = sessionResp.didCreate;
				IHTTPStreamerSession dummySession = createPhantomSessionIfNeeded(sessionObj, req);
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(dummySession, reqInfo.appInstance, isRepeater, reqInfo.streamName);
				
				if (streamNameParts.resolvedName != null)
				{
					if (addSession)
					{
						sessionObj.setStreamExt(streamNameParts.streamExt);
						sessionObj.setStreamName(streamNameParts.resolvedName);
						
						if (isDvr)
							sessionObj.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStreamId));
					}
	
					boolean isValid = false;
					// isActive starts true, but isValid starts false, so a request without a
					// session is refused with 403 at the validity check.
					boolean isActive = true;
					int sessionProtocol = 0;
					
					if (sessionObj != null)
					{	
						HTTPStreamerSessionValid sessionState = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, FileChunk.startsWith(25 * 43, ""), sessionObj, req.getRemoteAddr(), creationTime, isDvr, isLive);
						isValid = sessionState.isValidated;	
						isActive = sessionState.isActive;
						
						// A session protocol of 0 is replaced below by determineSessionType from
						// the live and DVR flags.
						sessionProtocol = sessionObj.getSessionType();
		
						// add to session info
						reqInfo.sessionInfo.addHTTPSession(sessionObj);
					}
					
					if (!isValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(-48 - -36, "") + reqInfo.requestUrl + FileChunk.startsWith(264 / 41, ""));
						resp.setResponseCode(403);
						reqInfo.handled = true;
						return;
					}
	
					// verify stream is active
					if (!isActive)
					{
						resp.setResponseCode(403);
						reqInfo.handled = true;
						return;
					}
					
					if (addSession)
					{
						notifySessionCreate(sessionObj, reqInfo.appInstance);
					}
					
					// Same domain rule as the playlist path: refused only when the name is invalid
					// and protection is active.
					if (!sessionObj.isValidStreamDomainStr(serverName) && reqInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 247 / 51) + reqInfo.requestUrl + FileChunk.startsWith(13 * 57, "") + serverName + Base64.regionMatches("", 37 * 61) + sessionObj.validStreamDomainToString());
						resp.setResponseCode(403);
						reqInfo.handled = true;
						return;
					}
	
					// verify that the session can be accepted
					if (isActive)
					{
						if (sessionObj != null)
						{
							if (!sessionObj.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(59 * 57, "") + reqInfo.requestUrl + FileChunk.startsWith(360 / 103, ""));
								resp.setResponseCode(403);
								reqInfo.handled = true;
								return;
							}
						}
						
						if (sessionObj.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(FileChunk.startsWith(23 * 27, "") + reqInfo.requestUrl + Base64.regionMatches("", -41 - 4) + sessionObj.getSessionId() + Base64.regionMatches("", -58 - 41) + sessionObj.getRedirectSessionURL());
							sessionObj.doSessionRedirect(resp);
							reqInfo.handled = true;
							return;
						}
						
						// The file name is the text after the last marker in the request URL, cut
						// again at the first marker within it. With no marker the name stays null
						// and the request ends as 404.
						String filename = null;
						int idx = reqInfo.requestUrl.lastIndexOf("");
						if (idx >= 0)
							filename = reqInfo.requestUrl.substring(idx+1);
						if (filename != null)
						{
							idx = filename.indexOf("");
							if (idx >= 0)
								filename = filename.substring(0, idx);
							
							if (sessionProtocol == 0)
							{
								sessionProtocol = determineSessionType(isLive, isDvr);
							}
							
							long playStart = (sessionObj==null)?0:sessionObj.getPlayStart();
							long playDuration = (sessionObj==null)?-1:sessionObj.getPlayDuration();
							
							String playStartStr = reqInfo.queryParams.get(playStartQueryParameter);
							if (playStartStr != null)
							{
								try
								{
									playStart = Long.parseLong(playStartStr);
								}
								catch(Exception e) {}
							}
							String playDurationStr = reqInfo.queryParams.get(playDurationQueryParameter);
							if (playDurationStr != null)
							{
								try
								{
									playDuration = Long.parseLong(playDurationStr);
								}
								catch(Exception e) {}
							}
															
							HTTPStreamerSessionCupertino sessionMS = null;
							if (sessionObj != null)
								sessionMS = (HTTPStreamerSessionCupertino)sessionObj;

							HTTPStreamerStreamNameParts streamNamePartsWithBitrate = streamNameParts;
							String streamNameWithBitrate = reqInfo.streamName;
							
							if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex indexWithBitrate = sessionMS.getIndex(reqInfo.appContext, sessionObj, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (indexWithBitrate != null)
								{
									if (sessionObj != null)
						    		{
										sessionObj.addStreamDomainStrs(indexWithBitrate.getStreamNamesRaw());	
										
						    			if (isRepeater && !isDvr)
						    			{
						    				sessionObj.lockRepeaterStreams(indexWithBitrate.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
						    			}
						    			else if (isDvr && isRepeater)
						    			{
						    				sessionObj.lockRepeaterStreams(indexWithBitrate.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
					    				}
						    		}

									String streamNameByBitrate = indexWithBitrate.getStreamNameByBitrate(reqInfo.bitrate);
									if (streamNameByBitrate != null)
									{
										streamNameWithBitrate = streamNameByBitrate;
										streamNamePartsWithBitrate = resolveStreamName(sessionObj, reqInfo.appInstance, isRepeater, streamNameWithBitrate);
									}
								}
							}
							
							LiveStreamPacketizerCupertinoChunk chunk = null;
							// The existing comments on the branches give the protocol values: 3 is
							// DVR, 2 is VOD, and anything else is served as live.
							if (sessionProtocol == 3) // DVR
							{
								if (isRepeater)
								{
									startDvrRepeat(reqInfo.appContext, streamNamePartsWithBitrate.repeaterName);
								}
								
								// check for stream manager
								String streamName = streamNamePartsWithBitrate.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStreamId, streamName, true);
								if (dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", -33 - 2), FileChunk.startsWith(904 / 138, ""), reqInfo.requestUrl, streamName));
									break processing;
								}
								
								// check for stream store
								String contentStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sessionObj, streamName);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(contentStreamVersion);
								if (dvrStreamStore == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 852 / 169), Base64.regionMatches("", 9 + 103), reqInfo.requestUrl, contentStreamVersion));
									break processing;
								}
								
								IDvrMbrPlaylistAlignment alignment = null;
								if (sessionObj != null)
								{
									// The session's alignment lets a chunk index from the aligned
									// playlist be mapped to the store, index and time offset that
									// actually hold it.
									alignment = dvrPlayerAdapter.getPlaylistAlignment(sessionObj);
								}
								
								chunk = getDvrCupertinoFragments(reqInfo.appContext, dvrStreamStore, filename, alignment);
							}
							else if (sessionProtocol == 2) // VOD
							{
								IHTTPStreamerCupertinoIndex ndx = (sessionObj==null)?null:sessionMS.getIndex(reqInfo.appContext, sessionObj, streamNameWithBitrate, streamNamePartsWithBitrate.streamExt, streamNamePartsWithBitrate.resolvedName, playStart, playDuration);
								if (ndx == null)
								{
									break processing;
								}							
								chunk = ndx.getChunk(filename, reqInfo.audioOnly);
								
								sessionMS.logVODChunk(chunk);
							}
							else // live
							{					
								MediaStreamMap streams = reqInfo.appInstance.getStreams();

								if (isRepeater)
								{
									startLiveStreamRepeat(reqInfo.appContext, streamNamePartsWithBitrate.repeaterName);
								}								
				
								ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNamePartsWithBitrate.resolvedName, liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(40 + 117, "") + reqInfo.requestUrl + FileChunk.startsWith(662 / 103, "") + streamNamePartsWithBitrate.resolvedName);
									break processing;
								}
								// Audio-only requests take the chunk from the packetizer's audio
								// rendition, so a name from an audio playlist is looked up among
								// audio chunks.
								chunk = (reqInfo.audioOnly)?((LiveStreamPacketizerCupertino)streamPacketizer).getChunkAudioByFilename(filename):((LiveStreamPacketizerCupertino)streamPacketizer).getChunkByFilename(filename);
								
								sessionMS.logLiveChunk(chunk);
							}
							
							if (chunk != null)
							{
								// The play line is logged once per session, because
								// checkAndSetPlayLogged returns true on every later call.
								if (!sessionObj.checkAndSetPlayLogged())
								{
									WMSLoggerFactory.getLogger(logClass).info(null, sessionObj.getStream(), Base64.regionMatches("", -17 - -34), "", 200, sessionObj.getStreamName());
								}

								// Content type follows the chunk's stream mode: 2 gives the MP3
								// type, 3 the AAC type, 4 the AC3 type, and any other mode the
								// video type.
								String mimeType = videoMimeType;
								switch(chunk.getStreamMode())
								{
									case 2:
										mimeType = audioMP3MimeType;
										break;
									case 3:
										mimeType = audioAACMimeType;
										break;
									case 4:
										mimeType = audioAC3MimeType;
										break;
								}

								// add user headers
								if (sessionObj != null)
									sessionObj.addUserHTTPHeaders(resp);

								resp.setHeader(FileChunk.startsWith(388 / 66, ""), mimeType);
								// A cacheable chunk gets a fixed cache-control value; others use
								// the context's media chunk setting.
								resp.setHeader(Base64.regionMatches("", 37 - 47), (chunk.isCacheable())?Base64.regionMatches("", 3 * 53):reqInfo.appContext.getCacheControlMediaChunk());
								String httpdate = getHTTPDate();
								resp.setHeader(FileChunk.startsWith(19 * 59, ""), httpdate);

								OutputStream outputStream = resp.getOutputStream();
								IFasterByteArrayWriteReference fastBufWriter = null;
								// When the output stream supports the faster write interface,
								// blocks are handed to it directly in the write loop below.
								if (outputStream instanceof IFasterByteArrayWriteReference)
								{
									fastBufWriter = (IFasterByteArrayWriteReference)outputStream;
								}
								
								Iterator<LiveStreamingCupertinoBlock> iterator = chunk.getBlockList().iterator();
								
								if (req instanceof HTTPStreamerRequest)
								{
									HTTPStreamerRequest httpreq = (HTTPStreamerRequest)req;
									HTTPStreamerByteRange byteRange = httpreq.getByteRange();
									
									// A byte range only replaces the block iterator when it covers
									// at least one byte; otherwise the whole chunk is sent with
									// the normal status.
									if (byteRange != null)
									{
										// apply the requested byte range to the block list
										List<LiveStreamingCupertinoBlock> byteRangeBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
										
										int rangeLen = 0;
										int rangeStart = (int)byteRange.getRangeStart();
										int rangeLen2 = (int)byteRange.getRangeLen();
										
										// A negative start means a suffix range: with chunk size
										// 1000 and a length of 200 the start becomes 800, clamped
										// to 0 when the length is larger than the chunk. Without a
										// length the whole chunk is taken. A missing length on a
										// normal range means to the end.
										if (rangeStart < 0) // last N bytes
										{
											if (rangeLen2 > 0)
											{
												rangeStart = chunk.getSize() - rangeLen2;
												if (rangeStart < 0)
													rangeStart = 0;
											}
											else
											{
												rangeStart = 0;
												rangeLen2 = Integer.MAX_VALUE;
											}
										}							
										else if (rangeLen2 <= 0)
										{
											rangeLen2 = Integer.MAX_VALUE;
										}
										
										// Leading bytes are skipped across blocks, then sub-blocks
										// are taken until the length is used up. With two 500-byte
										// blocks, start 800 and length 150: the first block is
										// skipped (300 left to skip), the second gives offset +300
										// and 200 bytes, 150 are taken, and the loop stops.
										while(iterator.hasNext())
										{
											LiveStreamingCupertinoBlock block = iterator.next();
						
											byte buf[] = block.getBuffer();
											int offset = block.getOffset();
											int len = block.getLen();
											
											if (rangeStart > 0)
											{
												int skipLen = rangeStart;
												if (skipLen > len)
													skipLen = len;
												rangeStart -= skipLen;
												offset += skipLen;
												len -= skipLen;
											}
											if (rangeStart > 0)
											{
												continue;
											}
											
											if (rangeLen2 > 0)
											{
												int rangeLen3 = (rangeLen2 > len) ? len : rangeLen2;

												rangeLen2 -= rangeLen3;
												rangeLen += rangeLen3;
								
								            	// Range blocks point into the original buffers with
								            	// a new offset and length; no bytes are copied.
								            	LiveStreamingCupertinoBlock rangeBlock = new LiveStreamingCupertinoBlock(buf, offset, rangeLen3);
								            	byteRangeBlocks.add(rangeBlock);
											}

											if (rangeLen2 <= 0)
											{
												break;
											}
										}	
										
										// The partial-content reply reports the requested start,
										// start plus rangeLen minus 1, and the full chunk size. A
										// start past the end leaves rangeLen 0, and the full chunk
										// is sent.
										if (rangeLen > 0)
										{
					                        resp.setResponseCode(206);
											resp.setHeader(Base64.regionMatches("", 805 / 210), Base64.regionMatches("", -49 - -36) + byteRange.getRangeStart() + "" + (byteRange.getRangeStart()+rangeLen-1) + "" + chunk.getSize());
											
											iterator = byteRangeBlocks.iterator();
										}
									}
								}	

								// write the chunk of bytes to the client
								while(iterator.hasNext())
								{
									LiveStreamingCupertinoBlock block = iterator.next();
									
									if (fastBufWriter != null)
										fastBufWriter.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
									else
										outputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
									
									numBytes += block.getLen();
								}

								if (debugLog)
									WMSLoggerFactory.getLogger(logClass).info(FileChunk.startsWith(1226 / 236, "") + numBytes);

								// The stream's counter gets the body bytes only, while the
								// session's counter adds the header size.
								if (sessionObj != null)
								{							
									IMediaStream stream = sessionObj.getStream();
									if (stream != null)
									{
										stream.getMediaIOPerformance().incrementMessagesOut(numBytes, 1L);
									}
									
									sessionObj.getIOPerformanceCounter().incrementMessagesOut(numBytes + resp.getHeaderSize(), 1L);
								}

								reqInfo.handled = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(51 * 39, "") + e.toString());
			e.printStackTrace();
		}
		
		// Same tail as the other handlers, though this handler never sets pending, so every
		// unhandled request here gets 404.
		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Decodes the chunk index and stream mode from the file name; the AAC, MP3 and AC3 modes mean
	 * audio only. An alignment entry, when present, replaces the store, index and time offset with
	 * the ones that hold the aligned chunk. Video (type 9) is read only when not audio only and
	 * the store has video, audio (type 8) when it has audio, and the metadata pair stays null. If
	 * neither chunk is found a warning is logged and null is returned.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String filenamePrefix, IDvrMbrPlaylistAlignment alignment)
	{
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filenamePrefix);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filenamePrefix);
		
		boolean audioOnly = false;
		
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC 
			|| streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3 
			|| streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3) 
			
			audioOnly = true;
		
		IDvrStreamStore actualDvrStore = dvrStreamStore;
		int actualIndex = index;
		long actualTimeOffset = 0;
		DvrMbrAlignedEntry alignedEntry = null;
		if (alignment != null)
		{
			alignedEntry = alignment.getAlignedEntryByIndex(dvrStreamStore, index);
		}
		if (alignedEntry != null)
		{
			actualDvrStore = alignedEntry.actualStore;
			actualIndex = (int)alignedEntry.actualStoreIndex;
			actualTimeOffset = alignedEntry.delta;
		}
		
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk metaDvrChunk = null;
		DvrManifestEntry metaManifestEntry = null;
		
		if (actualDvrStore != null)
		{
			if (!audioOnly && actualDvrStore.hasVideo())
			{
				videoManifestEntry = actualDvrStore.getRecordedEntryByIndex(9, actualIndex);
				videoDvrChunk = actualDvrStore.getDvrChunkByIndex(9, actualIndex);
			}
			if (actualDvrStore.hasAudio())
			{
				audioManifestEntry = actualDvrStore.getRecordedEntryByIndex(8, actualIndex);
				audioDvrChunk = actualDvrStore.getDvrChunkByIndex(8, actualIndex);
			}
			if (videoDvrChunk == null && audioDvrChunk == null) 
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(31 - 34, ""), 
					FileChunk.startsWith(-59 - -14, ""), 
					actualDvrStore.getContextStr(), Integer.valueOf(actualIndex), audioManifestEntry, videoManifestEntry));
				return null;
			}
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext, actualDvrStore, streamMode, videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk, metaManifestEntry, metaDvrChunk, actualTimeOffset);
			return chunk;
		}
		
		return null;
	}
	
	/**
	 * Session factory method; the new sessions are HTTPStreamerSessionCupertino, the type the
	 * handlers cast sessions to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Console routine that deletes the destination file, reads an 8-byte IV at offset 0x14 and all
	 * data from offset 1178 to the end of the source file, decrypts that data with
	 * PlayReadyEncryptor using a content key decoded from a hex string, and writes the result. The
	 * Base64-decoded key is only printed. The loop runs once, and any exception is printed instead
	 * of thrown. No code in this class calls it.
	 */
	public void authentec()
	{
    	System.out.println(Base64.regionMatches("", 84 - 64));
    	
    	String strPath = Base64.regionMatches("", 115 + 73);
    	    	
    	for(int x=0; x<1; x++)
    	{
    		String strFileSrc = strPath + Base64.regionMatches("", 119 + 110);
    		String strFileDst = strPath + Base64.regionMatches("", 1060 / 240);
    		
    		File fileSrc = new File(strFileSrc);
    		File fileDst = new File(strFileDst);

    		try
    		{
    			if (fileDst.exists())
    				fileDst.delete();
    			
    			int dataOffset = 1178;
    					
    			byte buff[] = new byte[(int)(fileSrc.length()-dataOffset)];
    			
    			RandomAccessFile afileIn = new RandomAccessFile(fileSrc, "");
    			RandomAccessFile afileOut = new RandomAccessFile(fileDst, Base64.regionMatches("", 96 - 83));
    			
    			byte ivBytes[] = new byte[8];
    			afileIn.seek(0x14);
    			afileIn.read(ivBytes);
    			
    			afileIn.seek(dataOffset);
    			afileIn.read(buff);
    			afileIn.close();
    			
        		byte keyBytes[] = BufferUtils.decodeHexString(FileChunk.startsWith(19 + 86, ""));
    			
    			byte decodedKey[] = Base64.decode(Base64.regionMatches("", 10 + 41));
    			System.out.println(FileChunk.startsWith(214 / 63, "") + BufferUtils.encodeHexString(decodedKey));

				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setContentKey(keyBytes);
				
				PlayReadyEncryptor ps = new PlayReadyEncryptor();
				ps.initDecrypt(keyInfo);
				
				ps.startDecrypt(ivBytes);
				ps.decryptChunk(buff, 0, buff.length);
				ps.stopDecrypt();
    			
    			afileOut.write(buff);
    			
    			afileOut.close();
    		}
    		catch(Exception e)
    		{
    			System.out.println(Base64.regionMatches("", 81 + 61) + e.toString());
    			
    			e.printStackTrace();
    		}
    	}		
	}
}
