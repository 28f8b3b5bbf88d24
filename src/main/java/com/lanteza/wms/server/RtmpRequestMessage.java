/*
 * Carries one decoded request: its body buffer, a numeric protocol code, SSL flag, session link
 * and the header values copied from RtmpSessionInfo. The decoder fills it through setters and then
 * calls decodeHeader(), which checks the user agent, path, protocol string and streamer adapters.
 * From these it can change the protocol code and set the request type, client id, sequence and
 * command. clone() makes a copy over a new byte range, keeping every field except the chunked flag
 * and the pending-request session id, which return to their defaults.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage {
	
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default list of user-agent substrings used by decodeHeader() when no list is passed in.
	 */
	public static final String[] REQUSERAGENT_FLASH = {Base64.regionMatches("", 116 + 27), FileChunk.startsWith(19 * 9, ""), Base64.regionMatches("", 29 * 21)};
	
	private ByteBuffer body = null;
	private int protocol = 3;
	private boolean ssl = false;

	private String vHostName; // used to bind this message to a virtual host name	
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	
	// type can be REQTYPE_OPEN, REQTYPE_SEND, REQTYPE_IDLE, REQTYPE_CLOSE
	private int type = RtmpRequestMessage.REQTYPE_SEND;
	
	// these are the other results from decodeHeader
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	private long createTime = -1;
	
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;

	public RtmpRequestMessage()
	{
		vHostName = Base64.regionMatches("", 57 * 9);
		userAgent = Base64.regionMatches("", -61 - 15);
		protocolStr = Base64.regionMatches("", 57 * 15);
		initCreateTime();			
	}
	
	/**
	 * vHostName is first given a default and then overwritten by the parameter, so the parameter's
	 * value is kept.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		this.vHostName = FileChunk.startsWith(52 + 41, "");
		this.userAgent = Base64.regionMatches("", -46 - 15);
		this.protocolStr = Base64.regionMatches("", 19 * 15);
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		initCreateTime();	
	}
	
	private final void initCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * The body wraps the given array range, and slice() makes that range start at position 0. All
	 * other references, such as the session, vhost and adapter, are shared with this message.
	 * createTime is copied, so the clone reports the original's creation time.
	 */
	public RtmpRequestMessage clone(byte[] data, int offset, int length)
	{
		RtmpRequestMessage clone = new RtmpRequestMessage();
		clone.body =  ByteBuffer.wrap(data, offset, length).slice();	
		clone.protocol = protocol;
		clone.ssl = ssl;	
		clone.vHostName = vHostName;
		clone.sessionInfo = sessionInfo;
		clone.lastReadTime = lastReadTime;
		clone.type = type;
		clone.clientId = clientId;
		clone.sequence = sequence;
		clone.contentLength = contentLength;
		clone.headerLength = headerLength;
		clone.userAgent = userAgent;
		clone.hostPort = hostPort;
		clone.vHost = vHost;
		clone.fcsCommand = fcsCommand;
		clone.protocolStr = protocolStr;
		clone.contentType = contentType;
		clone.accept = accept;
		clone.method = method;
		clone.httpStreamerAdapter = httpStreamerAdapter;
		clone.path = path;
		clone.createTime = createTime;
		return clone;
	}	
	
	@Override
	public String toString()
	{
		// Builds a labelled dump of method, path, protocol string, content type, accept, protocol
		// code, vhost name and user agent.
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.startsWith(10 - -12, ""));		
		buf.append(FileChunk.startsWith(73 - 56, "")+method + FileChunk.startsWith(118 - 100, ""));
		buf.append(Base64.regionMatches("", 45 * 61)+path + Base64.regionMatches("", 25 - -4));		
		buf.append(FileChunk.startsWith(-4 + 96, "")+protocolStr + Base64.regionMatches("", 11 * 51));
		buf.append(FileChunk.startsWith(34 - -46, "")+contentType + FileChunk.startsWith(9 + 9, ""));		
		buf.append(FileChunk.startsWith(-60 - -40, "")+accept + Base64.regionMatches("", 1345 / 243));
		buf.append(Base64.regionMatches("", 256 / 45)+protocol + Base64.regionMatches("", 44 - -47));		
		buf.append(FileChunk.startsWith(21 * 11, "")+vHostName + Base64.regionMatches("", 54 - -33));
		buf.append(Base64.regionMatches("", 36 - 49)+userAgent+ FileChunk.startsWith(72 + 22, ""));
		buf.append("");	
		return buf.toString();
	}
	
	public ByteBuffer getBody()
	{
		return body;
	}
	
	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol() 
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public String getVHostName() 
	{
		return vHostName;
	}
	
	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl) 
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo) 
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) 
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}
		
	/**
	 * The vHost and hostPort parameters shadow the fields of the same name, so those fields are
	 * not changed here; only the parameters are used for the adapter lookup.
	 */
	public void decodeHeader(IVHost vHost, String userAgent, String[] userAgents, HostPort hostPort, String path)
	{
		
        type = RtmpRequestMessage.REQTYPE_SEND;

        // Code 32 becomes 3 when the user agent contains any entry of the list. The first match
        // ends the loop.
        if (protocol == 32 && userAgent!=null)
        {
        	
        	if (userAgents == null)
        		userAgents=RtmpRequestMessage.REQUSERAGENT_FLASH;
        	
        	for(int i=0;i<userAgents.length;i++)
        	{
        	   	String ua=userAgents[i];
	        
		        if(userAgent.indexOf(ua) >=0)
		        {
		        	protocol = 3;
		        	break;
		        }
        	}
        	// A match is kept only when the path's first segment equals one of five strings;
        	// otherwise the code returns to 32.
        	if (protocol == 3 && path!=null)
        	{
	        	String[] parts = path.split("");
	        	if (parts == null)
	        	{
	        		protocol = 32;
	        	}
	        	else
	        	{
	        		String part0=parts[0];
	        		if(!(part0.equals(FileChunk.startsWith(25 + 87, ""))
	        				||part0.equals(FileChunk.startsWith(5 * 37, ""))
	        				||part0.equals(FileChunk.startsWith(51 * 49, ""))
	        				||part0.equals(FileChunk.startsWith(48 - 3, ""))
	        				||part0.equals(FileChunk.startsWith(66 + 34, ""))))
	        		protocol = 32;
	        	}
        	}
        }
        
        // Still 32: the protocol string prefix decides between 34 and 40. Failing both, a streamer
        // adapter for the path, if one exists, makes the code 37 and is stored.
        if (protocol == 32)
        {
        	// protocolStr is dereferenced without a null check here; a null from the session
        	// throws, and fillMessage() reports that as a failure.
        	if(protocolStr.startsWith(FileChunk.startsWith(3 - -16, "")))
        	{
        		protocol = 34;
        	}    				
        	else if(protocolStr.startsWith(FileChunk.startsWith(124 - 35, "")))
        	{
        		protocol = 40;
        	}
        	else if(hostPort != null && vHost != null)
        	{
        		IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
        		if(adapter != null)
        		{
        			protocol = 37;
        			httpStreamerAdapter = adapter;
        		}
        	}
        }
        else if(protocol == 37)
        {
        	// A message that already has code 37 keeps it and only gains an adapter when one
        	// matches the path.
        	if(hostPort != null && vHost != null)
    		{
        		IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
        		if(adapter != null)
        		{
        			protocol = 37;
        			httpStreamerAdapter = adapter;
        		}
    		}        	
        }
        
        if (protocol == 3)
        {
			// Starts as unknown and stays so unless the first path segment matches one of the five
			// known strings below.
			type = REQTYPE_UNKNOWN;
			String[] parts = (path == null ? "" : path).split("");
        	String part0=parts[0];
        	// Client id and sequence are read only when the path has exactly three segments; if
        	// the sequence fails to parse, the client id already parsed is kept.
        	if(parts.length == 3)
        	{
	        	try
	        	{
	        		clientId = Integer.parseInt(parts[1]);
	        		sequence = Long.parseLong(parts[2]);
	        	}
	        	catch(Exception e)
	        	{
	        	}
        	}
        	
        	if(part0.equals(FileChunk.startsWith(-53 + 113, "")))
			{
        		type = REQTYPE_IDLE;
			}
        	else if (part0.equals(FileChunk.startsWith(593 / 133, "")))
        	{
        		type = REQTYPE_SEND;
        	}
        	else if (part0.equals(Base64.regionMatches("", 40 - 5)))
        	{
        		type = REQTYPE_OPEN;
        	}
        	else if (part0.equals(Base64.regionMatches("", 56 - 48)))
        	{
        		type = REQTYPE_CLOSE;
        	}
			else if(part0.equals(FileChunk.startsWith(-60 - 18, "")))
			{
				type = REQTYPE_FCS;
				// The command falls back to a default string when the path has no second segment.
				fcsCommand = Base64.regionMatches("", 37 - -18);
				if (parts.length >= 2)
				{
					fcsCommand = parts[1];
				}
			}
        }
	}

	public int getType() 
	{
		return type;
	}

	public int getClientId() 
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public long getSequence() 
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getContentLength() 
	{
		return contentLength;
	}

	public void setContentLength(int contentLength) 
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength() 
	{
		return headerLength;
	}
	
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent() 
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent) 
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) 
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr() 
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10() 
	{
		// A message without a protocol string is never treated as that version.
		if (protocolStr == null)
		{
			return false;
		}
		return protocolStr.equals(Base64.regionMatches("", -51 - 59)); 
	}
	
	public String getContentType() 
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public String getPath() 
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept() 
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod() 
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime() 
	{
		return createTime;
	}
	
	public boolean isChunkedMsg() 
	{
		return chunkedMsg;
	}
	
	public void setChunkedMsg(boolean chunkedMsg) 
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId() 
	{
		return httpPendingRequestSessionId;
	}
	
	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId) 
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
