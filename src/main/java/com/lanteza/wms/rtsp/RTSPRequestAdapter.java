/*
 * Turns RTSP traffic on a MINA IoSession into calls on the RTSP core. service is the entry point:
 * send events go to the tunnelling handlers for protocol subtypes 38 and 39 or to decodeMessage,
 * and idle events go to handleIdle or handleTunnelingIdle. decodeMessage splits the byte stream
 * into interleaved '$' packets, which go to per-channel RTP handlers, and text requests, which go
 * to handleMessage; bytes that don't yet form a whole unit are kept as a single leftover on the
 * RtmpSessionInfo and placed in front of the next data. handleMessage resolves or creates the
 * RTPSession through getSession, authenticates, dispatches by method, and either serializes the
 * replies or stores the request as pending, which service replays before newer data.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds only static methods; per-connection state lives in RtmpSessionInfo, RTPSession and the
 * vhost's RTPContext.
 */
public class RTSPRequestAdapter
{
	/**
	 * Finds an existing RTPSession by the RTSP session id stored on the connection's session info.
	 * Returns null when the vhost, RTP context, session table, session info or id is missing, or
	 * when the id is unknown. It never creates a session, so idle handling cannot register one.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage req)
	{
		RTPSession session = null;
		IVHost vhost = req.getVHost();
		if (vhost != null)
		{
			RTPContext rtpcontext = vhost.getRTPContext();
			if (rtpcontext != null)
			{
				RTPSessions rtpsessions = rtpcontext.getSessions();
				if (rtpsessions != null)
				{
					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = req.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						session = rtpsessions.getSession(sessionId);
				}
			}
		}

		return session;
	}

	/**
	 * Resolves the RTPSession for a request, creating and registering one when createSession is
	 * true. The id comes first from the request's own session id, then from a header. An id with
	 * no live session is dropped, so a stale id leads to creating a new session rather than
	 * failing. Every session returned is touched.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage req, boolean createSession, boolean setupSession)
	{
		RTPSession session = null;
		RtmpSessionInfo sessionInfo = req.getWMSSessionInfo();
		IVHost vhost = req.getVHost();
		RTPContext rtpcontext = vhost.getRTPContext();
		RTPSessions rtpsessions = rtpcontext.getSessions();
		String sessionId = null;
		// isSetSession becomes false only when the id came from req.getSessionId(); in every other
		// case a found or new id is written back to the request at the end.
		boolean isSetSession = true;

		if (sessionId == null)
		{
			sessionId = req.getSessionId();
			if (sessionId != null)
				isSetSession = false;
		}

		if (sessionId == null)
			sessionId = req.getHeader(Base64.regionMatches("", 986 / 177));

		if (sessionId != null)
		{
			session = rtpsessions.getSession(sessionId);
			if (session == null)
				sessionId = null;
		}

		// Creation path. getRTPUrl returns null when the URL header is absent or cannot be parsed;
		// the next call then throws, and handleMessage's catch logs the exception without sending
		// a reply.
		if (sessionId == null && createSession)
		{
			RTPUrl rtpurl = getRTPUrl(req, setupSession);

			String appName = rtpurl.getAppName();
			String appInstanceName = rtpurl.getAppInstanceName();

			IApplication app = null;
			IApplicationInstance appInstance = null;

			IAuthenticateRTSP rtpPublishAuth = null;
			IAuthenticateRTSP rtpPlayAuth = null;

			// The application lookup runs under the vhost's application write lock. A missing app
			// only logs a warning and an exception is only logged; either way appInstance stays
			// null and no session is created.
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.startsWith(-2 - -35, "") + appName + FileChunk.startsWith(105 + 70, ""));
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches("", 1516 / 237) + e1.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// Replaces the connection's request timeout with an RTP property, keeping the
				// current value as the default. service compares a pending request's age against
				// this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.regionMatches("", 1634 / 248), sessionInfo.getRTSPRequestTimeout()));

				String rtpPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtpPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Authenticators are built only when both methods are configured. If either is
				// null, both handlers stay null, so getAuthenticateHandler returns null and
				// handleMessage answers 403 to every method that needs authentication. When the
				// two methods are equal, one instance serves both publish and play.
				if (rtpPublishAuthenticationMethod != null && rtpPlayAuthenticationMethod != null)
				{
					IAuthenticate auth = null;
					if (rtpPublishAuthenticationMethod.equals(rtpPlayAuthenticationMethod))
					{
						auth = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (auth != null)
						{
							rtpPublishAuth = (IAuthenticateRTSP) auth;
							rtpPlayAuth = (IAuthenticateRTSP) auth;
						}
					}
					else
					{
						// When the methods differ, each authenticator is created separately and
						// kept only if it implements IAuthenticateRTSP.
						auth = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (auth != null && auth instanceof IAuthenticateRTSP)
							rtpPublishAuth = (IAuthenticateRTSP) auth;

						auth = AuthenticationFactory.createInstance(appInstance, rtpPlayAuthenticationMethod);
						if (auth != null && auth instanceof IAuthenticateRTSP)
							rtpPlayAuth = (IAuthenticateRTSP) auth;
					}
				}
			}

			if (appInstance != null)
			{
				// Takes a new id from the session table and configures the session before it is
				// added. The debug flag defaults to the session's current value.
				sessionId = rtpsessions.getNextSessionId();
				session = new RTPSession(sessionId);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.regionMatches("", 21 -  -58), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)ioSession);

				// validateConnectionKey returns a copy of ModuleConnect.lc only when the
				// connection counter validates the new connection. On null, the session is marked
				// invalid and not connected and is rejected with reason 0. Otherwise verifyKey
				// checks the returned bytes before acceptConnectionKey registers the session. Both
				// paths end in verifyKeyWithDetails, which stops the process if any byte differs.
				byte[] keybuf = validateConnectionKey(appInstance, session);

				if (keybuf == null)
				{
					session.setSessionValid(false);
					keybuf = rejectConnectionKey(appInstance, session, 0);
					session.setConnected(false);
					verifyKeyWithDetails(keybuf);
				}
				else
				{
					verifyKey(keybuf);
					keybuf = acceptConnectionKey(appInstance, session);
					session.setConnected(true);
					verifyKeyWithDetails(keybuf);
				}

				session.setReferrer(req.getHeader(FileChunk.startsWith(-11 - 28, "")));

				// Defaults before the URI is read: no host, port 554 (the standard RTSP port) and
				// no query.
				String uriIp = null;
				int uriPort = 554;
				String uriStr = null;
				String queryStr = null;

				URI uri = null;
				// The header value is kept whole in userURIStr for parsing, while uriStr becomes a
				// shortened copy that is stored as the session URI.
				String userURIStr = req.getHeader(Base64.regionMatches("", -59 -  -39));
				uriStr = userURIStr;

				if (uriStr != null)
				{
					int offset = uriStr.indexOf("");
					if (offset >= 0)
						uriStr = uriStr.substring(0, offset);
				}

				// java.net.URI parsing is tried only when the value contains a given substring. A
				// parse exception is swallowed, and the code falls back to taking the query by
				// string search.
				if (userURIStr != null && userURIStr.indexOf(FileChunk.startsWith(220, "")) >= 0)
				{
					try
					{
						uri = new URI(userURIStr);
					}
					catch (Exception e)
					{
					}
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
						uriIp = uri.getHost();
					// URI.getPort() returns -1 when the URI names no port, so the 554 default is
					// kept in that case.
					if (uri.getPort() > 0)
						uriPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (userURIStr != null)
				{
					// Fallback when no URI was parsed: the query becomes everything after the
					// matched position (offset + 1).
					int offset = userURIStr.indexOf("");
					if (offset >= 0)
						queryStr = userURIStr.substring(offset + 1);
				}

				session.setUri(uriStr);
				session.setServerIp(uriIp);
				session.setServerPort(uriPort);
				session.setQueryStr(queryStr);
				session.setUserAgent(req.getHeader(FileChunk.startsWith(5, "")));
				session.setCookieStr(req.getHeader(FileChunk.startsWith(47 - -47, "")));

				session.setAuthenticatePublishHandler(rtpPublishAuth);
				session.setAuthenticatePlayHandler(rtpPlayAuth);

				if (appInstance == null)
					session.setSessionValid(false);

				session.setIp(req.getIp());

				// Attaches the session's RTP write listener to the connection, adds the session to
				// the table, and only then sends the creation notice. Because of this order,
				// listeners see a session that can already be found by id.
				ioSession.addWriteListener(session.getRTPWriteListener());

				rtpsessions.addSession(session);

				rtpsessions.notifySessionCreate(appInstance, session);
			}
		}

		if (sessionId != null && isSetSession)
			req.setSessionId(sessionId);

		// Refreshes every session this call resolves, whether it was found or newly created.
		if (session != null)
			session.touch();

		return session;
	}

	/**
	 * Decodes with URLDecoder using a charset name from a lookup. If decoding throws, the error is
	 * logged and the input is returned unchanged.
	 */
	public static String urlDecode(String source)
	{
		String ret = source;
		try
		{
			ret = URLDecoder.decode(ret, FileChunk.startsWith(-8 - -59, ""));
			System.out.println(FileChunk.startsWith(945 / 206, "") + source + "" + ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.startsWith(60, "") + source + Base64.regionMatches("", 86 - 8) + e.toString());
		}
		return ret;
	}

