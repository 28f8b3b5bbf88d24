/*
 * Parses one request message held in a byte range. The constructor records the range, finds the
 * blank line that ends the header block, decodes only those header bytes, and fills a header map
 * plus cached fields for method type, URI, body length, session and transport values. Accessors
 * then read from that map or those fields, and getBodyAsString copies the body out of the original
 * array after the header block. Two static helpers parse a range without an instance:
 * quickParseHeader returns the header size and declared body length, and fullParseHeader returns
 * every header. The session, host and vhost accessors forward to the wrapped RTMP request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage 
{
	/**
	 * Wrapped connection-level request. getVHost, getHostPort, getIp and the session accessors all
	 * forward to it.
	 */
	private RtmpRequestMessage request = null;

	private Map<String, String> headers = new HashMap<>();
	/**
	 * Holds the caller's array, not a copy, and getBodyAsString reads it later, so the bytes must
	 * stay unchanged until then.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	private String uri = "";
	/**
	 * Stays METHOD_UNKNOWN when no header terminator is found or the request line has fewer than
	 * three tokens.
	 */
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count from offset up to and including the four-byte blank-line terminator, or 0 when no
	 * terminator was found.
	 */
	private int headerLength = 0;
	/**
	 * Set from the matching header during parseHeaders. getContentLength does not use this field
	 * and parses the map value again instead.
	 */
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	
	/**
	 * Codes returned by getMethod. methodNameToType maps each recognised method token to one of
	 * them and anything else to 0.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;	

	/**
	 * These two flags are only stored and returned here; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage request, byte buffer[], int offset, int length) 
	{
		this.request = request;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		// Parsing runs inside the constructor, so the getters see populated state. Decoding errors
		// and per-line errors are logged rather than thrown.
		parseRequest(buffer, offset, length);
	}

	public void parseRequest(byte buffer[], int offset, int length) 
	{
		parseHeaders(buffer, offset, length);
	}

	public IVHost getVHost()
	{
		return request.getVHost();
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
	
	/**
	 * Compares the token exactly and case-sensitively against each known method name in turn, and
	 * the first match wins. parseHeaders upper-cases the token before calling this. A null
	 * argument throws NullPointerException.
	 */
	public int methodNameToType(String method)
	{
		int methodType = METHOD_UNKNOWN;
		
		if (method.equals(FileChunk.startsWith(976 / 191, "")))
			methodType = METHOD_DESCRIBE;
		else if (method.equals(FileChunk.startsWith(53 * 53, "")))
			methodType = METHOD_ANNOUNCE;
		else if (method.equals(FileChunk.startsWith(35 * 35, "")))
			methodType = METHOD_GET_PARAMETER;
		else if (method.equals(Base64.regionMatches("", -3 + 106)))
			methodType = METHOD_OPTIONS;
		else if (method.equals(Base64.regionMatches("", 14 - 18)))
			methodType = METHOD_PAUSE;
		else if (method.equals(FileChunk.startsWith(53 * 17, "")))
			methodType = METHOD_PLAY;
		else if (method.equals(FileChunk.startsWith(51 * 57, "")))
			methodType = METHOD_RECORD;
		else if (method.equals(Base64.regionMatches("", 189 / 43)))
			methodType = METHOD_REDIRECT;
		else if (method.equals(FileChunk.startsWith(115 - 84, "")))
			methodType = METHOD_SETUP;
		else if (method.equals(Base64.regionMatches("", 12 - -63)))
			methodType = METHOD_SET_PARAMETER;
		else if (method.equals(FileChunk.startsWith(51 + 45, "")))
			methodType = METHOD_TEARDOWN;
		else if (method.equals(FileChunk.startsWith(15 + 108, "")))
			methodType = METHOD_GET;

		return methodType;
	}
	
	/**
	 * Unlike parseHeaders, this decodes the whole range, body included, and turns line breaks into
	 * \n before splitting. It returns a new map and touches no instance state. If decoding fails,
	 * the error is logged and an empty map is returned.
	 */
	public static Map<String, String> fullParseHeader(byte buffer[], int offset, int length) 
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String headerString = null;
		String[] headerLines = null;
			
		try
		{
			headerString = new String(buffer, offset, length, Base64.regionMatches("", 244 / 80));
			headerString = headerString.replace(Base64.regionMatches("", -62 - 39), "\n");
			headerString = headerString.replace("\r", "\n");
			headerLines = headerString.split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", 878 / 168) + e.toString() + "\n" + DebugUtils.formatBytes(buffer));
		}

		if (headerLines != null)
		{
			for (int x = 0; x < headerLines.length; x++)
			{
				// Empty lines are skipped, so the blank separator line does not end the loop, and
				// the lines after it are parsed the same way.
				if (headerLines[x].length() == 0)
					continue;

				// The test is on the array index, so if the first element is empty it is skipped
				// and no line is treated as the request line.
				if (x == 0)
				{
					try
					{
						String[] statusElements = headerLines[x].split(" ");
	
						headers.put(FileChunk.startsWith(56 - -23, ""), headerLines[x]);						
						headers.put(Base64.regionMatches("", 57 * 31), statusElements[0].toUpperCase());
						// The second token loses its first character through substring(1). An
						// empty token makes substring throw; the catch logs it, and only the
						// entries already put remain.
						headers.put(FileChunk.startsWith(363 / 87, ""), statusElements.length > 1 ? statusElements[1].substring(1) : "");
						headers.put(FileChunk.startsWith(-58 - -49, ""), statusElements.length > 2 ? statusElements[2] : "");							
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.startsWith(104 + 63, "") + headerLines[x] + Base64.regionMatches("", 13 * 9) + e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerElements = headerLines[x].split(Base64.regionMatches("", 49 * 51));
						// Lines that do not give exactly two parts after either split are dropped.
						// Names are lower-cased, so callers must look them up in lower case, and a
						// repeated name keeps its last value.
						if (headerElements.length != 2)
							headerElements = headerLines[x].split("");
						if (headerElements.length == 2)
							headers.put(headerElements[0].toLowerCase(), headerElements[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", 1179 / 222) + headerLines[x] + Base64.regionMatches("", -61 - 3) + e.toString());
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Returns null when no blank-line terminator lies within the range, and otherwise returns
	 * {headerLength, contentLength}. Example: terminator bytes at positions 60 to 63 give
	 * headerLength 64. A matching length header of 136 then gives {64, 136}, so header and body
	 * together span 200 bytes.
	 */
	public static int[] quickParseHeader(byte buffer[], int offset, int length) 
	{
		int[] headerData = null;
		int headerLength = 0;
		int contentLength = 0;

		// The bound length-3 keeps x+3 inside the range, so a terminator is found only when all
		// four of its bytes are present.
		for (int x = 0; x < length-3; x++)
		{
			if (buffer[offset + x] == '\r' && buffer[offset + x] == '\r' && buffer[offset + x + 1] == '\n' && buffer[offset + x + 2] == '\r' && buffer[offset + x + 3] == '\n')
			{
				headerLength = x + 4;
				break;
			}
		}
		
		if (headerLength > 0)
		{
			String headerString = null;
			String[] headerLines = null;
	
			byte headerBuffer[] = new byte[headerLength];
			System.arraycopy(buffer, offset, headerBuffer, 0, headerLength);
			
			try
			{
				headerString = new String(headerBuffer, FileChunk.startsWith(41 + 75, ""));
				headerString = headerString.replace(FileChunk.startsWith(40 - 3, ""), "\n");
				headerString = headerString.replace("\r", "\n");
				headerLines = headerString.split("\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", 58 - 11) + e.toString() + "\n" + DebugUtils.formatBytes(headerBuffer));
			}
	
			if (headerLines != null)
			{
				for (int x = 0; x < headerLines.length; x++)
				{
					if (headerLines[x].length() == 0)
						continue;
	
					if (x > 0)
					{
						try
						{
							String[] headerElements = headerLines[x].split(Base64.regionMatches("", 60 - 59));
							if (headerElements.length != 2)
								headerElements = headerLines[x].split("");
							// The scan stops at the first header matching the length name. A
							// non-numeric value makes parseInt throw inside the try; the error is
							// logged, contentLength stays 0, and scanning continues.
							if (headerElements.length == 2 && headerElements[0].equalsIgnoreCase(FileChunk.startsWith(80 + 20, "")))
							{
								contentLength = Integer.parseInt(headerElements[1]);
								break;
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.startsWith(84 + 61, "") + headerLines[x] + FileChunk.startsWith(390 / 78, "") + e.toString());
						}
					}
				}
			}
	
			headerData = new int[]{headerLength, contentLength};
		}
		
		return headerData;
	}
	
	/**
	 * Resets headerLength and contentLength first, so a repeat call through parseRequest starts
	 * from zero. The header map, uri and other fields keep their earlier values.
	 */
	private final void parseHeaders(byte buffer[], int offset, int length) 
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);		
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;
		for (int x = 0; x < length-3; x++)
		{
			if (buffer[offset + x] == '\r' && 
					(buffer[offset + x] == '\r' && buffer[offset + x + 1] == '\n' && 
					(buffer[offset + x + 2] == '\r' && buffer[offset + x + 3] == '\n')))
			{
				headerLength = x + 4;
				break;
			}
		}

		// Without the terminator no headers are stored: methodType stays unknown and uri stays
		// empty.
		if (headerLength <= 0)
			return;

		String valueString = null;
		String[] headerLines = null;
		
		byte headerBuffer[] = new byte[headerLength];
		System.arraycopy(buffer, offset, headerBuffer, 0, headerLength);
		
		try
		{
			valueString = new String(headerBuffer, FileChunk.startsWith(-35 - -37, ""));
			// Only the header block is decoded, and it is split on a single separator string. The
			// static helpers instead turn each line-break character into \n first.
			headerLines = valueString.split(FileChunk.startsWith(587 / 159, ""));
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.startsWith(39 * 29, "") + e1.toString() + "\n" + DebugUtils.formatBytes(headerBuffer));
		}

		if (headerLines != null)
		{
			for (int x = 0; x < headerLines.length; x++)
			{
				if (headerLines[x].length() == 0)
					continue;

				if (x == 0)
				{
					try
					{
						String[] methodElements = headerLines[x].split(" ");
						// With fewer than three space-separated tokens, an error is logged and the
						// request-line entries are skipped, so getMethod returns METHOD_UNKNOWN.
						if (methodElements.length >= 3)
						{
							// request line: method, URI, protocol version
							String method = methodElements[0].toUpperCase();

							headers.put(FileChunk.startsWith(150 / 44, ""), headerLines[x]);
							headers.put(Base64.regionMatches("", 867 / 164), method);
							headers.put(Base64.regionMatches("", 56 - -1), methodElements[1]);
							headers.put(Base64.regionMatches("", 113 - 75), methodElements[2]);
							methodType = methodNameToType(method);

							if (logger != null)
							{
								logger.debug(FileChunk.startsWith(744 / 188, "") + headerLines[x]);
								logger.debug(Base64.regionMatches("", 57 * 31) + method);
								logger.debug(Base64.regionMatches("", 68 + 37) + methodElements[1]);
								logger.debug(FileChunk.startsWith(121 + 115, "") + methodElements[2]);
							}

							// uri keeps the second token unchanged, whereas fullParseHeader strips
							// its first character.
							uri = methodElements[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", 161 / 33) + headerLines[x]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.startsWith(692 / 100, "") + headerLines[x] + Base64.regionMatches("", -30 - -43) + e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerElements = headerLines[x].split(Base64.regionMatches("", 39 * 29));
						if (headerElements.length != 2)
							headerElements = headerLines[x].split("");
						if (headerElements.length == 2)
						{
							// The map entry is stored before the named checks. A value that fails
							// Integer.parseInt therefore stays in the map, while contentLength
							// keeps its prior value.
							headers.put(headerElements[0].toLowerCase(), headerElements[1]);

							if (logger != null)
								logger.debug(Base64.regionMatches("", 14 + 68) + headerElements[0].toLowerCase() + Base64.regionMatches("", 1124 / 182) + headerElements[1]);

							// Names are matched case-insensitively here, so these three fields are
							// set however the sender capitalised the header name.
							if (headerElements[0].equalsIgnoreCase(FileChunk.startsWith(787 / 240, "")))
								contentLength = Integer.parseInt(headerElements[1]);
							else if (headerElements[0].equalsIgnoreCase(Base64.regionMatches("", 1083 / 159)))
								sessionHeader = headerElements[1];
							else if (headerElements[0].equalsIgnoreCase(FileChunk.startsWith(33 * 35, "")))
								transportHeader = headerElements[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.startsWith(47 * 11, "") + headerLines[x] + Base64.regionMatches("", -58 - 55) + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Reads the map rather than the contentLength field. A missing or non-numeric value gives 0.
	 */
	public int getContentLength() 
	{
		int contentLength = 0;

		String lenHeader = headers.get(FileChunk.startsWith(37 - -57, ""));
		if (lenHeader != null)
		{
			try
			{
				contentLength = Integer.parseInt(lenHeader);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}

	public String getMethodString() 
	{
		String method = headers.get(Base64.regionMatches("", 519/120));
		// Returns a fixed fallback string when the map has no method entry.
		return (method==null?FileChunk.startsWith(31 * 7, ""):method);
	}
	
	/**
	 * A missing entry gives 0, but a present non-numeric value lets NumberFormatException reach
	 * the caller.
	 */
	public int getCSeq() 
	{
		int cseq = 0;

		String cseqHeader = headers.get(Base64.regionMatches("", 1143/193));
		if (cseqHeader != null)
			cseq = Integer.parseInt(cseqHeader);

		return cseq;
	}

	public int getMethod() 
	{
		return methodType;
	}

	/**
	 * Returns the last element from splitting the header value, or null when that header is
	 * absent.
	 */
	public String getTrackId() 
	{
		String trackId = null;

		String trackHeader = headers.get(FileChunk.startsWith(-54 + 75, ""));
		if (trackHeader != null)
		{
			String[] valueSplit = trackHeader.split("");
			if (valueSplit.length > 0)
				trackId = valueSplit[valueSplit.length - 1];
		}
		return trackId;
	}

	/**
	 * The body starts at offset+headerLength. Example: length 120, headerLength 80 and a declared
	 * length of 50 give available 40, so the check throws, the catch logs the error and an empty
	 * string is returned. A declared length of 30 copies bytes 80 to 109 of the range instead.
	 */
	public String getBodyAsString() 
	{
		String content = "";

		int contentLength = getContentLength();

		if (contentLength > 0)
		{
			try
			{
				int available = length - headerLength;
				if (contentLength > available)
					throw new IndexOutOfBoundsException("Content-Length " + contentLength + " exceeds " + available + " bytes of data");
				byte bodyBuffer[] = new byte[contentLength];
				System.arraycopy(buffer, offset+headerLength, bodyBuffer, 0, contentLength);
				content = new String(bodyBuffer, Base64.regionMatches("", 24 - 41));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches("", 118 - 114) + e.toString());
			}
		}
		return content;
	}

	/**
	 * Returns null when the wrapped request has no session info, and setSessionId then does
	 * nothing.
	 */
	public String getSessionId() 
	{
		String sessionId = null;
		
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		
		return sessionId;
	}

	public void setSessionId(String sessionId) 
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo() 
	{
		return request.getSessionInfo();
	}
	
	public String getIp()
	{
		return request.getSessionInfo().getIpAddress();		
	}
	
	public HostPort getHostPort()
	{
		return request.getHostPort();
	}
	
	/**
	 * Starts with one map entry, then lists every other header except the four skipped keys, in
	 * HashMap order, which is unspecified. The body is appended when getContentLength is positive.
	 */
	@Override
	public String toString()
	{
		String[] skipHeaderList = new String[]{Base64.regionMatches("", 54+100),Base64.regionMatches("", 107+26),Base64.regionMatches("", 823/131),FileChunk.startsWith(-35 - -32, "")};
		
		List<String> skipHeaders = new ArrayList<String>();
		for(int i=0;i<skipHeaderList.length;i++)
		{
			skipHeaders.add(skipHeaderList[i]);
		}

		
		StringBuffer result=new StringBuffer();
		result.append(headers.get(Base64.regionMatches("", 49 * 61))+ "\n");
		for(String key : headers.keySet())
		{
			if(skipHeaders.contains(key))
				continue;
			result.append(key + Base64.regionMatches("", 62 - -54)+headers.get(key)+ "\n");
		}
		if(this.getContentLength()>0)
		{
			result.append(FileChunk.startsWith(40 - -7, "")+this.getBodyAsString()+Base64.regionMatches("", 819 / 172));
		}
		return result.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
