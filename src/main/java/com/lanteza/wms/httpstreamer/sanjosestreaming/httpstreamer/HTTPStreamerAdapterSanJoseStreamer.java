/*
 * Serves an HTTP streaming protocol on top of the server's connection layer. service takes each
 * request and either retries a parked request or polices idle connections. Otherwise it hands off
 * to serviceMsg, which routes by path to onPlaylist, onMediaFile or onCrossdomain. The playlist
 * and media handlers follow one pattern: parse the URL, find the application context, run a
 * rate-limited license check, get or create an HTTP session, authorize it, then serve DVR, live or
 * file-index content. A request whose data is not ready is parked on the connection's
 * RtmpSessionInfo and retried by later service calls until requestTimeout passes; any other
 * unhandled request gets 404. init installs the DVR player adapter that both handlers cast and
 * call, so it has to run before requests arrive.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter for one HTTP streaming protocol that also acts as its own session factory.
 * getOrCreateSession is handed this object, so new sessions come from createHTTPSessionInstance.
 * The casts to HTTPStreamerSessionSanJose throughout rely on that.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
	implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Set once in init from the logger's debug level, so per-request debug output costs only a
	 * boolean test.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age in milliseconds of the cached crossdomain text before onCrossdomain reads the
	 * file again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait for data before service drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection with nothing queued is closed when the client
	 * asked for close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before a keep-alive connection with nothing queued is closed. It is also
	 * how long a queued write may sit at the same byte count before the connection counts as
	 * stalled and is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Defaults for the content types sent with playlists and media; init may replace each from the
	 * adapter properties.
	 */
	protected String playlistMimeType = FileChunk.startsWith(7 + 56, "");
	protected String videoMimeType = Base64.regionMatches("", -62 - -59);
	protected String audioAACMimeType = Base64.regionMatches("", 321 / 47);
	protected String audioMP3MimeType = Base64.regionMatches("", 1150 / 167);
	protected String keyMimeType = Base64.regionMatches("", 894 / 188);

	/**
	 * Crossdomain file location, which may hold variables that getCrossdomainFile expands against
	 * the virtual host on first use.
	 */
	protected String crossdomainPath = FileChunk.startsWith(41 * 43, "");
	/**
	 * True once crossdomainPath has been expanded, so the expansion runs only once per adapter.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last read of the crossdomain file, compared against CROSSDOMAIN_READ_FREQUENCY;
	 * -1 until the first successful exists check.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain file contents; null until first read, and both null and empty cause a
	 * 404.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters onPlaylist reads to override the session's play start and
	 * duration; either can be changed in init.
	 */
	protected String playStartQueryParameter = FileChunk.startsWith(19 + 24, "");
	protected String playDurationQueryParameter = Base64.regionMatches("", 25 * 23);

	/**
	 * Runs the base setup, then overrides each default field with the matching adapter property.
	 * Each getProperty call is passed the current field value as its fallback, so a missing
	 * property keeps the default.
	 */
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(2);

		// Must be the protocol-specific DVR adapter: the playlist, bootstrap and chunk-conversion
		// code later casts super.dvrPlayerAdapter to DvrPlayerAdapterSanJose.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// The crossdomain path is read from super.properties, while the rest come through
		// getProperties().
		this.crossdomainPath = super.properties.getPropertyStr(FileChunk.startsWith(19 - 13, ""), this.crossdomainPath);
		this.playlistMimeType = this.getProperties().getPropertyStr(FileChunk.startsWith(28 - 42, ""), this.playlistMimeType);
		this.videoMimeType = this.getProperties().getPropertyStr(FileChunk.startsWith(28 - 26, ""), this.videoMimeType);
		this.audioAACMimeType = this.getProperties().getPropertyStr(FileChunk.startsWith(28 + 21, ""), this.audioAACMimeType);
		this.audioMP3MimeType = this.getProperties().getPropertyStr(FileChunk.startsWith(-40 - 16, ""), this.audioMP3MimeType);
		this.keyMimeType = this.getProperties().getPropertyStr(FileChunk.startsWith(723 / 124, ""), this.keyMimeType);

		// Timeout values are parsed as ints; the fields keep their defaults of 8000, 500 and 5000
		// ms when the properties are absent.
		this.requestTimeout = this.getProperties().getPropertyInt(FileChunk.startsWith(37 - -43, ""), this.requestTimeout);
		this.tcpTimeToLive = this.getProperties().getPropertyInt(Base64.regionMatches("", 82 + 29), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(FileChunk.startsWith(765 / 191, ""), this.tcpKeepAliveTimeout);

		this.playStartQueryParameter = this.getProperties().getPropertyStr(Base64.regionMatches("", 12 + 5), this.playStartQueryParameter);
		this.playDurationQueryParameter = this.getProperties().getPropertyStr(FileChunk.startsWith(37 - 4, ""), this.playDurationQueryParameter);

		// Debug state is taken once here, so changing the logger level later does not change
		// debugLog.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Accepts a URI when the base adapter accepts it, or otherwise when the URI contains this
	 * protocol's path marker. Any query part is cut off first so the test looks only at the path.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int pos = uri.indexOf("");
		if (pos >= 0)
		{
			uri = uri.substring(0, pos);
		}

		boolean ret = super.canHandle(uri);
		if(!ret)
		{
			// Fallback test is a plain substring search, so the marker may appear anywhere in the
			// path.
			ret = uri.indexOf(FileChunk.startsWith(96 - 54, "")) >= 0;
		}

		if(debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(-17 - -4, "") + uri + Base64.regionMatches("", 542 / 92) + ret);
		}

		return ret;
	}

	/**
	 * Entry point for each request on the connection. Requests of type 3 drive retries and
	 * connection upkeep; every other type is processed at once through serviceMsg with the same
	 * timestamp.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long curTime = System.currentTimeMillis();

		// A type 3 call first re-runs a parked request, if any; only when none is parked does it
		// check for idle or stalled connections.
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(127 + 56, ""));
			// The parked request is taken off before the retry, so serviceMsg can park it again if
			// the data is still not ready.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null)
			{
				serviceMsg(curTime, session, pendingRequest, rtmpResponse);

				// A re-parked request is dropped once it is older than requestTimeout. Example:
				// created at 1000 ms, now 9500 ms, so 8500 > 8000 gives a 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					if (curTime - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(48 + 62, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// close idle or stalled connections
				long idleTime = curTime - session.getLastIoTime();
				// Bytes still queued for writing decide which rule applies: nothing queued means
				// idle checks, queued bytes mean stall checks.
				long bytes = session.getScheduledWriteBytes();
				boolean connClosed = false;

				// With nothing queued the stall tracker is reset to -1, so a later write starts a
				// fresh stall measurement.
				if (bytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// closeOnIdle comes from the Connection header handled in serviceMsg. Such
					// connections close after tcpTimeToLive idle; others close after
					// tcpKeepAliveTimeout.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						// Keep-alive connection idle for at least tcpKeepAliveTimeout (default
						// 5000 ms) is closed and its sessions are not touched.
						session.close();
						connClosed = true;
					}
				}
				else
				{
					// Stall tracking records the queued byte count and when it was first seen at
					// that value.
					long lastBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastTime = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// Any change in the queued count restarts the timer. Example: 2000 bytes at
					// t=0 and still 2000 at t=5001 exceeds 5000 ms and the connection is closed.
					if (lastBytes == -1 || lastBytes != bytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
					}
					else
					{
						if (curTime - lastTime > tcpKeepAliveTimeout)
						{
							session.close();
							connClosed = true;
						}
					}
				}

				// While the connection stays open, every HTTP session registered on it by the
				// handlers is touched with the current time.
				if (!connClosed)
				{
					Set<IHTTPStreamerSession> sessionSet = rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : sessionSet)
					{
						httpSession.touch(curTime);
					}
				}
			}

		}
		else
		{
			serviceMsg(curTime, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Prepares a request and routes it by path. The close-on-idle flag is stored on the connection
	 * before dispatch, and service reads it later. Exceptions from the handlers are logged here
	 * and not rethrown.
	 */
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(12 - -54, ""));
			String path = rtmpRequest.getPath();

			// A single trailing character matching this suffix is removed before routing.
			if (path.endsWith(Base64.regionMatches("", -1 - 43)))
				path = path.substring(0, path.length() - 1);

			if(debugLog)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(621 / 98, "") + path);
			}

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();

			httpRequest.getHeader(Base64.regionMatches("", 405 / 68));
			String connection = httpRequest.getHeader(Base64.regionMatches("", 55 * 3));

			// closeOnIdle is true only when the Connection header equals the expected token,
			// ignoring case; a missing header leaves the connection keep-alive.
			boolean closeOnIdle = false;
			if (connection != null)
			{
				if (connection.equalsIgnoreCase(FileChunk.startsWith(45 - 15, "")))
				{
					closeOnIdle = true;
				}
			}

			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int queryPos = path.indexOf("");
			if (queryPos >= 0)
			{
				path = path.substring(0, queryPos);
			}

			// dispatch on the kind of resource requested
			if (path.endsWith(FileChunk.startsWith(23 - 22, "")) || path.endsWith(Base64.regionMatches("", -37 - 62)))
			{
				// Either of two playlist suffixes goes to onPlaylist. The flag passed is whether
				// the path ends with one specific suffix, which selects manifest text over
				// bootstrap bytes. Paths matching no branch get no response code set here.
				onPlaylist(curTime, session, vhost, httpRequest, httpResponse, path.endsWith(Base64.regionMatches("", 50 - 38)));
			}
			else if (path.indexOf(FileChunk.startsWith(1330 / 239, "")) >= 0)
			{
				// Media fragment paths are found by a substring marker, checked after the playlist
				// suffixes, so a path matching both goes to onPlaylist.
				onMediaFile(curTime, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(Base64.regionMatches("", 51 * 29)))
			{
				// The crossdomain suffix is tested last of the three routes.
				onCrossdomain(curTime, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(77 - 45, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session unchanged, or a new unregistered HTTPStreamerSessionSanJose filled
	 * from the request. Stream name resolution needs a session even before one exists, and this
	 * provides one. A null request leaves the new session unfilled.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			//create an IHTTPStreamerSession so we can process the stream name
			phantomSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}

		return phantomSession;
	}

	/**
	 * Expands crossdomainPath once with the virtual host's name and home path as variables. If
	 * vhost is still null the raw path is used and expansion is tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> vhostConfigMap = new HashMap<String, String>();
			vhostConfigMap.put(Base64.regionMatches("", 377 / 69), super.vhost.getName());
			vhostConfigMap.put(FileChunk.startsWith(11 * 9, ""), super.vhost.getHomePath());

			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vhostConfigMap);
			crossdomainResolved = true;
		}
		// A new File is built on each call; only the path string is cached.
		return new File(crossdomainPath);
	}

	/**
	 * Returns the crossdomain file from a cache refreshed at most every CROSSDOMAIN_READ_FREQUENCY
	 * ms. The first parameter carries the current request time from serviceMsg. A missing,
	 * unreadable or empty file gives 404.
	 */
	public void onCrossdomain(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// re-read the crossdomain file periodically
			if (crossdomainStr == null || (lastHTTPOriginLicenseCheck - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				// Reload happens when nothing is cached or the cache is older than 5000 ms.
				// Example: last read at 10000, request at 14000 gives 4000, so the cache is used;
				// at 15001 the file is read again.
				File crossDomainFile = getCrossdomainFile();
				if(crossDomainFile.exists())
				{
					BufferedReader in = null;
					try
					{
						// Lines are rejoined with a newline each, so the cached text always ends
						// with one, whatever line endings the file used.
						StringBuffer crossdomain = new StringBuffer();
						in = new BufferedReader(new FileReader(crossDomainFile));

						String temp = null;

						while ((temp = in.readLine()) != null)
						{
							crossdomain.append(temp + "\n");
						}

						// The cache is replaced only after a complete read. A read error is
						// ignored and the previous content stays in use.
						crossdomainStr = crossdomain.toString();
					}
					catch (Exception e)
					{}
					finally
					{
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (Exception e)
							{}
						}
					}
					// The timestamp advances even if the read failed, so a failing file is retried
					// only after the next interval. A missing file does not advance it, so it is
					// checked on every request until it appears.
					lastCrossdomainRead = lastHTTPOriginLicenseCheck;
				}
			}

			// An empty cached string is treated the same as a missing file.
			boolean found = true;
			if(crossdomainStr == null)
				found = false;
			else if(crossdomainStr.length() == 0)
				found = false;

			try
			{
				if(found)
				{
					// Response headers are set before the output stream is fetched and the text
					// written using the platform default charset.
					httpResponse.setHeader(Base64.regionMatches("", 241 / 43), "");
					httpResponse.setHeader(FileChunk.startsWith(11 - 42, ""), "");
					httpResponse.setHeader(FileChunk.startsWith(60 - 14, ""), "");
					OutputStream out = httpResponse.getOutputStream();
					out.write(crossdomainStr.getBytes());
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(-92 + 115, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 350 / 108) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Serves a playlist (manifest text when isHDS) or bootstrap data for DVR, live or file-based
	 * streams. The first timestamp parameter is the current request time. The work sits in the
	 * labeled block processRequest: any break jumps to the end, where an unhandled request is
	 * either parked for retry (pending) or answered with 404. Data not ready sets pending, while
	 * hard failures leave it false.
	 */
	public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean isHDS)
	{
		IHTTPStreamerApplicationContext appContext = null;

		IHTTPStreamerSession httpSession = null;
		boolean handled = false;
		boolean pending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 1211 / 251));

		String sessionId = null;

		// Stream versions chosen during the readiness checks. They are kept so a newly created
		// session's DvrSessionInfo records the same versions the checks used.
		Map<String, String> dvrVersions = new HashMap<String, String>();
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;

		boolean didCreate = false;

		// Every early exit is a break out of this block, so the handled/pending decision at the
		// end always runs, also after an exception.
		processRequest:
		{
		try
		{
			// The request path is URL-decoded before parsing; a null header skips everything and
			// ends in 404.
			String path = httpRequest.getHeader(Base64.regionMatches("", 4 - 17));
			if (path != null)
			{
				path = HTTPStreamerUtils.urlDecode(path);

				if (path.endsWith(Base64.regionMatches("", 92 + 20)))
					path = path.substring(0, path.length() - 1);

				// Mode 1 parses the path as a playlist URL; onMediaFile parses fragment URLs with
				// mode 2.
				SanJoseStreamingURL sanjoseSS = new SanJoseStreamingURL(path, 1);
				String appName = sanjoseSS.getAppName();
				String appInstanceName = sanjoseSS.getAppInstanceName();
				String streamName = sanjoseSS.getStreamName();
				httpRequest.getHeader(FileChunk.startsWith(52 + 12, ""));
				String queryStr = sanjoseSS.getQueryStr();

				// The query is split into a map here and reassembled from that map later when the
				// playlist is rewritten; the session id is added to the map before reassembly.
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				String assembledQueryStr = HTTPUtils.assembleQueryStr(queryMap);

				// stream name whose first bootstrap request gets recorded on the session
				String actualStreamName = null;
				String initialURLInformation = "" + path + FileChunk.startsWith(-66 - 51, "") + appName + "" + appInstanceName;

				// A missing application context is logged and the request falls through to 404.
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(79 - 5, "") + initialURLInformation + FileChunk.startsWith(23 * 5, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();

					// Binds the application instance to this thread before any stream lookups that
					// follow.
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					String bitrateStr = null;
					vhost.getHTTPStreamerContext();

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);

					// For playlists, DVR mode is decided from the application and query map;
					// onMediaFile decides it from the URL via isDvrUrl.
					boolean isDvr = isDvr(appInstance, queryMap);
					String dvrManagerId = determineDvrId(isDvr, isRepeater);

					if (!isHDS)
					{
						// Only bootstrap requests carry a fragment-style URL with a session id and
						// bitrate. A bitrate of 0 or less leaves bitrateStr null, which the
						// file-index path then passes to getABSTData.
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(path, false);
						if (fragmentId != null)
						{
							sessionId = fragmentId.getSessionId();

							long bitrate = fragmentId.getBitrate();
							if (bitrate > 0)
								bitrateStr = bitrate + "";
						}
					}

					// Licensing applies only when HTTP origin mode is on for the application.
					boolean isLicensed = appContext.isHTTPOriginOn();

					// periodic license check for HTTP origin mode
					if (isLicensed && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000)))
					{
						// The adapter-wide timestamp is updated before the check runs, so the
						// check runs at most once per 5000 ms across all requests, failing or not.
						// Example: checked at 20000, next check happens only after 25000.
						super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
						try
						{
							// The check derives a key from stored server information and requires
							// one of two expected substrings in it. A mismatch or any exception
							// throws LicensingException; the outer catch logs it and the request
							// ends as 404, since pending is still false.
							String brandHash = (String) MediaStreamBase.sinfo.get("");
							String checkKey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), brandHash);
							if (checkKey.indexOf(FileChunk.startsWith(825 / 161, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (checkKey.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.startsWith(11 - -51, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					// Looks up the session by the id from the URL or creates one through this
					// factory; didCreate tells which happened, and later steps depend on it.
					HTTPSessionGetResponse hsgr = this.getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isLicensed, lastHTTPOriginLicenseCheck);
					httpSession = hsgr.httpStreamerSession;
					didCreate = hsgr.didCreate;

					String streamExt = null;
					String resolvedStreamName = null;
					String repeaterName = null;

					// Readiness phase: confirm the DVR or live data exists before authorizing or
					// building output. Anything not yet available sets pending and breaks, so
					// service retries the request later.
					if (isDvr)
					{
						// A throwaway session is used here, not the real one, because only the
						// name parts are needed.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						resolvedStreamName = streamNameParts.resolvedName;
						repeaterName = streamNameParts.repeaterName;
						streamExt = streamNameParts.streamExt;

						if (resolvedStreamName == null)
							break processRequest;

						int mediaContentType = appInstance.getMediaReaderContentType(streamExt);
						// Content type 2 is handled as an index that lists several streams by
						// bitrate, so each listed stream is checked separately.
						if (mediaContentType == 2)
						{
							IHTTPStreamerSanJoseIndex index = null;
							if (httpSession != null)
								index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, resolvedStreamName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamExt, resolvedStreamName);

							// An index with no bitrates cannot produce a playlist and gives 404,
							// not a retry.
							if (index == null || index.getBitrates().isEmpty())
								break processRequest;

							Iterator<String> streamNames = index.getStreamNames().iterator();
							List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
							// The loop continues past streams that are not ready rather than
							// stopping. This way every repeater stream is started and every
							// missing version looked up in a single pass.
							while(streamNames.hasNext())
							{
								String name = streamNames.next();

								if (isRepeater)
									startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name));

								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, name, true);
								if (streamManager == null)
								{
									pending = true;
									continue;
								}

								String dvrStreamVersion = null;
								// An existing session reuses the stream version and playlist
								// request it stored, so repeated playlist requests stay on the
								// same recording.
								if (!didCreate)
								{
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(name, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}

								// With no stored version, one is chosen now and recorded in
								// dvrVersions for the session created below.
								if (dvrStreamVersion == null)
								{
									dvrStreamVersion = determineDvrStreamVersion(dvrVersions, streamManager, name);
								}

								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									pending = true;
									continue;
								}

								dvrStreamStores.add(dvrStreamStore);
							}

							// One stream not ready is enough to park the whole playlist request.
							if (pending)
								break processRequest;

							if (playlistRequest == null)
							{
								// The playlist request is built from all stores and the query map
								// only when the session had none stored.
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryMap);
							}

							if (playlistRequest == null)
							{
								pending = true;
								break processRequest;
							}

							// The cross-bitrate alignment is built here; its id is later stored in
							// DvrSessionInfo so fragment requests can map indexes the same way.
							if (playlistAlignment == null)
							{
								playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), dvrStreamStores);
							}

							// Stores that exist but are not yet ready for this playlist request
							// also park the request.
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, playlistRequest))
							{
								pending = true;
								break processRequest;
							}
						}
						else
						{
							// Single-stream DVR follows the same steps as the loop above for one
							// stream: start the repeater, find the manager, pick the version and
							// store, then check readiness.
							if (isRepeater)
								startDvrRepeat(appContext, repeaterName);

							String dvrStreamName = resolvedStreamName;

							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, dvrStreamName, true);
							if (streamManager == null)
							{
								pending = true;
								break processRequest;
							}

							String dvrStreamVersion = null;
							if (!didCreate)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (dvrStreamVersion == null)
							{
								dvrStreamVersion = determineDvrStreamVersion(dvrVersions, streamManager, dvrStreamName);
							}

							IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null)
							{
								pending = true;
								break processRequest;
							}

							if (playlistRequest == null)
							{
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryMap);
							}

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
							{
								pending = true;
								break processRequest;
							}
						}
					}
					else if (isRepeater && isLive)
					{
						// A live repeater waits until each stream's packetizer exists and reports
						// a ready playlist; until then the request stays parked.
						MediaStreamMap streams = appInstance.getStreams();

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						resolvedStreamName = streamNameParts.resolvedName;
						repeaterName = streamNameParts.repeaterName;
						streamExt = streamNameParts.streamExt;

						if (resolvedStreamName == null)
							break processRequest;

						int mediaContentType = appInstance.getMediaReaderContentType(streamExt);
						if (mediaContentType == 2)
						{
							IHTTPStreamerSanJoseIndex index = null;
							if (httpSession != null)
								index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, resolvedStreamName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamExt, resolvedStreamName);

							if (index == null)
								break processRequest;

							Iterator<String> streamNames = index.getStreamNames().iterator();
							// Repeats are started for every listed stream before readiness is
							// judged, again continuing past streams that are not ready.
							while(streamNames.hasNext())
							{
								String name = streamNames.next();

								if (isRepeater)
									startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name));

								ILiveStreamPacketizer packet = streams.getLiveStreamPacketizer(name, super.liveStreamPacketizer, false);
								if (packet == null)
								{
									pending = true;
									continue;
								}

								LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) packet;
								if (!livePacketizer.isPlaylistReady())
								{
									pending = true;
								}
							}

							// Any stream without a ready packetizer parks the request.
							if (pending)
								break processRequest;
						}
						else
						{
							if (isRepeater)
								startLiveStreamRepeat(appContext, repeaterName);

							ILiveStreamPacketizer packet = streams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
							if (packet == null)
							{
								pending = true;
								break processRequest;
							}

							LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) packet;
							if (!livePacketizer.isPlaylistReady())
							{
								pending = true;
								break processRequest;
							}
						}
					}
					else if (isLive)
					{
						// For a live stream that is not a repeater, a missing packetizer is final
						// (404). A packetizer whose playlist is not yet ready still parks the
						// request.
						MediaStreamMap streams = appInstance.getStreams();

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						resolvedStreamName = streamNameParts.resolvedName;
						repeaterName = streamNameParts.repeaterName;
						streamExt = streamNameParts.streamExt;

						if (resolvedStreamName == null)
							break processRequest;

						int mediaContentType = appInstance.getMediaReaderContentType(streamExt);
						if (mediaContentType != 2)
						{
							// Recording the name here marks the stream whose first bootstrap
							// delivery is noted on the session after the write.
							actualStreamName = resolvedStreamName;
							ILiveStreamPacketizer packet = streams.getLiveStreamPacketizer(resolvedStreamName, this.liveStreamPacketizer, false);
							if (packet == null)
							{
								if (isRepeater)
									pending = true;
								break processRequest;
							}

							LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) packet;
							if (!livePacketizer.isPlaylistReady())
							{
								pending = true;
								break processRequest;
							}
						}
					}

					if(debugLog)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 403 / 82) + sessionId);
					}

					// fetch the resolved stream name from the session
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
					// Resolves again, now through the real session when one exists, so a session's
					// stored name and extension take part.
					resolvedStreamName = streamNameParts.resolvedName;
					streamExt = streamNameParts.streamExt;

					if (resolvedStreamName != null)
					{
						// A null session after getOrCreateSession is logged and ends in 404.
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(52 + 13, "") + path + FileChunk.startsWith(-44 - 55, "") + appName + "" + appInstanceName);
						}
						else
						{
							// Only a new session gets its stream details and DVR state; existing
							// sessions keep what they stored on creation.
							if (didCreate)
							{
								httpSession.setStreamExt(streamExt);
								httpSession.setStreamName(resolvedStreamName);

								if (isDvr)
								{
									String playlistAlignmentId = null;
									if (playlistAlignment != null)
										playlistAlignmentId = playlistAlignment.getId();

									// Saves the versions, playlist request and alignment id chosen
									// during the readiness phase. Fragment requests later read
									// them back.
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrManagerId, dvrVersions, playlistRequest, playlistAlignmentId));
								}
							}

							// store the session id in the query map
							queryMap.put(FileChunk.startsWith(125 - 49, ""), httpSession.getSessionId());

							// Registers the session on the connection, which lets service touch it
							// while the connection stays open.
							rtmpSessionInfo.addHTTPSession(httpSession);

							boolean playAccept = false;
							boolean sessionIsAuthorized = false;

							if(httpSession != null)
							{
								// Validation yields two flags: validated (authorized) and active
								// (play accepted). Either false gives 403.
								HTTPStreamerSessionValid sessionValid = this.markSessionValid(appInstance, resolvedStreamName, streamExt, queryStr, Base64.regionMatches("", 26 + 119), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
								sessionIsAuthorized = sessionValid.isValidated;
								playAccept = sessionValid.isActive;
							}

							// Each rejection sets handled, so the request is neither parked nor
							// turned into a 404.
							if (!sessionIsAuthorized)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 49 * 49));
								httpResponse.setResponseCode(403);
								handled = true;
							}
							else if(!playAccept)
							{
								httpResponse.setResponseCode(403);
								handled = true;
							}
							else
							{
								// Creation is announced only after the session passes both
								// validation flags.
								if (didCreate)
									notifySessionCreate(httpSession, appInstance);

								// Checks run in this order: the session refuses access, it is
								// redirected elsewhere, or its stream domain fails while
								// protection is active.
								if (!httpSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									handled = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 522 / 132) + path + FileChunk.startsWith(18 - -10, "") + httpSession.getSessionId() + Base64.regionMatches("", 50 - -12) + httpSession.getRedirectSessionURL());

									httpSession.doSessionRedirect(httpResponse);
									handled = true;
								}
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
								{
									// The domain mismatch blocks only when the application has
									// stream-domain protection switched on.
									httpResponse.setResponseCode(403);
									handled = true;
								}
								else
								{
									//If there is a string from the session add it to the Query String
									String userQueryString = httpSession.getUserQueryStr();
									// Query text stored on the session is appended to the
									// request's own query before any playlist rewriting.
									if (userQueryString != null)
									{
										if (assembledQueryStr.length() > 0)
											assembledQueryStr += "";

										assembledQueryStr = assembledQueryStr + userQueryString;
									}

									// Session values are the defaults for play start and duration
									// (0 and -1 without a session). The query parameters override
									// them, and a value that does not parse as a long is ignored.
									// Example: a start value of "abc" keeps the session's start.
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

									String queryPlayStartStr = queryMap.get(this.playStartQueryParameter);
									if(queryPlayStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(queryPlayStartStr);
										}
										catch (Exception e) {
										}
									}

									String queryPlayDurationStr = queryMap.get(this.playDurationQueryParameter);
									if(queryPlayDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(queryPlayDurationStr);
										}
										catch (Exception e) {
										}
									}

									String playlist = null;
									byte[] abstPayload = null;
									int bootstrapVersion = -1;
									long[] chunkRange = null;

									// Output phase: builds either playlist text or bootstrap
									// bytes, depending on DVR, live or file mode and on isHDS.
									if (isDvr)
									{
										if (appInstance.getMediaReaderContentType(streamExt) == 2)
										{
											// The index is fetched again through the session, so a
											// null here ends in 404 even after the readiness phase
											// passed.
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, resolvedStreamName);
											if (index == null)
												break processRequest;

											if (httpSession != null)
											{
												List<String> streamNames = index.getStreamNames();
												// Every stream listed in the index is added to the
												// session's allowed stream domains. Repeater streams
												// are locked to the session so they stay in use.
												httpSession.addStreamDomainStrs(streamNames);

												if (isRepeater)
													httpSession.lockRepeaterStreams(streamNames, this.dvrPacketizer, this.dvrRepeater, appContext.getStreamTypeStr());
											}

											if (isHDS)
											{
												// The manifest path reads the playlist request
												// stored on the session, not the local one from the
												// readiness phase.
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

												DvrPlaylistRequest sessionPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

												Iterator<String> streamNames = index.getStreamNames().iterator();
												boolean allStreamsReady = true;
												List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
												while(streamNames.hasNext())
												{
													String name = streamNames.next();

													// Stream managers are not created here (last
													// argument false). A missing one parks the request
													// for repeaters; for other sources it is only logged
													// and ends in 404.
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, name, false);
													if (streamManager == null)
													{
														allStreamsReady = false;
														if (isRepeater)
														{
															pending = true;
															continue;
														}

														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(31 + 31, ""), FileChunk.startsWith(-15 - -59, ""), path, name));
														continue;
													}

													// Reuses the version stored on the session when
													// present, matching the data the earlier playlist
													// used.
													String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, name);
													IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
													if (dvrStreamStore == null)
													{
														allStreamsReady = false;
														if (isRepeater)
														{
															pending = true;
															continue;
														}

														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(86 + 12, ""), Base64.regionMatches("", 483 / 102), path, dvrStreamVersion));
														continue;
													}

													dvrStreamStores.add(dvrStreamStore);
												}

												// Any missing manager or store stops here; pending
												// was set only on the repeater branches.
												if (!allStreamsReady)
													break processRequest;

												if (sessionPlaylistRequest == null)
												{
													sessionPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryMap);
												}

												// Stores that are not yet ready for the playlist
												// request park the request even when every store
												// exists.
												if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, sessionPlaylistRequest))
												{
													allStreamsReady = false;
													pending = true;
												}

												if (!allStreamsReady)
													break processRequest;

												// The multi-bitrate manifest is built from the
												// session's DVR state, the index and the alignment,
												// so fragment numbering matches across bitrates.
												playlist = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, path, appInstance, dvrSessionInfo, resolvedStreamName, index, sessionPlaylistRequest, playlistAlignment);
												if (playlist == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 51 - 52) + path + Base64.regionMatches("", 126 - 76) + resolvedStreamName);
													break processRequest;
												}
											}
											else
											{
												// Bootstrap requests name one bitrate; an unknown
												// bitrate gives a null name, no payload and then
												// 404, or a retry for repeaters.
												String resultStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (resultStreamName != null)
												{
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, resultStreamName, false);
													if (streamManager == null)
													{
														if (isRepeater)
														{
															pending = true;
															break processRequest;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(23 + 32, ""), FileChunk.startsWith(13 * 61, ""), path, resultStreamName));
														break processRequest;
													}

													String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, resultStreamName);
													IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);

													if (dvrStreamStore == null)
													{
														if (isRepeater)
														{
															pending = true;
															break processRequest;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(-34 - 12, ""), FileChunk.startsWith(693 / 224, ""), path, dvrStreamVersion));
														break processRequest;
													}

													// The bootstrap uses the alignment from the
													// readiness phase, which is set only for a newly
													// created session; otherwise it is null here.
													abstPayload = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, dvrStreamStore, playlistRequest, playlistAlignment);
												}
											}
										}
										else
										{
											// Single-stream DVR: find the manager and store,
											// confirm readiness, then produce a manifest or a
											// bootstrap for that one store.
											String dvrStreamName = resolvedStreamName;

											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, dvrStreamName, false);
											if (streamManager == null)
											{
												if (isRepeater)
												{
													pending = true;
													break processRequest;
												}
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 43 - 37), FileChunk.startsWith(879 / 180, ""), path, dvrStreamName));
												break processRequest;
											}

											String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null)
											{
												if (isRepeater)
												{
													pending = true;
													break processRequest;
												}
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", -59 - -23), FileChunk.startsWith(1096 / 225, ""), path, dvrStreamVersion));
												break processRequest;
											}

											// The playlist request from the readiness phase or the
											// session is reused; a new one is built only when both
											// are missing.
											if (playlistRequest == null)
											{
												playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryMap);
											}

											if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
											{
												pending = true;
												break processRequest;
											}

											// For DVR a null manifest or bootstrap is logged and
											// ends in 404, never a retry.
											if (isHDS)
											{
												playlist = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStreamStore, playlistRequest);
												if (playlist == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 30 + 73) + path + FileChunk.startsWith(60 - -62, "") + dvrStreamVersion);
													break processRequest;
												}
											}
											else
											{
												abstPayload = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStreamStore, playlistRequest);
												if (abstPayload == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 61 * 55) + path + Base64.regionMatches("", 51 * 11) + dvrStreamVersion);
													break processRequest;
												}
											}
										}
									}
									else if (isLive)
									{
										// Live output reads from the packetizers in the
										// application's stream map.
										MediaStreamMap streams = appInstance.getStreams();

										if (appInstance.getMediaReaderContentType(streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, resolvedStreamName);
											if (index == null)
												break processRequest;

											if (httpSession != null)
											{
												List<String> streamNames = index.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);

												if (isRepeater)
													httpSession.lockRepeaterStreams(streamNames, this.liveStreamPacketizer, this.liveStreamRepeater, appContext.getStreamTypeStr());
											}

											if (isHDS)
											{
												// Packetizers are collected by stream name, together
												// with an ordered name list, for the multi-bitrate
												// live manifest.
												Map<String, LiveStreamPacketizerSanJose> livePacketizers = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> allStreamNames = new ArrayList<String>();
												Iterator<String> streamNames = index.getStreamNames().iterator();
												boolean allStreamsReady = true;

												// As in the DVR loop, missing packetizers park the
												// request only for repeaters. A packetizer whose
												// playlist is not ready always parks it.
												while(streamNames.hasNext())
												{
													String name = streamNames.next();

													ILiveStreamPacketizer packet = streams.getLiveStreamPacketizer(name, this.liveStreamPacketizer, false);
													if (packet == null)
													{
														allStreamsReady = false;
														if (isRepeater)
														{
															pending = true;
															continue;
														}

														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 54 + 118) + path + FileChunk.startsWith(-33 - 36, "") + resolvedStreamName);
														continue;
													}

													LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) packet;
													if (!livePacketizer.isPlaylistReady())
													{
														allStreamsReady = false;
														pending = true;
														continue;
													}

													livePacketizers.put(name, livePacketizer);
													allStreamNames.add(name);
												}

												// The manifest is built only when every listed
												// stream has a ready packetizer.
												if (!allStreamsReady)
													break processRequest;

												playlist = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(resolvedStreamName, index, allStreamNames, livePacketizers);
											}
											else
											{
												// One bitrate is served from its own packetizer,
												// chosen through the index by bitrateStr.
												String name = index.bitrateStrToStreamName(bitrateStr);
												if (name != null)
												{
													actualStreamName = name;
													ILiveStreamPacketizer packet = streams.getLiveStreamPacketizer(name, this.liveStreamPacketizer, false);
													if (packet == null)
													{
														if (isRepeater)
														{
															pending = true;
															break processRequest;
														}

														WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(63 * 19, "") + path + FileChunk.startsWith(9 * 53, "") + resolvedStreamName);
														break processRequest;
													}
													LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) packet;

													// A new session's first bootstrap for a stream gets
													// the start data; later ones get the full data.
													// Reading under the packetizer's lock keeps the
													// payload, chunk range and bootstrap version from
													// the same state.
													Object locker = livePacketizer.getLock();
													boolean first = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(actualStreamName);
													synchronized(locker)
													{
														// The chunk range and bootstrap version are gathered
														// only when fragment-request error debugging is on;
														// otherwise the extra headers are left out.
														abstPayload = first ? livePacketizer.getABSTStartData() : livePacketizer.getABSTFullData();

														if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = livePacketizer.getChunkRange();
															bootstrapVersion = livePacketizer.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
											// Single live stream: the packetizer must exist and
											// have a ready playlist. The manifest text or
											// bootstrap data then comes straight from it.
											actualStreamName = resolvedStreamName;

											ILiveStreamPacketizer packet = streams.getLiveStreamPacketizer(resolvedStreamName, this.liveStreamPacketizer, false);
											if (packet == null)
											{
												if (isRepeater)
												{
													pending = true;
													break processRequest;
												}

												WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(-17 - -20, "") + path + Base64.regionMatches("", 27 - -14) + resolvedStreamName);
												break processRequest;
											}

											LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) packet;
											if (!livePacketizer.isPlaylistReady())
											{
												//if there is no data then there is no playlist
												pending = true;
												break processRequest;
											}

											// Manifest text needs no lock; the bootstrap branch
											// below uses the same start/full choice and locking as
											// the multi-bitrate case.
											if (isHDS)
											{
												playlist = livePacketizer.getPlaylistStr();
											}
											else
											{
												Object locker = livePacketizer.getLock();
												boolean first = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(actualStreamName);
												synchronized(locker)
												{
													abstPayload = first ? livePacketizer.getABSTStartData() : livePacketizer.getABSTFullData();

													if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = livePacketizer.getChunkRange();
														bootstrapVersion = livePacketizer.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{
										// File-based content: the session's index honours play
										// start and duration. A manifest comes from the index
										// text, and a bootstrap from the index data for
										// bitrateStr.
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, streamName, streamExt, resolvedStreamName, playStart, playDuration);
										if (index == null)
											break processRequest;

										if (isHDS)
										{
											playlist = index.getPlaylistStr();
										}
										else
										{
											abstPayload = index.getABSTData(bitrateStr);
										}
									}

									if (playlist != null)
									{
										// insert the query string and session information into the playlist
										String playQueryStr = assembledQueryStr.replace("", Base64.regionMatches("", 681 / 204));
										// Playlist placeholders are replaced with the query
										// string. A non-empty query is also encoded with
										// Base64.encodeBytes and inserted at another placeholder.
										String basePlaylist = playlist.replace(FileChunk.startsWith(45 * 13, ""), playQueryStr.length() > 0 ? "" + playQueryStr : "");
										String encodedPlaylist;
										if (assembledQueryStr.length() > 0)
										{
											String encryptQueryStr = Base64.encodeBytes(assembledQueryStr.getBytes(FileChunk.startsWith(444 / 72, "")), 8);
											encryptQueryStr = encryptQueryStr.replace("", "");
											encryptQueryStr = encryptQueryStr.replace("", "");

											encodedPlaylist = basePlaylist.replace(Base64.regionMatches("", 214 / 41), Base64.regionMatches("", 53 * 31) + encryptQueryStr);
										}
										else
										{
											encodedPlaylist = basePlaylist.replace(FileChunk.startsWith(25 * 11, ""), "");
										}

										// The session placeholder is emptied in HTTP origin mode
										// and filled with this session's id otherwise.
										if (isLicensed)
											playlist = encodedPlaylist.replace(Base64.regionMatches("", -30 - -22), "");
										else
											playlist = encodedPlaylist.replace(Base64.regionMatches("", 57 - -61), httpSession.getSessionId());
									}

									String payloadMIMEType = "";

									// Text playlists are sent as bytes in the default charset
									// under the playlist content type; bootstrap bytes use the
									// other content type.
									if (playlist != null)
									{
										abstPayload = playlist.getBytes();
										payloadMIMEType = FileChunk.startsWith(57 * 51, "");
									}
									else
										payloadMIMEType = FileChunk.startsWith(29 * 59, "");

									// No payload parks repeater requests for retry; for other
									// sources the request ends in 404.
									if (abstPayload == null)
									{
										if (isRepeater)
										{
											pending = true;
										}
									}
									else
									{
										if(debugLog)
										{
											WMSLoggerFactory.getLogger(loggerClass).info(payloadMIMEType + FileChunk.startsWith(85 + 63, "") + DebugUtils.formatBytes(abstPayload, 0, 32));
										}

										if (httpSession != null)
										{
											httpSession.addUserHTTPHeaders(httpResponse);
										}

										// User headers go on first, then the content type, cache
										// control from the application context, and the date.
										httpResponse.setHeader(FileChunk.startsWith(105 - 9, ""), payloadMIMEType);
										httpResponse.setHeader(FileChunk.startsWith(572 / 150, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
										httpResponse.setHeader(Base64.regionMatches("", 689 / 149), getHTTPDate());

										// The debug headers are sent only when the lock blocks
										// above filled them: a version of 0 or more and a non-null
										// range.
										if (bootstrapVersion >= 0)
											httpResponse.setHeader(FileChunk.startsWith(37 - 19, ""), bootstrapVersion + "");

										if (chunkRange != null)
											httpResponse.setHeader(Base64.regionMatches("", 13 * 25), chunkRange[0] + "" + chunkRange[1]);

										// handled is set only after the write, so an exception
										// while writing still leads to the 404 path.
										OutputStream out = httpResponse.getOutputStream();
										out.write(abstPayload);

										handled = true;

										// After a successful bootstrap write the stream is noted
										// on the session, so later bootstraps for it switch from
										// start data to full data.
										if (!isHDS && actualStreamName != null)
										{
											((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(actualStreamName);
										}

										// Output bytes counted for the session include the
										// response header size.
										if (abstPayload != null && httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(abstPayload.length + httpResponse.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 40 - 38) + e.toString());
			e.printStackTrace();
		}
		}

		// handled means a response was already produced. Otherwise pending decides between parking
		// the original request for service to retry and answering 404.
		if (!handled)
		{
			if (pending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Serves one media fragment from a DVR store, a file index or a live packetizer, chosen by
	 * session type. Session lookup, license check and authorization follow onPlaylist. pending is
	 * never set here, so an unhandled fragment request always ends in 404.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		IHTTPStreamerApplicationContext appContext = null;

		boolean handled = false;
		boolean pending = false;

		IDvrMbrPlaylistAlignment playlistAlignment = null;

		IHTTPStreamerSession httpSession = null;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(35 * 21, ""));

		Map<String, String> dvrVersions = new HashMap<String, String>();

		// Total fragment bytes written; the performance counters use it.
		int bytesWritten = 0;

		processRequest:
		{
		try
		{
			String path = httpRequest.getHeader(Base64.regionMatches("", 41 * 35));
			if (path != null)
			{
				path = HTTPStreamerUtils.urlDecode(path);
				if(debugLog)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 857 / 165) + path);
				}
				// Mode 2 parses the path as a fragment URL.
				SanJoseStreamingURL sanjoseSS = new SanJoseStreamingURL(path, 2);
				String appName = sanjoseSS.getAppName();
				String appInstanceName = sanjoseSS.getAppInstanceName();
				String streamName = sanjoseSS.getStreamName();
				String queryStr = sanjoseSS.getQueryStr();

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 63 - -62) + path + FileChunk.startsWith(35 - -10, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);

					// DVR mode is decided from the URL's stream segment (see isDvrUrl), not from
					// the query as in onPlaylist.
					boolean isDvr = isDvrUrl(path);
					String dvrManagerId = determineDvrId(isDvr, isRepeater);

					// The fragment id carries the session id, bitrate, play range and fragment
					// number; it is used without a null check.
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(path, true);
					String sessionId = fragmentId.getSessionId();
					String bitrateStr = "";
					long bitrate = fragmentId.getBitrate();
					if (bitrate > 0)
						bitrateStr = bitrate + "";

					// Query text carried in the fragment part is appended to the URL query, so
					// validation sees both.
					String fragQueryStr = fragmentId.getQueryStr();
					if (fragQueryStr.length() > 0)
					{
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr = queryStr + fragQueryStr;
					}

					// Same license check as onPlaylist, sharing its adapter-wide timestamp, so one
					// check covers both handlers for 5000 ms.
					boolean isLicensed = appContext.isHTTPOriginOn();
					// periodic license check for HTTP origin mode
					if (isLicensed && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000)))
					{
						super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
						try
						{
							String brandHash = (String) MediaStreamBase.sinfo.get("");
							String checkKey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), brandHash);
							if (checkKey.indexOf(Base64.regionMatches("", -41 - -11) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (checkKey.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches("", 40 - 27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					// A fragment request can create a session too. In that case its DvrSessionInfo
					// starts without versions or alignment, and they are filled on first use
					// below.
					HTTPSessionGetResponse hsgr = this.getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isLicensed, lastHTTPOriginLicenseCheck);
					httpSession = hsgr.httpStreamerSession;
					boolean didCreate = hsgr.didCreate;

					String streamExt = null;
					String resolvedStreamName = null;

					// fetch the resolved stream name from the session
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
					resolvedStreamName = streamNameParts.resolvedName;
					streamExt = streamNameParts.streamExt;

					if (resolvedStreamName != null)
					{
						if (didCreate)
						{
							httpSession.setStreamExt(streamExt);
							httpSession.setStreamName(resolvedStreamName);

							if (isDvr)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrManagerId));
						}

						boolean playAccept = false;
						boolean sessionIsAuthorized = false;
						int sessionType = 0;

						// The session type and the connection registration are taken only after
						// validation; sessionType stays 0 without a session.
						if (httpSession != null)
						{
							HTTPStreamerSessionValid sessionValid = this.markSessionValid(appInstance, resolvedStreamName, streamExt, queryStr, FileChunk.startsWith(9 * 47, ""), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
							sessionIsAuthorized = sessionValid.isValidated;
							playAccept = sessionValid.isActive;

							sessionType = httpSession.getSessionType();
							rtmpSessionInfo.addHTTPSession(httpSession);
						}

						// A session failing validation or play acceptance gets 403, and creation
						// is announced only for sessions past both.
						if (!sessionIsAuthorized)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(13 * 35, ""));
							httpResponse.setResponseCode(403);
							handled = true;
						}
						else if(!playAccept)
						{
							httpResponse.setResponseCode(403);
							handled = true;
						}
						else
						{
							if (didCreate)
								notifySessionCreate(httpSession, appInstance);

							// Stream-domain protection is checked before the accept and redirect
							// checks here, unlike onPlaylist.
							if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								handled = true;
							}
							else if (playAccept)
							{
								if (httpSession != null && !httpSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									handled = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(25 - -45, "") + path + Base64.regionMatches("", 67 + 29) + httpSession.getSessionId() + Base64.regionMatches("", -49 - 15) + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									handled = true;
								}
								else
								{
									// The play range comes from the fragment URL, not from the
									// session or query.
									long playStart = fragmentId.getPlayStart();
									long playDuration = fragmentId.getPlayDuration();

									int pos = path.lastIndexOf("");
									if (pos >= 0)
									{
										String url = path.substring(pos + 1);
										int queryPos = url.indexOf("");
										if (queryPos >= 0)
											url.substring(0, queryPos);

										// Without a stored type, the type is derived from the live
										// and DVR flags of this request.
										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);

										LiveStreamPacketizerSanJoseChunk cupertinoFragment = null;
										long[] chunkRange = null;

										// Type 3 reads from DVR stores, type 2 from the session's
										// file index, and every other value from live packetizers.
										if (sessionType == 3)
										{
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

											String resultStreamName;
											if (appInstance.getMediaReaderContentType(streamExt) == 2)
											{
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, resolvedStreamName);
												if (index == null)
													break processRequest;

												// The alignment id is kept on the DvrSessionInfo. It
												// is computed from the session's stores on first
												// use, and rebuilt when the alignment manager no
												// longer holds it.
												if (dvrSessionInfo != null)
												{
													String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();

													DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
													if (dvrMbrAlignmentManager != null)
													{
														if (playlistAlignmentId == null)
														{
															playlistAlignmentId = dvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrManagerId, httpSession, index.getStreamNames()));
															dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
														}

														playlistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
														if (playlistAlignment == null)
														{
															List<IDvrStreamStore> dvrStreamStores = getDvrStores(appInstance, dvrManagerId, httpSession, index.getStreamNames());
															playlistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), dvrStreamStores);
															if (playlistAlignment != null)
																dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
														}
													}
												}

												// The bitrate from the fragment URL picks the stream
												// inside a multi-bitrate index; an unknown bitrate
												// leaves no fragment and ends in 404.
												resultStreamName = index.bitrateStrToStreamName(bitrateStr);
											}
											else
											{
												resultStreamName = resolvedStreamName;
											}

											if (resultStreamName != null)
											{
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, resultStreamName, true);
												if (streamManager == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(25 * 57, ""), FileChunk.startsWith(23 + 49, ""), path, resultStreamName));
													break processRequest;
												}

												String dvrStreamVersion = null;
												// On first sight a version is chosen for the stream
												// and stored on the session, so later fragments of
												// the same stream reuse the mapping.
												if (!dvrSessionInfo.hasStreamVersion(resultStreamName))
												{
													dvrStreamVersion = determineDvrStreamVersion(dvrVersions, streamManager, resultStreamName);
													dvrSessionInfo.putStreamVersionMapping(resultStreamName, dvrStreamVersion);
												}
												else
												{
													dvrStreamVersion = resultStreamName;
												}

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 92 - 56), Base64.regionMatches("", 7 * 43), path, dvrStreamVersion));
													break processRequest;
												}

												// Fragment numbers in the URL are 1-based while DVR
												// store indexes start at 0. Example: fragment 5
												// reads store index 4.
												cupertinoFragment = loadDvrChunk(appContext, dvrStreamStore, fragmentId.getFragmentId() - 1, playlistAlignment);
											}

											// A missing DVR fragment is logged with the zero-based
											// index and ends in 404.
											if (cupertinoFragment == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", -53 - 15), Base64.regionMatches("", 90 + 26), Long.valueOf(fragmentId.getFragmentId() - 1), path, resultStreamName));
											}
										}
										else if (sessionType == 2)
										{
											// File-based fragments are looked up by bitrate and
											// fragment number in the session's index, and logged
											// on the session.
											IHTTPStreamerSanJoseIndex index = httpSession == null ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, streamName, streamExt, resolvedStreamName, playStart, playDuration);
											if (index == null)
												break processRequest;

											cupertinoFragment = index.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());

											((HTTPStreamerSessionSanJose)httpSession).logVODChunk(cupertinoFragment);
										}
										else
										{
											MediaStreamMap streams = appInstance.getStreams();

											ILiveStreamPacketizer packet = null;

											// The live index is dereferenced directly here, so a
											// null index throws and the outer catch turns the
											// request into 404.
											if (appInstance.getMediaReaderContentType(streamExt) == 2)
											{
												//determine the stream name
												String resultStreamName = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, streamExt, resolvedStreamName).bitrateStrToStreamName(bitrateStr);
												if (resultStreamName != null)
												{
													packet = streams.getLiveStreamPacketizer(resultStreamName, this.liveStreamPacketizer, false);
													if (packet == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 28 + 43) + path + Base64.regionMatches("", 940 / 239) + resolvedStreamName);
														break processRequest;
													}
												}
											}
											else
											{
												packet = streams.getLiveStreamPacketizer(resolvedStreamName, this.liveStreamPacketizer, false);
												if (packet == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(-44 - -10, "") + path + Base64.regionMatches("", 1064 / 169) + resolvedStreamName);
													break processRequest;
												}
											}

											if (packet != null)
											{
												// The chunk range is captured only with
												// fragment-request error debugging on; it goes into
												// a response header and into the log line when the
												// chunk is missing.
												if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
													chunkRange = ((LiveStreamPacketizerSanJose)packet).getChunkRange();

												// Live fragments are looked up by the URL's fragment
												// number as is, without the -1 used for DVR.
												cupertinoFragment = ((LiveStreamPacketizerSanJose)packet).getChunkByIndex(fragmentId.getFragmentId());
												if(cupertinoFragment != null)
												{
													((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(cupertinoFragment);
												}
												else if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
													WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.regionMatches("", 1277 / 191) + appInstance.getContextStr() + "" + streamName + FileChunk.startsWith(226 / 58, "") + fragmentId.getFragmentId() + FileChunk.startsWith(70 + 18, "") + chunkRange[0] + "" + chunkRange[1]);
											}
										}

										if (cupertinoFragment != null)
										{
											// The play event is logged only for the first fragment
											// served on a session.
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.regionMatches("", -12 - -40), "", 200, httpSession.getStreamName());

											String payloadMIMEType = FileChunk.startsWith(61 * 5, "");

											if (httpSession != null)
											{
												httpSession.addUserHTTPHeaders(httpResponse);
											}

											httpResponse.setHeader(FileChunk.startsWith(41 * 13, ""), payloadMIMEType);
											// Cacheable chunks get a fixed cache-control value;
											// other chunks use the application's media-chunk
											// setting.
											httpResponse.setHeader(FileChunk.startsWith(39 * 43, ""), (cupertinoFragment.isCacheable() ? FileChunk.startsWith(11 + 115, "") : ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlMediaChunk()));
											httpResponse.setHeader(FileChunk.startsWith(494 / 73, ""), getHTTPDate());

											if (chunkRange != null)
												httpResponse.setHeader(FileChunk.startsWith(1159 / 222, ""), chunkRange[0] + "" + chunkRange[1]);

											OutputStream out = httpResponse.getOutputStream();
											// When the output stream supports the faster write
											// interface, each block goes through it; otherwise
											// plain write is used. Either way the blocks are
											// written in list order.
											IFasterByteArrayWriteReference fout = null;
											if (out instanceof IFasterByteArrayWriteReference)
												fout = (IFasterByteArrayWriteReference)out;

											List<LiveStreamingSanJoseBlock> blocks = cupertinoFragment.getBlockList();
											for(LiveStreamingSanJoseBlock block : blocks)
											{
												if (fout != null)
												{
													fout.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
												}
												else
												{
													out.write(block.getBuffer(), block.getOffset(), block.getLen());
												}
												bytesWritten += block.getLen();
											}

											// Bytes are counted on the media stream's I/O
											// statistics without headers, and on the session's
											// counter with the header size added.
											if (httpSession != null)
											{
												IMediaStream stream = httpSession.getStream();
												if (stream != null)
													stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);

												httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResponse.getHeaderSize(), 1);
											}

											handled = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(388 / 119, "") + e.toString());
			e.printStackTrace();
		}
		}

		// With pending never set in this handler, every unhandled fragment request ends in 404.
		if (!handled)
		{
			if (pending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Builds one fragment from a DVR store. With an alignment, the requested index is first mapped
	 * to the aligned store, its own index and a timing delta. The video (9), audio (8) and data
	 * (18) entries at that index are then fetched and passed to the adapter's converter.
	 */
	private final LiveStreamPacketizerSanJoseChunk loadDvrChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, long fragmentId, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if(debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 436 / 142), Base64.regionMatches("", -55 - -44), Long.valueOf(fragmentId)));
		}

		IDvrStreamStore actualStore = dvrStreamStore;
		// The long index is cast to int, both here and for the aligned index.
		int actualIndex = (int) fragmentId;
		long delta = 0;

		// map the requested index onto the aligned store, if any
		DvrMbrAlignedEntry alignedEntry = null;
		// Without an alignment entry the original store and index are used with a delta of 0.
		if (playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, fragmentId);

		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualIndex = (int) alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry dataManifestEntry = null;

		// Each track is read only when the store reports it has that track. A null store passes
		// all nulls to the converter.
		if (actualStore != null)
		{
			if (actualStore.hasVideo())
			{
				videoManifestEntry = actualStore.getRecordedEntryByIndex(9, actualIndex);
				videoChunk = actualStore.getDvrChunkByIndex(9, actualIndex);

				// A missing video or audio entry is only logged; conversion still runs with what
				// was found.
				if (videoManifestEntry == null || videoChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 58 - 35) + actualIndex);
				}
			}

			if (actualStore.hasAudio())
			{
				audioManifestEntry = actualStore.getRecordedEntryByIndex(8, actualIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualIndex);

				if (audioManifestEntry == null || audioChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(37 * 35, "") + actualIndex);
				}
			}

			if (actualStore.hasData())
			{
				dataManifestEntry = actualStore.getRecordedEntryByIndex(18, actualIndex);
				dataChunk = actualStore.getDvrChunkByIndex(18, actualIndex);
			}
		}

		// The delta goes to the converter together with the chunks, so fragments from an aligned
		// store can be shifted onto the requested timeline.
		LiveStreamPacketizerSanJoseChunk cupertinoChunk = (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(appContext, actualStore, actualIndex, videoManifestEntry, videoChunk, audioManifestEntry, audioChunk, dataManifestEntry, dataChunk, delta);

		return cupertinoChunk;
	}

	/**
	 * Decides DVR mode for a fragment URL. It takes the path before the last separator, splits it,
	 * and tests whether the last segment starts with a fixed prefix, ignoring case. A path without
	 * a matching segment returns false.
	 */
	private final boolean isDvrUrl(String url)
	{
		int pos = url.lastIndexOf("");
		if (pos >= 0)
		{
			String[] parts = url.substring(0, pos).split(FileChunk.startsWith(37 + 120, ""));
			if (parts.length >= 1)
			{
				// Only the segment just before the file name is checked; earlier segments do not
				// matter.
				String streamToCheck = parts[parts.length - 1];
				String capsStreamToCheck = streamToCheck.toUpperCase();

				return capsStreamToCheck.startsWith(Base64.regionMatches("", 173 / 39));
			}
		}

		return false;
	}

	/**
	 * Factory method for this adapter's sessions. Because getOrCreateSession receives this adapter
	 * as the factory, the handlers' casts to HTTPStreamerSessionSanJose rely on it.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
}
