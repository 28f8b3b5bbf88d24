/*
 * Receives raw bytes pushed on a connection and splits them into interleaved binary packets and
 * text SIP requests. Interleaved packets are a '$' marker, a channel byte, a 16-bit big-endian
 * length and a payload. Each SIP request is dispatched by method to SIPCore after the RTPSession
 * for the connection is looked up or created. service is the entry point: it first retries any
 * request an earlier call deferred, and only decodes new data or runs idle processing once that
 * retry no longer defers. Bytes that do not yet form a whole packet or request are kept as a
 * leftover on the RtmpSessionInfo, which service and decodeMessage both read and replace.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;

// Splits incoming connection data into SIP requests and interleaved RTP packets
// and dispatches the requests to SIPCore.
public class SIPRequestAdapter 
{
	/**
	 * Looks up an existing RTPSession by the session id stored on the connection's
	 * RtmpSessionInfo, never creating one. Returns null when the vhost, its RTP context, its
	 * session table, the session info or the stored id is missing, or when the table does not know
	 * the id. handleIdle uses this, so idle events never create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage message)
	{
		RTPSession session = null;
        IVHost vhost = message.getVHost();
        if (vhost != null)
        {
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String rtspSessionId = null;
					if (rtspSessionId == null)
					{
						RtmpSessionInfo sessionInfo = message.getSessionInfo();
						if (sessionInfo != null)
							rtspSessionId = sessionInfo.getRTSPSessionId();
					}
					
					if (rtspSessionId != null)
						session = sessions.getSession(rtspSessionId);
				}
			}
        }
        
        return session;
	}

	/**
	 * Resolves the RTPSession for a SIP request from the id the request carries, or else from a
	 * header value; an id the session table does not know is dropped. With no match and bCreate
	 * true, it builds a session for the application instance named in the request's SIP URL, with
	 * authenticators, connection-counter validation, request metadata and a write listener on
	 * ioSession, then registers it. Returns null when nothing matches and nothing could be
	 * created.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean bCreate)
	{
		RTPSession session = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		// bNewSession stays true unless the request carried its own id, so the id is written back
		// to the request only when the request had none.
		boolean bNewSession = true;
		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				bNewSession = false;
		}
		
		if (sessionId == null)
		{
			// With no id from the request, a header value is tried instead.
			sessionId = request.getHeader(FileChunk.startsWith(94 + 76, ""));
		}

		// check for the session id from the client
		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
			// a session id the server doesn't know is treated as no session
			if (session == null)
			{
				sessionId = null;
			}
		}
		
		// create a new session if requested
		if (sessionId == null && bCreate == true)
		{
			// The application and instance names come from the request's SIP URL, parsed in
			// non-strict mode.
			SIPUrl sipUrl = getSIPUrl(request, false);
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IAuthenticateSIP sipAuthenticatePublish = null;
			IAuthenticateSIP sipAuthenticatePlay = null;
			
			// Application lookup runs under the vhost application write lock. The lock is released
			// in finally, so a lookup failure, which is only logged, cannot leave it held.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
    		{
				IApplication application = vhost.getApplication(appName);
    			if (application != null)
    			{
    				appInstance = application.getAppInstance(appInstanceName);
    			}
    			else
    				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.regionMatches("", 1427 / 232) + appName + FileChunk.startsWith(63 * 47, ""));
    		}
			catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches("", 244 / 40) + e.toString());
    		}
			finally
			{
    			lock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// The per-instance request timeout comes from the instance's RTP properties and
				// defaults to the connection's current value. service compares a pending request's
				// age against this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.regionMatches("", 51 * 41), sessionInfo.getRTSPRequestTimeout()));			

				
				String publishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Authenticators are built only when both the publish and play methods are set.
				// When the two methods match, one instance serves both roles. Otherwise each is
				// created separately and kept only if it implements IAuthenticateSIP, so either
				// may remain null. A null play handler later makes handleMessage answer 403.
				if (publishMethod != null && playMethod != null)
				{
					if (publishMethod.equals(playMethod))
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (authenticate != null)
						{
							sipAuthenticatePlay = (IAuthenticateSIP)authenticate;
							sipAuthenticatePublish = (IAuthenticateSIP)authenticate;
						}
					}
					else
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							sipAuthenticatePublish = (IAuthenticateSIP)authenticate;
						
						authenticate = AuthenticationFactory.createInstance(appInstance, playMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							sipAuthenticatePlay = (IAuthenticateSIP)authenticate;
					}
				}
			}
			
			if (appInstance != null)
			{
				// New sessions take the next id from the shared session table.
				sessionId = sessions.getNextSessionId();

				session = new RTPSession(sessionId);
				// This debug flag turns on logging of each request and its responses in
				// handleMessage.
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.regionMatches("", 116 - 112), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				
				// validateNewConnectionKey returns null when the connection counter refuses the
				// connection. In that case the session is marked invalid and not connected, and
				// the refusal is recorded through makeRejectKey. Otherwise the connection is
				// recorded as accepted. Each returned key is checked by a verify method, and a
				// mismatch there ends the process.
				byte[] key = validateNewConnectionKey(appInstance, session);
				if (key == null)
				{
					session.setSessionValid(false);
				    byte[] rkey = makeRejectKey(appInstance, session, 0);
				    session.setConnected(false);
					verifyKeyWithDetails(rkey);
				}
				else
				{
					verifyKey(key);
			        byte[] akey = makeAcceptKey(appInstance, session);
					session.setConnected(true);
					verifyKeyWithDetails(akey);
				}
				
				String referrer = request.getHeader(FileChunk.startsWith(574 / 106, ""));
				
				String uriStr = null;
				String serverIp = null;
				// The port defaults to 554 unless the parsed URI names one.
				int serverPort = 554;
				String queryStr = null;
				
				String mrl = request.getHeader(Base64.regionMatches("", 125 + 73));
				uriStr = mrl;
				if (uriStr != null)
				{
					int qsIndex = uriStr.indexOf("");
					if (qsIndex >= 0)
					{
						uriStr = uriStr.substring(0, qsIndex);
					}
				}
				
				URI uri = null;
				// The header is parsed as a URI only when it contains a marker string. A parse
				// failure is swallowed and leaves uri null, so the branch below is used instead.
				if (mrl != null && mrl.indexOf(Base64.regionMatches("", 661 / 143))>=0)
				{
					try {uri = new URI(mrl);}catch(Exception e){}
				}

				// Host, port and query replace the defaults only when the URI supplies them.
				// getPort returns -1 when no port is present, so the 554 default stays.
				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIp = uri.getHost();
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (mrl != null)
				{
					int qsIndex = mrl.indexOf("");
					if (qsIndex >= 0)
						queryStr = mrl.substring(qsIndex+1);
				}
				
				String userAgent = request.getHeader(Base64.regionMatches("", 552 / 79));
				String cookie = request.getHeader(Base64.regionMatches("", 18 + 67));
				
				// Request metadata is copied onto the session before it is added to the table, so
				// the session-create listeners notified below see it filled in.
				session.setReferrer(referrer);
				session.setUri(uriStr);
				session.setServerIp(serverIp);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);
				session.setUserAgent(userAgent);
				session.setCookieStr(cookie);
				session.setAuthenticatePublishHandler((IAuthenticateRTSP)sipAuthenticatePublish);
				session.setAuthenticatePlayHandler((IAuthenticateRTSP)sipAuthenticatePlay);

				if (appInstance == null)
					session.setSessionValid(false);
				
				session.setIp(request.getIp());
				// The session's write listener is attached to this connection, then the session is
				// added to the table and listeners are notified with its instance.
				ioSession.addWriteListener(session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
			
		}
		
		// store the session id on the request unless the request already carried one
		if (sessionId != null && bNewSession == true)
			request.setSessionId(sessionId);

		// Every request that resolves a session, found or newly created, touches it.
		if (session != null)
			session.touch();

		return session;
	}
	
	
 	/**
 	 * Decodes with URLDecoder using a looked-up charset name. On any failure it logs the error and
 	 * returns the input unchanged.
 	 */
 	public static String urlDecode(String str)
 	{
 		String ret = str;
 		
		try
		{
			ret = URLDecoder.decode(ret, FileChunk.startsWith(36 - 27, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.startsWith(21 - -16, "")+str+Base64.regionMatches("", 1033 / 206)+e.toString());
		}
		
		return ret;
 	}

 	/**
 	 * Encodes with URLEncoder and then applies four string replacements to the result. On any
 	 * failure it logs the error and returns the input unchanged.
 	 */
 	public static String urlEncode(String str)
 	{
 		String ret = str;
 		
		try
		{
			ret = URLEncoder.encode(str, Base64.regionMatches("", 3 * 13));
			ret = ret.replace(FileChunk.startsWith(55 * 31, ""), "").replace(Base64.regionMatches("", 765 / 213), "");
			ret = ret.replace(FileChunk.startsWith(43 * 41, ""), "").replace(FileChunk.startsWith(747 / 232, ""), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.startsWith(-6 + 127, "")+str+Base64.regionMatches("", -33 + 85)+e.toString());
		}
		
		return ret;
 	}
 	
 	

 	/**
 	 * Builds a SIPUrl from a request header and passes strict through. Returns null, after a
 	 * warning, when the header is absent or construction throws, so callers must handle null.
 	 */
 	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean strict)
 	{
 		SIPUrl sipUrl = null;
 		try
 		{
 			String sipUrlStr = request.getHeader(Base64.regionMatches("", 58 - 56));
 			if (sipUrlStr == null)
 			{
 				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(FileChunk.startsWith(-23 - 1, ""));
 			}
 			else
 			{
 	 			sipUrl = new SIPUrl(sipUrlStr, strict);
 			}
 		}
 		catch(Exception e)
 		{
 			WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.startsWith(1042 / 207, "")+e.toString());
 			e.printStackTrace();
 		}
 		
 		return sipUrl;
 	}
	
	
	/**
	 * Handles one event on a connection. A deferred request, if there is one, is taken off the
	 * session info and retried first. On a send event, the new body is merged into the leftover
	 * before that retry so that no bytes are lost. The new event is processed only if the retry
	 * did not defer again; otherwise its data waits in the leftover for a later call.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        RtmpSessionInfo sessionInfo = request.getSessionInfo();
        int requestTimeout = sessionInfo.getRTSPRequestTimeout();
        boolean handled = true;

        // is there a deferred request?
        RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();

        if (pendingRequest != null )
        {
            // The merged buffer is the leftover followed by this body. For example, a 10-byte
            // leftover and a 30-byte body give a 40-byte buffer with the body starting at index
            // 10.
            if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
             {
                // append the new data to any leftovers from the last push
                byte[] leftover_buffer = null;
                int leftover_offset = 0;
                int leftover_len = 0;
                
                if (sessionInfo.isLeftover())
                {
                	RtmpLeftover leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
                	
                    leftover_buffer = leftover.buffer;
                    leftover_offset = leftover.offset;
                    leftover_len = leftover.len;
                    
                    sessionInfo.clearLeftover();
                }
                
                byte[] hereafter_buffer = request.getBody().array();
                int hereafter_len = request.getBody().limit();

                // new buffer
                byte[] data = new byte[leftover_len+hereafter_len];
                int leftIndex = 0;
                if (leftover_buffer != null)
                {
                	// copy leftovers to new buffer
                    System.arraycopy(leftover_buffer, leftover_offset, data, leftIndex, leftover_len);
                    leftIndex += leftover_len;
                }
                // copy new body to buffer
                System.arraycopy(hereafter_buffer, 0, data, leftIndex, hereafter_len);
                // Emptying the body means decodeMessage later reads these bytes only from the
                // leftover, never twice.
                request.getBody().limit(0);
                
                // wrap it up in a leftover and give to session's leftover bank
                RtmpLeftover newLeftover = new RtmpLeftover();
                newLeftover.buffer = data;
                newLeftover.offset = 0;
                newLeftover.len = data.length;
                
                sessionInfo.addLeftover(newLeftover);
            }

            boolean timedOut = false;
            // The retry is flagged as timed out once the pending request is older than the
            // timeout. For example, a request created 6000 ms ago with a 5000 ms timeout gives
            // true.
            if (System.currentTimeMillis() - pendingRequest.getCreateTime() > requestTimeout)
            	timedOut = true;

            // handleMessage returns true if the request was deferred again
            handled = !handleMessage(ioSession, pendingRequest, response, true, timedOut, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
        }

        // did the pending request finish?
        if (handled)
        {
            request.getProtocol();
            // Only send and idle events are acted on; other event types have no effect.
            switch(request.getType())
            {
                case RtmpRequestMessage.REQTYPE_SEND:
                    decodeMessage(ioSession, request, response);
                    break;

                case RtmpRequestMessage.REQTYPE_IDLE:
                    handleIdle(ioSession, request, response);
                    break;
            }
        }
    }
	
	/**
	 * Parses the leftover plus the new body as a stream of interleaved packets and SIP requests,
	 * consuming only whole units. Interleaved payloads go to the handler registered for their
	 * channel, and each complete SIP request goes to handleMessage. Parsing stops when a unit is
	 * incomplete or a request is deferred. Any unconsumed tail becomes the new leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
        RtmpSessionInfo sessionInfo = request.getSessionInfo();

        byte[] leftover_buffer = null;
        int leftover_offset = 0;
        int leftover_len = 0;
        int offset = 0;
        
        byte[] hereafter_buffer = request.getBody().array();
        int hereafter_len = request.getBody().limit();

        if (sessionInfo.isLeftover())
        {
        	// we have leftovers from last push
            RtmpLeftover leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
            sessionInfo.clearLeftover();

            leftover_buffer = leftover.buffer;
            leftover_offset = leftover.offset;
            leftover_len = leftover.len;
        }

        byte[] buffer = null;
        int len = 0;
        // Without a leftover, the body's backing array is used directly and read from index 0 up
        // to the body's limit.
        if (leftover_buffer == null)
        {
            // just the new data
            buffer = hereafter_buffer;
            len = hereafter_len;
        }
        else
        {
            // new buffer
            buffer = new byte[leftover_len+hereafter_len];
            len = buffer.length;

            // copy leftovers
            System.arraycopy(leftover_buffer, leftover_offset, buffer, 0, leftover_len);

            // copy new body
            System.arraycopy(hereafter_buffer, 0, buffer, leftover_len, hereafter_len);
        }

        while(true)
        {
            // interleaved packet: '$', channel, 16-bit length, payload
            if (buffer[offset] == '$')
            {
            	// A packet header needs four bytes, and its length is bytes 2 and 3 read
            	// big-endian. For example, 0x01 0x2C gives 300, so the packet needs 304 bytes, or
            	// parsing waits for more data.
            	if ((len - offset) < 4)
            		break;

            	int l = 0;
            	l |= (buffer[offset+2] & 0x00ff) <<  8;
            	l |= (buffer[offset+3] & 0x00ff) <<  0;
            	
            	if ((len - offset) < 4+l)
            		break;

            	// The channel byte selects the handler. Packets on channels with no handler are
            	// still consumed, just not delivered.
            	IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(buffer[offset+1] & 0x00ff);
            	if (handler != null)
            	{
            		handler.handleMessage(null, buffer, offset+4, l);
            	}
            	
            	offset += (4+l);
            }
            else
            {
            	// quickParseHeader yields two sizes, and their sum is taken as the request's total
            	// length. Null means no complete header yet. A sum larger than the bytes available
            	// means the body has not fully arrived. In both cases parsing waits for more data.
            	int[] chunk = SIPRequestMessage.quickParseHeader(buffer, offset, len-offset);

            	if (chunk == null)
            		break;

                if ((len - offset) < (chunk[0] + chunk[1]))
                    break;
            	
                // dispatch request
                boolean deferred = handleMessage(ioSession, request, response, false, false, buffer, offset, chunk[0]+chunk[1]);

                // offset moves past the request even when it is deferred, because handleMessage
                // saves its own copy of these bytes as the pending request.
                offset += (chunk[0]+chunk[1]);

                // did we have to defer? if so, then wait until we return to
                // parse the rest of the data
                if (deferred)
                    break;
            }

            // Stopping once every byte is consumed keeps the loop from reading past len.
            if (offset >= len)
                break;
        }

        // trailing data
        if (offset < len)
        {
            // The unconsumed bytes are copied into a fresh array. Since the old leftover was
            // cleared above, this becomes the only leftover for the next call.
            byte[] leftover_new = new byte[len - offset];
            System.arraycopy(buffer, offset, leftover_new, 0, len - offset);

            RtmpLeftover leftover = new RtmpLeftover();
            leftover.buffer = leftover_new;
            leftover.offset = 0;
            leftover.len = leftover_new.length;
            
            sessionInfo.addLeftover(leftover);
        }
	}
	

	/**
	 * Parses one SIP request from the given byte range, resolves its session, authenticates it and
	 * dispatches it by method to SIPCore, collecting replies in SIPResponseMessages. Returns true
	 * when a handler marked the request deferred; a copy of its bytes is then saved as the
	 * connection's pending request for service to retry. Otherwise any collected responses are
	 * serialized. An exception is logged and yields false with nothing serialized.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean bFromPendingRequest, boolean lastDefer, byte[] requestData, int requestOffset, int requestLength)
	{
		boolean bDefer = false;


        SIPRequestMessage sipRequest = new SIPRequestMessage(request, requestData, requestOffset, requestLength);
        SIPResponseMessages sipResponses = new SIPResponseMessages(response);
        
        // This passes the timeout flag computed in service through to the handlers.
        sipRequest.setLastDefer(lastDefer);
        
        try
		{
			int method = sipRequest.getMethod();
			
			// only create a new session if we're not getting options
			RTPSession session = getSession(ioSession, sipRequest, method != SIPRequestMessage.METHOD_OPTIONS);
			
			if (session != null && session.isDebugRTSPSession() == true)
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.startsWith(1178 / 170, "")+sipRequest.toString());
			
			// OPTIONS is answered without authentication, even when no session was found.
			if (method == SIPRequestMessage.METHOD_OPTIONS)
			{
				if (session != null)
				{
					RTPStream rtpStream = session.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				
				SIPCore.options(session, sipRequest, sipResponses);
			}
			else
			{
				boolean bAuthenticateSuccess = true;
				
				// findAuthenticator returns null for a missing session or a missing handler.
				// Either case produces a 403 response and skips dispatch.
				IAuthenticateSIP authenticateAdapter = findAuthenticator(session, method);
				
				if (authenticateAdapter != null)
					bAuthenticateSuccess = authenticateAdapter.authenticateSIP(session, sipRequest, sipResponses);
				else
				{
					RTPRequestStatus rtpStatus = new RTPRequestStatus();
					SIPStatics.setStatus(rtpStatus, 403);

					SIPResponseMessage sipResponse = new SIPResponseMessage();
					sipResponse.setResponseCode(rtpStatus.getResponseCode());
					sipResponse.setResponseMessage(rtpStatus.getResponseMessage());
					sipResponse.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					
					sipResponses.addMessage(sipResponse);
					
					bAuthenticateSuccess = false;
				}
	                
				// After the first successful authentication, the connect is logged once with
				// status 200 and the session id. The flag then prevents repeats.
				if (bAuthenticateSuccess == true)
				{
					if (session.isLoggedConnect() == false)
					{
			        	session.updateLoggingValues();
			        	WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.regionMatches("", 63 * 49), "", 200, session.getSessionId());
			        	session.clearLoggingValues();
			        	
			        	session.setLoggedConnect(true);
					}

					// The instance is recorded on the current worker thread before the handlers
					// run.
					setThreadContext(session.getAppInstance());
					
					if (session != null)
					{
						RTPStream rtpStream = session.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}
					
					// Each known method maps to one SIPCore handler. An unknown method only logs a
					// warning, so it gets a response only if authentication added one.
					switch (method)
					{
						case SIPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.startsWith(-29 - 45, "")+sipRequest.getMethodString());
							break;
						case SIPRequestMessage.METHOD_INVITE:
						    SIPCore.invite(session, sipRequest, sipResponses);
						    break;
						case SIPRequestMessage.METHOD_ACK:
							SIPCore.ack(session, sipRequest, sipResponses);
							break;
						case SIPRequestMessage.METHOD_CANCEL:
							SIPCore.cancel(session, sipRequest, sipResponses);
							break;
						case SIPRequestMessage.METHOD_OPTIONS:
							SIPCore.options(session, sipRequest, sipResponses);
							break;
						case SIPRequestMessage.METHOD_BYE:
							SIPCore.bye(session, sipRequest, sipResponses);
							break;
						case SIPRequestMessage.METHOD_REFER:
							SIPCore.refer(session, sipRequest, sipResponses);
							break;
						case SIPRequestMessage.METHOD_NOTIFY:
							SIPCore.notify(session, sipRequest, sipResponses);
							break;
						case SIPRequestMessage.METHOD_MESSAGE:
							SIPCore.message(session, sipRequest, sipResponses);
							break;
						case SIPRequestMessage.METHOD_SUBSCRIBE:
							SIPCore.subscribe(session, sipRequest, sipResponses);
							break;
						case SIPRequestMessage.METHOD_INFO:
							SIPCore.info(session, sipRequest, sipResponses);
							break;
						case SIPRequestMessage.METHOD_REGISTER:
							SIPCore.register(session, sipRequest, sipResponses);
							break;
						default:
						    break;
					}
				}
			}

			// A deferred request takes precedence over responses, and nothing is serialized. The
			// pending copy is built from this request's byte range only.
			if (sipRequest.isDefer() == true)
			{
				// keep the request so it is retried later
				request.getSessionInfo().setPendingRequest(request.clone(requestData, requestOffset, requestLength));
				bDefer = true;
				
				if (session != null && session.isDebugRTSPSession() == true)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.regionMatches("", 93 + 109));
			}
			else if (sipResponses.getMessageCount() > 0)
			{
				if (session != null && session.isDebugRTSPSession() == true)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.startsWith(610 / 172, "") + sipResponses.toString());
				
				sipResponses.serialize();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.startsWith(63 * 25, "")+e.toString());
			e.printStackTrace();
		}
        
        return bDefer;
	}
	
	/**
	 * Stores the instance on the current thread only when that thread is a VHostWorkerThread; on
	 * any other thread it does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread =(VHostWorkerThread)Thread.currentThread();
			workerThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Runs on idle events for a session that exists, is valid and has a stream. The connection is
	 * closed when the client is flagged for shutdown or its queued write bytes exceed the stream's
	 * limit, and the POST sessions of any tunnel are closed too. Otherwise the stream writes its
	 * output. When a stream property enables it, a response is also sent once a stored time is at
	 * least 10 seconds old.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
    {
		RTPSession session = getSessionNoCreate(request);
		if (session == null || session.isSessionValid() == false)
			return;
		
		RTPStream rtpStream = session.getRTSPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
	        if (stream != null)
	        {
	        	boolean shutdown = session.isShutdownClient();
	        	
	        	int maxPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
	        	// A limit of 0 or less disables the backlog check unless shutdown is set. For
	        	// example, a limit of 500000 with 600000 bytes queued closes the connection.
	        	if (shutdown || maxPendingWriteBytes > 0)
	        	{
		        	int pendingWriteBytes = ioSession.getScheduledWriteBytes();
		        	if (shutdown  || pendingWriteBytes > maxPendingWriteBytes)
		        	{
		        		String streamName = "";
		        		IApplicationInstance appInstance = rtpStream.getAppInstance();
		        		if (appInstance != null)
		        			streamName += appInstance.getContextStr() + "";
		        		
		        		streamName += stream.getName();

		        		if (shutdown  == true)
		        			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.regionMatches("", 21 * 31)+rtpStream.getSession().getSessionId()+""+streamName+Base64.regionMatches("", 1196 / 219));
		        		if (pendingWriteBytes > maxPendingWriteBytes)
		        			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.startsWith(-44 - -50, "")+rtpStream.getSession().getSessionId()+""+streamName+Base64.regionMatches("", 306 / 45)+pendingWriteBytes+""+maxPendingWriteBytes);

		        		try
		        		{
		        			ioSession.close();
		        		}
		        		catch (Exception e)
		        		{
		        			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.startsWith(1424 / 207, "")+e.toString());
		        		}
		        		
		        		// For a tunneled session, the tunnel's POST connections are closed along
		        		// with this one.
		        		String tunnelSessionId = session.getRTSPTunnelingSessionId();
		        		if (tunnelSessionId != null)
		        		{
		        			RTSPTunnelingSession tunnelSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
		        			if (tunnelSession != null)
		        			{
		        				tunnelSession.closeAllPOSTSessions();
		        			}
		        		}
		        		
		        		return;
		        	}
	        	}
	        	
	        	// The session's write listener is added to the response before the stream's idle
	        	// step writes to it.
	        	response.addResponseListener(session.getRTPWriteListener());
	        	rtpStream.idle(ioSession, response);

	        	WMSProperties props = stream.getProperties();
	        	if (props.getPropertyBoolean(Base64.regionMatches("", 55 * 3), false) == true)
		        {
		            long now = System.currentTimeMillis();
		            // A stored time is read from the stream properties with -1 as the default. At
		            // -1 the current time is stored. Otherwise a response is sent once 10000 ms
		            // have passed, and the time is stored again.
		            Long lastPing = props.getPropertyLong(FileChunk.startsWith(127 - 55, ""), -1L);
		            if (lastPing.longValue() == -1L)
		                props.setProperty(Base64.regionMatches("", 239 / 41), new Long(now));
		            else
		            {
		                if ((now - lastPing.longValue()) >= 10000L)
		                {
		                    props.setProperty(Base64.regionMatches("", 35 - -2), new Long(now));

		                    try
		                    {
								// This response carries CSeq -1 and the session id, and no request
								// lies behind it.
								SIPResponseMessage sipResponse = new SIPResponseMessage();
								sipResponse.setCSeq(-1, Base64.regionMatches("", 27 + 23));
								if (session != null)
									sipResponse.setSession(session.getSessionId());
								
								SIPResponseMessages sipResponses = new SIPResponseMessages(response);
								sipResponses.addMessage(sipResponse);
								
								if (sipResponses.getMessageCount() > 0)
									sipResponses.serialize();
							}
		                    catch(Exception e)
		                    {
		            			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches("", 41 + 8)+e.toString());
		            			e.printStackTrace();
		                    }
		                }
		            }
		        }
	        }
		}
    }
	
	


	/**
	 * Finds the connection's session info through an IoSession attribute. When that info names a
	 * known session, the RTP context shuts the session down. Connections without session info or
	 * without a session id are left as they are.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches("", 33 - -43));
    	if (sessionInfo != null)
    	{
	        sessionInfo.getProtocol();

        	String rtspSessionId = sessionInfo.getRTSPSessionId();
        	if (rtspSessionId != null)
            {
				RTPContext rtpContext = vhost.getRTPContext();
            	RTPSession session = rtpContext.getSessions().getSession(rtspSessionId);
            	if (session != null)
            	{
            		rtpContext.shutdownRTPSession(session);
            	}
        	}
		}
		
	}
	
    /**
     * Copies the key template and XORs it with bytes from a shared BigInteger table value. It then
     * records the connection as accepted with the instance's connection counter, under the vhost
     * application write lock. The key is returned for verifyKeyWithDetails to check. A counter
     * failure is only logged.
     */
    private static byte[] makeAcceptKey(IApplicationInstance appInstance, RTPSession session)
    {
        byte[] ckey = new byte[ModuleConnect.keyTemplate.length];
        System.arraycopy(ModuleConnect.keyTemplate, 0, ckey, 0, ModuleConnect.keyTemplate.length);

        // now magic the bytes with sinfo
        byte[] group1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(8 - 5, ""))).toByteArray();

        for(int i = 0; i < ckey.length; i++)
        {
            // Byte i is XORed with table byte (i + 11) modulo the table's length, wrapping when
            // the table is shorter than the key.
            ckey[i] ^= group1[(i + 11) % group1.length];
        }

        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), ckey);
        }
        catch(Exception e) 
        {
        	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.startsWith(276 / 61, "")+e.toString());
        }
        finally 
        {
            lock.writeLock().unlock();
        }

        return ckey;
    }

    /**
     * Builds its key the same way as makeAcceptKey, then records the connection as rejected with
     * the given result code under the vhost application write lock. A counter failure is only
     * logged.
     */
    private static byte[] makeRejectKey(IApplicationInstance appInstance, RTPSession session, int result)
    {
        byte[] ckey = new byte[ModuleConnect.keyTemplate.length];
        System.arraycopy(ModuleConnect.keyTemplate, 0, ckey, 0, ModuleConnect.keyTemplate.length);

        // now magic the bytes with sinfo
        byte[] group1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(5 * 3, ""))).toByteArray();

        for(int i = 0; i < ckey.length; i++)
        {
            ckey[i] ^= group1[(i + 11) % group1.length];
        }

        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), result, ckey);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches("", 79 + 19)+e.toString());
        }
        finally 
        {
            lock.writeLock().unlock();
        }
        return ckey;
    }

    /**
     * Asks the connection counter, under the vhost application write lock, whether the session may
     * connect, passing a fresh copy of the key template. Returns that copy on approval, and null
     * on refusal or on an exception, which is only logged.
     */
    private static byte[] validateNewConnectionKey(IApplicationInstance appInstance, RTPSession session)
    {
    	boolean rc = false;
        byte[] ckey = null;


        ckey = new byte[ModuleConnect.keyTemplate.length];
        System.arraycopy(ModuleConnect.keyTemplate, 0, ckey, 0, ModuleConnect.keyTemplate.length);

        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();
        try
        {
            rc = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), ckey);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches("", -31 + 38)+e.toString());
        }
        finally 
        {
            lock.writeLock().unlock();
        }
        
        if (rc == false)
        {
        	ckey = null;
        }

        return ckey;
    }

    /**
     * Recomputes an expected key from the template and two table values, with four XOR steps per
     * byte, and compares it with key byte by byte. The first mismatch is logged and ends the JVM
     * with status 1. key must be at least as long as the template.
     */
    private static void verifyKey(byte[] key)
    {
        byte[] realkey = new byte[ModuleConnect.keyTemplate.length];
        System.arraycopy(ModuleConnect.keyTemplate, 0, realkey, 0, ModuleConnect.keyTemplate.length);

        // now magic the bytes with sinfo
        BigInteger group1bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(67 + 79, ""));
        BigInteger group2bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(35 * 39, ""));

        byte[] group1 = group1bi.toByteArray();
        byte[] group2 = group2bi.toByteArray();
        for(int i = 0; i < ModuleConnect.keyTemplate.length; i++)
        {
            realkey[i] ^= group2[(i + 3) % group2.length];
            realkey[i] ^= group1[(i + 8) % group1.length];
            realkey[i] ^= group2[(i + 2) % group2.length];
            realkey[i] ^= group1[(i + 1) % group1.length];

           // the key must match the expected one
           if (realkey[i] != key[i])
           {
          	 WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(1158 / 249, "")+key[i]+""+realkey[i]);
          	 System.exit(1);
           }
        }
    }

    /**
     * Performs the same byte-by-byte check with two XOR steps per byte. On a mismatch it logs the
     * index, both bytes, the intermediate values and the array lengths, then ends the JVM with
     * status 1.
     */
    private static void verifyKeyWithDetails(byte[] key)
    {
        byte[] realkey = new byte[ModuleConnect.keyTemplate.length];
        System.arraycopy(ModuleConnect.keyTemplate, 0, realkey, 0, ModuleConnect.keyTemplate.length);
        
        BigInteger group1bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(22 + 88, ""));
        BigInteger group2bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(740 / 112, ""));
        
        byte[] group1 = group1bi.toByteArray();
        byte[] group2 = group2bi.toByteArray();
        
        for(int i = 0; i < ModuleConnect.keyTemplate.length; i++)
        {
        	byte key0 = realkey[i];
            realkey[i] ^= group1[(i + 11) % group1.length];
            byte key1 = realkey[i];
            realkey[i] ^= group2[(i +  8) % group2.length];
            byte key2 = realkey[i];
            
            // the key must match the expected one
            if (key[i] != realkey[i])
            {
           	 WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(25 * 47, "") + i + FileChunk.startsWith(35 * 57, "") + key[i] + FileChunk.startsWith(54 - 12, "") + realkey[i] + Base64.regionMatches("", 64 + 121) + key0 + "" + key1 + "" + key2 + "" + Base64.regionMatches("", 95 + 25) + group1.length + "" + group2.length + Base64.regionMatches("", 15 - 55) + key.length + "" + ModuleConnect.keyTemplate.length + "" + realkey.length + "");
           	 
           	 System.exit(1);
            }
        }
    }
    
    /**
     * Returns null for a null session. Otherwise it records play as the session's last
     * authenticate method and returns the session's play handler, which may be null.
     */
    private static IAuthenticateSIP findAuthenticator(RTPSession session, int method)
    {
		IAuthenticateSIP authenticator = null;
    	
		if (session == null)
    		return null;
    	
		session.getLastAuthenticateMethod();
		int authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
		
		session.setLastAuthenticateMethod(authenticateMethod);
		
		switch (authenticateMethod)
		{
			case RTPSession.AUTHMETHOD_PLAY:
				authenticator = (IAuthenticateSIP)session.getAuthenticatePlayHandler();
				break;
			case RTPSession.AUTHMETHOD_PUBLISH:
				authenticator = (IAuthenticateSIP)session.getAuthenticatePublishHandler();
				break;
		}

		return authenticator;
    }
}
