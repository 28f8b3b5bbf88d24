/*
 * Fetches byte ranges and response headers from an HTTP server over one raw socket that is kept
 * open and reused between calls. read and readDirect build a range request into msgBuf, while head
 * builds a header-only request; each then tries sendRequest up to maxRetries times, reconnecting
 * whenever the socket is closed. sendRequest writes the request and reads into a growing buffer,
 * calling parseHeader until the blank line that ends the header is found and the expected body
 * length has arrived. msgBuf, reqPath, debugPrefix, debugInfo and the socket are per-instance
 * state, so calls on one instance must not overlap. After each head or readDirect call, the uses
 * counter forces a close once maxUsesBeforeReconnect calls have been made.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader {
	
	private static final Class<HTTPByteReader> LOG_CLASS = HTTPByteReader.class;

	/**
	 * Bytes reserved for the response header on top of the expected body length; for example, a
	 * 1000-byte range starts with a 5096-byte buffer.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Growth step used when a response outgrows the receive buffer.
	 */
	public static final int BUFFERINCSIZE = 1024;
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";

	/**
	 * Slots of the array returned by head; HEADINDEX_SIZE is that array's length.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	/**
	 * Address actually connected to. It equals host and port unless setProxyAddress changes it,
	 * while host and port are still what is written into the request text.
	 */
	protected String proxyHost =null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Reused builder holding the request most recently built; getHeadCommand and getGetCommand
	 * clear it before building.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Number of head and readDirect calls since the last forced close.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When not null, parseHeader appends each header line prefixed by debugPrefix; dumpDebug
	 * prints the list after a failed readDirect.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	/**
	 * Patterns tried in order by DateUtils.parseDate on the last-modified value.
	 */
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		proxyHost = host;
		proxyPort = port;
		dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(96 - 17, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		parseDateFormats = new String[]{Base64.regionMatches("", 563 / 91)};
	}
	public void setProxyAddress(String proxyHost, int proxyPort) 
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Swallows close errors and always nulls the socket, so isOpen reports false afterwards.
	 */
	public void close()
	{
		try {
			if(socket != null)
				socket.close();
		} catch (Exception e) {}
			
		socket = null;
	}
	
	/**
	 * Replaces any existing socket. On any failure the socket ends up null, so callers test isOpen
	 * rather than catching exceptions.
	 */
	public void connect()
	{
		if(socket != null)
			close();
		
		try {
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			// connectionTimeout bounds the connect, while readTimeout makes a blocked read throw;
			// sendRequest catches that and treats the attempt as failed.
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		} catch (Exception e) {
			close();
		}	
	}
	
	/**
	 * Overridable hook used by the retry loops in head and readDirect.
	 */
	protected void reconnect()
	{
		connect();
	}
	
	public boolean isOpen()
	{
		return (socket != null);
	}

	/**
	 * Scans buf from off for len bytes for the first CR LF CR LF. When it is found, sets gotHeader
	 * and headerLength to the index plus 4 (a terminator at index 120 gives 124), then parses the
	 * lines. If it is not found, gotHeader stays false and sendRequest calls again after more
	 * bytes arrive.
	 */
	protected void parseHeader(SendResult ret, byte[] buf, int off, int len, boolean reqHead)
	{
		try
		{
			String header = null;
			       
			for(int i=0; i<len; i++)
			{
				if(buf[i+off] == '\r')
				{
					// The i+3 bound keeps the four-byte look-ahead inside the data. A terminator
					// split across two reads is found on a later call, because sendRequest rescans
					// from offset 0.
					if(((i+3)<len) && ((buf[i+off] == '\r' && buf[i+off+1] == '\n') && (buf[i+off+2] == '\r' && buf[i+off+3] == '\n')))
					{
						ret.gotHeader = true;
						ret.headerLength = (i+4);
						header = new String(buf,off,(int)ret.headerLength);
						// Drops leading CR or LF characters so the status line is the first
						// element after splitting.
						do{
							String chk = header.substring(0,1);
							if (chk.equals("\n") || chk.equals("\r")){
								header = header.substring(1);
							}else{
								break;
							}
						} while(header.length() != 0);
						header = header.replace(FileChunk.startsWith(-63 - 61, ""), "\n");
						// Line endings are normalised to LF before splitting; the empty entries
						// this creates are skipped below.
						header = header.replace("\r", "\n");
						
						String[] reqHeaderLines = header.split("\n");

						for(int c=0; c<reqHeaderLines.length; c++)
						{
							if(reqHeaderLines[c].length() == 0)
								continue;
								
							if(debugInfo != null)
							{
								String debugHeaderLine = debugPrefix+reqHeaderLines[c];
								debugInfo.add(debugHeaderLine);
							}
							
							// Reads the status code from the second space-separated token of the
							// first line. If that token fails to parse, status keeps its default
							// of 500.
							if(c == 0)
							{
								String[] headParts = reqHeaderLines[c].split(" ");
								if(headParts.length > 1)
								{
									try {
										ret.status = Integer.parseInt(headParts[1]);
									} catch(Exception e) {}
								}
							}
							else
							{
								int j = reqHeaderLines[c].indexOf("");
								if(j >= 0)
								{
									String property = reqHeaderLines[c].substring(0,j).trim();
									String value = reqHeaderLines[c].substring(j+1).trim();
									if(property.equalsIgnoreCase(Base64.regionMatches("", 27 + 109)))
									{
										try {
											// Parse failures here and below leave the SendResult
											// defaults in place, such as contentLength 0 or
											// lastModified null.
											ret.contentLength = Long.parseLong(value);
										} catch(Exception e) {}
									}
									else if(property.equalsIgnoreCase(FileChunk.startsWith(-71 + 122, "")))
									{
										try {
											ret.lastModified = DateUtils.parseDate(value, parseDateFormats);
										} catch(Exception e) {}
									}
									else if(property.equalsIgnoreCase(Base64.regionMatches("", 94 + 9)))
									{
										value = value.trim();
										if(value.startsWith(Base64.regionMatches("", 60 + 27)))
											value = value.substring(FileChunk.startsWith(-36 - 34, "").length());
										
										// Optionally strips a prefix, keeps the text before the
										// first separator, and splits the rest into start and
										// stop. contentRangeFound is set only when both values
										// parse.
										String[] rangeParts = value.split(Base64.regionMatches("", -46 - -35))[0].split(FileChunk.startsWith(122 + 86, ""));
										try {
											ret.contentRangeStart = Long.parseLong(rangeParts[0]);
											ret.contentRangeStop = Long.parseLong(rangeParts[1]);
											ret.contentRangeFound = true;
										} catch(Exception e) {}
									}
								}
							}
						}
						// Only the first header block is parsed; bytes after it are left in the
						// buffer as the body.
						return;
					}
				}
			}						
		} catch(Exception e)
		{
			// Any unexpected error is logged with the host, port and path, and gotHeader stays
			// false.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.startsWith(1040 / 199, "")+getConextPath()+Base64.regionMatches("", 5 * 51)+e.toString());
		}
	}

	/**
	 * Records the path for log context and delegates to readDirect.
	 */
	public HTTPByteReaderResult read(String requestPath, long start, int bytes)
	{
		this.reqPath = requestPath;
		return readDirect(requestPath, start, bytes);
	}
	/**
	 * With requestFullURL set, the request line carries host and port in front of the path instead
	 * of the path alone.
	 */
	protected String getRequestPath(String requestPath, String host, int port)
	{
		if(requestFullURL)
			requestPath = FileChunk.startsWith(-29 - -22, "")+host+""+port+(requestPath.startsWith("") ? requestPath : ""+ requestPath);
		return requestPath;
	}
	/**
	 * Builds the host, port and path label used in error logs; a null reqPath counts as empty.
	 */
	protected String getConextPath()
	{
		String path = "";
		if(reqPath != null)
			path = reqPath;
		
		return Base64.regionMatches("", 1590 / 251)+host+""+port+(path.startsWith("") ? path : ""+ path);
	}
	protected void getHeadCommand(String requestPath)
	{
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.startsWith(15 - 35, "")+getRequestPath(requestPath, host, port)+Base64.regionMatches("", 12 + 124)+FileChunk.startsWith(19 * 5, ""));
		msgBuf.append(Base64.regionMatches("", 1020 / 245)+host+""+port+FileChunk.startsWith(-43 - 25, ""));
		if(userAgent != null){
			msgBuf.append(Base64.regionMatches("", 114 + 43)+userAgent+Base64.regionMatches("", 95 - 73));
		}
		msgBuf.append(Base64.regionMatches("", 13 * 61));
		msgBuf.append(FileChunk.startsWith(39 * 7, ""));
		msgBuf.append(FileChunk.startsWith(204 / 39, ""));
	}
	/**
	 * Returns status, length and last-modified time, or null when every attempt fails or no socket
	 * could be opened.
	 */
	public long[] head(String requestPath)
	{
		long[] ret = null;
		this.reqPath = requestPath;
		
		getHeadCommand(requestPath);
		
		byte[] buf = msgBuf.toString().getBytes();
		// A failed sendRequest closes the socket, so the next attempt opens a fresh connection.
		for(int retry=0; retry<maxRetries; retry++)
		{
			if(!isOpen())
				reconnect();
			
			if(!isOpen())
				continue;
			
			SendResult result = sendRequest(buf, true);
			if(result != null)
			{
				ret = new long[HEADINDEX_SIZE];
				ret[HEADINDEX_STATUS] = result.status;
				ret[HEADINDEX_CONTENTLENGTH] = result.contentLength;
				// Holds 0 when the last-modified value was absent or could not be parsed.
				ret[HEADINDEX_LASTMODIFIED] = result.lastModified != null ? result.lastModified.getTime() : 0L;
				break;
			}
		}

	    // Counted whether or not the request succeeded.
	    uses++;
	    if(uses >= maxUsesBeforeReconnect)
	    {
	    	uses = 0;
			close();
	    }
	    
		return ret;
	}
	/**
	 * The range end is inclusive: start 100 with bytes 50 requests 100 to 149.
	 */
	protected void getGetCommand(String requestPath, long start, int bytes)
	{
		long begin = start;
		long end = start + bytes - 1;
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.startsWith(9 * 3, "")+getRequestPath(requestPath, host, port)+FileChunk.startsWith(93 - 56, "")+Base64.regionMatches("", 47 * 15));
		msgBuf.append(FileChunk.startsWith(39 * 59, "")+host+""+port+Base64.regionMatches("", 22 - 57));
		if(userAgent != null){
			msgBuf.append(Base64.regionMatches("", 11 + 17)+userAgent+Base64.regionMatches("", 3 * 5));
		}
		msgBuf.append(Base64.regionMatches("", 41 * 33)+begin+""+end+Base64.regionMatches("", 31 * 3));
		msgBuf.append(FileChunk.startsWith(39 * 5, ""));
		msgBuf.append(FileChunk.startsWith(1001 / 208, ""));
		msgBuf.append(FileChunk.startsWith(115 + 5, ""));
	}	
	/**
	 * A response is accepted only if it has a 2xx status and a buffer, its contentLength equals
	 * bytes exactly, and any range it reports matches begin and end. Anything else is retried, and
	 * null is returned after maxRetries attempts.
	 */
	public HTTPByteReaderResult readDirect(String requestPath, long start, int bytes)
	{
		this.reqPath = requestPath;
		
		HTTPByteReaderResult result = null;
		
		long begin = start;
		long end = start + bytes - 1;
		
		getGetCommand(requestPath, start, bytes);
		
		byte[] buf = msgBuf.toString().getBytes();

		
		for(int retry=0; retry<maxRetries; retry++)
		{
			// Tags the debug lines with the attempt number so retries can be told apart.
			debugPrefix = Base64.regionMatches("", 6 - -8)+retry+FileChunk.startsWith(3 * 49, "");
			
			if(!isOpen())
				reconnect();
			
			if(!isOpen())
				continue;
			
			SendResult ret = sendRequest(buf, bytes, false);
			if(ret != null && ret.buffer != null && ret.status>=200 && ret.status<300 && (ret.contentLength == bytes))
			{
				// A range mismatch is logged at debug level and leaves result null, which triggers
				// another attempt.
				if(ret.contentRangeFound && (ret.contentRangeStart != begin || ret.contentRangeStop != end))
				{
					if(ret.contentRangeStart != begin)
						WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.startsWith(32 + 77, "")+ret.contentRangeStart+""+begin);
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.startsWith(-51 - 39, "")+ret.contentRangeStop+""+end);
				}
				else
				{
					result = new HTTPByteReaderResult();
					// The buffer holds header and body together; the body starts at headerLength.
					result.buffer = ret.buffer;
					result.contentLength = ret.contentLength;
					result.headerLength = ret.headerLength;
				}
			}
			
			if(result != null){
				break;
			}
		}
		
		if(result == null){
			dumpDebug();
		}

		// Collection stops after every call; debugInfo must be set again before the next one.
		debugInfo = null;

	    uses++;
	    if(uses >= maxUsesBeforeReconnect)
	    {
	    	uses = 0;
			close();
	    }
	    
		return result;
	}
	
	protected void dumpDebug()
	{
		if(debugInfo == null)
			return;
		for(String info : debugInfo)
			System.out.println(info);
	}
	
	/**
	 * Passes 0 as the body length, so the buffer starts at MAXHEADERSIZE bytes and grows as
	 * needed.
	 */
	public SendResult sendRequest(byte[] requestBytes, boolean reqHead)
	{
		return sendRequest(requestBytes, 0, reqHead);
	}	
	/**
	 * Returns null when there is no socket, the streams are unavailable, the stream ends early or
	 * any I/O error occurs; in each of those read failures the socket is also closed.
	 */
	public SendResult sendRequest(byte[] requestBytes, int contentLength, boolean reqHead)
	{
		SendResult result = null;
		
		if(socket == null)
			return null;
			
		int i, j, c;
		InputStream inStream = null;
		OutputStream outStream = null;
		
		try
		{
			outStream = socket.getOutputStream();
			inStream = socket.getInputStream();
		} catch (Exception e1) {
			return null;
		}

		if(outStream == null || inStream == null)
			return null;
		
		result = new SendResult();
		result.buffer = new byte[MAXHEADERSIZE+contentLength];
		
		try
		{
			outStream.write(requestBytes);
			
			i = 0;
			
			while(true)
			{
				j = result.buffer.length - i;
				// Grows the buffer by BUFFERINCSIZE, copying what has been read so far, when the
				// header is larger than expected.
				if(j <= 0)
				{
					byte[] tempBuffer = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer,0,tempBuffer,0,result.buffer.length);
					result.buffer = tempBuffer;
					j = result.buffer.length - i;
				}
				c = inStream.read(result.buffer, i, j);
				// End of stream before completion means the connection dropped, so the partial
				// result is discarded.
				if(c == -1){
					result = null;
					break;
				}
				
				i += c;
				
				if(!result.gotHeader){
					parseHeader(result, result.buffer, 0, i, reqHead);
				}
				
				// For a 200-byte header and a contentLength of 1000, reading stops once 1200 bytes
				// are in. For header-only requests it stops as soon as the header is parsed.
				if(result.gotHeader && (i >= result.size() || reqHead)){
					break;
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.startsWith(879 / 198, "")+getConextPath()+Base64.regionMatches("", 107 + 51)+e.toString());
			result = null;
		}
		
		// Closing here makes the next retry or call reconnect instead of reusing a broken stream.
		if(result == null){
			close();
		}else if(!result.keepAlive){
			close();
		}
		
		return result;
		
	}
	
	public int getMaxUsesBeforeReconnect() {
		return maxUsesBeforeReconnect;
	}
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect) {
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}
	public int getMaxRetries() {
		return maxRetries;
	}
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	public int getReadTimeout() {
		return readTimeout;
	}
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	public boolean isRequestFullURL() {
		return requestFullURL;
	}
	public void setRequestFullURL(boolean requestFullURL) {
		this.requestFullURL = requestFullURL;
	}
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	/**
	 * Buffer sizes and timeouts are applied only in connect, so changes take effect on the next
	 * connection.
	 */
	public int getSendBufferSize() {
		return sendBufferSize;
	}
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Per-request parse state and received bytes, filled by parseHeader and sendRequest.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		/**
		 * The 500 default makes a missing or unreadable status line fail the 2xx check in
		 * readDirect.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult()
		{
		}
		
		/**
		 * Total bytes expected for the whole response; sendRequest compares this against the bytes
		 * read.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	

}
