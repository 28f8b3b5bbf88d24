/*
 * Runs one client session against a remote RTSP server to collect a session description, then
 * keeps that session alive for a media caster. doConnect opens the connection and onOpen sends the
 * first request. Responses arriving through onMessage are parsed and matched by CSeq to requests
 * held in pendingRequests; handleRequestResponse then answers authentication challenges, chains
 * the next request and sets up each track in turn, until buildSessionDescription stores sdpData.
 * sessionStart sends a further request and, in interleaved mode, routes framed packets on the same
 * connection to track handlers. doIdle sends keep-alive requests, and close releases acquired UDP
 * ports and shuts the connection.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Most state is guarded by the instance monitor. The receive queue has its own lock, bufferLock,
 * so callers that enqueue data never wait on a decode already in progress.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Smallest size of a freshly allocated pendingBuffer; one larger incoming message raises the
	 * first allocation to that message's size.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * Command names copied, lowercased, into commandNames by the constructor.
	 */
	public static final String RTSP_COMMANDS[] = new String[]
	{ 
		FileChunk.startsWith(932 / 244, ""),
		Base64.regionMatches("", -39 + 66),
		FileChunk.startsWith(5 * 33, ""),
		Base64.regionMatches("", 1600 / 250),
		Base64.regionMatches("", 1674 / 240),
		FileChunk.startsWith(17 * 37, ""),
		FileChunk.startsWith(935 / 155, ""),
		FileChunk.startsWith(40 - 2, ""),
		Base64.regionMatches("", -60 - 42),
		Base64.regionMatches("", 104 - 42),
		FileChunk.startsWith(1110 / 245, "")
	};
	
	private IApplicationInstance applicationInstance = null;
	/**
	 * Rebuilt session description text; set only by buildSessionDescription and read through
	 * getSDPData under the same monitor, so it stays null until every track request has been
	 * answered.
	 */
	private String sdpData = null;
	/**
	 * Raw body of the successful description response, with its line endings normalised before it
	 * is split into lines.
	 */
	private String bodyText = null;
	
	/**
	 * url keeps the address exactly as passed to doConnect; requestTarget is the same address,
	 * minus the user info when stripUserInfo applies, and is what goes on the wire.
	 */
	private String url = null;
	private String requestTarget = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
	
	/**
	 * Next CSeq to assign; each outgoing request takes the current value and then increments it,
	 * so pendingRequests keys rise with send order.
	 */
	private int cseq = 1;
	
	/**
	 * Byte accumulator for UDP-mode decoding: bytes from pendingStart to pendingEnd are received
	 * but not yet parsed, and bytes before pendingStart have already been consumed.
	 */
	private byte[] pendingBuffer = null;
	private int pendingEnd = 0;
	private int pendingStart = 0;
	/**
	 * Outgoing requests keyed by CSeq, so each response can find the request it answers; the
	 * sorted map lets older entries be pruned by walking downward.
	 */
	private TreeMap<Integer,RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer,RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Accepted track ids in the order they appear in the description; this order drives both track
	 * setup and description rebuilding.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Track records by id, including the session-level record created before the first media
	 * section; tracks rejected by type filters are not put here.
	 */
	private Map<String,RTSPTrack> tracksById = new HashMap<String,RTSPTrack>();
	/**
	 * Index into trackIds of the next track to request; it advances once per track request.
	 */
	private int nextTrackIndex = 0;
	
	/**
	 * First session id seen in any response; once set it is never replaced and is echoed on every
	 * later request.
	 */
	private String sessionId = null;

	/**
	 * Session timeout reported by the server; when positive, half of it becomes the keep-alive
	 * interval.
	 */
	private int sessionTimeout = 0;
	/**
	 * Fallback keep-alive interval in milliseconds when the server reports no session timeout.
	 */
	private int defaultTimeout = 15000;
	private boolean rejectOtherTracks = false;
	private boolean stripUserInfo = true;
	private String streamName = null;
	private int ttl = 0;
	/**
	 * First port of each UDP pair taken from the RTP context; close gives every one back.
	 */
	private List<Integer> acquiredPorts = new ArrayList<Integer>();
	
	private Set<String> commandNames = new HashSet<String>();

	private RTPSessionDescriptionDataProviderBasic provider = null;

	/**
	 * Time of the last keep-alive; -1 keeps doIdle from pinging until buildSessionDescription sets
	 * it.
	 */
	private long lastKeepAliveTime = -1;
	private int pingIntervalMs = 30000;
	/**
	 * User info from the connect URL, kept as name, optionally followed by a separator and
	 * password; used only when a 401 challenge arrives.
	 */
	private String userInfo = null;
	
	private boolean useContentBase = true;
	private boolean decodeCredentials = true;
	private boolean useFullUriForAuth = false;
	
	/**
	 * Tail of an interleaved read that did not yet hold a complete frame or message; it is
	 * prefixed to the next read.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Counts interleaved track requests; track n asks for channel pair 2n and 2n+1.
	 */
	private int interleaveCounter = 0;
	private RTPSession rtpSession = null;
	/**
	 * Interleaved channel number to handler, filled by sessionStart from each track's RTP and RTCP
	 * in-port numbers; frames on channels not present are skipped.
	 */
	private Map<Integer,TrackHolder> trackHoldersByPort = new HashMap<Integer,TrackHolder>();
	/**
	 * Packets collected while decoding under the monitor and handed to their handlers afterwards
	 * by onMessage, outside the monitor.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	/**
	 * Content base from the description response; used as the logging context and, when
	 * useContentBase is set, as the base for track and session-start targets.
	 */
	private String contentBase = null;
	private boolean debugLogging = false;
	
	/**
	 * Digest nonce count shared by the first challenge answer and by every AuthInfo.getResponse
	 * call, so counts keep rising over the session.
	 */
	private int nonceCounter = 1;
	private boolean storeAuthInfo = true;
	/**
	 * Saved credentials that add an authorization header to later requests; reset on each open and
	 * replaced by each stored 401 answer.
	 */
	private AuthInfo authInfo = null;

	private String rtpWarningText = null;
	private String rtcpWarningText = null;
	
	
	/**
	 * Starts from the default and is then overridden by the caster setting and by the media caster
	 * property in the constructor.
	 */
	private int transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;
	private MediaCaster mediaCaster = null;
	
	private boolean acceptVideoTracks = true;
	private boolean acceptAudioTracks = true;

	/**
	 * bufferBusy marks that one thread is draining queuedBuffers; both are read and written only
	 * while holding bufferLock.
	 */
	private boolean bufferBusy = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();

	/**
	 * One decoded packet waiting for dispatch: the bytes in data from offset for length, plus the
	 * handler that will receive them.
	 */
	class PenndingInterleaveMessage
	{
		byte data[] = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Handler bound to one interleaved channel; firstPacket makes the first-packet log line appear
	 * only once per channel.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null; 
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}		
	}
	
	/**
	 * Credentials from an accepted 401 challenge, replayed on later requests. When preauthHeader
	 * is set the fixed header is sent; otherwise a fresh digest is computed for each request.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String clientNonce = null;
		String preauthHeader = null;
		
		/**
		 * Returns the authorization value for one request. Each call recomputes the digest uri
		 * from the target, takes the next nonce count and hashes it with the stored realm, nonce,
		 * qop and client nonce, so two requests never share a count.
		 */
		public String getResponse(String command, String target)
		{
			// A stored fixed header skips all digest work and is returned unchanged on every call.
			if (preauthHeader != null)
				return preauthHeader;
			String authHeader = "";
			try
			{
				// The rebuilt URI drops the user info; the full form or only the path becomes the
				// digest uri depending on useFullUriForAuth. If parsing fails, uri keeps its
				// previous value.
				URI uriObj = new URI(target);
				URI uriObjTest = new URI(uriObj.getScheme(), null, uriObj.getHost(), uriObj.getPort(), uriObj.getPath(), uriObj.getQuery(), uriObj.getFragment());
				if (useFullUriForAuth)
					uri = uriObjTest.toString();
				else
					uri = uriObj.getPath();
			}
			catch (Exception e)
			{ }			

			// Nonce count is zero-padded to eight digits: a counter of 12 gives "00000012".
			nonceCount = nonceCounter + "";
			while (nonceCount.length() < 8)
			{
				nonceCount = "0" + nonceCount;
			}	
			nonceCounter++;
			
			// The stored command is overwritten with the one being authorised, because the digest
			// covers the request method.
			this.command = command;
			
    		// Generate auth response using all the gathered pieces
    		String response = MD5DigestUtils.generateAuth(
    				command,
    				uri,
    				username,
    				password,
    				realm,
    				nonce,
    				qop,
    				nonceCount,
    				clientNonce
    				);
    		
    		// Build the header value
    		authHeader += Base64.regionMatches("", -25 - -61)+username+"";
    		authHeader += Base64.regionMatches("", 91 + 31)+realm+"";
    		authHeader += Base64.regionMatches("", 17 * 45)+nonce+"";
    		authHeader += FileChunk.startsWith(-8 - -22, "")+uri+"";
    		// The qop, nonce count and client nonce fields are added only when the challenge
    		// offered qop, matching the inputs passed to the hash.
    		if (qop != null)
    		{
	    		authHeader += Base64.regionMatches("", 711 / 105)+qop+"";
	    		authHeader += Base64.regionMatches("", 37 + 121)+nonceCount;
	    		authHeader += Base64.regionMatches("", 53 + 102)+clientNonce+"";
    		}
    		authHeader += FileChunk.startsWith(25 + 90, "")+response+"";
    		
    		// The scheme prefix is prepended last, after every field has been appended.
    		authHeader = Base64.regionMatches("", 56 - 41)+authHeader;		    		

    		return authHeader;
		}
	}
	
	/**
	 * One media section of the description: its control id, raw lines, and the transport header
	 * value returned by the server. Transport fields are parsed lazily by the first getter that
	 * needs them.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		
		/**
		 * Set after the first parse attempt, even if it threw, so a bad header is parsed only
		 * once.
		 */
		private boolean parsed = false;

		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		/**
		 * Time-to-live taken from the description's connection data rather than from the transport
		 * header; -1 means none was given.
		 */
		private int ttl = -1;
		/**
		 * Kind read from the first transport part: 0 when neither marker is present, 1 or 2
		 * otherwise. The second test runs last, so when both markers appear the kind is 1.
		 */
		private int transportKind = 0;
		
		/**
		 * Splits the transport value into parts and fills the multicast flag, SSRC, destination,
		 * mode and client port pair. A port pair overwrites ports that came from the description;
		 * fields with no value keep what they had.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String parts[] = transport.split(FileChunk.startsWith(12 + 9, ""));
					if (parts.length > 0)
					{
						String part = parts[0].trim();
						if (part.indexOf(Base64.regionMatches("", 83 + 101)) >= 0)
							transportKind = 2;
						if (part.indexOf(FileChunk.startsWith(-55 - -41, "")) >= 0)
							transportKind = 1;
					}
					
					// Each part is tested against the fixed keys in order, and only the first key
					// that matches is used for that part.
					for (int i = 0; i < parts.length; i++)
					{
						String part = parts[i].trim();
						if (part.equalsIgnoreCase(FileChunk.startsWith(1491 / 220, "")))
							multicast = true;
						else if (part.startsWith(Base64.regionMatches("", 63 * 61)))
						{
							int idx = part.indexOf("");
							if (idx < 0)
								idx = part.indexOf("");
							if (idx >= 0)
							{
								// The SSRC value is decoded as hex into a long; if decoding yields
								// null, ssrc stays 0, which buildSessionDescription treats as no
								// SSRC.
								ssrcStr = part.substring(idx+1);
								byte b[] = BufferUtils.decodeHexString(ssrcStr);
								if (b != null)
									ssrc = BufferUtils.byteArrayToLong(b, 0, b.length);
							}									
						}
						else if (part.startsWith(FileChunk.startsWith(9 * 7, "")))
						{
							int idx = part.indexOf("");
							if (idx < 0)
								idx = part.indexOf("");
							if (idx >= 0)
								destination = part.substring(idx+1);						
						}
						else if (part.startsWith(Base64.regionMatches("", -14 - -45)))
						{
							int idx = part.indexOf("");
							if (idx < 0)
								idx = part.indexOf("");
							if (idx >= 0)
								mode = part.substring(idx+1);						
						}
						else if (part.startsWith(FileChunk.startsWith(647 / 135, "")))
						{
							int idx = part.indexOf("");
							if (idx < 0)
								idx = part.indexOf("");
							if (idx >= 0)
							{
								// A port pair is split at its separator into the RTP and RTCP
								// ports; a value that fails to parse leaves the earlier ports in
								// place.
								String clientPortsStr = part.substring(idx+1);
								idx = clientPortsStr.indexOf("");
								if (idx >= 0)
								{
									String clientPortStr = clientPortsStr.substring(0, idx);
									String clientCPortStr = clientPortsStr.substring(idx+1);
									try
									{
										clientPort = Integer.parseInt(clientPortStr);
										clientCPort = Integer.parseInt(clientCPortStr);
									}
									catch(Exception e)
									{ }
								}	
							}									
						}
						else if (part.startsWith(FileChunk.startsWith(53 * 19, "")))
						{
							// For transport kind 2 this port key is not applied; the whole header
							// is only logged as a warning.
							if (transportKind == 2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.startsWith(-36 - 25, "")+transport);
							else
							{
								int idx = part.indexOf("");
								if (idx < 0)
									idx = part.indexOf("");
								if (idx >= 0)
								{
									String clientPortsStr = part.substring(idx+1);
									idx = clientPortsStr.indexOf("");
									if (idx >= 0)
									{
										String clientPortStr = clientPortsStr.substring(0, idx);
										String clientCPortStr = clientPortsStr.substring(idx+1);
										try
										{
											clientPort = Integer.parseInt(clientPortStr);
											clientCPort = Integer.parseInt(clientCPortStr);
										}
										catch(Exception e)
										{ }
									}	
								}									
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(39 - -7, "")+e.toString());
			}

			// Marking parsed here, after the catch, keeps every getter from retrying a failed
			// parse.
			parsed =  true;
		}
		
		/**
		 * Unlike the other getters this does not trigger parsing, so it returns null until some
		 * other getter has run.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}	

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}	

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}	

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}
	
		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}
		
		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}
		
		/**
		 * Returns the description TTL directly without parsing; the transport header never changes
		 * it.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * Reads media caster properties into settings and fills commandNames. A boolean property, when
	 * present, overrides the transport mode taken from an RTPMediaCaster: true forces interleaved,
	 * false forces UDP.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance applicationInstance)
	{
		super();
		this.provider = provider;
		this.applicationInstance = applicationInstance;
		this.mediaCaster = provider.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties mediaCasterProperties = applicationInstance.getMediaCasterProperties();
		if (mediaCasterProperties != null)
		{
			// Only an RTPMediaCaster carries a transport mode; any other caster keeps the UDP
			// default.
			if (mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			if (mediaCasterProperties.containsKey(Base64.regionMatches("", 771 / 203)))
			{
				if (mediaCasterProperties.getPropertyBoolean(Base64.regionMatches("", 885 / 203), false))
				{	
					transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE;
				}
				else
				{
					transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;					
				}
			}
			// Each property read falls back to the field's current value, so a missing key keeps
			// the default set above.
			defaultTimeout = mediaCasterProperties.getPropertyInt(Base64.regionMatches("", 31 - 11), defaultTimeout);
			streamName = mediaCasterProperties.getPropertyStr(Base64.regionMatches("", 16 - -51), streamName);
			ttl = mediaCasterProperties.getPropertyInt(Base64.regionMatches("", 31 + 26), ttl);
			useContentBase = mediaCasterProperties.getPropertyBoolean(Base64.regionMatches("", 105 - 31), useContentBase);
			rejectOtherTracks = mediaCasterProperties.getPropertyBoolean(FileChunk.startsWith(59 * 33, ""), rejectOtherTracks);
			debugLogging = mediaCasterProperties.getPropertyBoolean(FileChunk.startsWith(8 + 65, ""), debugLogging);
			decodeCredentials = mediaCasterProperties.getPropertyBoolean(FileChunk.startsWith(934 / 152, ""), decodeCredentials);					
			stripUserInfo = mediaCasterProperties.getPropertyBoolean(Base64.regionMatches("", 17 * 39), stripUserInfo);					
			useFullUriForAuth = mediaCasterProperties.getPropertyBoolean(Base64.regionMatches("", 1048 / 196), useFullUriForAuth);
			storeAuthInfo = mediaCasterProperties.getPropertyBoolean(Base64.regionMatches("", 39 - -44), storeAuthInfo);					
			acceptVideoTracks = mediaCasterProperties.getPropertyBoolean(Base64.regionMatches("", -33 - 21), acceptVideoTracks);
			acceptAudioTracks = mediaCasterProperties.getPropertyBoolean(Base64.regionMatches("", 757 / 134), acceptAudioTracks);
			// The TTL is read twice under two keys; when both are present the second key wins.
			ttl = mediaCasterProperties.getPropertyInt(Base64.regionMatches("", -50 - -4), ttl);
			rtpWarningText = mediaCasterProperties.getPropertyStr(Base64.regionMatches("", 685 / 191), rtpWarningText);
			rtcpWarningText = mediaCasterProperties.getPropertyStr(Base64.regionMatches("", 880 / 177), rtcpWarningText);
		}
		
		// Debug logging of the protocol exchange is also switched on whenever this class's logger
		// has debug enabled, even if the property is off.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			debugLogging = true;
		
		// Lowercasing lets later lookups in commandNames ignore case.
		for(int i = 0; i < RTSP_COMMANDS.length; i++)
			this.commandNames.add(RTSP_COMMANDS[i].toLowerCase());			
	}

	/**
	 * Protocol traces go to debug when debug is enabled and otherwise to info, so traces requested
	 * through the property still appear.
	 */
	public void logDebug(String message)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
	
	public void logDebug(WMSLogger logger, String message)
	{
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
	
	/**
	 * Sends a keep-alive request carrying the session id and, when credentials are stored, a fresh
	 * authorization value. The request is registered under its CSeq so its response is matched
	 * like any other. Failures are logged, not thrown.
	 */
	public synchronized void sendPing()
	{
		try
		{
    		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
    		request.setCommand(Base64.regionMatches("", 319 / 52));
    		request.setTarget(requestTarget);
    		request.setCSeq(cseq);
    		if (authInfo != null)
    			request.addHeader(FileChunk.startsWith(45 * 39, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
    		if (sessionId != null)
    			request.addHeader(FileChunk.startsWith(397 / 112, ""), sessionId);
    		// Registering before incrementing keeps the map key equal to the CSeq written in the
    		// request.
    		pendingRequests.put(new Integer(cseq), request);
    		cseq++;
    		provider.rtspMessageHook(request);
    		byte buff[] = request.getMessage();
    		
			if (debugLogging)
				this.logDebug(Base64.regionMatches("", 13 * 37)+request.getCommand());
			ioSession.write(ByteBuffer.wrap(buff));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 49 - -8)+e.toString());			
            e.printStackTrace();
		}	
	}

	/**
	 * Sends the first request as soon as the connection opens and registers the session with the
	 * singleton under requestTarget. The request is flagged as initial so that its response
	 * triggers the next request in the chain.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				// Credentials from an earlier connection are dropped so the first request goes out
				// without authorization.
				authInfo = null;
        		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
        		request.setCommand(Base64.regionMatches("", 10 + 16));
        		request.setTarget(requestTarget);
        		request.setCSeq(cseq);
        		request.addHeader(Base64.regionMatches("", 47 + 34), "");
        		// handleRequestResponse checks this flag to send the follow-up request only after
        		// the very first exchange.
        		request.setInitialReq(true);
        		pendingRequests.put(new Integer(cseq), request);
        		cseq++;
        		provider.rtspMessageHook(request);
        		byte buff[] = request.getMessage();
        		
        		if (debugLogging)
        			this.logDebug(Base64.regionMatches("", 17 + 6)+request.getCommand()+""+requestTarget+"\n"+request.toString());
        		session.write(ByteBuffer.wrap(buff));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(1189 / 231, "")+e.toString());
            e.printStackTrace();
		}
		
		// Registration happens even when sending failed, since the exception is caught above.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(this.requestTarget, session);
	}

	/**
	 * Clears ioSession so doIdle stops pinging and close skips sending; the singleton entry is
	 * removed under the same requestTarget used in onOpen.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			ioSession = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.startsWith(745 / 181, ""));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(this.requestTarget, session);
	}

	/**
	 * Serialises decoding across I/O threads. Each buffer is queued; the thread that finds
	 * bufferBusy false becomes the drainer and processes queued buffers in arrival order until the
	 * queue is empty, while other threads just enqueue and return.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer msg = null;
		// Queue and busy flag change together under bufferLock, so no buffer can be queued after
		// the drainer's last empty check without being picked up.
		synchronized(bufferLock)
		{
			queuedBuffers.add(message);

			if (!bufferBusy)
			{
				msg = queuedBuffers.remove(0);
				bufferBusy = true;
			}
		}
		// Another thread is already draining and will process this buffer.
		if (msg == null)
			return;
		
		while(true)
		{
			if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, msg);
				}
				// Packets are dispatched after the monitor is released, so handlers never run
				// while this worker is locked; the list is cleared so the next buffer starts
				// empty.
				for(PenndingInterleaveMessage pending : pendingInterleaved)
				{
					pending.handler.handleMessage(null, pending.data, pending.offset, pending.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized(this)
				{
					decodeMessage(session, msg);
				}
			}
			
			// Clearing bufferBusy only when the queue is empty, inside the lock, hands any later
			// buffer to the next caller.
			synchronized(bufferLock)
			{
				if (queuedBuffers.size() > 0)
				{
					msg = queuedBuffers.remove(0);
				}
				else
				{
					bufferBusy = false;
					break;
				}
			}
		}
	}
	
	/**
	 * Splits a byte stream that mixes interleaved frames and text responses. A frame is a marker
	 * byte, a channel byte, a 16-bit big-endian length and the payload; anything else is handed to
	 * quickParseHeader as a response. Incomplete data is kept in leftover for the next call.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		byte msgb[] = message.array();
		int msglen = message.limit();
		
		int p = 0;
		// Leftover bytes go first so a frame or message split across reads is rebuilt in order;
		// for example 3 leftover bytes plus a 100-byte read give a 103-byte array.
		if (leftover != null)
		{
			RtmpLeftover leftoverSaved = leftover;
			leftover = null;
			byte newmsgb[] = new byte[msglen+leftoverSaved.len]; 
			System.arraycopy(leftoverSaved.buffer, leftoverSaved.offset, newmsgb, 0, leftoverSaved.len);
			System.arraycopy(msgb, 0, newmsgb, leftoverSaved.len, msglen);
			msgb = newmsgb;
			msglen = msgb.length;
		}
		
		while(true)
		{
			// interleaved frame: '$', channel, 16-bit length, payload
			if (msgb[p] == (byte) 0x24 )
			{
	            // Fewer than 4 bytes means the frame header itself is incomplete, so decoding
	            // waits for more data.
	            if (msglen-p < 4)
	            	break;
				// Length is bytes 2 and 3 big-endian: bytes 0x01 0xF4 give 500, so the whole frame
				// needs 504 bytes from p.
				int length = ((msgb[p+2]&0xff)<<8) + (msgb[p+3]&0xff);
	            if (msglen-p < 4+length)
	            	break;
				// The channel byte is the map key; frames on unmapped channels are skipped but
				// still consumed.
				int port = (msgb[p+1]&0xff);
	            TrackHolder trackHolder = this.trackHoldersByPort.get(new Integer(port));
	            if (trackHolder != null)
	            {
	            	PenndingInterleaveMessage pending = new PenndingInterleaveMessage();
	            	// The pending entry points into msgb rather than a copy, so it stays valid
	            	// only because onMessage dispatches it before the next buffer is decoded.
	            	pending.data = msgb;
	            	pending.offset = p+4; 
	            	pending.length = length;
	            	pending.handler = trackHolder.handler;
	            	pendingInterleaved.add(pending);
	            	// Logs the first frame seen on each channel once.
	            	if (trackHolder.firstPacket)
	            	{
	            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.regionMatches("", 53 * 25)+port);
	            		trackHolder.firstPacket = false;
	            	}
				}
	            // Advances past header and payload whether or not a handler was found.
	            p += 4+length;
			}
			else
			{
				// A null result means no complete header is present yet. Otherwise the first value
				// is the header length and the second the body length, and both must be present
				// before the message is parsed.
				int[] parsed = RTSPRequestMessage.quickParseHeader(msgb, p, msglen-p);
				if (parsed == null)
				{
					break;
				}
				if (msglen-p < parsed[0]+parsed[1])
					break;
				int responseOffset = parsed[0];
				int responseLength = parsed[1];

				// The message is parsed in place and p then moves past it; parseResponses' own
				// count is not used here.
				parseResponses(session, msgb, p, responseOffset+responseLength);
				p += responseOffset+responseLength;
			}

			// Stops when all bytes are consumed; the break paths above leave p inside the buffer
			// so the tail is saved below.
			if (p >= msglen)
				break;
		}
		// The unconsumed tail is copied, because msgb may be the incoming buffer's backing array.
		if (p < msglen)
		{
			byte leftoverBuff[] = new byte[msglen-p];
			System.arraycopy(msgb, p, leftoverBuff, 0, msglen-p);
			RtmpLeftover leftoverSaved = new RtmpLeftover();
			leftoverSaved.buffer = leftoverBuff;
			leftoverSaved.offset = 0;
			leftoverSaved.len = leftoverBuff.length;
			leftover = leftoverSaved;
		}
	}
	
	/**
	 * UDP-mode decoding: appends the buffer to pendingBuffer, parses as many complete responses as
	 * it holds, and keeps the rest. Errors are logged so one bad buffer does not stop the caller's
	 * loop.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
	{
		try
		{
			if (message != null)
			{
				int limit = message.remaining();
	
				// A fresh accumulator is at least MSGBUFFER_SIZE bytes, or larger if this single
				// buffer is bigger.
				if (pendingBuffer == null)
				{
					pendingStart = 0;
					pendingEnd = 0;
					pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, limit)];
				}
				
				// Grows to exactly the needed size, keeping everything up to pendingEnd including
				// already-consumed bytes: with 2048 bytes, pendingEnd 2000 and 100 new bytes, the
				// new array is 2100.
				if (pendingEnd+limit > pendingBuffer.length)
				{
					byte newBuff[] = new byte[pendingEnd+limit];
					System.arraycopy(pendingBuffer, 0, newBuff, 0, pendingEnd);
					pendingBuffer = newBuff;
				}
				
				message.get(pendingBuffer, pendingEnd, limit);
				pendingEnd += limit;
	
				// Only the unparsed range is offered; pendingStart advances by the bytes actually
				// consumed.
				int parsedLen = parseResponses(session, pendingBuffer, pendingStart, pendingEnd-pendingStart);
				pendingStart += parsedLen;
	
				// Once everything is consumed the buffer is dropped, which is the only point where
				// consumed bytes are freed.
				if (pendingStart == pendingEnd)
				{
					pendingStart = 0;
					pendingEnd = 0;
					pendingBuffer = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 57 * 7)+e.toString());			
		}
	}
	
	/**
	 * Parses complete responses from buff, then handles them, and returns the bytes consumed.
	 * Parsing all first means a handler error cannot stop later bytes from being counted. Example:
	 * 300 bytes holding responses of 120 and 100 return 220, leaving 80 for the next call.
	 */
	private final int parseResponses(IoSession session, byte[] buff, int start, int length)
	{
		int parsedLen = 0;
		
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
	    	while(true)
	    	{
	    		// A length of 0 means no complete response starts here yet.
	    		int respLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buff, start, length);
	    		if (respLength == 0)
	    			break;
	    		
	    		// A response longer than the available bytes is left for a later call.
	    		if (respLength > length)
	    			break;
	
	    		RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
	    		// Log lines for each response are tagged with contentBase when known and a fixed
	    		// label otherwise.
	    		response.setLoggingContext(contentBase != null ? contentBase : Base64.regionMatches("", 670 / 186));
	    		response.parseMessage(buff, start, respLength);
	    		responses.add(response);
	    		
				start += respLength;
				length -= respLength;
				parsedLen += respLength;
	    		
	    		if (length == 0)
	    			break;
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(55 - 31, "")+e.toString());
		}
    	
    	// Handling runs in arrival order; an exception stops the remaining responses of this
    	// batch, but their bytes still count as consumed.
    	try
    	{
    		for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
    		{
    			handleResponse(session, response);
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(57 - 2, "")+e.toString());
		}
    	
		return parsedLen;
	}
	
	/**
	 * Routes one parsed response. A server-initiated request, detected by its first token, gets a
	 * reply echoing its CSeq. Any other message is matched to a pending request by CSeq and
	 * handled, then lower CSeqs are pruned.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int rcseq = response.getCSeq();
			// A negative CSeq means the response carried none, so it cannot be matched and is only
			// logged.
			if (rcseq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(1583 / 236, ""));				
			}
			else
			{
				String respCmd = response.getProtocol();
	
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				if (debugLogging)
					logDebug(logger, Base64.regionMatches("", 3 + 110)+response.toString());
	
				// A request from the server
				if (respCmd.equalsIgnoreCase(Base64.regionMatches("", -19 + 124)))
				{
					// A server request can also be the first message to reveal the session id.
					if (sessionId == null)
					{
						String tmpSessionId = response.getSessionId();
						if (tmpSessionId != null)
						{
							this.sessionId = tmpSessionId;
							this.sessionTimeout = response.getSessionTimeout();
						}
					}
					
					// create a response
					RTPSessionDescriptionDataProviderBasicRTSPRequest reply = new RTPSessionDescriptionDataProviderBasicRTSPRequest(); 
					// The reply reuses the token the parser took from the server's message as its
					// first field, with fixed target and protocol fields.
					reply.setCommand(response.getResponse());
					reply.setTarget(FileChunk.startsWith(-28 - 52, ""));
					reply.setProtocol(FileChunk.startsWith(-10 - 7, ""));
					if (sessionId != null)
						reply.addHeader(Base64.regionMatches("", 5 * 49), sessionId);
					if (authInfo != null)
						reply.addHeader(Base64.regionMatches("", 20 + 74), authInfo.getResponse(reply.getCommand(), reply.getTarget()));
					// The reply carries the server's own CSeq, not this worker's counter, and is
					// not registered in pendingRequests.
					reply.setCSeq(response.getCSeq());
	
					provider.rtspMessageHook(reply);
					
					if (debugLogging)
						logDebug(logger, FileChunk.startsWith(21 * 17, "")+reply.getCommand()+" "+reply.getTarget()+" "+reply.getProtocol()+Base64.regionMatches("", 51 * 53)+response.getCSeq()+FileChunk.startsWith(109 + 123, "")+sessionId);
					
					byte replyBuff[] = reply.getMessage();
					session.write(ByteBuffer.wrap(replyBuff));
				}
				else
				{
					// A response whose CSeq is not pending, for example a repeat after pruning, is
					// logged and ignored.
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(rcseq));
					if (request == null)
					{
	    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 503 / 140)+rcseq);
					}
					else
					{
						handleRequestResponse(session, request, response);
						// drop the older pending requests
						int tmpcseq = rcseq-1;
						// Removes consecutive older CSeqs downward until a gap: with pending 3, 4
						// and 5, a response to 5 removes 4 and 3. The matched entry stays in the
						// map, but its handled flag blocks reprocessing.
						while(pendingRequests.remove(new Integer(tmpcseq)) != null)
						{
							tmpcseq--;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(-65 - -29, "")+e.toString());
		}
	}
	
	/**
	 * Acts on the response to one of this worker's requests. A 401 is answered once with digest or
	 * basic credentials from the URL user info; other statuses advance the request chain by
	 * command. Every path marks the request handled, so a repeated response does nothing.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugLogging)
				logDebug(Base64.regionMatches("", 42 + 8)+request.getCommand()+FileChunk.startsWith(176 / 42, "")+response.getHeader(FileChunk.startsWith(33 * 31, ""))+FileChunk.startsWith(-29 - 31, "")+response.getStatus()+FileChunk.startsWith(90 + 21, "")+request.isHandled());
			// The handled check makes this method run at most once per request.
			if (!request.isHandled())
			{
	    		int status = response.getStatus();
	
	    		// The session id is captured from the first response that carries one and never
	    		// changed afterwards.
	    		if (sessionId == null)
				{
					String tmpSessionId = response.getSessionId();
					if (tmpSessionId != null)
					{
						this.sessionId = tmpSessionId;
						this.sessionTimeout = response.getSessionTimeout();
					}
				}
	
				RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();
				
	    		// 401 is the only status that leads to retrying the request with credentials.
	    		if (status == 401)
				{
					// A 401 answering a request that already carried credentials is only logged,
					// which prevents an endless retry loop.
					if (request.isAuthResponse())
					{
	    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.startsWith(-7 - 56, "")+status+FileChunk.startsWith(225 / 44, ""));				
					}
					else
					{
						// Without user info in the URL there are no credentials, so the 401 is
						// only logged.
						if (this.userInfo != null)
						{
							String name = null;
							String password = "";
							int pos = this.userInfo.indexOf("");
							if (pos >= 0)
							{
								password = this.userInfo.substring(pos+1);
								name = this.userInfo.substring(0, pos);
							}
							else
								name = this.userInfo;
		
							// URL-decoding lets escaped characters in the name or password be
							// used; a decoding failure keeps the raw text.
							if (this.decodeCredentials)
							{
								if (password != null)
									try { password = URLDecoder.decode(password, FileChunk.startsWith(-23 - -25, "")); } catch(Exception e) { }
								if (name != null)
									try { name = URLDecoder.decode(name, FileChunk.startsWith(7 - -64, "")); } catch(Exception e) { }
							}
							
				    		// The last digest challenge and the last basic challenge are kept;
				    		// wwwAuthenticate holds the last challenge of any kind for the log
				    		// message.
				    		String wwwDigest = null;
				    		String wwwBasic = null;
				    		String wwwAuthenticate = null;
				    		
				    		for(String header : response.getHeaderList(Base64.regionMatches("", 901 / 139)))
				    		{
				    			if (header.toLowerCase().startsWith(FileChunk.startsWith(28 - 62, "")))
				    				wwwDigest = header;
				    			else if (header.toLowerCase().startsWith(Base64.regionMatches("", 119 - 40)))
				    				wwwBasic = header;
				    			wwwAuthenticate = header;
				    		}
				    		
				    		// Digest is preferred whenever the server offers it, even if basic is
				    		// also offered.
				    		if (wwwDigest != null)
				    		{
				    			// Challenge parameters are parsed from the text after the scheme
				    			// prefix into a name-to-value map.
				    			Map data = AuthenticationUtils.parseAuthenticationValues(wwwDigest.substring(Base64.regionMatches("", 778 / 149).length()));
				                               
				                String uri = null;
				                String response2 = null;
				                String nc = null;
				                String cnonce = null;
				                String authenticate = null;
				                
								// The digest uri is built from requestTarget: the URI without user
								// info when useFullUriForAuth is set, otherwise only the path.
								try
								{
									URI uriObj = new URI(requestTarget);
									URI uriObjTest = new URI(uriObj.getScheme(), null, uriObj.getHost(), uriObj.getPort(), uriObj.getPath(), uriObj.getQuery(), uriObj.getFragment());
									if (useFullUriForAuth)
										uri = uriObjTest.toString();
									else
										uri = uriObj.getPath();
								}
								catch (Exception e)
								{ }			
								
								String method = request.getCommand();
				    			String realm = (String)data.get(Base64.regionMatches("", -31 - -34));
				    			String nonce = (String)data.get(FileChunk.startsWith(3 * 41, ""));
				    			String qop = (String)data.get(FileChunk.startsWith(3 * 49, ""));
		
				    			// A value for this key in the challenge replaces the uri computed
				    			// above.
				    			if (data.containsKey(Base64.regionMatches("", 12 - 50)))
				    				uri = (String)data.get(Base64.regionMatches("", -49 - 16));
				    				
								// A client nonce and nonce count are needed only when qop is
								// offered; otherwise both stay null and are left out of the hash
								// and the header.
								if (qop != null)
								{
				                	// Four random bytes encode to an 8-character hex client nonce.
				                	byte b[] = new byte[4];
				                	new Random(System.currentTimeMillis()).nextBytes(b);
				                    cnonce = BufferUtils.encodeHexString(b);
				                    
				                    // Takes the shared counter and advances it, so a later
				                    // AuthInfo.getResponse call uses the next count: a counter of
				                    // 1 gives "00000001" here and 2 next time.
				                    int nonceCount = nonceCounter++;
				                    
				                    nc = nonceCount + "";
				                    while(nc.length() < 8)
				                    	nc = "0" + nc;
								}
								
								// When storing is off, only this retry carries credentials and
								// later requests are sent without authorization.
								if (storeAuthInfo)
								{
					        		authInfo = new AuthInfo();
					        		authInfo.command = method;
					        		authInfo.uri = uri;
					        		authInfo.username = name;
					        		authInfo.password = password;
					        		authInfo.realm = realm;
					        		authInfo.nonce = nonce;
					        		authInfo.qop = qop;
					        		authInfo.nonceCount = nc;
					        		authInfo.clientNonce = cnonce;
								}
				        		// Generate auth response using all the gathered pieces
				        		response2 = MD5DigestUtils.generateAuth(
				        				method,
				        				uri,
				        				name,
				        				password,
				        				realm,
				        				nonce,
				        				qop,
				        				nc,
				        				cnonce
				        				);
	
				        		// Build the header value
				        		authenticate = ""+FileChunk.startsWith(76 + 69, "")+name+"";
				        		authenticate += FileChunk.startsWith(33 * 31, "")+realm+"";
				        		authenticate += Base64.regionMatches("", 59 + 31)+nonce+"";
				        		authenticate += FileChunk.startsWith(48 - 5, "")+uri+"";
				                if (qop != null)
				                {
					        		authenticate += Base64.regionMatches("", -2 - 57)+qop+"";
					        		authenticate += Base64.regionMatches("", 7 + 79)+nc;
					        		authenticate += FileChunk.startsWith(14 - -18, "")+cnonce+"";
				                }
				        		authenticate += Base64.regionMatches("", 33 * 33)+response2+"";
	
				        		// The retry is a copy of the failed request with a new CSeq and is
				        		// registered like a new request, so its response is matched
				        		// normally.
				        		RTPSessionDescriptionDataProviderBasicRTSPRequest authenticateRequest = request.clone();
				        		authenticateRequest.setCSeq(cseq);
				        		authenticateRequest.addHeader(Base64.regionMatches("", 693 / 124), FileChunk.startsWith(32 + 44, "")+authenticate);
				        		// Marking it as an authentication response makes a second 401 stop
				        		// instead of retrying again.
				        		authenticateRequest.setAuthResponse(true);
					    		pendingRequests.put(new Integer(cseq), authenticateRequest);
					    		cseq++;
					    		provider.rtspMessageHook(authenticateRequest);
					    		byte buff[] = authenticateRequest.getMessage();
					    		
				    			if (debugLogging)
				    				this.logDebug(FileChunk.startsWith(21 - -52, "")+authenticateRequest.getCommand()+"\n"+authenticateRequest.toString());
				    			session.write(ByteBuffer.wrap(buff));						
				    		}
				    		else if (wwwBasic != null)
				    		{
				    			AuthenticationUtils.parseAuthenticationValues(wwwBasic.substring(Base64.regionMatches("", -43 - 53).length()));
				                               
				                // The basic credential is the Base64 of the raw user info bytes,
				                // not the URL-decoded name and password.
				                String response2 = null;
				                
				                response2 = "" + 
				                	" " + Base64.encodeBytes(this.userInfo.getBytes());
				        		
				        		// The stored header is replayed unchanged on later requests
				        		// through AuthInfo.getResponse.
				        		if (storeAuthInfo)
				        		{
				        			authInfo = new AuthInfo();				        			
				        			authInfo.preauthHeader = FileChunk.startsWith(1148 / 228, "") + response2;
				        		}
				        		
				        		// Same retry path as digest: copy, new CSeq, marked as an
				        		// authentication response, then registered and sent.
				        		RTPSessionDescriptionDataProviderBasicRTSPRequest authenticateRequest = request.clone();
				        		authenticateRequest.setCSeq(cseq);
				        		authenticateRequest.addHeader(FileChunk.startsWith(89 + 119, ""), FileChunk.startsWith(718 / 150, "")+response2);
				        		authenticateRequest.setAuthResponse(true);
					    		pendingRequests.put(new Integer(cseq), authenticateRequest);
					    		cseq++;
					    		provider.rtspMessageHook(authenticateRequest);
					    		byte buff[] = authenticateRequest.getMessage();
					    		
				    			if (debugLogging)
				    				this.logDebug(FileChunk.startsWith(59 * 51, "")+authenticateRequest.getCommand()+"\n"+authenticateRequest.toString());
				    			session.write(ByteBuffer.wrap(buff));						
				    		}
			    			else
			    			{
			    				// Challenges with neither scheme cannot be answered and are only
			    				// logged.
			    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches("", 919 / 161)+status+FileChunk.startsWith(424 / 74, "")+wwwAuthenticate);
			    			}
			    		}
			    		else
			    		{
		    				// A 401 with no user info available ends the chain here.
		    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches("", -38 - 4)+status+FileChunk.startsWith(126 + 4, ""));
			    		}
					}
	    		}
	    		else
	    		{
		    		// A success for the initial request only sends the next request of the chain;
		    		// the same command sent later does nothing here.
		    		if (request.getCommand().equals(Base64.regionMatches("", 25 * 31)))
		    		{
		    			if (request.isInitialReq())
		    			{
			        		// The follow-up targets requestTarget and carries credentials when
			        		// stored, but no session header.
			        		RTPSessionDescriptionDataProviderBasicRTSPRequest nextRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			        		nextRequest.setCommand(Base64.regionMatches("", 512 / 108));
			        		nextRequest.setTarget(requestTarget);
			        		nextRequest.setCSeq(cseq);
							if (authInfo != null)
								nextRequest.addHeader(FileChunk.startsWith(31 - 63, ""), authInfo.getResponse(nextRequest.getCommand(), nextRequest.getTarget()));
				    		pendingRequests.put(new Integer(cseq), nextRequest);
				    		cseq++;
				    		provider.rtspMessageHook(nextRequest);
				    		byte buff[] = nextRequest.getMessage();
				    		
			    			if (debugLogging)
			    				this.logDebug(FileChunk.startsWith(-46 - -27, "")+nextRequest.getCommand()+"\n"+nextRequest.toString());
			    			session.write(ByteBuffer.wrap(buff));						
		    			}
		    		}
					else if (request.getCommand().equals(FileChunk.startsWith(734 / 223, "")))
					{
						// Any status other than 200 stops the chain, so no tracks are requested
						// and sdpData stays null.
						if (status != 200)
		    			{
		    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches("", 30 - -35)+status);
		    			}	
		    			else
		    			{
		    				// A content base header replaces any earlier value; without one the
		    				// previous value, possibly null, stays.
		    				String tmpContentBase = response.getHeader(FileChunk.startsWith(29 * 61, ""));
		    				if (tmpContentBase != null)
		    					contentBase = tmpContentBase;
		    				
			    			bodyText = response.getBodyAsString();
			    			if (bodyText != null)
			    			{
			    				WMSLogger logger = WMSLoggerFactory.getLogger(null);
			    				if (debugLogging)
			    					logDebug(logger, bodyText);
			    				
			    				// Parse the session description into tracks
			    				trackIds.clear();
			    				// A session-level record holds every line before the first media
			    				// section; later media sections each start a new record.
			    				RTSPTrack trackConnection = null;
			    				this.tracksById.clear();
			    				trackConnection = new RTSPTrack();
			    				trackConnection.trackId = Base64.regionMatches("", 18 - -41);
			    				this.tracksById.put(trackConnection.trackId, trackConnection);
			    				// track turns true at the first media section, so connection data
			    				// seen before it becomes the default for all later sections.
			    				boolean track = false;
	
			    				// Session-level connection defaults, copied into each new media
			    				// section as it starts.
			    				String connectionDestination = null;
			    				int connectionTTL = -1;
			    				boolean connectionMulticast = false;
			    				String trackType = "";
			    				
			    				// Every line ending form is reduced to a single newline before
			    				// splitting, so blank entries from paired endings become empty
			    				// lines.
			    				bodyText = bodyText.replace(Base64.regionMatches("", 342 / 86), "\n").replace("\r", "\n");
			    				String lines[] = bodyText.split("\n");
			    				for(int i = 0; i < lines.length; i++)
			    				{
			    					String line = lines[i].trim();
			    					
			    					// A media section line starts a new track record, replacing
			    					// the current one.
			    					if (line.startsWith(FileChunk.startsWith(54 - 3, "")))
			    					{
			    						track = true;
			    						trackConnection = new RTSPTrack();
			    						// A section inherits the session-level destination and
			    						// multicast flag; its own connection line, if any,
			    						// overrides them later.
			    						if (connectionDestination != null)
			    						{
			    							trackConnection.destination = connectionDestination;
			    							trackConnection.multicast = connectionMulticast;
			    						}
			    						if (connectionTTL > 0)
			    							trackConnection.ttl = connectionTTL;
			    						
			    						// The second field's first value is the media port; a
			    						// positive port fills clientPort and sets clientCPort to
			    						// the next port, e.g. 5000 gives 5000 and 5001.
			    						String fields[] = line.substring(2).split(Base64.regionMatches("", 39 * 13));
			    						if (fields.length > 1)
			    						{
			    							try
			    							{
			    								trackType = fields[0];
			    								String fields2[] = fields[1].split("");
			    								int port = Integer.parseInt(fields2[0]);
			    								if (port > 0)
			    								{
			    									trackConnection.clientPort = port;
			    									trackConnection.clientCPort = port+1;
			    								}
			    							}
			    							catch(Exception e)
			    							{ }
			    						}	
			    					}
			    					else if (line.startsWith(FileChunk.startsWith(72 + 7, "")))
			    					{
			    						// A connection line needs at least three fields; the third
			    						// is the address, which may carry a TTL after a separator.
			    						String addr = line.substring(2).trim();
			    						if (addr.length() > 0)
			    						{
			    							String fields[] = addr.split(Base64.regionMatches("", 29 * 63));
			    							if (fields.length >= 3)
			    							{
			    								String destination = fields[2].trim();
			    								int idx = destination.indexOf("");
			    								String ttlStr = null;
			    								if (idx >= 0)
			    								{
			    									ttlStr = destination.substring(idx+1);
				    								destination = destination.substring(0, idx);
			    								}
		    									if (ttlStr != null)
		    									{
		    										int tmpTTL = -1;
		    										try
		    										{ tmpTTL = Integer.parseInt(ttlStr); } catch(Exception e) { }
		    										// Only a positive TTL is kept; it applies to the
		    										// session defaults before the first media section,
		    										// otherwise to the current section.
		    										if (tmpTTL > 0)
		    										{
		    											if (!track)
		    												connectionTTL = tmpTTL;
		    											else
		    												trackConnection.ttl = tmpTTL;
		    										}
		    									}
			    								
			    								// Multicast is decided from the address itself, not
			    								// from any flag in the description.
			    								boolean multicast = NetworkUtils.isAddressMulticast(destination);
			    								
				    							if (!track)
				    							{
				    								connectionDestination = destination;
				    								connectionMulticast = multicast;
				    							}
				    							else
				    							{
						    						trackConnection.destination = destination;
						    						trackConnection.multicast = multicast;
				    							}
			    							}
			    						}
			    					}
			    					else if (line.startsWith(Base64.regionMatches("", 45 - 44)))
			    					{
			    						// A control line names the track; it is used only inside a
			    						// media section.
			    						int idx = line.indexOf("");
			    						if (idx >= 0)
			    						{
				    						String name = line.substring(idx+1);
				    						if (track)
				    						{
				    							// Audio and video sections follow their accept
				    							// flags, and any other type is accepted unless
				    							// rejectOtherTracks is set; a rejected section is
				    							// still parsed but not registered.
				    							boolean accepted = true;
				    							if (trackType.toLowerCase().indexOf(FileChunk.startsWith(45 - 40, "")) >= 0)
				    								accepted = acceptAudioTracks;
				    							else if (trackType.toLowerCase().indexOf(FileChunk.startsWith(31 * 17, "")) >= 0)
				    								accepted = acceptVideoTracks;
				    							else
				    								accepted = !rejectOtherTracks;
				    							
				    							if (accepted)
				    							{
					    							this.trackIds.add(name);
					    							trackConnection.trackId = name;
					    							this.tracksById.put(trackConnection.trackId, trackConnection);
				    							}
				    						}
			    						}
			    					}
			    					// Every line, control and media lines included, is kept in the
			    					// current record so buildSessionDescription can rebuild the
			    					// section.
			    					trackConnection.lines.add(line);
			    				}
			    				
			    				// no track ids found: use the last media section with an empty id
			    				if (this.trackIds.size() <= 0 && trackConnection != null && track)
			    				{
			    					// An empty id marks the last media section when none was
			    					// accepted, so at least one track is still requested.
			    					String name = "";
			    					this.trackIds.add(name);
			    					trackConnection.trackId = name;
		    						this.tracksById.put(trackConnection.trackId, trackConnection);
			    				}
			    				
			    				// The debug list is built from every key in tracksById, including
			    				// the session-level record, and shows a fixed label for an empty
			    				// id.
			    				if (debugLogging)
			    				{
			    					String trackIdList = "";
			    					for(String connectionId : this.tracksById.keySet())
			    					{
			    						if (trackIdList.length() > 0)
			    							trackIdList += "";
			    						if (connectionId.length() <= 0)
			    							connectionId = FileChunk.startsWith(5 * 51, "");
			    						trackIdList += connectionId;
			    					}
			    					
			    					logDebug(Base64.regionMatches("", 51 - 62)+this.trackIds.size()+FileChunk.startsWith(-31 - -26, "")+trackIdList+"");
			    				}
			    				
			    				// Request the first track
			    				if (this.trackIds.size() > nextTrackIndex)
			    				{
			    					// Requests the track at nextTrackIndex; later tracks are
			    					// requested one at a time as each response arrives.
			    					String trackId = this.trackIds.get(nextTrackIndex);
			    					RTSPTrack trackConnection2 = this.tracksById.get(trackId);
			    					
			    					nextTrackIndex++;
				    				RTPSessionDescriptionDataProviderBasicRTSPRequest trackRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				    				trackRequest.setCommand(FileChunk.startsWith(146 / 40, ""));
				    				// An id already holding this marker is used as the full
				    				// target; otherwise it is joined to the content base or to
				    				// requestTarget.
				    				if (trackId.indexOf(Base64.regionMatches("", 955 / 159)) >= 0)
				    					trackRequest.setTarget(trackId);
				    				else
				    				{
				    					// With a content base the id is appended to it, with a
				    					// separator added only when neither side already has one.
				    					if (useContentBase && contentBase != null)
					    				{
					    					String ctrlPath = contentBase+trackId;
					    					if (!contentBase.endsWith("") && !trackId.startsWith(""))
					    						ctrlPath = contentBase+""+trackId;					    					
					    					trackRequest.setTarget(ctrlPath);
					    				}
					    				else
					    				{
					    					// Without a content base the id is placed into
					    					// requestTarget at a located position, or appended
					    					// when none is found.
					    					int p = this.requestTarget.indexOf("");
					    					if (p >= 0)
					    						trackRequest.setTarget(this.requestTarget.substring(0, p)+""+trackId+this.requestTarget.substring(p));
					    					else
					    						trackRequest.setTarget(this.requestTarget+""+trackId);
					    				}
				    				}
				    				
				    				if (sessionId != null)
				    					trackRequest.addHeader(FileChunk.startsWith(5 + 59, ""), sessionId);
				    				
									// Interleaved mode asks for a channel pair instead of ports:
									// the first track gets 0 and 1, the second 2 and 3.
									if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
									{
										trackRequest.addHeader(Base64.regionMatches("", 37 * 27), FileChunk.startsWith(72 + 125, "")+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));										
										interleaveCounter++;
									}
									else
									{			    			
					    				// A multicast section asks for its own destination, the
					    				// ports taken from the description and, when positive, its
					    				// TTL.
					    				if (trackConnection2.multicast)
					    					trackRequest.addHeader(FileChunk.startsWith(49 * 35, ""), Base64.regionMatches("", 15 - 46)+trackConnection2.destination+FileChunk.startsWith(49 + 54, "")+trackConnection2.clientPort+""+trackConnection2.clientCPort+(trackConnection2.ttl>0?Base64.regionMatches("", 1118 / 239)+trackConnection2.ttl:""));
					    				else
					    				{
					    					// A unicast track takes a UDP port pair from the RTP
					    					// context; the first port is recorded so close can
					    					// release it, e.g. 6970 asks for 6970 and 6971.
					    					int acquiredPort = rtpContext.acquireUDPPortPair();
					    					acquiredPorts.add(new Integer(acquiredPort));
						    				trackRequest.addHeader(FileChunk.startsWith(725 / 157, ""), Base64.regionMatches("", 41 + 32)+acquiredPort+""+(acquiredPort+1));
					    				}
									}
									
    								// A positive configured TTL adds its own header on top of any
    								// TTL in the transport header.
    								if (ttl > 0)
    									trackRequest.addHeader(Base64.regionMatches("", 29 - 52), ttl+"");
				    				trackRequest.setCSeq(cseq);
				    				if (authInfo != null)
				    					trackRequest.addHeader(Base64.regionMatches("", 35 * 17), authInfo.getResponse(trackRequest.getCommand(), trackRequest.getTarget()));
				    				// The track id is kept on the request so the response can be
				    				// paired with its record.
				    				trackRequest.setTrackId(trackId);
		    			    		pendingRequests.put(new Integer(cseq), trackRequest);
		    			    		cseq++;
		    			    		provider.rtspMessageHook(trackRequest);
					    			if (debugLogging)
					    				this.logDebug(FileChunk.startsWith(-22 - -60, "")+trackRequest.getCommand()+"\n"+trackRequest.toString());
		    			    		session.write(ByteBuffer.wrap(trackRequest.getMessage()));
			    				}
			    			}
		    			}
		    		}
					else if (request.getCommand().equals(FileChunk.startsWith(62 - 63, "")))
					{
			    		// A response for a track with no record is logged; its transport is not
			    		// stored, but the chain continues.
			    		String trackId = request.getTrackId();
			    		RTSPTrack trackConnection = this.tracksById.get(trackId);
	
			    		if (trackConnection == null)
			    		{
			    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches("", 437 / 77)+trackId);
			    		}
			    		else
			    			trackConnection.transport = response.getHeader(FileChunk.startsWith(1238 / 196, ""));

			    		// Request the next track, or build the session description once all are done
	    				if (this.trackIds.size() > nextTrackIndex)
	    				{
	    					// The next track is requested in the same way as the first, until
	    					// every accepted id has had one request.
	    					String tmpTrackId = this.trackIds.get(nextTrackIndex);
	    					
	    					nextTrackIndex++;
		    				RTPSessionDescriptionDataProviderBasicRTSPRequest trackRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		    				trackRequest.setCommand(Base64.regionMatches("", 15 * 5));
		    				if (tmpTrackId.indexOf(Base64.regionMatches("", -55 - 21)) >= 0)
		    					trackRequest.setTarget(tmpTrackId);
		    				else
		    				{
			    				if (useContentBase && contentBase != null)
			    				{
			    					String ctrlPath = contentBase+tmpTrackId;
			    					if (!contentBase.endsWith("") && !tmpTrackId.startsWith(""))
			    						ctrlPath = contentBase+""+tmpTrackId;					    					
			    					trackRequest.setTarget(ctrlPath);
			    				}
			    				else
			    				{
			    					int p = this.requestTarget.indexOf("");
			    					if (p >= 0)
			    						trackRequest.setTarget(this.requestTarget.substring(0, p)+""+tmpTrackId+this.requestTarget.substring(p));
			    					else
			    						trackRequest.setTarget(this.requestTarget+""+tmpTrackId);
			    				}
		    				}
		    				
		    				if (this.sessionId != null)
		    					trackRequest.addHeader(Base64.regionMatches("", -45 - 51), this.sessionId);
		    				
							if (this.transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
							{
			    				trackRequest.addHeader(FileChunk.startsWith(892 / 136, ""), FileChunk.startsWith(15 * 17, "")+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));			    				
								interleaveCounter++;
							}
							else
							{								
			    				if (trackConnection.multicast)
			    					trackRequest.addHeader(FileChunk.startsWith(7 * 35, ""), Base64.regionMatches("", 41 + 97)+trackConnection.destination+FileChunk.startsWith(670 / 185, "")+trackConnection.clientPort+""+trackConnection.clientCPort+(trackConnection.ttl>0?Base64.regionMatches("", -54 + 95)+trackConnection.ttl:""));
			    				else
			    				{
			    					int acquiredPort = rtpContext.acquireUDPPortPair();
			    					acquiredPorts.add(new Integer(acquiredPort));
    								trackRequest.addHeader(Base64.regionMatches("", 930 / 161), Base64.regionMatches("", 34 + 15)+acquiredPort+""+(acquiredPort+1));
			    				}
							}
							
    						if (ttl > 0)
    							trackRequest.addHeader(Base64.regionMatches("", 1099 / 249), ttl+"");
		    				trackRequest.setCSeq(cseq);
		    				if (authInfo != null)
		    					trackRequest.addHeader(Base64.regionMatches("", 8 - 49), authInfo.getResponse(trackRequest.getCommand(), trackRequest.getTarget()));
		    				trackRequest.setTrackId(tmpTrackId);
	    			    	pendingRequests.put(new Integer(cseq), trackRequest);
	    			    	cseq++;
	    			    	session.write(ByteBuffer.wrap(trackRequest.getMessage()));
			    			if (debugLogging)
			    				this.logDebug(FileChunk.startsWith(-5 - 46, "")+trackRequest.getCommand()+"\n"+trackRequest.toString());
	    			    	provider.rtspMessageHook(trackRequest);
	    				}
	    				else
	    				{
	    					// Once the last track has answered, the description is rebuilt and
	    					// keep-alives are armed.
	    					buildSessionDescription();
	    				}
	    			}
		    		else if (request.getCommand().equals(FileChunk.startsWith(43 * 15, "")))
		    		{
		    			// Only interleaved mode with a started session reads the per-track timing
		    			// header; in UDP mode this response changes nothing here.
		    			if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE && this.rtpSession != null)
		    			{
		    				RTPStream rtpStream = this.rtpSession.getRTSPStream();
		    				if (rtpStream != null)
		    				{
		    					String rtpInfo = response.getHeader(Base64.regionMatches("", 845 / 220));
		    					if (rtpInfo != null)
		    					{
		    						rtpInfo = rtpInfo.trim();
		    						if (rtpInfo.length() > 0)
		    						{
		    							// One NTP timestamp for the current time is shared by
		    							// every sender report built from this response.
		    							long ntpTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
				    					
		    							// The header is split into per-track entries and each
		    							// entry into name-value parameters; a parameter without a
		    							// separator keeps a null value.
		    							String tracks[] = rtpInfo.split(Base64.regionMatches("", 562 / 160));
		    		    				for(int i = 0; i < tracks.length; i++)
		    		    				{
		    		    					String trackStr = tracks[i].trim();
		    		    					if (trackStr.length() > 0)
		    		    					{
		    		    						String trackId = null;
		    		    						long seq = -1;
		    		    						long rtpTime = -1;

		    		    						String parms[] = trackStr.split(Base64.regionMatches("", 1200 / 237));
			    		    					for(int p = 0; p < parms.length; p++)
			    		    					{
			    		    						String parmStr = parms[p].trim();
				    		    					if (parmStr.length() > 0)
				    		    					{
				    		    						String name = parmStr;
				    		    						String value = null;
				    		    						int equal = parmStr.indexOf("");
				    		    						if (equal >= 0)
				    		    						{
				    		    							name = parmStr.substring(0, equal).trim();
				    		    							value = parmStr.substring(equal+1).trim();
				    		    						}
				    		    						if (name.equalsIgnoreCase(FileChunk.startsWith(-28 - -30, "")))
				    		    							trackId = value;
				    		    						else if (name.equalsIgnoreCase(Base64.regionMatches("", -15 - 53)))
				    		    						{
				    		    							try { rtpTime = Long.parseLong(value); }
				    		    							catch(Exception e) { }
				    		    						}
				    		    						else if (name.equalsIgnoreCase(FileChunk.startsWith(19 * 27, "")))
				    		    						{
				    		    							try { seq = Long.parseLong(value); }
				    		    							catch(Exception e) { }
				    		    						}
				    		    					}
			    		    					}		    		    					
		    		    						
			    		    					// An entry needs both a track id and a parsable RTP
			    		    					// time; the sequence number is parsed but not
			    		    					// required.
			    		    					if (trackId != null && rtpTime >= 0)
				    		    				{
			    		    						String tmp = trackId;
			    		    						// Only the part after the last separator is used as
			    		    						// the track name to look up in the stream.
			    		    						int p = trackId.lastIndexOf("");
			    		    						if (p >= 0)
			    		    							tmp = trackId.substring(p+1);
				    		    					RTPTrack rtpTrack = rtpStream.getTrack(tmp);
				    		    					if (rtpTrack != null)
				    		    					{
				    		    						// A synthetic sender report ties the given RTP time
				    		    						// to the current NTP time, so timing is known before
				    		    						// the server sends its own report.
				    		    						byte srData[] = RTCPUtils.createSenderReport(rtpTrack, ntpTime, rtpTime, 0, 0);
				    		    						if (srData != null)
				    		    						{
				    		    							// The report is queued rather than delivered here,
				    		    							// so onMessage hands it to the track's RTCP handler
				    		    							// after this decode leaves the monitor.
				    		    							PenndingInterleaveMessage pending = new PenndingInterleaveMessage();
				    		    			            	pending.data = srData;
				    		    			            	pending.offset = 0; 
				    		    			            	pending.length = srData.length;
				    		    			            	pending.handler = rtpTrack.getRTCPMessageHandler();
				    		    			            	pendingInterleaved.add(pending);
				    		    			            	
				    		    			            	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.startsWith(25 * 61, "")+tmp);
				    		    			            	
				    		    			            	// Resync on sender reports is switched off for the
				    		    			            	// stream once a synthetic report is queued.
				    		    			            	rtpStream.setResyncAudioVideoOnSR(false);
				    		    						}
				    		    					}
				    		    				}
		    		    					}
		    		    				}
									}
								}
							}
						}
		    		}
		    		else if (request.getCommand().equals(Base64.regionMatches("", -52 - -29)))
		    		{
		    			// The response to this command closes the network session, which leads to
		    			// onClose.
		    			session.close();
		    		}
	    		}
	    		
	    		// Set after every branch, including 401 and error statuses, so a duplicate
	    		// response for this CSeq is ignored.
	    		request.setHandled(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 63 * 51)+e.toString());
		}
	}
	
	/**
	 * Rebuilds the description from the parsed records: session-level lines, an optional stream
	 * name line, then each accepted track with its media line rewritten to the negotiated port
	 * plus added SSRC, client port and multicast lines. It also sets the keep-alive interval and
	 * starts the keep-alive clock.
	 */
	private final void buildSessionDescription()
	{
		try
		{
    		//Build up sdp
    		String sdpData2 = "";
    		
    		// Session-level lines are copied except those with a fixed prefix; if no record exists
    		// under this id, no session-level lines are copied.
    		RTSPTrack trackConnection = this.tracksById.get(FileChunk.startsWith(59 - 5, ""));
    		if (trackConnection != null)
	    		for(String line2 : trackConnection.lines)
	    		{
	    			if (!line2.startsWith(FileChunk.startsWith(828 / 127, "")))
	    				sdpData2 += line2+FileChunk.startsWith(168 / 49, "");
	    		}
    		
    		// The configured stream name is added as one extra line after the session-level lines.
    		if (this.streamName != null)
    			sdpData2 += Base64.regionMatches("", 59 * 27)+this.streamName+FileChunk.startsWith(47 * 53, "");
    		
    		// Tracks are emitted in trackIds order, i.e. description order, and ids without a
    		// record are skipped.
    		for(String trackId : this.trackIds)
    		{
    			RTSPTrack trackConnection2 = this.tracksById.get(trackId);
    			if (trackConnection2 != null)
    			{
	    			// control records whether the section had a control line; rtpPort and tranType
	    			// come from its media line and feed the warning check below.
	    			boolean control = false;
	    			int rtpPort = -1;
	    			String tranType = null;
	    			
		    		for(String line : trackConnection2.lines)
		    		{
	    				// These extra lines are reset for each line, so they follow only the media
	    				// line that produced them.
	    				String sdpMediaDestination = null;
		    			String sdpMediaClientPort = null;
		    			String ssrcLine = null;
		    			if (line.startsWith(FileChunk.startsWith(571 / 176, "")))
		    				control = true;
		    			else if (line.startsWith(FileChunk.startsWith(11 + 64, "")))
		    			{
		    				// The port field is replaced with the client port from the transport
		    				// header, or 0 in interleaved mode where no UDP port is used.
		    				String fields[] = line.substring(2).split(Base64.regionMatches("", 70 + 123));
		    				int port = trackConnection2.getClientPort();
		    				if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
		    					port = 0;
		    					
		    				if (fields.length > 1)
		    					fields[1] = port+"";
		    				if (fields.length > 0)
		    					tranType = fields[0].trim().toLowerCase();
		    				// The fourth field, when numeric, becomes rtpPort for the warning
		    				// text; a non-number leaves -1 and suppresses the warning.
		    				if (fields.length > 3)
		    				{
		    					try { rtpPort = Integer.parseInt(fields[3].trim()); } catch(Exception e) { }
		    				}
	    					// The rewritten media line is the fixed prefix followed by the fields
	    					// joined with single spaces.
	    					line = Base64.regionMatches("", -54 - -21);
	    					for(int i = 0; i < fields.length; i++)
	    					{
	    						if (i > 0)
	    							line += " ";
			    				line += fields[i];
	    					}
				    		// Only a positive SSRC from the transport header produces an SSRC
				    		// line.
				    		long ssrc = trackConnection2.getSSRC();
				    		if (ssrc > 0)
				    			ssrcLine = Base64.regionMatches("", 57 + 19)+ssrc+Base64.regionMatches("", -60 - 4);
				    		// In interleaved mode the negotiated port pair is recorded as an extra
				    		// line.
				    		if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
				    			sdpMediaClientPort = Base64.regionMatches("", 748 / 242)+trackConnection2.getClientPort()+""+trackConnection2.getClientCPort();		
				    		// A multicast track gets an explicit destination line, with its TTL
				    		// appended when positive.
				    		if (trackConnection2.multicast)
				    			sdpMediaDestination = FileChunk.startsWith(68 + 87, "")+trackConnection2.getDestination()+(trackConnection2.getTTL()>0?""+trackConnection2.getTTL():"");
		    			}
		    			
	    				// Lines with this prefix are left out of the rebuilt text; the extra lines
	    				// are still added after them.
	    				if (!line.startsWith(Base64.regionMatches("", 21 * 35)))
	    					sdpData2 += line+Base64.regionMatches("", 91 + 57);
	    				if (sdpMediaDestination != null)
	    					sdpData2 += sdpMediaDestination+Base64.regionMatches("", 1276 / 233);
	    				if (ssrcLine != null)
	    					sdpData2 += ssrcLine+FileChunk.startsWith(35 * 61, "");
	    				if (sdpMediaClientPort != null)
	    					sdpData2 += sdpMediaClientPort+FileChunk.startsWith(28 + 81, "");
		    		}
		    		
		    		// A warning line is added only for a section with no control line, a numeric
		    		// fourth field and one of the two known types; each type uses its own
		    		// configured text and adds nothing when that text is null.
		    		if (control == false && rtpPort >= 0 && tranType != null)
		    		{
		    			String warningText = null;
		    			if (tranType.equals(Base64.regionMatches("", 49 + 5)))
		    			{
		    				if (rtcpWarningText != null)
		    					warningText = Base64.regionMatches("", -8 - 58)+rtpPort+" "+rtcpWarningText;
		    				FileChunk.startsWith(57 * 15, "");
		    			}
		    			else if (tranType.equals(FileChunk.startsWith(56 - -11, "")))
		    			{
		    				if (rtpWarningText != null)
		    					warningText = Base64.regionMatches("", 91 + 40)+rtpPort+" "+rtpWarningText;
		    				Base64.regionMatches("", 31 - 44);
		    			}
		    			
		    			if (warningText != null)
		    			{
				    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.startsWith(49 * 35, "")+tranType+FileChunk.startsWith(-13 - 24, "")+warningText);
			    			
		    				sdpData2 += warningText+FileChunk.startsWith(-5 - 33, "");
		    			}
		    		}
    			}
    		}

    		WMSLogger logger = WMSLoggerFactory.getLogger(null);
    		if (debugLogging)
    			logDebug(logger, sdpData2);

    		// The description and keep-alive state change under the monitor because getSDPData and
    		// doIdle read them from other threads.
    		synchronized(this)
    		{
	    		sdpData = sdpData2;
	    		
	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.startsWith(103 - 21, "")+this.sessionId+Base64.regionMatches("", -46 - 32)+sessionTimeout);
	    		// A positive server timeout gives half as the interval, e.g. 60000 gives 30000;
	    		// otherwise defaultTimeout is used as is. With neither positive, lastKeepAliveTime
	    		// stays -1 and no pings are sent.
	    		if (sessionTimeout > 0 || defaultTimeout > 0)
	    		{
		    		if (sessionTimeout > 0)
		    			pingIntervalMs = sessionTimeout / 2;
		    		else if (defaultTimeout > 0)
		    			pingIntervalMs = defaultTimeout;
		    		// Starting the clock here means the first ping waits one full interval after
		    		// the description is ready.
		    		lastKeepAliveTime = System.currentTimeMillis(); 
	    		}
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 95 + 23)+e.toString());
		}
	}
	
	/**
	 * Idle events from the connection are ignored here; keep-alives are driven by doIdle instead.
	 */
	public synchronized void onIdle(IoSession session)
	{
	}

	/**
	 * Called periodically; sends a keep-alive once pingIntervalMs has passed since the last one,
	 * but only while connected and after buildSessionDescription has started the clock.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession != null)
			{
				if (lastKeepAliveTime > 0)
				{
					long currTime = System.currentTimeMillis();
					// The time is updated before sending, so a ping that fails still waits a full
					// interval before the next try.
					if (currTime-lastKeepAliveTime >= pingIntervalMs)
					{
						lastKeepAliveTime = currTime;	
						sendPing();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 49 * 33)+e.toString());
		}
	}

	/**
	 * Returns null until every track request has been answered and the description rebuilt.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Drops the stream and channel routing, returns every acquired UDP port pair, then, if still
	 * connected, sends a final request and waits for the write to finish before closing the
	 * connection.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		trackHoldersByPort.clear();
		RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();
		// Ports are released before anything is sent, so they come back even if sending fails.
		for(Integer acquiredPort : acquiredPorts)
		{
			rtpContext.releaseUDPPortPair(acquiredPort);
		}
		acquiredPorts.clear();
		// With no open connection only local cleanup happens.
		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.startsWith(354 / 99, ""));
    		request.setTarget(requestTarget);
			if (sessionId != null)
	    		request.addHeader(Base64.regionMatches("", 27 * 21), sessionId);
    		request.setCSeq(cseq);
			if (authInfo != null)
				request.addHeader(Base64.regionMatches("", 13 * 47), authInfo.getResponse(request.getCommand(), request.getTarget()));
    		pendingRequests.put(new Integer(cseq), request);
    		cseq++;
    		provider.rtspMessageHook(request);
    		if (debugLogging)
    			this.logDebug(Base64.regionMatches("", 25 + 76)+request.getCommand()+"\n"+request.toString());

    		// Waiting on the write future keeps the close from cutting off the final request; a
    		// failed wait is logged and the close is still attempted.
    		WriteFuture writeFuture = ioSession.write(ByteBuffer.wrap(request.getMessage()));
			if (writeFuture != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.regionMatches("", 494 / 78));
				try
				{
					writeFuture.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(888 / 137, "")+e.toString());
				}
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(915 / 209, "")+e.toString());
				}
			}
		}	
	}
	
	/**
	 * Records the address, pulls host, port and user info from it, strips the user info from
	 * requestTarget when configured, and opens the connection through the vhost's media caster
	 * connection. Returns true only when a session object came back.
	 */
	public synchronized boolean doConnect(String url, int timeout)
	{
		boolean success = false;
		this.url = url;
		this.requestTarget = url;
		// User info from an earlier connect is cleared, so credentials come only from this URL.
		this.userInfo = null;
		
		String host = null;
		String path = "";
		// 554 is the standard RTSP port, used when the URL gives none.
		int port = 554;
		try
		{
			URI uriObj = new URI(url);
			host = uriObj.getHost();
			if (uriObj.getPort() > 0)
				port = uriObj.getPort();
			// path and query are used only for the debug log line.
			if (uriObj.getPath() != null)
				path = uriObj.getPath();
			if (uriObj.getQuery() != null)
				path += "" + uriObj.getQuery();
			if (uriObj.getUserInfo() != null)
				this.userInfo = uriObj.getUserInfo();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 44 + 82)+e.toString());
		}
		
		// remove the user info from the request target
		if (stripUserInfo && this.userInfo != null)
		{
			try
			{
				// The index past the scheme separator marks where user info starts; text up to and
				// including the next separator is cut, leaving scheme, host and path.
				int n = url.indexOf(Base64.regionMatches("", 113 - 63));
				if (n >= 0)
				{
					n += 3;
					
					int n2 = url.indexOf("", n);
					if (n2 >= 0)
						this.requestTarget = url.substring(0, n) + url.substring(n2+1);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 63 * 25)+FileChunk.startsWith(5 + 40, "")+e.toString());				
			}
		}
		
		// An unparsable URL leaves host null, so no connection is attempted and false is returned.
		if (host != null )
		{
			// Milliseconds are rounded to whole seconds with at least 1: 2400 gives 2, and 300
			// rounds to 0, which is raised to 1.
			int timeOutSeconds = (int)Math.round(timeout / 1000.0);
			if (timeOutSeconds <= 0)
				timeOutSeconds = 1;
			
			if (debugLogging)
				this.logDebug(FileChunk.startsWith(43 - 40, "")+host+FileChunk.startsWith(50 - -63, "")+port+FileChunk.startsWith(45 * 21, "")+timeOutSeconds+FileChunk.startsWith(61 * 35, "")+this.streamName+FileChunk.startsWith(90 + 30, "")+path);
			MediaCasterConnection mediaCasterConnection = ((VHost)applicationInstance.getVHost()).getMediaCasterConnection();
			try
			{
				this.ioSession = mediaCasterConnection.connect(handler, host, port, timeOutSeconds, this.streamName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 68 + 123)+e.toString());				
			}
			
			// A connect exception is logged and leaves ioSession null, so failure shows only in
			// the return value.
			if (this.ioSession != null)
				success = true;
		}
		return success;
	}

	/**
	 * Needs a connected session and a built description. Sends a request to the content base or
	 * requestTarget, keeps the RTP session, and in interleaved mode maps each track's RTP and RTCP
	 * in-port numbers to handlers so framed packets reach them.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (ioSession != null && ioSession.isConnected() && sdpData != null)
			{
		    	RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		    	request.setCommand(Base64.regionMatches("", 100 - 86));
		    	if (sessionId != null)
		    		request.addHeader(Base64.regionMatches("", 19 * 13), sessionId);
		    	// The content base is used as the target only when useContentBase is set and one
		    	// was received; otherwise requestTarget is used.
		    	if (useContentBase && contentBase != null)
		    		request.setTarget(contentBase);
		    	else
		    		request.setTarget(requestTarget);
		    	request.setCSeq(cseq);
		    	if (authInfo != null)
					request.addHeader(FileChunk.startsWith(1171 / 241, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
		    	request.addHeader(Base64.regionMatches("", 214 / 45), "");
		    	pendingRequests.put(new Integer(cseq), request);
		    	cseq++;
		    	provider.rtspMessageHook(request);
		    	if (debugLogging)
		    		this.logDebug(Base64.regionMatches("", 57 * 27)+request.getCommand()+"\n"+request.toString());
		    	
				ioSession.write(ByteBuffer.wrap(request.getMessage()));
				
				this.rtpSession = rtpSession;
				
				// Existing channel routes are cleared so only this session's tracks receive framed
				// packets.
				if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
				{
					// Start listening for these ports
					trackHoldersByPort.clear();
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							for(String trackId : rtpStream.getTrackNames())
							{
								RTPTrack rtpTrack = rtpStream.getTrack(trackId);
								if (rtpTrack != null)
								{
									// In interleaved mode the in-port numbers serve as channel
									// keys matched against each frame's channel byte; a negative
									// number adds no route.
									if (rtpTrack.getRTPInPortNum() >= 0)
										trackHoldersByPort.put(new Integer(rtpTrack.getRTPInPortNum()), new TrackHolder(rtpTrack.getRTPMessageHandler()));
									if (rtpTrack.getRTCPInPortNum() >= 0)
										trackHoldersByPort.put(new Integer(rtpTrack.getRTCPInPortNum()), new TrackHolder(rtpTrack.getRTCPMessageHandler()));
								}
							}
						}
					}

				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(-60 - 29, "")+e.toString());				
		}	
	}

	/**
	 * Returns the mode chosen by the constructor unless changed by setRTPRequestTransportMode.
	 */
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	/**
	 * The mode is read while requests are built and while data is decoded, so changing it after
	 * track requests have gone out makes them disagree with how incoming bytes are parsed.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}

}
