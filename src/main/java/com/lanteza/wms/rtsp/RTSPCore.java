/*
 * Handles each RTSP request method (DESCRIBE, ANNOUNCE, SETUP, PLAY, RECORD, PAUSE, TEARDOWN and
 * the parameter, OPTIONS and REDIRECT requests) as a static method taking the session, the parsed
 * request and the response collection. Most handlers first run the session's matching onX hook,
 * mark a 403 if the hook leaves the session invalid, then drive an RTPStream and report progress
 * through a per-request RTPRequestStatus. That status supplies the response code and message of
 * the RTSPResponseMessage, which also carries the CSeq and session id and is appended to
 * responseMessages. The RTPSession holds the current stream between requests, and streams
 * announced without a session are parked in the vhost's RTPContext until SETUP uncaches them by
 * url id. DESCRIBE or ANNOUNCE normally create the stream, SETUP binds a track (rebuilding the
 * stream if none is found), PLAY, RECORD and PAUSE need an existing stream, and TEARDOWN detaches
 * it and shuts the session down.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * RTSPCore
 * 
 * The RTSPCore class contains the RTSP protocol implementation
 * 
 */
public class RTSPCore
{
	/**
	 * Fixed header values shared by the handlers; each is passed as the value argument of
	 * setHeader on outgoing responses, never as a header name.
	 */
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
		
	/**
	 * Create a new RTPStream object for RTSP processing
	 * @param streamMode - 1 for play/describe, 2 for record/announce
	 * @param sdp - The SDP (only supplied on "announce").
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus rtpStreamStatus, RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int streamMode, String sdp, boolean isSetup)
	{
		// Stays null if anything throws before the stream is built, and the caller then receives
		// null; a later failure returns the partly configured stream.
		RTPStream rtpStream = null;
		try
		{
			// The isSetup flag goes straight to the URL parser: setup() passes true, while
			// describe() and announce() pass false.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, isSetup);
 
			String urlId = rtpUrl.getUrlId();
			RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
			// Without SDP (DESCRIBE or SETUP) an empty stream is made for the url id; with SDP
			// (ANNOUNCE) the stream and its tracks are decoded from the announced description via
			// the session's application instance.
			if (sdp == null)
				rtpStream = new RTPStream(rtpContext,urlId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtspSession.getAppInstance(), rtpContext,urlId, sdp);

			// The client's IP address from the WMS session becomes the stream's out host.
			String clientAddr = requestMessage.getWMSSessionInfo().getIpAddress();
	
			rtpStream.setRTSP(true);
			rtpStream.setMode(streamMode);
			rtpStream.setOutHost(clientAddr);
			// The stream is registered in the session before its name is resolved, so the session
			// still holds it when the name lookup fails with 404.
			rtspSession.addRTSPStream(rtpStream);
			// A host already set while decoding the SDP is kept; the host from the URL is only a
			// fallback.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
	
			String streamQueryStr = rtpUrl.getQueryStr();
			
			String streamName = rtpUrl.getStreamName();
	
			String extSeparator = Base64.regionMatches("",44-40);
			
			// The requested name is passed through the application instance's play-alias
			// resolution; a null result means the name is refused.
			streamName = ((ApplicationInstance)rtspSession.getAppInstance()).internalResolvePlayAlias(streamName, rtspSession);

			if (streamName == null)
			{
				// On a refused name the stream is returned without createStream, and the 404 plus
				// the invalid session make the caller's status check shut the session down.
				RTSPStatics.setStatus(rtpStreamStatus,404);	
				rtspSession.setSessionValid(false);
			}
			else
			{
				// The resolved name is split using the separator above: element 0 becomes the
				// stream name and element 1 the extension.
				String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, extSeparator);
				streamName = streamInfo[0];
				String streamExt = streamInfo[1];
				
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);
				// createStream reports into the shared status object, so any failure here surfaces
				// in the caller's isGood check rather than as an exception.
				rtpStream.createStream(rtpStreamStatus);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed; the exception by itself does not change the
			// status.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(478 / 126,"") + e.toString());
			e.printStackTrace();
		}

		return rtpStream;
	}
	

	/**
	 * Passes a one-element list holding the stream's current name to lockRepeaterStreams, so it
	 * must run after createRTSPStream has set the resolved name; describe() and the play branch of
	 * setup() call it just before rtpStream.describe.
	 */
	private static void lockRepeaterStreamNames(RTPStream rtpStream)
	{
		ArrayList<String> repeaterStreamNames = new ArrayList<String>(); 
			
		repeaterStreamNames.add(rtpStream.getStreamName());
		
		rtpStream.lockRepeaterStreams(repeaterStreamNames);
	}
	
