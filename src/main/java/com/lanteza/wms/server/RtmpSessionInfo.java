/*
 * Per-connection state for the HTTP-style server protocol: the parsed request fields, addressing,
 * lifecycle flags, RTSP and HTTP streaming links, and the framing state used while reading
 * requests. Framing works as a cycle. setHeaderLength marks the header read, getReqSize adds the
 * content length to give the full request size, and resetHeader readies the next request.
 * resetHeader drops the chunked-body tracker only after setChunkedMsgDone has flagged it finished.
 * The queue, pending request, leftovers, handler count and RTP channel map are guarded by the
 * instance lock; the plain fields are not.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RtmpSessionInfo
{
	/**
	 * Request fields start as empty strings rather than null, so callers can compare them without
	 * a null check. userAgent is the exception and starts null.
	 */
	private String accept = "";
	private String contentType = "";
	private String method = "";
	private String path = "";
	private String userAgent = null;
	private String protocolStr = "";
	private int protocol = 0;
	/**
	 * -1 until a client id is set.
	 */
	private int clientId = -1;
	private int contentLength = 0;
	private HostPort hostPort = null;
	private VHost vHost = null;
	private IServer server = null;
	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * Lifecycle flags start false and change only through their setters; nothing here ties open
	 * and closed together.
	 */
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private boolean closeOnIdle = false;
	/**
	 * Both stay -1 until a value is recorded, marking that nothing has been stored yet.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * Default of 60000 until setRTSPRequestTimeout replaces it.
	 */
	private int rtspRequestTimeout = 60000;
	private RtmpChunkedInfo chunkedInfo = null;
	/**
	 * Fixed at construction; there is no setter.
	 */
	private boolean ssl = false;
	private String sessionName = null;
	private boolean gotHeader = false;
	/**
	 * headerLength and gotHeader move together through setHeaderLength and resetHeader.
	 */
	private int headerLength = 0;
	private boolean chunkedMsgDone = false;
	/**
	 * Changed only under the lock and never below zero.
	 */
	private int inHandler = 0;
	/**
	 * Queued messages come back out in arrival order, since getFirstMessageQueue removes from the
	 * head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	/**
	 * A HashSet, so adding the same streamer session twice keeps one entry.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * Byte slices carried between reads, kept in insertion order.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * RTP handlers keyed by interleaved channel number; a later add for the same channel replaces
	 * the earlier handler.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	/**
	 * Only the SSL flag and the session name come from the constructor; everything else starts at
	 * its field default.
	 */
	public RtmpSessionInfo(boolean ssl, String sessionName)
	{
		this.ssl = ssl;
		this.sessionName = sessionName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		// Setting any length, even 0, also marks the header as received.
		this.gotHeader = true;
	}

	public int getReqSize()
	{
		// A 120-byte header with a content length of 500 gives 620 bytes for the whole request.
		return headerLength + contentLength;
	}

	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		// Resets in the middle of a chunked body keep its tracker and running total. The tracker
		// goes only once the message is flagged done, and the flag is then cleared for the next
		// body.
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public boolean inChunkedMessage()
	{
		// True exactly while a tracker is set: setChunkedInfo installs it, and resetHeader removes
		// it after setChunkedMsgDone(true).
		return chunkedInfo != null;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public synchronized int getInHandler()
	{
		return inHandler;
	}

	public synchronized int incInHandler()
	{
		return ++inHandler;
	}

	public synchronized int decInHandler()
	{
		// Floors at zero, so an extra decrement returns 0 instead of going negative.
		if (inHandler > 0)
			inHandler--;
		return inHandler;
	}

	public synchronized void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public synchronized boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public synchronized Object getFirstMessageQueue()
	{
		// Returns null when the queue is empty instead of letting removeFirst throw.
		if (messageQueue.isEmpty())
			return null;
		return messageQueue.removeFirst();
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Hands out the live set. Adds synchronize on the set itself, so callers that iterate
		// should hold the same lock.
		return httpSessions;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized (httpSessions)
		{
			httpSessions.add(httpSession);
		}
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	/**
	 * Hands the pending request over once; a second call returns null until a new one is set.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public synchronized void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public synchronized void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized List<RtmpLeftover> getLeftovers()
	{
		// Returns the live list, not a copy, so changes made through it bypass the instance lock.
		return leftovers;
	}

	public synchronized boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// Boxed keys compare by value, so a lookup with a new Integer for the same channel finds
		// the entry.
		rtpInterleaveHandlers.put(new Integer(channel), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		return rtpInterleaveHandlers.get(new Integer(channel));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public VHost getVHost()
	{
		return vHost;
	}

	public void setVHost(VHost vHost)
	{
		this.vHost = vHost;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
	}
}
