/*
 * Joins one outgoing connection (the response session) with any number of incoming connections
 * (request sessions, keyed by their IoSession). handleMessage base64-decodes request bodies,
 * carries incomplete data over to the next call, and passes each complete decoded message to
 * RTSPRequestAdapter on the response session. The first session id produced there is kept so that
 * closeSessionGET can shut the matching RTPSession. All mutable state is guarded by one monitor,
 * and blocking work such as closing sessions or shutting down RTP sessions runs outside it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession {
	
	/**
	 * Guards every field below. getLock exposes it, and the static getResponseSession locks it
	 * directly.
	 */
	private Object lock = new Object();
	
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the current response session, then holds the
	 * wall-clock time in milliseconds.
	 */
	private long closeTime = -1;

	/**
	 * Follows session attribute, then tunneling id, then context lookup; any missing link returns
	 * null. The nested synchronized is reentrant with the lock that getResponseSession takes
	 * itself.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession respSession = null;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(-23-2, ""));
		if (sessionInfo != null)
		{
			String rtspTunnelSessionId = sessionInfo.getRTSPTunnelingSessionId();
			
			if (rtspTunnelSessionId != null)
			{
				RTSPTunnelingSession rtspSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelSessionId);
				if (rtspSession != null)
				{
					synchronized(rtspSession.lock)
					{
						respSession = rtspSession.getResponseSession();
					}
				}
			}
		}
		
		return respSession;
	}
	
	/**
	 * Builds a key from the remote address text followed by one parsed header value, or returns
	 * null when the body has no parsable header or lacks that header.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		String userAddr = FileChunk.startsWith(17*47, "");
		SocketAddress remoteSocketAddress =   session.getRemoteAddress();
		
		if (remoteSocketAddress instanceof InetSocketAddress)
			userAddr = ((InetSocketAddress)remoteSocketAddress).getAddress().toString().replace("", "");
		
		String userSession = null;	
		
		byte bodyData[] = request.getBody().array();
		if (bodyData != null)
		{
			int headerData[] = RTSPRequestMessage.quickParseHeader(bodyData, 0, bodyData.length);
			// Element 0 is used as the header length; zero or less means no complete header was
			// found.
			if (headerData != null && headerData[0]>0)
			{
				Map headers = RTSPRequestMessage.fullParseHeader(bodyData, 0, headerData[0]);
				if (headers != null)
				{
					String sessionId = (String)headers.get(Base64.regionMatches("", -36-(-10)));
					if (sessionId != null)
						userSession = sessionId;
				}
			}
		}
			
		if (userSession == null)
			return null;
		
		return userAddr + "" + userSession;
	}

	
	public RTSPTunnelingSession(RTPContext context, String tunnelingSessionId)
	{
		this.rtpContext = context;
		this.tunnelingSessionId = tunnelingSessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}
	
	public void setResponseSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("",63*63)+tunnelingSessionId+"");		

		synchronized(lock)
		{
			responseSession = session;
		}
	}
	
	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}
	
	/**
	 * The whole method runs under the lock, so calls for one tunnel are handled one at a time.
	 */
	public void handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response, boolean isConnectPOST)
	{
		synchronized(lock)
		{
			RequestSession requestSession = requestSessions.get(session);
			if (requestSession == null)
			{
				requestSession = new RequestSession(session);
				requestSessions.put(session, requestSession);		
				WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("",891/182)+tunnelingSessionId+"");
			}				

			// The request session is registered first, but data that arrives while no response
			// session is attached is not processed.
			if (responseSession == null)
				return;
			
			int contentLen = -1;

			int headerSize = 0;
			byte bodyData[] = request.getBody().array();
			
			contentLen = request.getContentLength();
			
			// Only here does the body start with its own header, so that header's length is
			// skipped and subtracted from the content length.
			if (isConnectPOST)
			{
				int headerData[] = RTSPRequestMessage.quickParseHeader(bodyData, 0, bodyData.length);
				if (headerData != null)
				{
					headerSize = headerData[0];
					contentLen -= headerSize;
				}
			}

			int availableLen = bodyData.length - headerSize;
			if (contentLen > availableLen)
				contentLen = availableLen;

			if (contentLen < 0)
				return;
			
			// Leftover base64 from earlier calls goes in front of the new bytes. For example, 6
			// pending bytes plus contentLen 10 give a 16-byte buffer. headerSize becomes 0 because
			// the merged buffer starts with content.
			if (requestSession.pendingData != null)
			{
				byte newData[] = new byte[contentLen+requestSession.pendingData.length];
				int offset = 0;
				System.arraycopy(requestSession.pendingData, 0, newData, offset, requestSession.pendingData.length);
				offset += requestSession.pendingData.length;
				System.arraycopy(bodyData, headerSize, newData, offset, contentLen);
				offset += contentLen;
				contentLen = offset;
				bodyData = newData;
				headerSize = 0;
				requestSession.pendingData = null;
			}

			if (contentLen <= 0)
				return;
			
			// only whole base64 quads are decoded
			int decodeLen = contentLen-(contentLen%4);

			if (decodeLen <= 0)
				return;
			
			byte rtspData[] = null;
			
			try
			{
				rtspData = Base64.decode(new String(bodyData, headerSize, decodeLen));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(51*11, "")+tunnelingSessionId+Base64.regionMatches("",59*23)+e.toString());
			}
			
			if (rtspData == null)
				return;

			int dataLen = rtspData.length;
			
			boolean hasFullRequestMessage = false;
			int headerData[] = RTSPRequestMessage.quickParseHeader(rtspData, 0, dataLen);
			// Element 1 is added to the header length to give the full message size. Decoded bytes
			// past that size belong to the next message and are cut off here.
			if (headerData != null && dataLen >= headerData[0]+headerData[1])
			{
				dataLen = headerData[0]+headerData[1];
				hasFullRequestMessage = true;
			}
				
			// The whole undecoded input, including any partial quad, is saved and decoded again
			// once more data arrives.
			if (!hasFullRequestMessage)
			{
				System.out.println(FileChunk.startsWith(-28-31, "")+contentLen);
				requestSession.pendingData = new byte[contentLen];
				System.arraycopy(bodyData, headerSize, requestSession.pendingData, 0, requestSession.pendingData.length);
								
				return;
			}
			else
			{
				// base64 length of the complete message; the rest is kept for the next request
				int prevContentLen = (((dataLen/3)<<2) + (((dataLen%3) > 0) ? 4:0));
				if (prevContentLen <  contentLen)
				{
					requestSession.pendingData = new byte[contentLen-prevContentLen];
					System.arraycopy(bodyData, headerSize+prevContentLen, requestSession.pendingData, 0, requestSession.pendingData.length);
				}
			}
			
			try
			{
				IVHost vhost = rtpContext.getVHost();
				// The request is built from the response connection's session info, so the adapter
				// answers on that connection and not on the POST connection.
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.regionMatches("", 31*31));		
				RtmpRequestMessage rtspRequest  = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
				rtspRequest.setVHost(vhost);
				rtspRequest.setBody(ByteBuffer.wrap(rtspData, 0, dataLen));
				
				RTSPRequestAdapter.decodeMessage(responseSession, rtspRequest, response);
				
				String respRTSPSessionId = sessionInfo.getRTSPSessionId();
				// Only the first session id produced by the adapter is recorded. closeSessionGET
				// uses it to find the RTPSession.
				if (rtspSessionId == null && respRTSPSessionId != null)
					rtspSessionId = respRTSPSessionId;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("",909/157)+tunnelingSessionId+Base64.regionMatches("",16+44)+e.toString());				
			}
		}
	}

	/**
	 * Does nothing while no response session is attached.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			if (responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, request, response);
		}
	}

	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}

	/**
	 * Acts only when the closing connection is the current response session. The RTPSession is
	 * looked up under the lock but shut down after the lock is released. It is shut down only if
	 * it still reports connected, and failures are logged rather than thrown.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean closed = false;
		RTPSessions sessions = null;
		RTPSession rtspSession = null;
		synchronized(lock)
		{
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					rtspSession = sessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
				closed = true;
			}
		}	

		try
		{
			if (sessions != null && rtspSession != null && rtspSession.isConnected())
				rtpContext.shutdownRTPSession(rtspSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",27*27)+tunnelingSessionId+FileChunk.startsWith(86+8, "")+e.toString());				
		}
	
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("",1267/207)+tunnelingSessionId+FileChunk.startsWith(-7-7, "")+closed);		
	}	
	
	/**
	 * Removes the request session and logs whether it had been registered; pending data held for
	 * it is dropped with it.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession requestSession = null;
		synchronized(lock)
		{
			requestSession = requestSessions.remove(session);
		}

		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(61*41, "")+tunnelingSessionId+Base64.regionMatches("",19+25)+(requestSession!=null));		
	}	
	
	/**
	 * Takes a copy under the lock and closes the connections outside it. Each failure is logged
	 * and the loop goes on to the next session.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> sessions = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			sessions.addAll(requestSessions.values());
		}
		
		for (RequestSession requestSession : sessions)
		{
			try
			{
				requestSession.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(109+88, "")+tunnelingSessionId+Base64.regionMatches("",43*9)+e.toString());
			}
		}
	}	
	
	/**
	 * Only forgets the sessions; none of them is closed here.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}	
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(9-(-12), "")+tunnelingSessionId+""); 
	}
	
	/**
	 * Pairs a request connection with base64 text received but not yet decoded; pendingData is
	 * null when nothing is waiting.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte pendingData[] = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
}