	/**
	 * RTSP DESCRIBE
	 */
	public static void describe(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			// Collects the outcome of every step below; its response code and message become the
			// reply's status line.
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			String sdp = null;
			// These two flags choose the reply: a deferred request gets none, and a redirect has
			// already added its own reply inside the loop.
			boolean didDefer = false;
			boolean didRedirect = false;
			
			IApplicationInstance appInstance = null;
			// Read once and used both in the redirect log entry and to build one of the response
			// headers further down.
			String requestContext = requestMessage.getHeader(Base64.regionMatches("",412/96));
			
			// A stream the session already holds is reused, so a repeated DESCRIBE on the same
			// session does not build a second one; otherwise a play-mode stream is built without
			// SDP.
			RTPStream rtpStream = rtspSession.getRTSPStream();
			
			if (rtpStream == null)
				rtpStream = createRTSPStream(rtpStreamStatus, rtspSession, requestMessage, responseMessages, RTPStream.MODE_PLAY, null, false);
			
	// The labelled do-while(false) runs once; each break alldone skips the remaining steps and
	// falls through to the status check and reply building.
	alldone:	
		do 
		{		
			if (rtspSession != null)
			{
				// The session hook may invalidate the session or turn it into a redirect, and both
				// cases are checked right after.
				rtspSession.onDescribe(requestMessage, responseMessages);
				if (rtspSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(rtpStreamStatus,403);
					break alldone;
				}
				else if (rtspSession.isRedirectSession())
				{
					// The redirect reply is built and added here with the session's code, optional
					// message and optional URL header; didRedirect then suppresses the normal
					// reply, but the status check after the loop still runs with the redirect
					// code.
					RTSPStatics.setStatus(rtpStreamStatus,rtspSession.getRedirectSessionCode());

					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(rtpStreamStatus.getResponseCode());
					String errMessage = rtspSession.getRedirectSessionMessage();
					if (errMessage != null)
						rtspResponse.setResponseMessage(errMessage);
					rtspResponse.setCSeq(requestMessage.getCSeq());
					rtspResponse.setHeader(Base64.regionMatches("",11-10),HEADER_CONTEXT);
					String redirectURL = rtspSession.getRedirectSessionURL();
					if (redirectURL != null)
						rtspResponse.setHeader(FileChunk.startsWith(17*5,""),redirectURL);
					if(rtspSession != null)
						rtspResponse.setSession(rtspSession.getSessionId());
					
					responseMessages.addMessage(rtspResponse);
					didRedirect = true;

					WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.regionMatches("",330/66) + requestContext + FileChunk.startsWith(23*61,"") + errMessage +"" + rtspSession.getRedirectSessionCode() + FileChunk.startsWith(375/66,"")+redirectURL);
					break alldone;
				}
			}
		
			
			// Locking uses the stream name resolved in createRTSPStream and happens before any SDP
			// is produced.
			lockRepeaterStreamNames(rtpStream);
			
			appInstance = rtpStream.getAppInstance();
			// A stream that could not find its application instance is refused with 403 and the
			// session is invalidated.
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.startsWith(891/154,"")+rtpStream.getAppName()+FileChunk.startsWith(513/138,""));
				RTSPStatics.setStatus(rtpStreamStatus,403);
				rtspSession.setSessionValid(false);
				break alldone;
			}
			
			if (rtspSession != null)
				rtspSession.setDescribe(true);
	
			// SDP is produced only when the request is on its last deferral or the published
			// stream is ready; otherwise the request is flagged as deferred and no reply is added.
			if (requestMessage.isLastDefer() || rtpStream.isPublishStreamReady())
			{
				sdp = rtpStream.describe(rtspSession, rtpStreamStatus);
				if (sdp != null && rtspSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.regionMatches("",6-1) + sdp);
				}
			}
			else
			{
				didDefer = true;
			}
		}
		while(false);

		// Any failure invalidates and shuts down the session, drops the SDP so no body is written,
		// and flags the connection for closing; unless deferred, an error reply is still added.
		if (rtpStreamStatus.isGood() == false)
		{
			rtspSession.setSessionValid(false);		
			rtspSession.shutdown(rtpStreamStatus);
			sdp = null;
			responseMessages.setIsDidClose(true);
		}
			
		if (didDefer)
			requestMessage.setDefer(true);
		else if (!didRedirect)
		{
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpStreamStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpStreamStatus.getResponseMessage());
			rtspResponse.setCSeq(requestMessage.getCSeq());
	
			rtspResponse.setHeader(FileChunk.startsWith(31*15,""),HEADER_CONTEXT);

			Date curDate = new Date();
			
			// FastDateFormat instances are cached and thread-safe; this one uses the server's
			// default time zone and locale.
			FastDateFormat sdf = FastDateFormat.getInstance(Base64.regionMatches("",388/99), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String dateStr = sdf.format(curDate);
			
			// The same formatted timestamp is placed under two different headers.
			rtspResponse.setHeader(Base64.regionMatches("",63-33),dateStr);
			rtspResponse.setHeader(Base64.regionMatches("",53*23),dateStr);
			
			rtspResponse.setHeader(FileChunk.startsWith(49*9,""),HEADER_PUBLIC);
			
			String tmpContent = null;
			// A value derived from the request header read above is echoed back only when that
			// header contains a certain marker; it is trimmed and cut before setting it.
			if (requestContext != null)
			{
				if (requestContext.indexOf(FileChunk.startsWith(655/99,"")) >= 0)
				{
					tmpContent = requestContext.trim();
					int crlfIndex = tmpContent.indexOf("");
					if (crlfIndex >= 0)
						tmpContent = tmpContent.substring(0, crlfIndex);
					if (!tmpContent.endsWith(""))
						tmpContent += "";
				}
			}

			if (tmpContent != null)
			{
				rtspResponse.setHeader(FileChunk.startsWith(56-41,""),tmpContent);
			}
			
			if(rtspSession != null)
				rtspResponse.setSession(rtspSession.getSessionId());
					
			// The SDP becomes the response body; String.getBytes() uses the platform default
			// charset. A write failure is only logged, and the reply is still sent without a body.
			if (sdp != null)
			{
				try
				{
					OutputStream os = rtspResponse.getOutputStream();
					os.write(sdp.getBytes());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",-44-(-22)) + e.toString());
				}
			}
			
			responseMessages.addMessage(rtspResponse);
			
			// Only valid sessions get an access-log entry; updateLoggingValues and
			// clearLoggingValues bracket it so session values apply to this entry only, and the
			// logged code is the literal 200 whatever the reply code was.
			if (rtspSession.isSessionValid())
			{
				rtspSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null,FileChunk.startsWith(29+6,""), "", 200, rtspSession.getSessionId());  
				rtspSession.clearLoggingValues();
			}
		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",39*59) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * RTSP ANNOUNCE
	 */
	public static void announce(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPStream rtpStream = null;
			// Filled by the hook check, stream creation and rtpStream.announce; its code and
			// message form the reply.
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			
			do 
			{		
				if (rtspSession != null)
				{
					// The hook may invalidate the session, which skips stream creation and replies
					// with 403.
					rtspSession.onAnnounce(requestMessage, responseMessages);
					if (rtspSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(rtpStreamStatus,403);
						break;
					}

				}
				
				RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
				// The ANNOUNCE body is the SDP that describes the incoming stream.
				String sdp = requestMessage.getBodyAsString();
				if (sdp != null && rtspSession.isDebugRTSPSession()) 
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.startsWith(49*57,"") + sdp);
				}
						
				// A publish-mode stream is built from the SDP so its tracks come from the
				// announced description.
				rtpStream = createRTSPStream(rtpStreamStatus, rtspSession, requestMessage, responseMessages, RTPStream.MODE_PUBLISH, sdp, false);
				
				// With no session the stream is parked in the RTP context; setup() later looks it
				// up with uncacheRTPStream by url id when its session holds no stream.
				if (rtspSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtspSession.addRTSPStream(rtpStream);
				
				// Without an application instance the request is refused with 403 and the session
				// invalidated.
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches("",31+53)+rtpStream.getAppName()+Base64.regionMatches("",1061/212));
					RTSPStatics.setStatus(rtpStreamStatus,403);
					rtspSession.setSessionValid(false);
					break;
				}

				if (rtspSession != null)
					rtspSession.setAnnounce(true);
				
				// Reports the announce result into the status object, which the check after the
				// loop reads.
				rtpStream.announce(rtpStreamStatus);
			
				// Unlike describe(), the access-log entry is written inside the loop, before the
				// status is checked.
				if (rtspSession.isSessionValid())
				{
					rtspSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.regionMatches("",16-3), "", 200, rtspSession.getSessionId());
					rtspSession.clearLoggingValues();
				}
			}
			while (false);
			
			// A failed status shuts the session down and flags the connection to close, yet the
			// reply below is still added.
			if (rtpStreamStatus.isGood() == false)
			{
				rtspSession.setSessionValid(false);		
				rtspSession.shutdown(rtpStreamStatus);
				responseMessages.setIsDidClose(true);
			}
			
			// One reply is always added here, carrying whatever code and message the status holds.
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpStreamStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpStreamStatus.getResponseMessage());
			rtspResponse.setCSeq(requestMessage.getCSeq());			
			rtspResponse.setHeader(Base64.regionMatches("",127-40),HEADER_SESSION);

			if(rtspSession != null)
				rtspResponse.setSession(rtspSession.getSessionId());
			
			responseMessages.addMessage(rtspResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",52-5) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTSP GET_PARAMETER
	 */
	public static void getParameter(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTSPResponseMessage rtspResponse = null;
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			
			do 
			{		
				if (rtspSession != null)
				{
					// On rejection the method returns at once; the 403 goes only into the local
					// status and no reply is added for this request.
					rtspSession.onGetParameter(requestMessage, responseMessages);
					if (rtspSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(rtpStreamStatus,403);
						return;
					}
				}
			}
			while (false);

			
			// The reply carries only CSeq, one header and the session id; no response code is set
			// on it here.
			rtspResponse = new RTSPResponseMessage();
			rtspResponse.setCSeq(requestMessage.getCSeq());
			rtspResponse.setHeader(Base64.regionMatches("",11*3),HEADER_SESSION);

			if(rtspSession != null)
				rtspResponse.setSession(rtspSession.getSessionId());
			
			responseMessages.addMessage(rtspResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",28-59) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTSP SET_PARAMETER
	 */
	public static void setParameter(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTSPResponseMessage rtspResponse = null;
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			
			do 
			{		
				if (rtspSession != null)
				{
					// Same flow as getParameter: a rejected session returns without adding a
					// reply.
					rtspSession.onSetParameter(requestMessage, responseMessages);
					if (rtspSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(rtpStreamStatus,403);
						return;
					}

				}
			}
			while (false);
		
			
			// As for GET_PARAMETER, no response code is set on this reply.
			rtspResponse = new RTSPResponseMessage();
			rtspResponse.setCSeq(requestMessage.getCSeq());
			rtspResponse.setHeader(FileChunk.startsWith(36-(-4),""),HEADER_SESSION);

			if(rtspSession != null)
				rtspResponse.setSession(rtspSession.getSessionId());
			
			responseMessages.addMessage(rtspResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(27*49,"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTSP OPTIONS
	 */
	public static void options(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTSPResponseMessage rtspResponse = null;
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			
			do 
			{		
				if (rtspSession != null)
				{
					// A rejected session returns without adding a reply; otherwise the reply below
					// is sent with no stream work.
					rtspSession.onOptions(requestMessage, responseMessages);
					if (rtspSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(rtpStreamStatus,403);
						return;
					}
				}
			}
			while (false);

			
			rtspResponse = new RTSPResponseMessage();
			rtspResponse.setCSeq(requestMessage.getCSeq());
			rtspResponse.setHeader(Base64.regionMatches("",95+79),HEADER_CONTEXT);

			if(rtspSession != null)
				rtspResponse.setSession(rtspSession.getSessionId());
			
			// The shared user-agent and transport values are added only to OPTIONS replies.
			rtspResponse.setHeader(FileChunk.startsWith(6-58,""), HEADER_USERAGENT);
			rtspResponse.setHeader(FileChunk.startsWith(9+41,""), HEADER_TRANSPORT);

			
			responseMessages.addMessage(rtspResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(47*63,"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTSP PAUSE
	 */
	public static void pause(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTSPResponseMessage rtspResponse = null;
			requestMessage.getTrackId();
			RTPStream rtpStream = null;
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			
			IApplicationInstance appInstance = null;
			do
			{
				if (rtspSession != null)
				{
					// A rejected session skips the pause but a reply is still built, carrying the
					// 403.
					rtspSession.onPause(requestMessage, responseMessages);
					if (rtspSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(rtpStreamStatus,403);
						break;
					}
				}
				
				// PAUSE needs the stream left in the session by DESCRIBE, ANNOUNCE or SETUP;
				// without one a warning is logged and the reply is sent with the status unchanged.
				rtpStream = rtspSession.getRTSPStream();
				if (rtpStream == null)
				{
					String reqContext = requestMessage.getHeader(Base64.regionMatches("",43*29));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(36+2,"")+reqContext);
					break;
				}

				appInstance = rtpStream.getAppInstance();
				// The pause result goes into the status; unlike describe() and setup(), a failure
				// here does not shut the session down.
				rtpStream.pause(rtpStreamStatus);
			}
			while (false);
		
			
			rtspResponse = new RTSPResponseMessage();
			// The reply is added in every path that reaches here, including the rejected and
			// no-stream cases.
			rtspResponse.setResponseCode(rtpStreamStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpStreamStatus.getResponseMessage());
			rtspResponse.setCSeq(requestMessage.getCSeq());
			rtspResponse.setHeader(FileChunk.startsWith(63*23,""),HEADER_CONTEXT);
			rtspResponse.setSession(rtspSession.getSessionId());
			responseMessages.addMessage(rtspResponse);
			
			if (rtspSession.isSessionValid())
			{
				rtspSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null,Base64.regionMatches("",31*27), "", 200, rtspSession.getSessionId());
				rtspSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",59-(-1)) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTSP PLAY
	 */
	public static void play(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			RTPStream rtpStream = null;
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			// A value of -1 means no range; the Range reply header is written only for values of 0
			// or more.
			double rangeStart = -1;
			double rangeStop = -1;

			do 
			{
				if (rtspSession != null)
				{
					rtspSession.onPlay(requestMessage, responseMessages);
					if (rtspSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(rtpStreamStatus,403);
						break;
					}
				}
				
				rtpStream = rtspSession.getRTSPStream();
				if (rtpStream == null)
				{
					String reqContext = requestMessage.getHeader(FileChunk.startsWith(15*15,""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(78+15,"")+reqContext);
					break;
				}

				String rangeHeader = requestMessage.getHeader(FileChunk.startsWith(44-(-39),""));
				if (rangeHeader != null)
				{
					// Decoding yields start and stop; a negative stop is replaced by the stream's
					// duration, so decoding start 10 with stop -1 plays from 10 to getDuration().
					double rangeInfo[] = RTPUtils.decodeRangeHeader(rangeHeader);
					rangeStart = rangeInfo[0];
					rangeStop = rangeInfo[1];

					// if we didn't specify a stop time then assume the max duration of the file
					if (rangeStop < 0)
						rangeStop = rtpStream.getDuration();
				}

				// The stream may adjust the requested range, so the values it returns are the ones
				// reported back to the client.
				playResult = rtpStream.play(rtpStreamStatus, rangeStart, rangeStop);
				rangeStart = playResult.getRangeStart();
				rangeStop = playResult.getRangeStop();
				
				// Attaching ties the stream to the WMS session; teardown() detaches it again.
				rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
				appInstance = rtpStream.getAppInstance();
			}
			while (false);
		
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpStreamStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpStreamStatus.getResponseMessage());
			rtspResponse.setCSeq(requestMessage.getCSeq());
			rtspResponse.setHeader(Base64.regionMatches("",57-(-55)),HEADER_CONTEXT);
			rtspResponse.setSession(rtspSession.getSessionId());

			// Live streams get a fixed header value; for others a range header lists start and
			// stop when both are 0 or more, e.g. start 0 and stop 120, or only the start when stop
			// is negative.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					rtspResponse.setHeader(Base64.regionMatches("",17-(-59)),HEADER_SESSION);
				}
				else
				{
					if (rangeStart >= 0 && rangeStop >= 0)
						rtspResponse.setHeader(FileChunk.startsWith(37*27,""),FileChunk.startsWith(47*43,"")+rangeStart+""+rangeStop);
					else if (rangeStart >= 0)
						rtspResponse.setHeader(Base64.regionMatches("",46-(-41)),Base64.regionMatches("",9*27)+rangeStart+"");
				}
			}
			
			// RTP info from the play result, when present, goes into its own header.
			if (playResult != null && playResult.getRTPInfo() != null)
				rtspResponse.setHeader(FileChunk.startsWith(120-109,""), playResult.getRTPInfo());
			
			responseMessages.addMessage(rtspResponse);

			if (rtspSession.isSessionValid())
			{
				rtspSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.regionMatches("",781/202), "", 200, rtspSession.getSessionId());
				rtspSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",44-(-29)) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * RTSP RECORD
	 */
	public static void record(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			RTPStream rtpStream = null;
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			double rangeStart = -1;
			double rangeStop = -1;

			do 
			{
				if (rtspSession != null)
				{
					// Same flow as play(), except the stream is started with record and the
					// session's onRecord hook runs.
					rtspSession.onRecord(requestMessage, responseMessages);
					if (rtspSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(rtpStreamStatus,403);
						break;
					}

				}
				
				rtpStream = rtspSession.getRTSPStream();
				if (rtpStream == null)
				{
					String reqContext = requestMessage.getHeader(FileChunk.startsWith(772/198,""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(11+27,"")+reqContext);
					break;
				}

				// As in play(), a missing stop time is replaced by the stream's duration before
				// recording starts.
				String rangeHeader = requestMessage.getHeader(FileChunk.startsWith(54-28,""));
				if (rangeHeader != null)
				{
					double rangeInfo[] = RTPUtils.decodeRangeHeader(rangeHeader);
					rangeStart = rangeInfo[0];
					rangeStop = rangeInfo[1];

					// if we didn't specify a stop time then assume the max duration of the file
					if (rangeStop < 0)
						rangeStop = rtpStream.getDuration();
				}

				// The range returned by record replaces the requested one for the reply headers.
				playResult = rtpStream.record(rtpStreamStatus, rangeStart, rangeStop);
				rangeStart = playResult.getRangeStart();
				rangeStop = playResult.getRangeStop();
				
				rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
				appInstance = rtpStream.getAppInstance();
			}
			while (false);
		
			
			// send the response back
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpStreamStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpStreamStatus.getResponseMessage());
			rtspResponse.setCSeq(requestMessage.getCSeq());
			rtspResponse.setHeader(FileChunk.startsWith(319/78,""),HEADER_CONTEXT);
			rtspResponse.setSession(rtspSession.getSessionId());

			// Range and live headers follow the same rules as in play().
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					rtspResponse.setHeader(Base64.regionMatches("",-65-(-25)),HEADER_SESSION);
				}
				else
				{
					if (rangeStart >= 0 && rangeStop >= 0)
						rtspResponse.setHeader(FileChunk.startsWith(3-(-13),""),FileChunk.startsWith(13*55,"")+rangeStart+""+rangeStop);
					else if (rangeStart >= 0)
						rtspResponse.setHeader(Base64.regionMatches("",-21-59),Base64.regionMatches("",99+114)+rangeStart+"");
				}
			}
			
			// RTP info from the record result is added when present.
			if (playResult != null && playResult.getRTPInfo() != null)
				rtspResponse.setHeader(FileChunk.startsWith(88-73,""), playResult.getRTPInfo());
			
			responseMessages.addMessage(rtspResponse);

			if (rtspSession.isSessionValid())
			{
				rtspSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.startsWith(548/160,""), "", 200, rtspSession.getSessionId());
				rtspSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(-1-5,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * RTSP REDIRECT
	 */
	public static void redirect(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTSPResponseMessage rtspResponse = null;
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			
			do
			{
				if (rtspSession != null)
				{
					// A rejected session returns without adding a reply; otherwise a bare reply is
					// sent and nothing is redirected here.
					rtspSession.onRedirect(requestMessage, responseMessages);
					if (rtspSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(rtpStreamStatus,403);
						return;
					}
				}
			}
			while (false);
			
			rtspResponse = new RTSPResponseMessage();
			rtspResponse.setCSeq(requestMessage.getCSeq());
			rtspResponse.setHeader(Base64.regionMatches("",105+18),HEADER_CONTEXT);

			if(rtspSession != null)
				rtspResponse.setSession(rtspSession.getSessionId());
			
			responseMessages.addMessage(rtspResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",49*13) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Derives the stream mode from the transport header during SETUP when no stream exists yet;
	 * the default is play when the header is null or no parameter matches.
	 */
	private static int getRequestMode(String transport)
	{
		int streamMode = RTPStream.MODE_PLAY;
		if (transport != null)
		{
			// The header is split into entries, then each entry into parameters, which are
			// lowercased, trimmed and stripped of spaces before matching.
			String split1Arr[] = transport.split(FileChunk.startsWith(1234/236,"")); 
			for(int i=0;i<split1Arr.length;i++)
			{
				String split2Arr[] = split1Arr[i].split(Base64.regionMatches("",90+123));
				for(int j=0;j<split2Arr.length;j++)
				{
					String parts = split2Arr[j].toLowerCase().trim();
					if (parts.length() > 0)
					{
						parts = parts.replace(" ", "");
						// Only a parameter with the mode prefix is examined; the text after its
						// separator picks play or publish.
						if (parts.startsWith(Base64.regionMatches("",429/77)))
						{
							int colonIndex = parts.indexOf("");
							if (colonIndex >= 0)
							{
								String modeStr = parts.substring(colonIndex+1);
								if (modeStr.contains(FileChunk.startsWith(125-55,"")))
								{
									streamMode = RTPStream.MODE_PLAY;
									// The break leaves only the inner loop, so a matching
									// parameter in a later entry can still override the mode
									// chosen from an earlier one.
									break;
								}
								else if (modeStr.contains(Base64.regionMatches("",51+37)))
								{
									streamMode = RTPStream.MODE_PUBLISH;
									break;									
								}
							}
						}						
					}
				}
					
			}
		}
		
		return streamMode;
	}
	
	/**
	 * RTSP SETUP
	 */
	public static void setup(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPStream rtpStream = null;
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			
			String responseTransportStr = null;

			do 
			{
				if (rtspSession != null)
				{
					// A rejected session skips the setup and gets a failing reply, after which the
					// session is shut down.
					rtspSession.onSetup(requestMessage, responseMessages);
					if (rtspSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(rtpStreamStatus,403);
						break;
					}
				}
				
				rtpStream = rtspSession.getRTSPStream();
				
				// The transport header is required; without it a warning is logged and the reply
				// is built with the status unchanged.
				String transport = requestMessage.getHeader(FileChunk.startsWith(32+61,""));
				// the request transport is echoed back unless the track supplies its own
				responseTransportStr = transport;
				if (transport == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",1021/221));
					break;
				}
	
				String urlStr = requestMessage.getHeader(Base64.regionMatches("",59*25));

				// With no stream in the session, a stream parked by a sessionless ANNOUNCE is
				// taken first; uncacheRTPStream removes it from the context.
				if (rtpStream == null)
				{
					RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
					// get the url info
					RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, true);
					String urlId = rtpUrl.getUrlId();
					rtpStream = rtpContext.uncacheRTPStream(urlId);
					if (rtpStream == null)
					{
						// if the stream isn't found create a new one in an attempt to recreate it
						int streamMode = getRequestMode(transport);

						// create the RTPStream based on the info in the request message
						rtpStream = createRTSPStream(rtpStreamStatus, rtspSession, requestMessage, responseMessages, streamMode, null, true);
						if (rtpStream != null)
						{
							switch (streamMode)
							{
								case RTPStream.MODE_PLAY:
									lockRepeaterStreamNames(rtpStream);
									rtspSession.setDescribe(true);
									rtpStream.describe(rtspSession, rtpStreamStatus);
									break;
								case RTPStream.MODE_PUBLISH:
									rtspSession.setAnnounce(true);
									rtpStream.announce(rtpStreamStatus);
									break;
							}
						}
					}
					
					// The found or rebuilt stream becomes the session's current stream for the
					// later PLAY, RECORD, PAUSE and TEARDOWN requests.
					if (rtpStream != null)
						rtspSession.addRTSPStream(rtpStream);
				}
				
				boolean isMPEGTSSetup = false;
				if (rtpStream == null)
				{
					urlStr = requestMessage.getHeader(Base64.regionMatches("",797/242));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",753/116)+urlStr);
					break;
				}
				
				RTPTrack track = null;
				String trackName = null;
				// A track id is read only after a DESCRIBE or ANNOUNCE on this session; otherwise
				// trackName stays null and the MPEG-TS path below is taken.
				if (rtspSession.isAnnounceOrDescribe())
					trackName = requestMessage.getTrackId();
	
				// Without a track id the whole stream switches to MPEG-TS output and its single
				// stream track is set up; isMPEGTSSetup makes the method start playback itself at
				// the end.
				if (trackName == null)
				{
					rtpStream.setMPEGTSOut(true);
					rtpStream.switchSetupToMPEGTS();
					track = rtpStream.getStreamTrack();
					isMPEGTSSetup = true;
				}
				else if (trackName.equals(rtpStream.getStreamName()))
				{
					track = rtpStream.getStreamTrack();
					if (track == null && rtpStream.isMPEGTSOut() == false)
					{
						rtpStream.setMPEGTSOut(true);
						rtpStream.switchSetupToMPEGTS();
						track = rtpStream.getStreamTrack();
					}
				}
				else
				{
					// exact track name first, then a looser match
					track = rtpStream.getTrack(trackName);
					if(track == null)
						track = rtpStream.sloppyGetTrack(trackName);
				}
				
				// When no track matched by name, a fixed default track name is tried before giving
				// up.
				if (track == null)
					track = rtpStream.getTrack(Base64.regionMatches("",103+102));
				
				// With no track at all a warning names the requested id and the reply goes out
				// with the status unchanged.
				if (track == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("",49*29) + trackName);
					break;
				}
				
				// The underlying stream is created here if the earlier steps did not create it, so
				// track setup always has a stream behind it.
				if (rtpStream.streamExists() == false)
					rtpStream.createStream(rtpStreamStatus);
	
				// Ports are cleared first so values from an earlier SETUP of the same track are
				// not reused; the track then parses the transport and, on success, supplies the
				// transport string for the reply in place of the echoed request value.
				track.clearPorts();
				track.setRTSPSetupURL(urlStr);
				track.setup(rtpStreamStatus, transport);
				if (rtpStreamStatus.isGood())
					responseTransportStr = track.getTransportStr(transport);
					
				// The stream's mode decides whether the track is prepared for sending (play) or
				// receiving (record).
				if (rtpStream.getMode() == RTPStream.MODE_PLAY)
					track.play(rtpStreamStatus, false);
				else
					track.record(rtpStreamStatus, false);
				
				// For MPEG-TS output the stream starts playing now and is attached to the WMS
				// session.
				if (isMPEGTSSetup)
				{
					rtpStream.play(rtpStreamStatus);
					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
				}
			}
			while(false);

			// A failed setup invalidates and shuts down the session and flags the connection to
			// close; the error reply is still added below.
			if (rtpStreamStatus.isGood() == false)
			{
				rtspSession.setSessionValid(false);		
				rtspSession.shutdown(rtpStreamStatus);
				responseMessages.setIsDidClose(true);
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpStreamStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpStreamStatus.getResponseMessage());
			rtspResponse.setCSeq(requestMessage.getCSeq());
			rtspResponse.setHeader(FileChunk.startsWith(17*17,""),HEADER_CONTEXT);
			rtspResponse.setSession(rtspSession.getSessionId());
			
			// Transport and timestamp headers are added only on success, and the same timestamp is
			// placed under two headers.
			if (rtpStreamStatus.isGood())
			{
				Date curDate = new Date();
				rtspResponse.setHeader(FileChunk.startsWith(-27-(-31),""), responseTransportStr);
				FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.startsWith(1588/254,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dateStr = sdf.format(curDate);
				rtspResponse.setHeader(Base64.regionMatches("",-35-(-50)),dateStr);
				rtspResponse.setHeader(FileChunk.startsWith(43+35,""),dateStr);
			}
			
			responseMessages.addMessage(rtspResponse);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(43-(-56),"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTSP TEARDOWN
	 */
	public static void teardown(RTPSession rtspSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			// The teardown hook runs, but the session's validity is not checked afterwards, so
			// teardown always proceeds.
			if(rtspSession != null)
				rtspSession.onTeardown(requestMessage, responseMessages);

			// A fresh status is filled only by shutdown, so the reply reports the shutdown's
			// result.
			RTPRequestStatus rtpStreamStatus = new RTPRequestStatus(); 
			RTPStream rtpStream = rtspSession.getRTSPStream();
			// Detaching reverses the attachToWMSSession done by play(), record() and the MPEG-TS
			// setup path.
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());

			if(rtspSession != null)
				rtspSession.shutdown(rtpStreamStatus);
			// The connection is always flagged to close after TEARDOWN, whatever the shutdown
			// result.
			responseMessages.setIsDidClose(true);

			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpStreamStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpStreamStatus.getResponseMessage());
			rtspResponse.setCSeq(requestMessage.getCSeq());
			rtspResponse.setHeader(FileChunk.startsWith(100+34,""),HEADER_CONTEXT);
			if(rtspSession != null)
				rtspResponse.setSession(rtspSession.getSessionId());

			responseMessages.addMessage(rtspResponse);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(45*49,"") + e.toString());
			e.printStackTrace();
		}
	}

}
