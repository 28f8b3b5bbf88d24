/*
 * Serves HTTP smooth-streaming traffic that arrives through the RTMP-style server pipeline.
 * service is the entry point: a message of type 3 is an idle tick that retries a parked request or
 * applies the TCP idle and keep-alive timeouts, and every other message goes to serviceMsg.
 * serviceMsg records the close-on-idle flag on the connection's RtmpSessionInfo and routes by path
 * suffix to the manifest, media fragment, data fragment, client access policy or publish handler.
 * The manifest and fragment handlers follow one pattern: resolve the application context, run a
 * throttled license check, get or create an HTTP streamer session, validate it, then build the
 * DVR, live or on-demand response. When content is not ready yet, they park the request on
 * RtmpSessionInfo so a later tick retries it; requests they do not handle end as 404.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * The adapter passes itself as the IHTTPSessionFactory argument of getOrCreateSession. Sessions
 * created for its requests therefore come from createHTTPSessionInstance at the bottom of the
 * class, and the handlers cast those sessions to HTTPStreamerSessionSmoothStreamer without
 * checking.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * This class object is passed to WMSLoggerFactory by every log call in the adapter, so all
	 * messages share one logger.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * This is a static flag shared by every adapter instance. When it is true, canHandle,
	 * onManifest, onISMVData, onISMDData and onPublish print extra trace lines to the log or to
	 * stdout. Turning it on for one adapter turns it on for all of them.
	 */
	public static boolean doDebug = false;
	
	/**
	 * This is the minimum number of milliseconds between re-reads of the policy file. For example,
	 * if the file was read at t=10000, a request at t=14000 reuses the cached text, and one at
	 * t=15001 reads the file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * This is the default policy file path. init overrides it from the properties, and
	 * getClientAccessPolicyFile expands its variables in place the first time a vhost is
	 * available.
	 */
	protected String clientAccessPolicyPath = FileChunk.startsWith(200 / 41, "");
	/**
	 * This flag becomes true once the variables in clientAccessPolicyPath have been expanded, so
	 * the expansion and its overwrite of the field happen only once per adapter.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * This holds the time of the last attempt to read the policy file when the file existed. It
	 * stays -1 until the first such attempt, and it is set even if that read failed.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * This holds the cached policy text and is null until a read succeeds. It is only replaced by
	 * a later successful read, so if the file is later deleted, the last text read keeps being
	 * served.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * This is the number of milliseconds a parked request may wait before an idle tick answers it
	 * with 404. It can be overridden in init from the adapter properties.
	 */
	protected int requestTimeout = 12000;
	/**
	 * This is the idle time, in milliseconds, after which a connection flagged close-on-idle is
	 * closed once it has no queued writes.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * This limit, in milliseconds, serves two purposes. It is the idle limit for keep-alive
	 * connections with nothing queued. It is also the maximum time a non-empty write backlog may
	 * stay at the same byte count before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	// request tracking for debugging, disabled while debugSessions is null
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * This would be started by the constructor only when debug tracking is enabled. Its loop
	 * prints the tracked requests once a second.
	 */
	private DebugThread debugThread = null;

	/**
	 * This is the name of the query parameter that overrides the play start. onManifest removes it
	 * from the user query and substitutes it into the playlist template, and onISMVData reads it
	 * without removing it.
	 */
	protected String playStartQueryParameter = Base64.regionMatches("", 1205 / 220);
	/**
	 * This is the name of the query parameter that overrides the play duration. It is handled in
	 * the same way as playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = FileChunk.startsWith(-1 - 40, "");

	/**
	 * Field initializers run before this body, so the check sees the value debugSessions is
	 * declared with. With the map left null, the thread is never started.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if(debugSessions!=null)
			debugThread.start();
	}

	/**
	 * super.init runs first so that the base class's properties are available for the lookups
	 * below. Each lookup passes the current field value as its default, so a missing property
	 * keeps the built-in value.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(0);
		
		// The handlers cast this adapter to DvrPlayerAdapterSmoothStreaming for absolute,
		// multi-bitrate and fragment lookups. Replacing it with another type would make those
		// casts throw.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		clientAccessPolicyPath = super.properties.getPropertyStr(FileChunk.startsWith(109 - 55, ""), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(FileChunk.startsWith(792 / 251, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.startsWith(53 * 25, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.startsWith(35 - -58, ""), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.regionMatches("", -8 - 48), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.regionMatches("", 758 / 109), playDurationQueryParameter);
	}

	/**
	 * The query part is cut off before the base class matches the URI, so query parameters cannot
	 * affect whether this adapter is chosen. The debug trace logs the trimmed URI together with
	 * the decision.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int queryPos = uri.indexOf("");
		if (queryPos >= 0)
			uri = uri.substring(0,queryPos);
		boolean canHandle = super.canHandle(uri);
		if (doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(21 * 47, "")+uri+FileChunk.startsWith(27 * 15, "")+canHandle);
		return canHandle;
	}

	/**
	 * Builds a text listing of every tracked request for every debug session and prints it to
	 * stdout. Synchronizing on a null map throws NullPointerException, so it must only run while
	 * debugSessions is non-null.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer debugInfo = new StringBuffer();
		debugInfo.append(Base64.regionMatches("", 43 * 63));
		
		// This locks the same map that onISMVData and onISMDData lock while adding and removing
		// requests, so the listing sees a consistent snapshot.
		synchronized(debugSessions)
		{
			for (String sessionKey : debugSessions.keySet())
			{
				DebugSession session = debugSessions.get(sessionKey);
				
				if (session == null)
					continue;
				
				for (String requestKey : session.requests.keySet())
				{
					// Each line joins the session key, the request key and the fragment type of a
					// request still waiting to be served.
					DebugRequest request = session.requests.get(requestKey);
					
					debugInfo.append(Base64.regionMatches("", 25 + 46)+sessionKey+""+requestKey+""+request.fragmentType+"\n");
				}
			}
		}
		
		// The text is printed only when something was appended to the buffer.
		if (debugInfo.length() > 0)
			System.out.println(debugInfo.toString());
	}
	
	/**
	 * This thread runs the request dump forever at one-second intervals. Its adapter field must
	 * refer to the adapter to be dumped before start is called, because run dereferences it on
	 * every pass.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		@Override
		public void run()
		{
			// A start marker is printed once before the loop begins.
			System.out.println(Base64.regionMatches("", 17 * 51));
			while(true)
			{
				try
				{
					adapter.dumpDebugRequests();
					// Any exception, including an interrupt during sleep, is caught below and
					// printed, and the loop continues, so interrupting this thread does not stop
					// it.
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(Base64.regionMatches("", 60 - 36) + e.toString());
				}
			}
		}
		
	}
	
	/**
	 * Groups tracked requests under the session id taken from a fragment URL. Entries are added
	 * when a fragment request arrives and removed once the fragment has been written.
	 */
	class DebugSession
	{
		/**
		 * The keys here are the start timecodes as text, which is also the key used to remove an
		 * entry after a successful write.
		 */
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Records the fragment type and the start timecode text of one outstanding fragment request.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;	
	}
	 
	/**
	 * Entry point for each message on the connection. Type 3 messages are idle ticks: they either
	 * retry a parked request or run the idle and stall checks and refresh the session. Any other
	 * type is a real request and goes straight to serviceMsg.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage rrm, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp is taken per call and passed to every check and handler, so all timing
		// decisions within a tick use the same clock value.
		long currentTimeMillis = System.currentTimeMillis();
		
		if (rrm.getType() == 3)
		{
			// keep-alive idle check
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches("", 1421 / 206));
			
			// service a pending request if there is one
			RtmpRequestMessage pendingRtmpRequest = rtmpSessionInfo.getAndClearPendingRequest();
			
			// A parked request is re-run through the normal handlers. If its content is still
			// missing, the handler parks it again, which is what the isPendingRequest test below
			// detects.
			if (pendingRtmpRequest != null)
			{
				// The retry writes into this tick's rtmpResponse, so a successful retry answers
				// the client through the tick.
				serviceMsg(currentTimeMillis, ioSession, pendingRtmpRequest, rtmpResponse);
				
				// handle request timeout
				if (rtmpSessionInfo.isPendingRequest())
				{
					// The age is measured from the message's creation time, not from the last
					// retry, so the timeout bounds the total wait. For example, a message created
					// at 1000 that is still parked at 13500 has waited 12500 ms, which exceeds the
					// 12000 default, so the next step answers 404.
					long timeSinceRequestStarted = currentTimeMillis - pendingRtmpRequest.getCreateTime();
					
					// pending message has taken too long so simply return 404
					if (timeSinceRequestStarted>requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 51 * 23)+requestTimeout);
						// clear the pending request
						rtmpSessionInfo.getAndClearPendingRequest();
						// Clearing the request before setting 404 stops later ticks from retrying
						// a request that has already been answered.
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Once the connection is closed, the HTTP sessions are not touched, so they can
				// expire normally.
				boolean isClosed = false;
				// This is the time since the last I/O on the connection, in milliseconds.
				long lastIoTime = currentTimeMillis-ioSession.getLastIoTime();
				long scheduledBytes = ioSession.getScheduledWriteBytes();
				// With no write backlog, only the idle timeouts apply. The close-on-idle flag
				// chooses between the short tcpTimeToLive and the longer tcpKeepAliveTimeout.
				if (scheduledBytes <= 0)
				{
					// Resetting the tracker to -1 means the next backlog that appears starts a
					// fresh stall timer.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIoTime >= tcpTimeToLive)
						{
							ioSession.close();
						}
					}
					else if (lastIoTime >= tcpKeepAliveTimeout)
					{
						// With the default settings, a keep-alive connection idle for 5000 ms or
						// more is closed here.
						ioSession.close();
						isClosed = true;
					}
				}
				else
				{
					// Stall detection: the backlog size and the time it was first seen are
					// recorded. If the same byte count is still queued more than
					// tcpKeepAliveTimeout later, the client is treated as not reading. For
					// example, 4096 bytes queued at t=0 and still 4096 at t=5001 closes the
					// connection, while a drop to 2048 restarts the timer.
					long lastCheckBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastCheckTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// A first sighting (-1) or any change in the queued byte count restarts the
					// timer from this tick.
					if (lastCheckBytes == -1 || lastCheckBytes != scheduledBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
					}
					else if ((currentTimeMillis-lastCheckTime) > tcpKeepAliveTimeout)
					{
						ioSession.close();
						isClosed = true;
					}
				}
				
				// While the connection stays open, each HTTP session served on it is refreshed, so
				// a player holding the connection does not have its sessions expire between
				// requests.
				if (!isClosed)
				{
					// The double cast through a raw Set gives the collection the element type the
					// loop needs. Any element that is not an IHTTPStreamerSession would throw
					// ClassCastException here.
					for(IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
						httpSession.touch(currentTimeMillis);
				}
			}
		}
		else
		{
			// Real requests are handled immediately with the same timestamp that was taken above.
			serviceMsg(currentTimeMillis, ioSession, rrm, rtmpResponse);
		}
	}

	/**
	 * Routes one request to a handler. Chunked publish messages are handled on the raw message.
	 * All other requests are wrapped as HTTP request and response objects and dispatched by path
	 * suffix. Any exception is logged and swallowed, so no response code is set here in that case.
	 */
	public void serviceMsg(long currentTimeMillis, IoSession ioSession, RtmpRequestMessage rrm, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// The same per-connection object that service uses. The close-on-idle flag written
			// below is stored here for the idle ticks.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.startsWith(731 / 135, ""));
			if (rrm.isChunkedMsg())
			{
				// Chunked bodies bypass the HTTP wrappers, because onPublishChunked reads the
				// header length, content length and body buffer directly from the message.
				onPublishChunked(currentTimeMillis, ioSession, rrm.getVHost(), rrm, rtmpResponse);
			}
			else
			{
				String requestPath = rrm.getPath();
				
				int pathEnd = requestPath.indexOf("");
				if (pathEnd >= 0)
					requestPath = requestPath.substring(0,pathEnd);
				
				// Writes made through these wrappers go to rrm and rtmpResponse, so the handlers
				// fill in the response that the server sends for this message.
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rrm);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);

				IVHost vhost = rrm.getVHost();
				
				String requestHeader = httpRequest.getHeader(Base64.regionMatches("", 57 - 25));
				
				boolean closeOnIdle = false;
				// The flag is recomputed on every request, so the connection's idle policy follows
				// the latest request's header. A missing header means the connection is not closed
				// on idle.
				if (requestHeader != null && requestHeader.equalsIgnoreCase(FileChunk.startsWith(17 * 33, "")))
				{
					closeOnIdle = true;
				}
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				// The tests run in order and the first match wins. A path that matches none of
				// them gets no handler and no response code from this method.
				if (requestPath.endsWith(Base64.regionMatches("", -46 - -55)))
				{
					onManifest(currentTimeMillis, ioSession, vhost, httpRequest, httpResponse);
				}
				else if (requestPath.endsWith(FileChunk.startsWith(97 + 73, "")) || requestPath.endsWith(FileChunk.startsWith(-53 - 7, "")))
				{
					onISMVData(currentTimeMillis, ioSession, vhost, httpRequest, httpResponse);
				}
				else if (requestPath.endsWith(FileChunk.startsWith(115 - 92, "")))
				{
					onISMDData(currentTimeMillis, ioSession, vhost, httpRequest, httpResponse);
				}
				else if (requestPath.endsWith(FileChunk.startsWith(-51 - -7, "")))
				{
					onClientAccessPolicy(currentTimeMillis, ioSession, vhost, httpRequest, httpResponse);
				}
				else if (requestPath.endsWith(FileChunk.startsWith(35 + 46, "")) || requestPath.indexOf(Base64.regionMatches("", 495 / 158))>=0)
				{
					onPublish(currentTimeMillis, ioSession, vhost, httpRequest, httpResponse);	
				}
			}
		}
		catch(Exception e)
		{
			// The stack trace is also printed to stdout, in addition to the logged message.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 15 * 13)+e.toString());
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns the policy file path, expanding its variables with the vhost name and home path the
	 * first time a vhost is set. While vhost is null, the unexpanded path is returned and
	 * expansion is tried again on the next call. The file's existence is not checked here.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.regionMatches("", 59 * 17),vhost.getName());
			vars.put(Base64.regionMatches("", 662 / 155),vhost.getHomePath());
			// The expanded result overwrites the configured path, so the template form is lost
			// after the first expansion.
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, vars);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the client access policy text from a cache refreshed from disk at most once every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms. Non-empty text is written with fixed headers, and
	 * missing or empty text gives 404. Errors are logged and not rethrown.
	 */
	public void onClientAccessPolicy(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			boolean hasClientAccessPolicy = false;
			// The file is read when nothing is cached yet or when the last read attempt is more
			// than 5000 ms old.
			if (clientAccessPolicyStr == null || (currentTimeMillis-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				// If the file is missing, both the cache and the timestamp stay as they were, so
				// every later request checks the disk again until the file appears.
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader br = null;
					try
					{ 
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String ln = null;
						while((ln=br.readLine())!=null)
						{
							// Every line is re-terminated with a newline, which normalises line
							// endings and adds a final newline even if the file lacked one.
							sb.append(ln+"\n");
						}
						// The cache is replaced only after the whole file has been read. On a read
						// error, the catch below keeps the previous text.
						clientAccessPolicyStr = sb.toString();
					}
					catch(Exception e)
					{
					}
					finally
					{
						if (br != null)
						{
							try
							{
								br.close();
							}
							catch(Exception e)
							{
							}
						}
					}
					// The timestamp advances even when the read failed, so a failing file is
					// retried only after another 5000 ms.
					lastClientAccessPolicyRead = currentTimeMillis;
				}
			}
			
			try
			{
				// An empty file counts as having no policy, so the client gets 404 rather than an
				// empty body.
				hasClientAccessPolicy = clientAccessPolicyStr != null && clientAccessPolicyStr.length() != 0;
				if (hasClientAccessPolicy)
				{
					httpResponse.setHeader(FileChunk.startsWith(1175 / 198, ""), "");
					httpResponse.setHeader(Base64.regionMatches("", 29 * 19), "");
					httpResponse.setHeader(Base64.regionMatches("", 95 - 67), "");
					// The text is encoded with the platform default charset.
					httpResponse.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				// Errors while writing the response are logged only, so the response keeps
				// whatever headers were already set.
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 1187 / 187)+e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 1153 / 174)+e.toString());
			e.printStackTrace();
		}
		
	}

	/*
	 * Use the supplied session or if its null then create a phantom session that is used to parse the stream name
	*/
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) {
		// The returned phantom session is never registered. Each call with a null session builds a
		// new one, which only carries the request's details into resolveStreamName. A non-null
		// session passes through unchanged, even if httpRequest is null.
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}
	
	/**
	 * Builds the manifest for a stream. It resolves the application and session, then for DVR or
	 * live content checks that every referenced stream has enough data, parking the request if
	 * not. It then validates the session and renders a DVR, live or on-demand playlist with the
	 * query placeholders replaced. Anything not handled or parked ends as 404.
	 */
	public void onManifest(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// These two flags decide the outcome after the try: a handled request is left as written,
		// a pending one is parked for retry, and anything else becomes 404.
		boolean pendingRequest = false;
		boolean requestHandled = false;
		// This is fetched outside the try so that the final block can still park the request after
		// an exception.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.startsWith(120 + 42, ""));
		try
		{
			// The URI comes from a request header rather than from the message path used for
			// routing.
			String uri = httpRequest.getHeader(Base64.regionMatches("", 7 * 15));
			// Each break manifestRequest below skips the rest of the work and falls through to the
			// outcome handling after the try.
			manifestRequest:
			if (uri != null)
			{
				// The URI is decoded before parsing so that escaped characters in the application
				// or stream names match the configured names.
				uri = HTTPStreamerUtils.urlDecode(uri);
				if (doDebug)
					System.out.println(Base64.regionMatches("", 1406 / 229)+uri);
				
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uri, true);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				
				// This map is later modified: the play start and duration parameters are removed
				// before the rest is reassembled into the user query.
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				// A null context means the application or instance could not be resolved for this
				// adapter. The request is logged and ends as 404.
				IHTTPStreamerApplicationContext appContext = HTTPStreamerAdapterSmoothStreamer.this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 103 + 124)+uri+Base64.regionMatches("", 82 - 59)+appName+""+appInstanceName);
					break manifestRequest;
				}

				// This stays null when the context is some other type. Several later paths call
				// methods on it without a null check, so those paths rely on the context being the
				// smooth-streaming subtype.
				HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				// The thread context is set before any further application-specific calls in this
				// request.
				setThreadContext(appInstance);
				
				String domainStr = getStreamDomainStr(appInstance, streamName);
				
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				// DVR mode also depends on the query parameters, so the same stream can be
				// requested in DVR or non-DVR form.
				boolean isDvr = isDvr(appInstance, queryParams);
				
				// determineDvrStreamVersion fills this map. For a new session it is stored in
				// DvrSessionInfo, so later requests on that session use the same stream versions.
				Map<String, String> dvrStreamVersions = new HashMap<String, String>();
				
				DvrPlaylistRequest dvrPlaylistRequest = null;
				
				IDvrMbrPlaylistAlignment mbrPlaylistAlignmentInfo = null;
				
				// The DVR id depends on both DVR mode and repeater mode, and is used for every
				// stream manager lookup in this request.
				String dvrId = determineDvrId(isDvr, isRepeater);

				SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
				
				ILiveStreamPacketizer livePacketizer = null;
				
				// license check when the HTTP origin is on
				boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
				// The license check runs at most once per 5000 ms, and the timestamp lives in the
				// base class, so all requests through this adapter share the throttle. The
				// timestamp is updated before the check, so a failing check is not repeated until
				// the interval has passed again.
				if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - super.lastHTTPOriginLicenseCheck) > 5000))
				{
					super.lastHTTPOriginLicenseCheck = currentTimeMillis;
					// Any failure inside, including a missing entry, is rethrown as
					// LicensingException. The lookup succeeds if either of the two nested
					// containment tests finds its value.
					try
					{
						String skey = (String)MediaStreamBase.sinfo.get("");
						String lkey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), skey);
						if (lkey.indexOf(FileChunk.startsWith(47 * 5, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							if (lkey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches("", 637 / 173))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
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
	
				// Manifest requests pass no session id, unlike the fragment handlers, which take
				// the id from the fragment URL.
				String sessionId = null;
				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, domainStr, isHTTPOriginOn, currentTimeMillis);
				
				IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
				boolean isNewSession = httpSessionResponse.didCreate;
				
				// Stream names are resolved through a fresh phantom session, so the result does
				// not depend on any state already held by the real session.
				IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(null, httpRequest);
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstance, isRepeater, streamName);
				
				// A name that cannot be resolved ends the request, and it becomes 404 because
				// nothing has set pendingRequest yet.
				if (streamNameParts.resolvedName == null)
					break manifestRequest;
					
				boolean isManifestXML = false;
				
				if (isDvr)
				{
					// When the reader content type for the extension equals 2, the stream name is
					// parsed as a playlist with one entry per bitrate. Every entry must then have
					// a ready DVR store before the manifest is built.
					isManifestXML = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
					if (isManifestXML)
					{
						smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
						if (smoothStreamingLivePlaylist == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 31 + 52) + uri);
							break manifestRequest;
						}
	
						boolean isMissingDvrStreamVersionStore = false;
						
						// Each entry is resolved and its DVR stream store looked up. Missing
						// managers or stores are logged in normal mode but only park the request
						// in repeater mode. The loop continues after a miss so that every entry
						// gets the chance to start repeating.
						List<String> bitrates = smoothStreamingLivePlaylist.getBitrates();
						List<Long> bitratesLong = bitratesToLongs(bitrates);
						Iterator<String> it = bitrates.iterator();
						
						List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
						
						while(it.hasNext())
						{
							String bitrateId = it.next();
							SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingLivePlaylist.get(bitrateId);
							
							HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
							// The loop stops at the first entry that cannot be resolved, so
							// streamStores then holds only the entries before it. This alone does
							// not abort the request.
							if (playlistStreamNameParts.resolvedName == null)
								break;	
								
							// start repeating the stream in repeater mode
							if (isRepeater)
								startDvrRepeat(appContext, playlistStreamNameParts.repeaterName);
								
							String dvrStreamName = playlistStreamNameParts.resolvedName;
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
							if (streamManager == null)
							{
								if (isRepeater)
								{
									pendingRequest = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 45 * 29), Base64.regionMatches("", 26 - -28), uri, dvrStreamName));
								}
								// Any missing store aborts the manifest after the loop. It is
								// parked only if repeater mode set pendingRequest; otherwise it
								// ends as 404.
								isMissingDvrStreamVersionStore = true;
								continue;
							}
							
							String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, dvrStreamName);
							IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null)
							{
								if (isRepeater)
								{
									pendingRequest = true;
								}
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(948 / 161, ""), Base64.regionMatches("", 505 / 158), uri, dvrStreamVersion != null?dvrStreamVersion:dvrStreamName));
								isMissingDvrStreamVersionStore = true;
								continue;
							}
							
							streamStores.add(dvrStreamStore);
						}
						
						if (isMissingDvrStreamVersionStore)
							break manifestRequest;
						
						// The playlist request is built once from the collected stores and the
						// query parameters. For new sessions it is later stored in DvrSessionInfo.
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStores, queryParams);

						// If the stores do not yet hold enough for the requested window, the
						// request is parked. Idle ticks retry it until requestTimeout has passed
						// since the original message.
						if (dvrPlayerAdapter.isPlaylistReady(streamStores, dvrPlaylistRequest) == false)
						{
							pendingRequest = true;
							break manifestRequest;
						}
						
						// The alignment across bitrates lets fragment requests map a time to a
						// shared playlist index. Only its id is kept, in the new session's
						// DvrSessionInfo.
						if (mbrPlaylistAlignmentInfo == null)
							mbrPlaylistAlignmentInfo = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitratesLong, streamStores);
					}
					else
					{
						// Single-stream DVR uses the same checks as one playlist entry, but any
						// miss aborts immediately.
						if (streamNameParts.resolvedName == null)
							break manifestRequest;
								
						// start repeating the stream in repeater mode
						if (isRepeater)
							startDvrRepeat(appContext, streamNameParts.repeaterName);
							
						String dvrStreamName = streamNameParts.resolvedName;
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
						if (streamManager == null)
						{
							if (isRepeater)
								pendingRequest = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 3 * 29), Base64.regionMatches("", 33 + 36), uri, dvrStreamName));
							// In repeater mode a missing manager parks the request, because the
							// repeat just started may create it. Otherwise the request is logged
							// and ends as 404.
							break manifestRequest;
						}
						
						String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, dvrStreamName);
						IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null)
						{
							if (isRepeater)
								pendingRequest = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 31 * 57), FileChunk.startsWith(96 + 25, ""), uri, dvrStreamVersion));
							break manifestRequest;
						}	
	
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
						
						// The request is parked until the single store can satisfy the playlist
						// request.
						if (dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest) == false)
						{
							pendingRequest = true;
							break manifestRequest;
						}
					}
				}
				else if (isLive)
				{
					// Live mode checks that each referenced packetizer exists and has buffered
					// enough before serving the manifest.
					MediaStreamMap mediaCache = appInstance.getStreams();
			
					isManifestXML = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
					// By default, 20000 ms of content must be available before the manifest is
					// served. A smooth-streaming application context can override this value.
					int minimumRequiredDurationMillis = 20000;
					if (smoothStreamerAppContext != null)
						minimumRequiredDurationMillis = smoothStreamerAppContext.getMinPlaylistStartDuration();
					 
					if (isManifestXML)
					{
						smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
						if (smoothStreamingLivePlaylist == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 1156 / 207)+uri);
							break manifestRequest;
						}
						
						// This is set when any entry lacks a packetizer or enough duration. The
						// manifest is then abandoned after the loop. It is parked if repeater mode
						// or a short duration set pendingRequest, and otherwise ends as 404.
						boolean waitingForPackets = false;
						
						List<String> bitrates = smoothStreamingLivePlaylist.getBitrates();
						Iterator<String> it = bitrates.iterator();
						while(it.hasNext())
						{
							String bitrateId = it.next();
							SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingLivePlaylist.get(bitrateId);
							
							HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
							if (playlistStreamNameParts.resolvedName == null)
								break;
								
							// start repeating the stream in repeater mode
							if (isRepeater)
								startLiveStreamRepeat(appContext, playlistStreamNameParts.repeaterName);
						 
							// The lookup returns null when no packetizer of the configured type
							// exists yet for the resolved stream.
							ILiveStreamPacketizer liveStreamPacketizer = mediaCache.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
								{
									pendingRequest = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(-21 - 31, "")+playlistStreamNameParts.resolvedName+Base64.regionMatches("", 25 + 124)+super.liveStreamPacketizer);
								}
								waitingForPackets = true;
								continue;
							}
							
							// This assumes that every packetizer returned is a
							// LiveStreamPacketizerSmoothStreaming. If it holds less than
							// minimumRequiredDurationMillis, the entry is marked as waiting and
							// the request is parked.
							if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minimumRequiredDurationMillis))
							{
								pendingRequest = true;
								waitingForPackets = true;
							}
						}
						if (waitingForPackets)
							break manifestRequest;
					}
					else
					{
						if (streamNameParts.resolvedName == null)
							break manifestRequest;
							
						// start repeating the stream in repeater mode
						if (isRepeater)
							startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
					 
						// This packetizer is kept in livePacketizer, and the single-stream live
						// manifest below reads its XML from it.
						livePacketizer = mediaCache.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						
						if (livePacketizer == null)
						{
							if (isRepeater)
							{
								pendingRequest = true;
								break manifestRequest;
							}
							// Outside repeater mode, a missing packetizer is logged and the
							// request ends as 404.
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 9 - -58)+uri+FileChunk.startsWith(199 / 65, "")+super.liveStreamPacketizer);
							break manifestRequest;
						}
						
						// If too little content is buffered, the request is parked. Each idle tick
						// retries it until enough has accumulated or the request times out.
						if (!((LiveStreamPacketizerSmoothStreaming)livePacketizer).testPlaylistDuration(minimumRequiredDurationMillis))
						{
							pendingRequest = true;
							break manifestRequest;
						}
					}
				}
				
				// Only a newly created session records the stream, so an existing session keeps
				// what was stored when it was created. DVR sessions also get the versions, the
				// playlist request and the alignment id that the fragment handlers use.
				if (isNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
					{
						String alignmentId = null;
						if (mbrPlaylistAlignmentInfo != null)
							alignmentId = mbrPlaylistAlignmentInfo.getId();
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersions, dvrPlaylistRequest, alignmentId));
					}
				}
				
				// Without a session, the request is logged and falls through to 404.
				if (httpSession == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(-35 - 3, "")+uri+FileChunk.startsWith(80 - 73, "")+appName+""+appInstanceName);
				else
				{
					boolean sessionValid = false;
					boolean sessionActive = false;
					if (httpSession != null)
					{
						// Validation returns two flags, validated and active, which choose between
						// 403 and serving. The session is attached to the connection here,
						// whatever the result, so idle ticks keep it alive.
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, 
							streamNameParts.resolvedName, 
							streamNameParts.streamExt, 
							queryStr, 
							FileChunk.startsWith(51 * 55, ""), 
							httpSession, 
							httpRequest.getRemoteAddr(), 
							currentTimeMillis, isDvr, isLive);
						
						sessionValid = httpStreamerSessionValid.isValidated;
						sessionActive = httpStreamerSessionValid.isActive;
						
						rtmpSessionInfo.addHTTPSession(httpSession);
					}

					// The rejections are checked in order: not validated, not active, not
					// accepted, redirected, then a stream-domain mismatch when protection is on.
					// Each one marks the request as handled, so the final block does not overwrite
					// the 403 or redirect with 404.
					if (!sessionValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(43 * 43, "")+uri+FileChunk.startsWith(75 - 36, ""));
						httpResponse.setResponseCode(403);
						requestHandled = true;
					}
					else if (!sessionActive)
					{
						httpResponse.setResponseCode(403);
						requestHandled = true;
					}
					else
					{
						// The create notification fires only after validation succeeds, so
						// rejected new sessions do not raise it.
						if (isNewSession)
							notifySessionCreate(httpSession, appInstance);
						
						if (!httpSession.isAcceptSession())
						{
							httpResponse.setResponseCode(403);
							requestHandled = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(724 / 235, "")+uri+FileChunk.startsWith(171 / 31, "")+httpSession.getSessionId()+Base64.regionMatches("", -29 - -44)+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							requestHandled = true;
						}
						else if (!httpSession.isValidStreamDomainStr(domainStr) && appContext.isStreamDomainProtectionActive())
						{
							httpResponse.setResponseCode(403);
							requestHandled = true;
						}
						else
						{
							// The session is touched before the playlist is built, and again
							// before and after the write, so a slow build does not let it expire.
							httpSession.touch(currentTimeMillis);
							// The parsed playlist is stored on the session because onISMVData
							// reads it back to map fragment requests to entries. A fragment
							// request on a session that never fetched this kind of manifest gets
							// 404.
							if (isManifestXML)
							{
								((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(smoothStreamingLivePlaylist);
							}
							
							if (sessionActive)
							{
								// The defaults come from the session, and the query parameters
								// below override them.
								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long duration = httpSession == null ? -1 : httpSession.getPlayDuration();
				
								// remove is used rather than get, so these two parameters are not
								// copied into the user query that is substituted into the
								// playlist.
								String _playstart = queryParams.remove(playStartQueryParameter);
								if (_playstart != null)
								{
									// A value that cannot be parsed is ignored, and the default
									// from the session is kept.
									try{playStart = Long.parseLong(_playstart);}
									catch(Exception e){};
								}
								String _playduration = queryParams.remove(playDurationQueryParameter);
								if (_playduration != null)
								{	
									try{duration = Long.parseLong(_playduration);}
									catch(Exception e){};
								}
								
								// The remaining parameters are reassembled, and the session's
								// stored user query string is appended to them, so fragment URLs
								// in the playlist carry both.
								String userQuery = HTTPUtils.assembleQueryStr(queryParams);
								
								String userQueryStr = httpSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (userQuery.length() > 0)
										userQuery += "";
									userQuery += userQueryStr;
								}
								
								// replace query parameters in playlist
								boolean replaceParams = true;
								String playlistStr = "";
								// The on-demand manifest comes from the session's index for the
								// requested window. A null index ends the request as 404.
								if (isLive==false && isDvr==false)
								{
									IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, duration);
									if (index==null)
										break manifestRequest;
									
									// The stream names from the index are added to the session's
									// allowed domains, so later fragment requests for those names
									// pass the domain check.
									httpSession.addStreamDomainStrs(index.getStreamNames());
									 
									playlistStr=index.getPlaylistStr();
								}
								else if (isDvr)
								{
									if (isManifestXML==false)
									{
										// This repeats the manager and store lookups using the
										// session's stored version, so the manifest matches the
										// version recorded when the session was created.
										String dvrStreamName = streamNameParts.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
										if (streamManager == null)
											break manifestRequest;
										
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null)
											break manifestRequest;
			
										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
										// An absent or empty byte array means there is nothing to
										// list, and the request ends as 404.
										byte[] playlistBytes = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
										if (ArrayUtils.isEmpty(playlistBytes))
											break manifestRequest;
										
										// The bytes are decoded with the platform default charset.
										playlistStr = new String(playlistBytes);
									}
									else
									{
										if (smoothStreamingLivePlaylist != null)
										{
											// This uses the playlist request stored on the session
											// at creation. If the session was created by a
											// fragment request, the stored info may carry no
											// playlist request, and the start then stays 0.
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
											
											long playlistStart = 0;
											
											Map<String, String> smilBitratesMap = new HashMap<String, String>();
											boolean hasUniqueBitrates = true;

											// This is dereferenced without a null check, so this
											// path requires the smooth-streaming application
											// context.
											boolean isSMILBitrates = smoothStreamerAppContext.isSmoothStreamingUseSMILBitrates();
		
											Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();
											while(it.hasNext())
											{
												String bitrateId = it.next();
												SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingLivePlaylist.get(bitrateId);
												
												HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
												if (playlistStreamNameParts.resolvedName == null)
													break;
												
												String dvrStreamName = playlistStreamNameParts.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
												if (streamManager == null)
													continue;
												
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null)
													continue;
												
												String smilBitrate = bitrateId;
												// A positive video bitrate on the entry takes
												// precedence over the entry's id as the label used
												// in SMIL mode.
												if (playlistEntry.getEntryBitrateVideo() > 0)
													smilBitrate = playlistEntry.getEntryBitrateVideo()+"";
												
												// The session's playlist request is converted into
												// this store's time scale, and its start is used as
												// the point at which calcBitrate measures the
												// bitrate.
												if (playlistRequest != null)
												{
													DvrPlaylistRequest relativePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
													if (relativePlaylistRequest != null)
														playlistStart = relativePlaylistRequest.getPlaylistStart();
												}
												
												// 9 is the video fragment type
												String bitrate = isSMILBitrates?smilBitrate:dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistStart)+"";
			
												String previousBitrateId = smilBitratesMap.get(bitrate);
												if (previousBitrateId == null)	// bitrate not seen yet so remap the bitrateId to it
													smilBitratesMap.put(bitrateId, bitrate);
												else							// bitrate already seen so bitrates are not remapped
													hasUniqueBitrates = false;
											}
											
											// The ids are remapped only when hasUniqueBitrates
											// stayed true. Otherwise the playlist keeps its
											// original ids.
											if (hasUniqueBitrates)
												smoothStreamingLivePlaylist.remapBitrates(smilBitratesMap);
											
											// Builds the multi-bitrate DVR manifest from the
											// possibly remapped playlist, the session's DVR info,
											// the playlist request and the alignment computed
											// earlier in this request.
											playlistStr = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryParams, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !isSMILBitrates, smoothStreamingLivePlaylist, playlistRequest, mbrPlaylistAlignmentInfo);
									
											if (httpSession != null)
											{
												// All playlist stream names become allowed domains
												// for this session. In repeater mode they are also
												// locked so that their repeats stay up while the
												// session uses them.
												List<String> playlistStreamNames = smoothStreamingLivePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(playlistStreamNames);

												if (isRepeater)
													httpSession.lockRepeaterStreams(playlistStreamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
											}
										}
									}
								}
								else if (isLive)
								{	
									// The live multi-bitrate manifest is built by joining XML
									// sections taken from the packetizers. One packetizer supplies
									// the header, audio, samples, data and protection sections,
									// and every present packetizer contributes a video quality
									// level.
									if (isManifestXML)
									{
										if (smoothStreamingLivePlaylist != null)
										{
											String xmlISMC = "";
			
											String xmlStreamIndexVideo = "";
											String xmlQualityVideo = "";
											String xmlSamplesVideo = "";
											
											// These flags are copied only from the base packetizer
											// and decide which sections are added to the output.
											boolean isVideo=false;
											boolean isAudio=false;
											boolean isData=false;
											boolean isProtection=false;
											
											String xmlStreamIndexAudio = "";
											String xmlQualityAudio = "";
											String xmlSamplesAudio = "";
	
											String xmlData = "";
	
											String xmlProtection = "";

											MediaStreamMap mediaCache = appInstance.getStreams();
							
											Map<String, String> smilBitratesMap = new HashMap<String, String>();
											boolean hasUniqueBitrates = true;

											// This is dereferenced without a null check, like the
											// DVR branch above.
											boolean isSMILBitrates = smoothStreamerAppContext.isSmoothStreamingUseSMILBitrates();
											
											String videoPacketizerName = null;
											// A packetizer whose resolved name equals this audio
											// stream name becomes the base of the manifest.
											String audioStreamName = smoothStreamingLivePlaylist.getAudioStreamName();
											String firstPacketizerName = null;

											/*
											 * step 1
											 * remap the bitrates and find the packetizer of the playlist's audio stream,
											 * which supplies the main XML; otherwise the first packetizer is used
											 */
											Iterator<String> qualityLevelIt = smoothStreamingLivePlaylist.getBitrates().iterator();
											// The first pass over the bitrates only collects names
											// and the bitrate remapping. The second pass needs the
											// final ids and the base packetizer's name before it
											// writes any quality levels.
											while(qualityLevelIt.hasNext())
											{
												String bitrateId = qualityLevelIt.next();
												SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingLivePlaylist.get(bitrateId);
												HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
	
												if (playlistStreamNameParts.resolvedName == null)
													break;
												ILiveStreamPacketizer liveStreamPacketizer = mediaCache.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
													continue;
												
												LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
												
												// This records the first entry that has a
												// packetizer. It is used as the fallback base when
												// no entry matches the audio stream name.
												if (firstPacketizerName == null)
													firstPacketizerName = playlistStreamNameParts.resolvedName;
	
												// remember the packetizer of the playlist's audio stream
												if (playlistStreamNameParts.resolvedName.equals(audioStreamName))
													videoPacketizerName = playlistStreamNameParts.resolvedName;
												
												String remappedBitrate = bitrateId;
												{
													if (playlistEntry.getEntryBitrateVideo() > 0)
														remappedBitrate = playlistEntry.getEntryBitrateVideo()+"";
													
													// In SMIL mode, the label is the entry's video
													// bitrate or its id. Otherwise it is the bitrate the
													// packetizer measured.
													String bitrate = isSMILBitrates?remappedBitrate:liveStreamPacketizerSS.getVideoBitrate()+"";
		
													String previousBitrateId = smilBitratesMap.get(bitrate);
													if (previousBitrateId == null)	// bitrate not seen yet so remap the bitrateId to it
														smilBitratesMap.put(bitrateId, bitrate);
													else							// bitrate already seen so bitrates are not remapped
														hasUniqueBitrates = false;
												}
											}
	
											// The remap runs only when every label was distinct.
											// Otherwise the quality levels keep the playlist's
											// original ids.
											if (hasUniqueBitrates)
												smoothStreamingLivePlaylist.remapBitrates(smilBitratesMap);
	
											// fall back to the first packetizer
											videoPacketizerName = videoPacketizerName==null?firstPacketizerName:videoPacketizerName;
											
											/*
											 * step 2
											 * generate the video quality level entries for each packetizer using the remapped bitrates
											 */
											int streamIndex = 0;
											// Each present packetizer's video quality level gets
											// its bitrate id and a running index substituted. For
											// example, three present packetizers get indices 0, 1
											// and 2, and streamIndex ends at 3, which is then
											// written into the video stream header as the level
											// count.
											Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();
											while(it.hasNext())
											{
												String bitrateId = it.next();
												SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingLivePlaylist.get(bitrateId);
												HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
	
												if (playlistStreamNameParts.resolvedName == null)
													break;
												ILiveStreamPacketizer liveStreamPacketizer = mediaCache.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
													continue;
												
												LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
												
												{
													// The template comes from the packetizer. Only the
													// two placeholders are replaced here.
													String xmlQualityLevel = liveStreamPacketizerSS.getXMLQualityLevelVideo();
													xmlQualityLevel = xmlQualityLevel.replace(FileChunk.startsWith(7 * 35, ""),bitrateId);
													xmlQualityLevel = xmlQualityLevel.replace(FileChunk.startsWith(10 - 43, ""), Base64.regionMatches("", -22 - 36)+streamIndex+"");
													streamIndex++;
													
													// Only the base packetizer supplies the media
													// header, stream headers, samples, audio level, data
													// and protection. If none matched, nothing is copied
													// and all four section flags stay false.
													boolean isDefaultAudio = playlistStreamNameParts.resolvedName.equals(videoPacketizerName);
													
													// this packetizer is the basis for the manifest
													if (isDefaultAudio)
													{
														isVideo = liveStreamPacketizerSS.isXMLIsVideo();
														isAudio = liveStreamPacketizerSS.isXMLIsAudio();
														isData = liveStreamPacketizerSS.isXMLIsData();
														isProtection = liveStreamPacketizerSS.isXMLIsProtection();
														
														String qualityLevelAudio = liveStreamPacketizerSS.getXMLQualityLevelAudio();
														int audioBitrate = liveStreamPacketizerSS.getAudioBitrate();
														String audioBitrateStr = audioBitrate+"";
														String playlistAudioBitrate = null;
														// The playlist's audio bitrate is taken from the
														// entry value first and otherwise from its stored
														// string. It replaces the measured audio bitrate
														// only in SMIL mode.
														if (smoothStreamingLivePlaylist.getEntryBitrateAudio() > 0)
															playlistAudioBitrate = smoothStreamingLivePlaylist.getEntryBitrateAudio()+"";
														else if (smoothStreamingLivePlaylist.getAudioBitrate() != null)
															playlistAudioBitrate = smoothStreamingLivePlaylist.getAudioBitrate();
														if (isSMILBitrates && playlistAudioBitrate != null)
															audioBitrateStr = playlistAudioBitrate;
														
														xmlISMC = liveStreamPacketizerSS.getXMLSmoothStreamingMedia();
														
														xmlStreamIndexVideo = liveStreamPacketizerSS.getXMLStreamIndexVideo();
														// Video levels are appended in playlist order,
														// whether or not the packetizer is the base.
														xmlQualityVideo = xmlQualityVideo + xmlQualityLevel;
														xmlSamplesVideo = liveStreamPacketizerSS.getXMLSamplesVideo();
														
														xmlStreamIndexAudio = liveStreamPacketizerSS.getXMLStreamIndexAudio();
														xmlQualityAudio = qualityLevelAudio.replace(FileChunk.startsWith(49 + 108, ""), audioBitrateStr);
														xmlSamplesAudio = liveStreamPacketizerSS.getXMLSamplesAudio();
														
														xmlData = liveStreamPacketizerSS.getXMLData();
														
														xmlProtection = liveStreamPacketizerSS.getXMLProtection();
													}
													else
													{
														xmlQualityVideo = xmlQualityVideo + xmlQualityLevel;
													}
												}
											}
										
											// Sections are appended in a fixed order: prefix,
											// media header, the audio stream if flagged, the video
											// stream if flagged, data, protection, then the
											// closing text.
											StringBuffer sb = new StringBuffer();
			
											sb.append(Base64.regionMatches("", -40 - 47));
											
											sb.append(xmlISMC);
											
											if (isAudio)
											{
												sb.append(xmlStreamIndexAudio);
												sb.append(xmlQualityAudio);
												sb.append(xmlSamplesAudio);
												sb.append(FileChunk.startsWith(-24 - -22, ""));
											}
											
											if (isVideo)
											{
												// The video stream header receives the number of
												// quality levels counted in the second pass.
												sb.append(xmlStreamIndexVideo.replace(FileChunk.startsWith(793 / 135, ""), streamIndex+""));
												sb.append(xmlQualityVideo);
												sb.append(xmlSamplesVideo);
												sb.append(Base64.regionMatches("", 895 / 162));
											}
			
											if (isData)
												sb.append(xmlData);
			
											if (isProtection)
												sb.append(xmlProtection);
				
											sb.append(FileChunk.startsWith(1000 / 248, ""));
											
											playlistStr = sb.toString();
										}
										// The names from the live playlist are allowed as domains.
										// In repeater mode they are locked with the live
										// packetizer and repeater settings, not the DVR ones.
										if (httpSession != null)
										{
											List<String> playlistStreamNames = smoothStreamingLivePlaylist.getStreamNames();
											httpSession.addStreamDomainStrs(playlistStreamNames);
			
											if (isRepeater)
												httpSession.lockRepeaterStreams(playlistStreamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
										}
									}
									else
									{
										// Single-stream live uses the packetizer found while the
										// request was being validated above.
										if (livePacketizer == null)
											break manifestRequest;
			
										String ismc = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getXMLISMC();
										int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getVideoBitrate();
										int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getAudioBitrate();
										
										// The packetizer's manifest text has its bitrate
										// placeholders replaced with the measured video and audio
										// bitrates.
										playlistStr = ismc.replace(Base64.regionMatches("", 39 * 7),videoBitrate+"").replace(Base64.regionMatches("", 49 - 38),audioBitrate+"");
									}
								}
								
								httpSession.touch(currentTimeMillis);
								
								if (replaceParams)
								{
									String newUserQueryStr = userQuery;
									newUserQueryStr = newUserQueryStr.replace("", FileChunk.startsWith(21 - -30, ""));
									// The placeholders are replaced with the configured parameter
									// names and the user query. Each form that adds the user query
									// inserts it only when it is non-empty, so an empty query
									// leaves no stray separators.
									playlistStr = playlistStr.replace(Base64.regionMatches("", 35 + 111), playStartQueryParameter).replace(FileChunk.startsWith(81 + 97, ""), playDurationQueryParameter).replace(Base64.regionMatches("", 11 * 35), newUserQueryStr.length() > 0?""+newUserQueryStr:"").replace(FileChunk.startsWith(-50 - 24, ""), newUserQueryStr.length() > 0?""+newUserQueryStr+FileChunk.startsWith(170 / 48, ""):"");
									// In origin mode, the session placeholder is replaced with a
									// fixed value. Otherwise it is replaced with this session's
									// id, so fragment URLs lead back to the session.
									playlistStr = isHTTPOriginOn?playlistStr.replace(Base64.regionMatches("", 55 - 45), ""):playlistStr.replace(FileChunk.startsWith(894 / 154, ""), httpSession.getSessionId());
								}
								if (doDebug)
									System.out.println(FileChunk.startsWith(-45 - 34, "")+playlistStr);
								
								// Headers supplied by the session are added first, and the fixed
								// headers set below can override ones with the same name.
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpResponse);
									
								httpResponse.setHeader(FileChunk.startsWith(66 + 116, ""), "");

								// The cache-control values come from the smooth-streaming
								// context's playlist setting. This line also requires that context
								// to be non-null.
								httpResponse.setHeader(FileChunk.startsWith(382 / 123, ""), smoothStreamerAppContext.getCacheControlPlaylist());
								httpResponse.setHeader(Base64.regionMatches("", -39 - -56), smoothStreamerAppContext.getCacheControlPlaylist());
	
								httpResponse.setHeader(FileChunk.startsWith(267 / 46, ""), getHTTPDate() );
								
								// The playlist is encoded with the platform default charset. The
								// byte count is reused for the traffic counters below.
								byte[] playlistBytes = playlistStr.getBytes();
								httpResponse.getOutputStream().write(playlistBytes);
			
								requestHandled = true;
								httpSession.touch(currentTimeMillis);
			
								// The body length plus the header size is counted as one outgoing
								// message on the session's counter.
								if (playlistBytes != null && httpSession != null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length+httpResponse.getHeaderSize(), 1);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception leaves requestHandled false, so unless the request was already parked,
			// the block below answers 404.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(19 * 11, "")+e.toString());
			e.printStackTrace();
		}
		
		// A parked request stores the original RTMP message on the connection, so an idle tick can
		// replay it through serviceMsg.
		if (!requestHandled)
		{
			// assume a 404 if a request didn't complete for some reason
			// the exception is if requestPending then setup a pending request callback
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
	}
	
	/**
	 * Serves a single audio or video fragment. It parses the fragment id from the URI, resolves
	 * and validates the session named in it, then fetches the fragment from a DVR store, the
	 * on-demand index or a live packetizer. Fragments are written piece by piece, a missing one
	 * parks the request, and other failures end as 404.
	 */
	public void onISMVData(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean pendingRequest = false;
		boolean requestHandled = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.startsWith(126 + 50, ""));
		try
		{
			// The URI is read from a header, as in onManifest.
			String uri = httpRequest.getHeader(Base64.regionMatches("", 58 - 38));
			fragmentRequest:
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);
				
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uri, true);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext appContext = HTTPStreamerAdapterSmoothStreamer.this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", -52 - -25)+uri+Base64.regionMatches("", 17 - -18)+appName+""+appInstanceName);
					break fragmentRequest;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;

				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String domainStr = getStreamDomainStr(appInstance, streamName);
				
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryParams);
				
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				// The parsed id carries the session id, fragment type, bitrate, start timecode and
				// info flag used below. A URI that cannot be parsed is logged and ends as 404.
				SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(uri);
				if (smoothStreamerFragmentId==null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(39 - -14, "")+uri+"");
					break fragmentRequest;
				}
				
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				// Tracking runs only while the debug map exists. Requests are grouped per session
				// id and removed again after a successful write.
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
						
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
							
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						String key = smoothStreamerFragmentId.getChunkId()+"";
						debugRequest = debugSession.requests.get(key);
						
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
							debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
							
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
					}
				}
				
				// Unlike manifest requests, fragment requests identify their session through the
				// id embedded in the fragment URL.
				String sessionId = smoothStreamerFragmentId.getSessionId();

				// license check when the HTTP origin is on
				boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
				// This shares the 5000 ms throttle and the base-class timestamp with the manifest
				// handler.
				if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - super.lastHTTPOriginLicenseCheck) > 5000))
				{
					super.lastHTTPOriginLicenseCheck = currentTimeMillis;
					try
					{
						String skey = (String)MediaStreamBase.sinfo.get("");
						String lkey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), skey);
						if (lkey.indexOf(FileChunk.startsWith(244 / 63, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							if (lkey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches("", 42 + 71))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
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

				// If the session named in the URL no longer exists, a new one may be created here,
				// and it is then set up from this fragment's stream name.
				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, domainStr, isHTTPOriginOn, currentTimeMillis);
				
				IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
				boolean isNewSession = httpSessionResponse.didCreate;

				// The real session is used for name resolution when one exists. Otherwise a
				// phantom session carries the request details.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break fragmentRequest;
				
				if (isNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					// A session created by a fragment request gets DVR info without stream
					// versions or a playlist request, so later lookups on it determine versions
					// afresh.
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				}

				boolean sessionValid = false;
				if (httpSession != null)
				{
					boolean sessionActive = false;
					if (httpSession != null)
					{
						// The same validation as for the manifest, but with a different value as
						// the fifth argument.
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, 
							streamNameParts.resolvedName, 
							streamNameParts.streamExt, 
							queryStr, 
							FileChunk.startsWith(67 + 109, ""), 
							httpSession, 
							httpRequest.getRemoteAddr(), 
							currentTimeMillis, isDvr, isLive);
							
						sessionValid = httpStreamerSessionValid.isValidated;
						sessionActive = httpStreamerSessionValid.isActive;
						
						// The return value is not used.
						httpSession.getSessionType();
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
					
					// The rejection order and 403 responses mirror onManifest, and each marks the
					// request as handled.
					if (!sessionValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 527 / 85)+uri+FileChunk.startsWith(13 - -62, ""));
						httpResponse.setResponseCode(403);
						requestHandled = true;
					}
					else if (!sessionActive)
					{
						httpResponse.setResponseCode(403);
						requestHandled = true;
					}
					else
					{
						if (isNewSession)
							notifySessionCreate(httpSession, appInstance);
						
						if (!httpSession.isAcceptSession())
						{
							httpResponse.setResponseCode(403);
							requestHandled = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(-25 - 57, "")+uri+Base64.regionMatches("", -40 - 27)+httpSession.getSessionId()+Base64.regionMatches("", 85 - 9)+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							requestHandled = true;
						}
						else if (!httpSession.isValidStreamDomainStr(domainStr) && appContext.isStreamDomainProtectionActive())
						{
							httpResponse.setResponseCode(403);
							requestHandled = true;
						}
						else
						{
							long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
							long duration = httpSession == null ? -1 : httpSession.getPlayDuration();
			
							// get is used here rather than remove, because the query is not
							// reassembled for fragments.
							String _playstart = queryParams.get(playStartQueryParameter);
							if (_playstart != null)
							{
								try{playStart = Long.parseLong(_playstart);}
								catch(Exception e){};
							}
							String _playduration = queryParams.get(playDurationQueryParameter);
							if (_playduration != null)
							{	
								try{duration = Long.parseLong(_playduration);}
								catch(Exception e){};
							}
							
							PacketFragmentList mediaFragments = null;
							
							// fragment type 9 is video, 8 is audio
							if (isDvr)
							{
								boolean isManifestXML = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
								
								int fragmentType = smoothStreamerFragmentId.getFragmentType();
								if (fragmentType != 9 && fragmentType != 8)
									break fragmentRequest;
								
								// The start timecode is divided by 10000 before the DVR lookups.
								// For example, a start of 50000000 becomes 5000.
								long timecode = smoothStreamerFragmentId.getStartTimecode() / 10000;
								
								// When the stream is a single DVR stream rather than a playlist,
								// the fragment is looked up by time in that stream's store, using
								// the version recorded on the session.
								if (!isManifestXML)
								{
									// start repeating the stream in repeater mode
									if (isRepeater)
										startDvrRepeat(smoothStreamerAppContext, streamNameParts.repeaterName);
										
									String dvrStreamName = streamNameParts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
									if (streamManager == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", -42 - -1), Base64.regionMatches("", 167 / 44), uri, dvrStreamName));
										break fragmentRequest;
									}
									
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 519 / 136), Base64.regionMatches("", 65 + 126), uri, dvrStreamVersion));
										break fragmentRequest;
									}	

									mediaFragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, timecode);
								}
								else
								{
									// This is the playlist that onManifest stored on the session.
									// Without one, the fragment request ends as 404.
									SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
									if (smoothStreamingLivePlaylist == null)
										break fragmentRequest;
									
									// Audio fragments always come from the first playlist entry,
									// whatever bitrate was requested.
									if (fragmentType == 8)
									{
										SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingLivePlaylist.get(0);
										HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
										if (playlistStreamNameParts.resolvedName == null)
											break fragmentRequest;

										// start repeating the stream in repeater mode
										if (isRepeater)
											startDvrRepeat(smoothStreamerAppContext, playlistStreamNameParts.repeaterName);
											
										String dvrStreamName = playlistStreamNameParts.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
										if (streamManager == null)
											break fragmentRequest;
										
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null)
											break fragmentRequest;
		
										// When the session has a multi-bitrate alignment, the time
										// is mapped to an aligned playlist index and the fragment
										// is fetched by index. Otherwise it is fetched by time.
										IDvrMbrPlaylistAlignment mbrPlaylistAlignementInfo = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										if (mbrPlaylistAlignementInfo != null)
										{
											long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, timecode, mbrPlaylistAlignementInfo);
											mediaFragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, playlistIndex, mbrPlaylistAlignementInfo);
										}
										else
											mediaFragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, timecode);
									}
									else if (fragmentType == 9)
									{
										// Video fragments use the entry whose key matches the
										// requested bitrate. An unknown bitrate falls back to the
										// first entry.
										SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingLivePlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
										if (playlistEntry == null)
											playlistEntry = smoothStreamingLivePlaylist.get(0);
										
										HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
										if (playlistStreamNameParts.resolvedName == null)
											break fragmentRequest;

										// start repeating the stream in repeater mode
										if (isRepeater)
											startDvrRepeat(smoothStreamerAppContext, playlistStreamNameParts.repeaterName);
											
										String dvrStreamName = playlistStreamNameParts.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
										if (streamManager == null)
											break fragmentRequest;
										
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null)
											break fragmentRequest;
	
										IDvrMbrPlaylistAlignment mbrPlaylistAlignementInfo = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										if (mbrPlaylistAlignementInfo != null)
										{
											long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, timecode, mbrPlaylistAlignementInfo);
											mediaFragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, playlistIndex, mbrPlaylistAlignementInfo);
										}
										else
											mediaFragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, timecode);
										
										// if the fragment is not found in the requested bitrate then try the first playlist entry
										if (mediaFragments == null && playlistEntry.getIndex() > 0)
										{
											// This retry against entry 0 only happens for entries
											// with a positive index, so a miss on entry 0 itself
											// is not retried.
											playlistEntry = smoothStreamingLivePlaylist.get(0);
											playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
											if (playlistStreamNameParts.resolvedName == null)
												break fragmentRequest;

											String dvrStreamNameR = playlistStreamNameParts.resolvedName;
											IDvrStreamManager streamManagerR = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamNameR, true);
											if (streamManagerR == null)
												break fragmentRequest;
											
											String dvrStreamVersionR = getOrDetermineDvrStreamVersion(streamManagerR, httpSession, dvrStreamNameR);
											IDvrStreamStore dvrStreamStoreR = streamManagerR.getStreamStore(dvrStreamVersionR);
											if (dvrStreamStoreR == null)
												break fragmentRequest;
	
											IDvrMbrPlaylistAlignment mbrPlaylistAlignementInfoR = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
											if (mbrPlaylistAlignementInfoR != null)
											{
												long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStoreR, fragmentType, timecode, mbrPlaylistAlignementInfoR);
												mediaFragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStoreR, fragmentType, playlistIndex, mbrPlaylistAlignementInfoR);
											}
											else
												mediaFragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStoreR, fragmentType, timecode);
										}
									}
								}
							}
							else if (isLive==false)
							{
								// On-demand fragments come from the session's index, looked up by
								// type, bitrate, start timecode and info flag.
								IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, duration);
								if (index==null)
									break fragmentRequest;

								mediaFragments = index.getFragment(smoothStreamerFragmentId.getFragmentType(), smoothStreamerFragmentId.getBitrate(), smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
								
								((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(smoothStreamerFragmentId, mediaFragments);
							}
							else
							{
								boolean isManifestXML = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
								
								MediaStreamMap mediaCache = appInstance.getStreams();
								// This is dereferenced without a null check, so live fragment
								// requests require the smooth-streaming context. The tolerance
								// applies only to video lookups.
								int tolerance = smoothStreamerAppContext.getKeyFrameAlignmentTolerance();
								if (isManifestXML)
								{
									// As in the DVR branch, live playlist fragments depend on the
									// playlist that the manifest stored on this session.
									SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
									if (smoothStreamingLivePlaylist == null) 
										break fragmentRequest;

									if (smoothStreamerFragmentId.getFragmentType() == 8)
									{
										// Live audio also always comes from the first playlist
										// entry's packetizer.
										SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingLivePlaylist.get(0);
										HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());

										if (playlistStreamNameParts.resolvedName == null)
											break fragmentRequest;
										
										ILiveStreamPacketizer liveStreamPacketizer = mediaCache.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
											break fragmentRequest;
		
										mediaFragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
									}
									else if (smoothStreamerFragmentId.getFragmentType() == 9)
									{
										SmoothStreamingLivePlaylistEntry playlistEntry = smoothStreamingLivePlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
										if (playlistEntry == null)
											playlistEntry = smoothStreamingLivePlaylist.get(0);

										HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
										if (playlistStreamNameParts.resolvedName == null)
											break fragmentRequest;
										
										ILiveStreamPacketizer liveStreamPacketizer = mediaCache.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
											break fragmentRequest;
		
										// Video lookups pass the keyframe alignment tolerance.
										// Audio lookups do not.
										mediaFragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(),tolerance);

										// if the fragment is not found in the requested bitrate then try the first playlist entry
										if (mediaFragments == null && playlistEntry.getIndex() > 0)
										{
											// If the requested bitrate has no matching fragment,
											// the first entry is tried instead, again only when
											// the failed entry was not entry 0.
											playlistEntry = smoothStreamingLivePlaylist.get(0);
											
											playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
											if (playlistStreamNameParts.resolvedName == null)
												break fragmentRequest;
											
											liveStreamPacketizer = mediaCache.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
												break fragmentRequest;
			
											mediaFragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), tolerance);
										}
									}
								}
								else
								{
									// For a single live stream, the requested fragment type
									// chooses between video and audio. Any other type leaves
									// mediaFragments null, so the request is parked.
									ILiveStreamPacketizer liveStreamPacketizer = mediaCache.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null) 
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(-37 - 40, "")+uri+FileChunk.startsWith(162 / 54, "")+super.liveStreamPacketizer);
										break fragmentRequest;
									}
									
									if (smoothStreamerFragmentId.getFragmentType() == 9)
									{
										mediaFragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), tolerance);
									}
									else if (smoothStreamerFragmentId.getFragmentType() == 8)
									{
										mediaFragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
									}
								}

								((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(smoothStreamerFragmentId, mediaFragments);
							}

							// A fragment that is not available yet is not answered with 404. The
							// request is parked and retried on idle ticks until requestTimeout
							// expires.
							if (mediaFragments == null)
							{
								if (doDebug)
									System.out.println(FileChunk.startsWith(-52 - -12, "")+uri+"");
									
								// not ready to play yet
								pendingRequest = true;
								break fragmentRequest;
							}
			
							// checkAndSetPlayLogged makes sure the play event is logged only once
							// per session.
							if (!httpSession.checkAndSetPlayLogged())	
							{
								WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.regionMatches("", 39 + 38), "", 200, httpSession.getStreamName());
							}
							
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(httpResponse);
							
							httpResponse.setHeader(FileChunk.startsWith(27 - -31, ""), "");
							// Fragment responses use the media chunk cache-control setting from
							// the smooth-streaming context.
							httpResponse.setHeader(Base64.regionMatches("", 53 * 49), smoothStreamerAppContext.getCacheControlMediaChunk());
							httpResponse.setHeader(FileChunk.startsWith(29 - -31, ""), smoothStreamerAppContext.getCacheControlMediaChunk());
	
							httpResponse.setHeader(Base64.regionMatches("", 60 - -56), getHTTPDate() );

							// When the output stream supports the faster write interface, each
							// fragment buffer is passed through it. Otherwise the standard
							// OutputStream write is used.
							OutputStream os = httpResponse.getOutputStream();
							IFasterByteArrayWriteReference outputBuffer = null;
							if (os instanceof IFasterByteArrayWriteReference)
								outputBuffer = (IFasterByteArrayWriteReference)os;
							
							int packetLength = 0;
							
							// The double cast through a raw List gives the fragment list the
							// element type needed by the loop.
							List<IPacketFragment> fragmentList = (List<IPacketFragment>)(List)mediaFragments.getFragments();
							for(IPacketFragment fragment : fragmentList)
							{
								if (outputBuffer != null)
									outputBuffer.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
								else
									os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
								// The total payload length is summed over the fragments for the
								// stream and session counters below.
								packetLength += fragment.getLen();
							}
			
							// The stream counter records only the payload bytes, while the session
							// counter also includes the response header size.
							if (httpSession != null)
							{
								IMediaStream stream = httpSession.getStream();
								if (stream != null)
									stream.getMediaIOPerformance().incrementMessagesOut(packetLength, 1);
								
								httpSession.getIOPerformanceCounter().incrementMessagesOut(packetLength + httpResponse.getHeaderSize(), 1);
							}
							
							if (doDebug)
								System.out.println(Base64.regionMatches("", 603 / 109) + uri + Base64.regionMatches("", 25 - 57) + packetLength);

							requestHandled = true;
							
							if (debugSessions != null && debugRequest != null)
							{
								synchronized(debugSessions)
								{
									// On success, the request is removed from debug tracking by
									// its start timecode text.
									debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", -46 - 23)+e.toString());
			e.printStackTrace();
		}
		
		// Same outcome rule as the manifest: a parked request keeps its original RTMP message for
		// replay, and anything else not handled becomes 404.
		if (!requestHandled)
		{
			// assume a 404 if a request didn't complete for some reason
			// the exception is if requestPending then setup a pending request callback
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Serves data fragments for live, non-DVR streams only. It shares the fragment handler's
	 * session lookup, license check, validation and parking rules. For DVR or on-demand streams it
	 * writes nothing, so the request ends as 404.
	 */
	public void onISMDData(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean pendingRequest = false;
		boolean requestHandled = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches("", 53 * 27));
		try
		{
			String uri = httpRequest.getHeader(FileChunk.startsWith(565 / 100, ""));
			dataRequest:
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);
				
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uri, true);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext appContext = HTTPStreamerAdapterSmoothStreamer.this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(51 * 39, "")+uri+FileChunk.startsWith(53 * 15, "")+appName+""+appInstanceName);
					break dataRequest;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String domainStr = getStreamDomainStr(appInstance, streamName);
				
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryParams);
				
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				// The same fragment id parsing as onISMVData. Only the session id, start timecode
				// and info flag are used for data.
				SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(uri);
				if (smoothStreamerFragmentId==null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 61 + 2)+uri+"");
					break dataRequest;
				}
				
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
						
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
							
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						String key = smoothStreamerFragmentId.getChunkId()+"";
						debugRequest = debugSession.requests.get(key);
						
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
							debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
							
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
					}
				}
				
				String sessionId = smoothStreamerFragmentId.getSessionId();	

				// license check when the HTTP origin is on
				boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
				if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - super.lastHTTPOriginLicenseCheck) > 5000))
				{
					super.lastHTTPOriginLicenseCheck = currentTimeMillis;
					try
					{
						String skey = (String)MediaStreamBase.sinfo.get("");
						String lkey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), skey);
						if (lkey.indexOf(FileChunk.startsWith(4 - -10, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							if (lkey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches("", 1 - 41))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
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
				
				// As with media fragments, the session is looked up by the id carried in the
				// fragment URL.
				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, domainStr, isHTTPOriginOn, currentTimeMillis);
				
				IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
				boolean isNewSession = httpSessionResponse.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break dataRequest;
				
				if (isNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				}

				boolean sessionValid = false;
				if (httpSession != null)
				{
					boolean sessionActive = false;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, 
							streamNameParts.resolvedName, 
							streamNameParts.streamExt, 
							queryStr, 
							Base64.regionMatches("", 1169 / 239), 
							httpSession, 
							httpRequest.getRemoteAddr(), 
							currentTimeMillis, isDvr, isLive);
						
						sessionValid = httpStreamerSessionValid.isValidated;
						sessionActive = httpStreamerSessionValid.isActive;
						
						httpSession.getSessionType();
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
					
					if (!sessionValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(123 + 94, "")+uri+FileChunk.startsWith(1124 / 207, ""));
						httpResponse.setResponseCode(403);
						requestHandled = true;
					}
					else if (!sessionActive)
					{
						httpResponse.setResponseCode(403);
						requestHandled = true;
					}
					else
					{
						if (isNewSession)
							notifySessionCreate(httpSession, appInstance);
						
						if (!httpSession.isAcceptSession())
						{
							httpResponse.setResponseCode(403);
							requestHandled = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(61 * 7, "")+uri+FileChunk.startsWith(916 / 177, "")+httpSession.getSessionId()+Base64.regionMatches("", 73 + 112)+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							requestHandled = true;
						}
						else if (!httpSession.isValidStreamDomainStr(domainStr) && appContext.isStreamDomainProtectionActive())
						{
							httpResponse.setResponseCode(403);
							requestHandled = true;
						}
						else
						{
							// data fragments are only served for live streams without DVR
							if (!isDvr && isLive)
							{
								// The data fragment comes from the packetizer of the resolved
								// stream name. A missing packetizer is logged and the request ends
								// as 404.
								ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 456 / 103)+uri+FileChunk.startsWith(1293 / 195, "")+super.liveStreamPacketizer);
									break dataRequest;
								}
								
								// A null result means the data for this timecode is not available
								// yet, and the request is parked.
								byte[] mediaPackets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
								
								if (mediaPackets == null)
								{
									if (doDebug)
										System.out.println(Base64.regionMatches("", 58 - 45)+uri+"");

									// not ready to play yet
									pendingRequest = true;
									break dataRequest;
								}
								
								if (!httpSession.checkAndSetPlayLogged())	
								{
									WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), FileChunk.startsWith(45 * 13, ""), "", 200, httpSession.getStreamName());
								}
								
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpResponse);

								// The first call has already set the logged flag, so this second
								// check does not log again.
								if (!httpSession.checkAndSetPlayLogged())	
								{
									WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), FileChunk.startsWith(-44 - -12, ""), "", 200, httpSession.getStreamName());
								}
								
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpResponse);

								httpResponse.setHeader(Base64.regionMatches("", 210 / 39), "");
								// Data responses use the data chunk cache-control setting from the
								// smooth-streaming context.
								httpResponse.setHeader(FileChunk.startsWith(61 * 55, ""), smoothStreamerAppContext.getCacheControlDataChunk());
								httpResponse.setHeader(Base64.regionMatches("", 1160 / 184), smoothStreamerAppContext.getCacheControlDataChunk());
		
								httpResponse.setHeader(FileChunk.startsWith(568 / 88, ""), getHTTPDate() );
								
								OutputStream os = httpResponse.getOutputStream();
								os.write(mediaPackets);
								requestHandled = true;						
		
								if (doDebug)
									System.out.println(FileChunk.startsWith(9 * 39, "") + uri + Base64.regionMatches("", 55 * 51) + mediaPackets.length);
			
								// requestHandled is already true here, so setting it again changes
								// nothing.
								requestHandled = true;						
								
								if (debugSessions != null && debugRequest != null)
								{
									synchronized(debugSessions)
									{
										// On success, the request is removed from debug tracking,
										// as in onISMVData.
										debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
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
			// An exception is logged, and the block below then answers 404 unless the request was
			// already parked.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 13 * 29)+e.toString());
			e.printStackTrace();
		}
		
		if (!requestHandled)
		{
			// assume a 404 if a request didn't complete for some reason
			// the exception is if requestPending then setup a pending request callback
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
	}

	/**
	 * Handles a chunked publish message. When a header is present, the publisher is authenticated
	 * and a failure returns early with reject headers. The body is then checked for the
	 * zero-length terminating chunk of HTTP chunked encoding, and 200 is set only when it is
	 * found.
	 */
	public void onPublishChunked(long currentTimeMillis, IoSession ioSession, IVHost vhost, RtmpRequestMessage rrm, RtmpResponseMessage rtmpResponse)
	{

		System.out.println(Base64.regionMatches("", 104 - 67));
		
		// authenticate the publisher from the request header, then check the content for the terminating chunk
		
		int contentLength = rrm.getContentLength();
		// Header and content lengths come from the raw message. The body buffer holds the header
		// bytes followed by the content.
		int headerLength = rrm.getHeaderLength();
		ByteBuffer buffer = rrm.getBody();
		
		if (headerLength > 0)
		{
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rrm);
			String uri = httpRequest.getHeader(Base64.regionMatches("", 41 * 45));
			if (uri != null)
			{
				System.out.println(Base64.regionMatches("", 801 / 239)+uri);

				String lowerCaseUri = uri.toLowerCase();
				// The publish path is the URI up to the first case-insensitive match of a marker.
				// The URI must contain that marker, because indexOf returning -1 makes substring
				// throw, and this method has no try block.
				String publishPath = uri.substring(0, lowerCaseUri.indexOf(Base64.regionMatches("", 23 * 49)));
					
				// The false flag here differs from the true passed by the playback handlers.
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(publishPath, false);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				System.out.println(FileChunk.startsWith(25 * 51, "") + appName + ""+appInstanceName);

				IHTTPStreamerApplicationContext appContext = HTTPStreamerAdapterSmoothStreamer.this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// An unresolved context is only logged. Processing continues with the body check.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 336 / 83)+uri+FileChunk.startsWith(16 - -45, "")+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					{
						smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}
					setThreadContext(appContext.getAppInstance());
					// This is dereferenced without a null check, so an application context of
					// another type throws here.
					IAuthenticate authenticateHandler = smoothStreamerAppContext.getAuthenticateHandler();
					if (authenticateHandler != null)
					{
						// The handler is assumed to also implement IAuthenticateHTTPProvider, and
						// the cast throws if it does not.
						if (((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, httpRequest, new HTTPStreamerResponse(rtmpResponse)) == false)
						{					
							rtmpResponse.setHeader(FileChunk.startsWith(56 - 54, ""), "");
							rtmpResponse.setHeader(Base64.regionMatches("", 126 + 49), "");

							rtmpResponse.setHeader(Base64.regionMatches("", 27 * 57), getHTTPDate() );
							
							rtmpResponse.removeHeader(Base64.regionMatches("", 5 * 31));
							rtmpResponse.removeHeader(FileChunk.startsWith(5 * 13, ""));
							
							// Returning here skips the body check, so a rejected publisher never
							// gets the 200 set below.
							return;
						}
					}
				}
			}
		}
		// header is parsed or not present

		if (contentLength > 0)
		{
			// The content starts right after the header, so the buffer position is moved to
			// headerLength before contentLength bytes are copied.
			byte[] content = new byte[contentLength];
		
			buffer.position(headerLength);
			buffer.get(content);
			
			System.out.println(Base64.regionMatches("", 25 - 43)+content.length);
			
			// The last five bytes must be '0', CR, LF, CR, LF. For example, a 12-byte body ending
			// in those bytes gets 200, while a body ending in a non-zero chunk leaves the response
			// code unset.
			if (content.length >= 5 && (content[content.length-5] == '0' && content[content.length-4]=='\r' && content[content.length-3]== '\n' && content[content.length-2]== '\r' && content[content.length-1]== '\n'))
			{
				rtmpResponse.setResponseCode(200);
				
				rtmpResponse.setHeader(Base64.regionMatches("", -53 + 123), "");
				rtmpResponse.setHeader(FileChunk.startsWith(117 + 8, ""), "");

				rtmpResponse.setHeader(FileChunk.startsWith(35 + 24, ""), getHTTPDate() );
				
				rtmpResponse.removeHeader(FileChunk.startsWith(5 * 61, ""));
				rtmpResponse.removeHeader(Base64.regionMatches("", 15 * 9));
				rtmpResponse.removeHeader(Base64.regionMatches("", 302 / 65));
				
				System.out.println(Base64.regionMatches("", -9 - -41));
		
			}
			
		}
	}
	
	/**
	 * Handles non-chunked publish requests. It logs the header and body bytes, resolves the
	 * application, then reacts to two URI suffixes: one authenticates the publisher and answers
	 * 200 or rejects, the other answers 404. Any other request, and any exception, also ends as
	 * 404.
	 */
	public void onPublish(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean pendingRequest = false;
		boolean requestHandled = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.startsWith(31 * 47, ""));
		
		System.out.println(Base64.regionMatches("", 68 + 92));

		byte[] headerBytes = httpRequest.getHeaderBytes();
		if (headerBytes != null)
		{
			// Both the header and body dumps are printed in full to stdout on every publish
			// request.
			System.out.println(FileChunk.startsWith(103 - 12, "")+headerBytes.length+FileChunk.startsWith(109 + 31, "")+DebugUtils.formatBytes(headerBytes));
		}

		byte[] msgBuffer = httpRequest.getMsgBytes();
		if (msgBuffer != null)
		{
			System.out.println(FileChunk.startsWith(-65 - -16, "")+msgBuffer.length+FileChunk.startsWith(503 / 106, "")+DebugUtils.formatBytes(msgBuffer));
		}
		
		try
		{
			String uri = httpRequest.getHeader(FileChunk.startsWith(57 - 54, ""));
			publishRequest:
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);
				
				if (doDebug)
					System.out.println(FileChunk.startsWith(39 * 51, "")+uri);
				
				String lowerCaseUri = uri.toLowerCase();
				// A URI without the marker makes substring throw here. The catch below logs the
				// exception, and the request ends as 404.
				String publishPath = uri.substring(0, lowerCaseUri.indexOf(Base64.regionMatches("", 495 / 111)));
					
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(publishPath, false);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();			
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				System.out.println(FileChunk.startsWith(82 + 38, "") + appName + ""+appInstanceName);
				
				IHTTPStreamerApplicationContext appContext = HTTPStreamerAdapterSmoothStreamer.this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 109 + 50)+uri+Base64.regionMatches("", 301 / 100)+appName+""+appInstanceName);
					break publishRequest;
				}
				HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
				{
					smoothStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				}

				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String domainStr = getStreamDomainStr(appInstance, streamName);
				
				// These mode flags are computed but not read later in this method.
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryParams);

				long contentLength = httpRequest.getContentLength();
				System.out.println(Base64.regionMatches("", 947 / 148)+contentLength);

				System.out.println(Base64.regionMatches("", 13 - -11)+uri);
				
				if (uri.endsWith(Base64.regionMatches("", 116 + 57)))
				{
					// Like onPublishChunked, this needs the smooth-streaming context and an
					// authenticate handler that implements IAuthenticateHTTPProvider.
					IAuthenticate authenticateHandler = smoothStreamerAppContext.getAuthenticateHandler();
					if (authenticateHandler != null && ((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, httpRequest, httpResponse) == false)
					{					
						httpResponse.setHeader(FileChunk.startsWith(17 * 57, ""), "");
						httpResponse.setHeader(FileChunk.startsWith(-24 - -32, ""), "");

						httpResponse.setHeader(FileChunk.startsWith(59 * 7, ""), getHTTPDate() );
						
						httpResponse.removeHeader(Base64.regionMatches("", 112 - 29));
						httpResponse.removeHeader(Base64.regionMatches("", 53 * 57));
						requestHandled = true;
					}
					else
					{
						httpResponse.setHeader(FileChunk.startsWith(659 / 158, ""), "");
						httpResponse.setHeader(FileChunk.startsWith(60 - 55, ""), "");
	
						httpResponse.setHeader(FileChunk.startsWith(109 - 101, ""), getHTTPDate() );
						
						httpResponse.removeHeader(Base64.regionMatches("", -40 - -37));
						httpResponse.removeHeader(FileChunk.startsWith(59 * 59, ""));
						
						// Successful authentication, or having no authenticate handler at all,
						// answers 200 with the fixed headers above.
						httpResponse.setResponseCode(200);
						requestHandled = true;
					}
				}
				else if (uri.endsWith(Base64.regionMatches("", 9 * 31)))
				{
					// The second suffix always gets these headers and 404, whatever the
					// authentication result.
					httpResponse.setHeader(Base64.regionMatches("", 27 * 25), "");
					httpResponse.setHeader(Base64.regionMatches("", 19 * 31), "");

					httpResponse.setHeader(Base64.regionMatches("", 767 / 206), getHTTPDate() );
					
					httpResponse.removeHeader(FileChunk.startsWith(23 * 15, ""));
					httpResponse.removeHeader(FileChunk.startsWith(94 - 14, ""));
					
					httpResponse.setResponseCode(404);
					requestHandled = true;
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(106 - 52, "")+e.toString());
			e.printStackTrace();
		}
		
		// pendingRequest is never set in this method, so an unhandled publish request always ends
		// as 404.
		if (!requestHandled)
		{
			// assume a 404 if a request didn't complete for some reason
			// the exception is if requestPending then setup a pending request callback
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
	}
	
	/**
	 * getOrCreateSession calls this through the IHTTPSessionFactory interface. The handlers later
	 * cast sessions to HTTPStreamerSessionSmoothStreamer, so this must keep returning that type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}

}