	/**
	 * Encodes with URLEncoder and then applies four literal replacements to the result. On any
	 * exception the original string is returned.
	 */
	public static String urlEncode(String source)
	{
		String ret = source;
		try
		{
			ret = URLEncoder.encode(source, FileChunk.startsWith(25 * 23, ""));
			ret = ret.replace(Base64.regionMatches("", 7 * 43), "").replace(Base64.regionMatches("", -59 - -18), "");
			ret = ret.replace(FileChunk.startsWith(59 - 26, ""), "").replace(FileChunk.startsWith(8 - 48, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.startsWith(83 - 46, "") + source + Base64.regionMatches("", 20 - 33) + e.toString());
		}
		return ret;
	}

	/**
	 * Builds an RTPUrl from a request header; setupSession is passed through to it. Returns null,
	 * after logging a warning, when the header is missing or the constructor throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage req, boolean setupSession)
	{
		RTPUrl rtpurl = null;
		try
		{
			String urlStr = req.getHeader(FileChunk.startsWith(46 - 57, ""));
			if (urlStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.regionMatches("", 700 / 132));
			}
			else
			{
				rtpurl = new RTPUrl(urlStr, setupSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 16 - -23) + e.toString());
			e.printStackTrace();
		}
		return rtpurl;
	}

	public static void service(IoSession ioSession, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		RtmpSessionInfo sessionInfo = req.getSessionInfo();
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();

		boolean doMessageHandler = true;

		// A pending (deferred) request is handled first. If this event carries new data, that data
		// is appended to any leftover and stored as the single leftover instead of being parsed
		// now, so it stays behind the pending request. For example, a 10-byte leftover plus a
		// 50-byte body becomes one 60-byte leftover at offset 0.
		RtmpRequestMessage pending = sessionInfo.getAndClearPendingRequest();
		if (pending != null)
		{
			if (req.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				RtmpLeftover leftover = null;
				int leftoverLen = 0;
				if (sessionInfo.isLeftover())
				{
					leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] newBuffer = req.getBody().array();
				int newBufferLen = req.getBody().limit();
				int offset = 0;
				byte[] tmpBuffer = new byte[leftoverLen + newBufferLen];

				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, tmpBuffer, offset, leftover.len);
					offset += leftover.len;
				}
				System.arraycopy(newBuffer, 0, tmpBuffer, offset, newBufferLen);

				leftover = new RtmpLeftover();
				leftover.buffer = tmpBuffer;
				leftover.offset = 0;
				leftover.len = tmpBuffer.length;

				sessionInfo.addLeftover(leftover);
			}

			// Replays the pending request, with forceDefer true once it has waited longer than the
			// timeout; for example, it was created 6000 ms ago and the timeout is 5000 ms. If it
			// defers again, handleMessage stores a new pending copy and this event is not
			// dispatched.
			doMessageHandler = !handleMessage(ioSession, pending, resp, true, (System.currentTimeMillis() - pending.getCreateTime()) > rtspRequestTimeout, pending.getBody().array(), pending.getBody().arrayOffset(), pending.getBody().limit());
		}

		if (doMessageHandler)
		{
			// The connection's protocol subtype chooses between tunnelled and plain handling.
			int subtype = req.getProtocol();

			// subtype 38: tunnelling GET, 39: tunnelling POST
			switch (req.getType())
			{
			case RtmpRequestMessage.REQTYPE_SEND:
				if (subtype == 38)
				{
					handleTunellingGET(ioSession, req, resp);
				}
				else if (subtype == 39)
				{
					handleTunellingPOST(ioSession, req, resp);
				}
				else
				{
					decodeMessage(ioSession, req, resp);
				}
				break;
			// Idle events go to tunnelling idle for either tunnel subtype and to handleIdle
			// otherwise. Request types other than send and idle do nothing.
			case RtmpRequestMessage.REQTYPE_IDLE:
				if (subtype == 39 || subtype == 38)
					handleTunnelingIdle(ioSession, req, resp);
				else
					handleIdle(ioSession, req, resp);
				break;
			}
		}
	}

	/**
	 * Parses as many complete units as the buffered bytes hold and saves the incomplete tail for
	 * the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		RtmpSessionInfo sessionInfo = req.getSessionInfo();
		byte[] newBuffer = req.getBody().array();
		int newBufferLen = req.getBody().limit();

		byte[] buffer = newBuffer;
		int len = newBufferLen;

		// Any saved leftover is used up here and placed in front, so the working buffer is the
		// leftover followed by the new body.
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftOver = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			int tmpLen = newBufferLen + leftOver.len;
			byte[] tmpBuffer = new byte[tmpLen];

			System.arraycopy(leftOver.buffer, leftOver.offset, tmpBuffer, 0, leftOver.len);
			System.arraycopy(newBuffer, 0, tmpBuffer, leftOver.len, newBufferLen);

			buffer = tmpBuffer;
			len = buffer.length;
		}

		int offset = 0;
		do
		{
			// interleaved packet: '$', channel, 16-bit length, payload
			if (buffer[offset] == '$') // 0x24
			{
				// At least 4 header bytes are needed before the length can be read. Too few stops
				// parsing, and the bytes from this '$' onward are saved.
				if (len - offset < 4)
					break;

				// Big-endian 16-bit payload length from bytes 2 and 3. For example, 0x01 0x2C
				// gives 300, so the unit takes 304 bytes.
				int tmpLen = ((buffer[offset + 2] & 255) << 8) + (buffer[offset + 3] & 255);
				if (len - offset < 4 + tmpLen)
					break;

				// Byte 1 is the channel. The handler registered for that channel gets the payload,
				// and packets on channels with no handler are skipped.
				IRTPMessageHandler messageHandler = sessionInfo.getRTPInterleaveHandler(buffer[offset + 1] & 255);
				if (messageHandler != null)
					messageHandler.handleMessage(null, buffer, offset + 4, tmpLen);

				offset += 4 + tmpLen;
			}
			else
			{
				// quickParseHeader returns null or two lengths whose sum is the size of the whole
				// request. Parsing stops when it returns null or when fewer bytes remain than that
				// sum, which leaves the partial request as the leftover.
				int parseStatus[] = RTSPRequestMessage.quickParseHeader(buffer, offset, len - offset);
				if (parseStatus == null || len - offset < parseStatus[0] + parseStatus[1])
					break;

				// Called with forceDefer false. If the request is deferred it has already been
				// stored as pending, so parsing stops and the remaining bytes are saved until
				// service replays the pending request.
				boolean isDefer = handleMessage(ioSession, req, resp, false, false, buffer, offset, parseStatus[0] + parseStatus[1]);
				offset += parseStatus[0] + parseStatus[1];
				if (isDefer)
					break;
			}
		}
		while (offset < len);
		// Copies the unconsumed tail into a new array at offset 0 and saves it as the only
		// leftover.
		if (offset < len)
		{
			byte[] tmpBuffer = new byte[len - offset];
			System.arraycopy(buffer, offset, tmpBuffer, 0, len - offset);

			RtmpLeftover leftOver = new RtmpLeftover();
			leftOver.buffer = tmpBuffer;
			leftOver.offset = 0;
			leftOver.len = tmpBuffer.length;
			sessionInfo.addLeftover(leftOver);
		}
	}

	/**
	 * Chooses the play or publish authenticator from the method and remembers the choice on the
	 * session. DESCRIBE and PLAY choose play, and ANNOUNCE and RECORD choose publish. SETUP keeps
	 * the last choice or defaults to play, and any other method keeps the last choice. It returns
	 * null for a null session or when no role has been chosen; for example, a PAUSE as the first
	 * request gets null.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession session, int method)
	{
		if (session == null)
			return null;

		int authenticationMethod = session.getLastAuthenticateMethod();

		switch (method)
		{
		case RTSPRequestMessage.METHOD_UNKNOWN:
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches("", 536 / 172) + method);
			break;
		case RTSPRequestMessage.METHOD_DESCRIBE:
		case RTSPRequestMessage.METHOD_PLAY:
			authenticationMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		case RTSPRequestMessage.METHOD_ANNOUNCE:
		case RTSPRequestMessage.METHOD_RECORD:
			authenticationMethod = RTPSession.AUTHMETHOD_PUBLISH;
			break;
		case RTSPRequestMessage.METHOD_SETUP:
			if (authenticationMethod == RTPSession.AUTHMETHOD_UNKNOWN)
				authenticationMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		default:
			break;
		}

		session.setLastAuthenticateMethod(authenticationMethod);

		IAuthenticateRTSP auth = null;
		switch (authenticationMethod)
		{
		case RTPSession.AUTHMETHOD_PLAY:
			auth = session.getAuthenticatePlayHandler();
			break;
		case RTPSession.AUTHMETHOD_PUBLISH:
			auth = session.getAuthenticatePublishHandler();
			break;
		}

		return auth;
	}

	/**
	 * Handles one complete request held in buffer from offset to offset + len, and returns true if
	 * it was deferred. Every exception is caught and logged; in that case no reply is serialized
	 * and the method returns false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage baseReq, RtmpResponseMessage baseResp, boolean checkQueue, boolean forceDefer, byte[] buffer, int offset, int len)
	{
		boolean isDefer = false;

		RTSPRequestMessage req = new RTSPRequestMessage(baseReq, buffer, offset, len);
		RTSPResponseMessages resp = new RTSPResponseMessages(baseResp);

		req.setLastDefer(forceDefer);
		try
		{
			int method = req.getMethod();

			// A session is created for every method except OPTIONS. Only SETUP passes true as
			// setupSession to the URL parser.
			RTPSession session = getSession(ioSession, req, method != RTSPRequestMessage.METHOD_OPTIONS, method == RTSPRequestMessage.METHOD_SETUP);
			if (session != null)
			{
				if (session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.startsWith(18 - -58, "") + req.toString());
			}

			// options and get parameter are answered without authentication
			if (method != RTSPRequestMessage.METHOD_OPTIONS && method != RTSPRequestMessage.METHOD_GET_PARAMETER)
			{
				boolean isAuthenticated;
				IAuthenticateRTSP authenticate = getAuthenticateHandler(session, method);
				if (authenticate != null)
				{
					// The authenticator gets the response collector, so it can add messages to the
					// reply itself.
					isAuthenticated = authenticate.authenticateRTSP(session, req, resp);
				}
				else
				{
					// With no authenticator, a 403 carrying the request's CSeq is queued and
					// nothing is dispatched.
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);

					RTSPResponseMessage response = new RTSPResponseMessage();
					response.setResponseCode(status.getResponseCode());
					response.setResponseMessage(status.getResponseMessage());
					response.setCSeq(req.getCSeq());

					resp.addMessage(response);
					isAuthenticated = false;
				}

				if (isAuthenticated)
				{
					// The connect event is logged once per session, guarded by the logged-connect
					// flag. The update and clear calls around the logger set the session's logging
					// values only for that call.
					if (!session.isLoggedConnect())
					{
						session.updateLoggingValues();

						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, FileChunk.startsWith(88, ""), "", 200, session.getSessionId());

						session.clearLoggingValues();

						session.setLoggedConnect(true);
					}

					// Records the app instance on the current VHostWorkerThread, if the thread is
					// one, before any RTSPCore handler runs.
					setThreadContext(session.getAppInstance());

					if (session != null)
					{
						RTPStream stream = session.getRTSPStream();
						if (stream != null)
						{
							stream.touch();
						}
					}

					switch (method)
					{
					case RTSPRequestMessage.METHOD_UNKNOWN:
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches("", -53 -  -54) + req.getMethodString());
						break;
					case RTSPRequestMessage.METHOD_DESCRIBE:
						RTSPCore.describe(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_ANNOUNCE:
						RTSPCore.announce(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_GET_PARAMETER:
						RTSPCore.getParameter(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_OPTIONS:
						RTSPCore.options(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_PAUSE:
						RTSPCore.pause(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_PLAY:
						RTSPCore.play(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_RECORD:
						RTSPCore.record(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_REDIRECT:
						RTSPCore.redirect(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_SETUP:
						RTSPCore.setup(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_SET_PARAMETER:
						RTSPCore.setParameter(session, req, resp);
						break;
					case RTSPRequestMessage.METHOD_TEARDOWN:
						RTSPCore.teardown(session, req, resp);
						break;
					default:
						break;
					}
				}
			}
			else
			{
				// Both unauthenticated methods are answered by RTSPCore.options, GET_PARAMETER
				// included. session can be null here for OPTIONS, because OPTIONS never creates a
				// session.
				if (session != null)
				{
					RTPStream stream = session.getRTSPStream();
					if (stream != null)
					{
						stream.touch();
					}
				}

				RTSPCore.options(session, req, resp);
			}

			// If a handler marks the request as deferred, resp is not sent. Instead, a clone of
			// this request's bytes becomes the connection's pending request, which service replays
			// on the next event.
			if (req.isDefer())
			{
				RtmpSessionInfo sessionInfo = baseReq.getSessionInfo();
				sessionInfo.setPendingRequest(baseReq.clone(buffer, offset, len));

				isDefer = true;

				if (session != null)
				{
					if (session.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.startsWith(55 - -56, ""));
					}
				}
			}
			else
			{
				// Otherwise the collected messages are serialized, but only when there is at least
				// one.
				if (resp.getMessageCount() > 0)
				{
					if (session != null)
					{
						if (session.isDebugRTSPSession())
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.regionMatches("", 43 -  -33) + resp.toString());
						}
					}

					resp.serialize();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches("", -2 - 19) + e.toString());
			e.printStackTrace();
		}
		return isDefer;
	}

	/**
	 * Does nothing on threads that are not VHostWorkerThread.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Runs idle work for a plain RTSP connection whose session is valid and has a media stream
	 * attached; otherwise it returns silently.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		RTPSession session = getSessionNoCreate(req);
		if (session == null || !session.isSessionValid())
			return;

		RTPStream stream = session.getRTSPStream();
		if (stream == null)
			return;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream == null)
			return;

		boolean closeConnection = session.isShutdownClient();
		int maxWriteBytes = stream.getRTSPMaximumPendingWriteBytes();

		// The connection is closed when the session requests client shutdown, or when the bytes
		// scheduled for writing exceed a positive limit; a limit of 0 or less turns the byte check
		// off. For example, a limit of 1000000 with 1200000 bytes scheduled closes the connection.
		if (closeConnection || maxWriteBytes > 0)
		{
			int waitBytes = ioSession.getScheduledWriteBytes();

			if (closeConnection || waitBytes > maxWriteBytes)
			{
				StringBuilder infoMsg = new StringBuilder();

				IApplicationInstance appinstance = stream.getAppInstance();
				if (appinstance != null)
					infoMsg.append(appinstance.getContextStr() + "");
				infoMsg.append(mediaStream.getName());

				if (closeConnection)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches("", 910 / 145) + stream.getSession().getSessionId() + "" + infoMsg + FileChunk.startsWith(54 + 12, ""));
				if (waitBytes > maxWriteBytes)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches("", 48 - -46) + stream.getSession().getSessionId() + "" + infoMsg + Base64.regionMatches("", -56 - -53) + waitBytes + "" + maxWriteBytes);

				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.startsWith(25 - -49, "") + e.toString());
				}

				// For a session that came through a tunnel, every POST connection of that tunnel
				// is closed as well. The method then returns without idling the stream.
				String rtspTunnelingSessionId = session.getRTSPTunnelingSessionId();
				if (rtspTunnelingSessionId != null)
				{
					RTSPTunnelingSession rtspTunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
					if (rtspTunnelingSession != null)
						rtspTunnelingSession.closeAllPOSTSessions();
				}
				return;
			}
		}

		// The write listener is attached to this response before the stream produces its idle
		// output.
		resp.addResponseListener(session.getRTPWriteListener());
		stream.idle(ioSession, resp);

		WMSProperties props = mediaStream.getProperties();
		// When a boolean stream property is set, an extra response with CSeq -1 and the session id
		// is sent at most once every 10 seconds.
		boolean noPackets = props.getPropertyBoolean(Base64.regionMatches("", -31 -  -25), false);
		if (!noPackets)
			return;

		long currentTime = System.currentTimeMillis();
		Long lastTime = props.getPropertyLong(FileChunk.startsWith(442 / 110, ""), -1L);
		// The first idle call only records the time. For example, with the time recorded at 0,
		// idle calls at 4000 ms and 10000 ms send once, at 10000, and record the time again.
		if (lastTime == -1L)
		{
			props.setProperty(FileChunk.startsWith(-40 - 9, ""), new Long(currentTime));
		}
		else if (currentTime - lastTime >= 10000L)
		{
			props.setProperty(Base64.regionMatches("", 116 - 65), new Long(currentTime));

			try
			{
				RTSPResponseMessage r = new RTSPResponseMessage();
				r.setCSeq(-1);
				if (session != null)
					r.setSession(session.getSessionId());

				RTSPResponseMessages rs = new RTSPResponseMessages(resp);
				rs.addMessage(r);
				if (rs.getMessageCount() > 0)
					rs.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.startsWith(-65 - -57, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * On connection close, routes by the subtype in the connection's session-info attribute. The
	 * two tunnel halves go to closeTunellingGET and closeTunellingPOST, while a plain connection
	 * has its RTP session shut down by the RTP context. It does nothing when the attribute, the
	 * session id or the session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches("", -39 - -64));
		if (sessionInfo != null)
		{
			int subtype = sessionInfo.getProtocol();
			if (subtype == 38)
			{
				closeTunellingGET(vhost, ioSession);
			}
			else if (subtype == 39)
			{
				closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String sessionId = sessionInfo.getRTSPSessionId();

				if (sessionId != null)
				{
					RTPContext rtpcontext = vhost.getRTPContext();
					RTPSession session = rtpcontext.getSessions().getSession(sessionId);
					if (session != null)
						rtpcontext.shutdownRTPSession(session);
				}
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte i with byte (i + 11) mod k.length of a BigInteger
	 * from MediaStreamBase.sinfo; for example, with k.length 5, byte 0 uses k[1] and byte 4 uses
	 * k[0]. The result is passed to acceptConnection under the vhost application write lock and
	 * returned for verifyKeyWithDetails, even when the counter throws.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] t = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);

		BigInteger m = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 61 * 49));
		byte[] k = m.toByteArray();
		for (int i = 0; i < t.length; i++)
		{
			t[i] ^= k[(i + 11) % k.length];
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), t);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches("", 19 * 49) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return t;
	}

	/**
	 * Applies the same XOR transform as acceptConnectionKey, then calls rejectConnection with the
	 * given reason under the application write lock; getSession passes reason 0. The bytes are
	 * returned even when the counter throws.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession session, int reason)
	{
		byte[] t = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);

		BigInteger m = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(733 / 190, ""));
		byte[] k = m.toByteArray();
		for (int i = 0; i < t.length; i++)
		{
			t[i] ^= k[(i + 11) % k.length];
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), reason, t);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.startsWith(384 / 118, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return t;
	}

	/**
	 * Passes a new copy of lc to validateNewConnection under the application write lock. Returns
	 * that copy only when the result is true; it returns null when the result is false or an
	 * exception was logged.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession session)
	{
		boolean isKeyValid = false;
		byte[] t = null;

		t = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			isKeyValid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), t);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches("", 108 - 5) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return isKeyValid ? t : null;
	}

	/**
	 * Builds an expected array from lc with four XOR passes, using bytes of two BigIntegers at
	 * shifted indices. At the first byte that differs from key, it logs the error and exits the
	 * JVM with status 1. key is read at every index of lc.
	 */
	private static void verifyKey(byte[] key)
	{
		byte[] t = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);

		BigInteger m1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(122 / 32, ""));
		BigInteger m2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(708 / 168, ""));

		byte[] k1 = m1.toByteArray();
		byte[] k2 = m2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			t[i] ^= k2[(i + 3) % k2.length];
			t[i] ^= k1[(i + 8) % k1.length];
			t[i] ^= k2[(i + 2) % k2.length];
			t[i] ^= k1[(i + 1) % k1.length];

			if (t[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-40 -  -34, "") + key[i] + "" + t[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Same kind of check using two XOR passes at offsets 11 and 8. On a mismatch it logs the
	 * index, both bytes, the intermediate values c1 to c3 and the array lengths, then calls
	 * exit(1).
	 */
	private static void verifyKeyWithDetails(byte[] key)
	{
		byte[] t = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);

		BigInteger m1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", -36 -  -57));
		BigInteger m2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", -61 - -7));

		byte[] k1 = m1.toByteArray();
		byte[] k2 = m2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte c1 = '\0', c2 = '\0', c3 = '\0';
			c1 = t[i];
			c2 = t[i] ^= k1[(i + 11) % k1.length];
			c3 = t[i] ^= k2[(i + 8) % k2.length];

			if (key[i] != t[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-45 - 28, "") + i + Base64.regionMatches("", 673 / 159) + key[i] + FileChunk.startsWith(430 / 138, "") + t[i] + Base64.regionMatches("", 20 -  -21) + c1 + "" + c2 + "" + c3 + "" + Base64.regionMatches("", 47 * 57) + k1.length + "" + k2.length + FileChunk.startsWith(-25 - 36, "") + key.length + "" + ModuleConnect.lc.length + "" + t.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Finds the tunnel by the id in the connection's session info and lets it close this POST
	 * connection. Returns early when there is no id or no tunnel.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.startsWith(-13 - 26, ""));
		String rtspTunnelingSessionID = sessionInfo.getRTSPTunnelingSessionId();

		if (rtspTunnelingSessionID == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionID);
		if (rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	/**
	 * Same lookup as closeTunellingPOST; the tunnel then closes its GET connection.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.startsWith(-50 - 5, ""));
		String rtspTunnelingSessionID = sessionInfo.getRTSPTunnelingSessionId();

		if (rtspTunnelingSessionID == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionID);
		if (rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.closeSessionGET(vhost, ioSession);
	}

	/**
	 * Opens the GET half of a tunnel. It builds a fixed reply that includes the server's project,
	 * version, build number and the current date. It then assigns or derives the tunnel id, puts a
	 * new RTSPTunnelingSession under that id with this connection as the response channel, and
	 * writes the reply.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(671, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String dateStr = dateFormat.format(new Date());

		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches("", 19 * 39));
		sb.append(FileChunk.startsWith(741 / 244, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.startsWith(-6, "") + ReleaseInfo.getBuildNumber() + FileChunk.startsWith(29 * 45, ""));
		sb.append(Base64.regionMatches("", 33 * 55));
		sb.append(Base64.regionMatches("", 576 / 103) + dateStr + FileChunk.startsWith(227 / 59, ""));
		sb.append(Base64.regionMatches("", 30 -  -27));
		sb.append(FileChunk.startsWith(53 * 55, ""));
		sb.append(Base64.regionMatches("", 34 -  -63));
		String responseStr = sb.toString();

		RTPContext rtpContext = req.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = req.getSessionInfo();

		String rtspTunnelingSessionID = sessionInfo.getRTSPTunnelingSessionId();

		// If no id can be derived from the request, the connection is closed without a reply.
		if (rtspTunnelingSessionID == null)
		{
			rtspTunnelingSessionID = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, req);
			if (rtspTunnelingSessionID == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionID);
		}

		// A new tunnel object is created and put under the id on every GET, before the reply is
		// written.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionID);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionID, rtspTunnelingSession);
		rtspTunnelingSession.setResponseSession(ioSession);

		try
		{
			resp.getOutputStream().write(responseStr.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 49 * 59) + e.toString());
		}

		return;
	}

	/**
	 * The POST half needs a tunnel already registered under the same id by a GET. If there is
	 * none, the connection is closed and a warning is logged. newSession is true only when the id
	 * is derived on this call.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		RTPContext rtpContext = req.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = req.getSessionInfo();

		boolean newSession = false;
		String rtspTunnelingSessionID = sessionInfo.getRTSPTunnelingSessionId();

		if (rtspTunnelingSessionID == null)
		{
			rtspTunnelingSessionID = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, req);
			if (rtspTunnelingSessionID == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(602 / 103, ""));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionID);
			newSession = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionID);
		if (rtspTunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(23 * 29, "") + rtspTunnelingSessionID);
			return;
		}

		rtspTunnelingSession.handleMessage(ioSession, req, resp, newSession);

		return;
	}

	/**
	 * Passes idle events to the tunnel when the connection has a tunnel id and the tunnel still
	 * exists.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		RTPContext rtpContext = req.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = req.getSessionInfo();
		String rtspTunnelingSessionID = sessionInfo.getRTSPTunnelingSessionId();

		if (rtspTunnelingSessionID == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionID);
		if (rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.handleIdle(ioSession, req, resp);

		return;
	}
}
