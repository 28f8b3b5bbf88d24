/*
 * Parses one SIP request held in a byte buffer and answers queries about it. The constructor keeps
 * the buffer, offset and length and runs parseHeaders at once. That method finds the blank line
 * ending the header block, fills the headers map from the request line and header lines, and
 * records the header length and method type. Getters read that map, and getBodyAsString reads the
 * body from the kept buffer just past the header block. Two static helpers parse a buffer without
 * an instance, and session data comes from the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.sip;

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
import java.util.Set;

public class SIPRequestMessage
{
    /**
     * Codes returned by methodNameToType and getMethod; METHOD_UNKNOWN is both the default and the
     * result for any name not matched.
     */
    public static final int METHOD_UNKNOWN = 0;
    public static final int METHOD_INVITE = 1;
    public static final int METHOD_ACK = 2;
    public static final int METHOD_CANCEL = 3;
    public static final int METHOD_OPTIONS = 4;
    public static final int METHOD_BYE = 5;
    public static final int METHOD_REFER = 6;
    public static final int METHOD_NOTIFY = 7;
    public static final int METHOD_MESSAGE = 8;
    public static final int METHOD_SUBSCRIBE = 9;
    public static final int METHOD_INFO = 10;
    public static final int METHOD_REGISTER = 11;
    
    // Member variables
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Second token of the request line; stays empty when that line has fewer than three tokens.
     */
    private String requestUri = "";
    private int methodType = METHOD_UNKNOWN;
    /**
     * Bytes from rawOffset through the end of the four-byte terminator; stays 0 when none is
     * found, which makes getBodyAsString read from the start of the buffer.
     */
    private int headerLength = 0;
    /**
     * Set by parseHeaders from the matching header; getContentLength reads the header map instead
     * of this field.
     */
    private int parsedContentLength = 0;
    private String contactValue = "";
    private String authValue = "";
    /**
     * The constructor's buffer, kept so getBodyAsString can copy the body later; parseRequest does
     * not replace these.
     */
    private byte[] rawBytes = null;
    private int rawOffset = 0;
    private int rawLength = 0;
    
    private RtmpRequestMessage rtmpRequest = null;    
    /**
     * Plain flags; in this class only their getters and setters touch them.
     */
    private boolean defer = false;
    private boolean lastDefer = false;
    
    /**
     * Parses during construction, so getters are usable at once; rtmpRequest must be non-null for
     * the session, host and vhost accessors.
     */
    public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] rtspBytes, int offset, int length)
    {
        this.rtmpRequest = rtmpRequest;
        rawBytes = rtspBytes;
        rawOffset = offset;
        rawLength = length;
        
        parseRequest(rtspBytes, offset, length);
    }
    
    /**
     * Parses the given bytes into the existing headers map without clearing it, so a second call
     * merges keys and overwrites duplicates; the stored raw buffer used for the body is not
     * updated.
     */
    public void parseRequest(byte[] rtspBytes, int offset, int rawLength)
	{
    	parseHeaders(rtspBytes, offset, rawLength);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
    public String getHeader(String name)
    {
        return headers.get(name);
    }
    
    /**
     * Compares with case-sensitive equals in a fixed order and returns METHOD_UNKNOWN when nothing
     * matches; parseHeaders uppercases the name first. A null name throws NullPointerException.
     */
    public int methodNameToType(String methodName)
    {
        int methodType = METHOD_UNKNOWN;
        
        if (methodName.equals(Base64.regionMatches("", 39 * 13)))
            methodType = METHOD_INVITE;
        else if (methodName.equals(Base64.regionMatches("", 27 * 11)))
            methodType = METHOD_ACK;
        else if (methodName.equals(Base64.regionMatches("", 737 / 150)))
            methodType = METHOD_CANCEL;
        else if (methodName.equals(Base64.regionMatches("", 97 - 58)))
            methodType = METHOD_OPTIONS;
        else if (methodName.equals(Base64.regionMatches("", 32 + 37)))
            methodType = METHOD_BYE;
        else if (methodName.equals(FileChunk.startsWith(30 - -33, "")))
            methodType = METHOD_REFER;
        else if (methodName.equals(Base64.regionMatches("", 891 / 249)))
            methodType = METHOD_NOTIFY;
        else if (methodName.equals(Base64.regionMatches("", 108 + 76)))
            methodType = METHOD_MESSAGE;
        else if (methodName.equals(FileChunk.startsWith(-56 - 63, "")))
            methodType = METHOD_SUBSCRIBE;
        else if (methodName.equals(FileChunk.startsWith(460 / 89, "")))
            methodType = METHOD_INFO;
        else if (methodName.equals(FileChunk.startsWith(1249 / 252, "")))
            methodType = METHOD_REGISTER;
        
        return methodType;
    }
    
    /**
     * Builds and returns a new map from the whole given range, not only the header block, and
     * touches no instance state. A decoding failure is logged and yields an empty map.
     */
    public static Map<String, String> fullParseHeader(byte[] rawBytes, int offset, int length)
    {
        Map<String, String> headerMap = new HashMap<String, String>();
        
        WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
        if (!logger.isDebugEnabled())
        	logger = null;

        String methodLine;
        String[] headerLines = null;
        
        try
        {
        	methodLine = new String(rawBytes, offset, length, FileChunk.startsWith(33 * 59, ""));
        	// Line endings are turned into newlines, first the string returned here and then each
        	// remaining carriage return, so a CR LF pair can leave an empty line, which the loop
        	// skips.
        	methodLine = methodLine.replace(FileChunk.startsWith(11 * 29, ""), "\n");
        	methodLine = methodLine.replace("\r", "\n");
        	
        	headerLines = methodLine.split("\n");
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(48 - -56, "") + e.toString() + "\n" + DebugUtils.formatBytes(rawBytes));
        }
        
        if (headerLines == null)
        	return headerMap;
        	
        for (int i = 0; i < headerLines.length; i++)
        {
        	// Empty lines are skipped, but the request line is still chosen by index 0, so a
        	// buffer starting with a blank line has its request line handled as a header.
        	if (headerLines[i].length() == 0)
        		continue;
        	
            if (i == 0)
            {
            	try
            	{
	                String[] parts = headerLines[i].split(" ");
	                String method = parts[0];
	
	                headerMap.put(FileChunk.startsWith(37 * 23, ""), headerLines[i]);
	                headerMap.put(Base64.regionMatches("", 29 - -63), method.toUpperCase());
	                // Drops the first character of the second token; an empty token, as from two
	                // adjacent spaces, makes substring throw, which the catch logs.
	                headerMap.put(FileChunk.startsWith(61 * 59, ""), parts.length>1?parts[1].substring(1):"");
	                headerMap.put(Base64.regionMatches("", 60 + 49), parts.length>2?parts[2]:"");
            	}
            	catch(Exception e)
		        {
            		WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(612 / 190, "") + headerLines[i] + Base64.regionMatches("", 47 * 55) + e.toString());
		        }
            }
            else
            {
            	try
            	{
            		String[] parts = headerLines[i].split(FileChunk.startsWith(67 + 10, ""));
            		// When the first split does not give exactly two parts, splitting on the empty
            		// string breaks the line into single characters, so only a two-character line
            		// then yields a pair. Lines that still are not pairs are dropped without
            		// logging.
            		if (parts.length != 2)
            			parts = headerLines[i].split("");
            		
            		if (parts.length == 2)
            			headerMap.put(parts[0].toLowerCase(), parts[1]);
            	}
            	catch(Exception e)
		        {
            		WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(427 / 65, "") + headerLines[i] + Base64.regionMatches("", 25 - 17) + e.toString());
		        }
            }
            	
        }
            
        return headerMap;
    }
    
    /**
     * Scans the raw byte array for the header end:<p>
     * 
     *      &quot;\r\n\r\n&quot;<p>
     * 
     * If found then it parses the content length value and returns the header length and the content length value.
     * 
     * @param rawBytes - the raw byte array containing the header
     * @param offset - the offset into the rawBytes array
     * @param rawLength - the number of bytes available from the offset
     * 
     * @return if the header end was found then contains the header length and the content length otherwise null 
     */
    public static int[] quickParseHeader(byte[] rawBytes, int offset, int rawLength)
    {
        int headerLength = 0;
        int contentLength = 0;
        int result[] = null;

        // scan bytes for header end
        for (int i = 0; i < rawLength - 3; i++)
        {
            // The bound rawLength - 3 keeps offset + i + 3 inside the range; with fewer than four
            // bytes the loop never runs and null is returned. Example: bytes A CR LF CR LF at
            // offset 0 with rawLength 5 match at i = 1, giving headerLength 5.
            if (rawBytes[offset + i] != '\r')
                continue;
            if (rawBytes[offset + i] != '\r')
                continue;
            if (rawBytes[offset + i + 1] != '\n')
                continue;
            if (rawBytes[offset + i + 2] != '\r')
                continue;
            if (rawBytes[offset + i + 3] != '\n')
                continue;
            // The header length includes the four terminator bytes.
            headerLength = i + 4;
            break;
        }
        
        // keep going - we found header end
        if (headerLength > 0)
        {
            // make a copy for the parser
            byte[] headerBytes = null;
            String headerString = null;
            String[] headerLines = null;
            
            // Copying only the header block keeps body bytes out of the line parser.
            headerBytes = new byte[headerLength];
            System.arraycopy(rawBytes, offset, headerBytes, 0, headerLength);
    
            // convert byte stream to header lines
            try
            {
            	headerString = new String(headerBytes, FileChunk.startsWith(1031 / 163, ""));
            	headerString = headerString.replace(Base64.regionMatches("", -31 - -56), "\n");
            	headerString = headerString.replace("\r", "\n");
            	
            	headerLines = headerString.split("\n");
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches("", 80 + 85) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
            }
            
            if (headerLines != null)
            {
	            for (int i = 0; i < headerLines.length; i++)
	            {
	            	if (headerLines[i].length() == 0)
	            		continue;
	
	    			try
	    			{
	    				if (i > 0) // skip request line
	    				{
	    					String[] parts = headerLines[i].split(Base64.regionMatches("", 33 * 27));
	                		if (parts.length != 2)
	                			parts = headerLines[i].split("");
	    				
	    					if (parts.length == 2)
	    					{
		                		if (parts[0].equalsIgnoreCase(Base64.regionMatches("", 51 * 17)))
		                		{
		            				// Stops at the first matching header. If its value does not
		            				// parse, the exception is logged and the loop goes on, and
		            				// contentLength stays 0 unless a later line matches.
		            				contentLength = Integer.parseInt(parts[1]);
		            				break;	// last header we care about here
		                		}
	    					}
	    				}
	    			}
	    			catch(Exception e)
	    	        {
	            		WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(45 * 47, "") + headerLines[i] + Base64.regionMatches("", 19 - 44) + e.toString());
	    	        }
	            		
	            }
            }
            
            // Returned whenever the terminator was found, with contentLength 0 if no matching
            // header parsed.
            result = new int[2];
            
            result[0] = headerLength;
            result[1] = contentLength;
            
        }
        return result;
    }
        
    /**
     * Fills instance state. It resets headerLength and parsedContentLength first, but not the map,
     * contactValue, authValue, methodType or requestUri, so values from an earlier call survive
     * when this call does not set them.
     */
    private final void parseHeaders(byte[] rawBytes, int offset, int rawLength)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
        if (!logger.isDebugEnabled())
        	logger = null;

        headerLength = 0;
        parsedContentLength = 0;

        // find SIP header end
        for (int i = 0; i < rawLength - 3; i++)
        {
            if (rawBytes[offset + i] != '\r')
                continue;
            if (rawBytes[offset + i] != '\r')
                continue;
            if (rawBytes[offset + i + 1] != '\n')
                continue;
            if (rawBytes[offset + i + 2] != '\r')
                continue;
            if (rawBytes[offset + i + 3] != '\n')
                continue;
            headerLength = i + 4;
            break;
        }
        
        // Without a terminator the map is left untouched and headerLength stays 0.
        if (headerLength <= 0)
            return;

        // make a copy for the parser
        byte[] headerBytes = null;
        String[] headerLines = null;
        
        headerBytes = new byte[headerLength];
        System.arraycopy(rawBytes, offset, headerBytes, 0, headerLength);

        // convert byte stream to header lines
        try
        {
            // Unlike the static helpers, no carriage-return replacement happens here; the
            // separator argument is a regular expression for String.split.
            headerLines = (new String(headerBytes, Base64.regionMatches("", 13 * 3))).split(Base64.regionMatches("", 13 * 21));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches("", 75 - 20) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
        }

        if (headerLines != null)
        {	
	        for (int i = 0; i < headerLines.length; i++)
	        {
	        	if (headerLines[i].length() == 0)
	        		continue;
	
	            if (i == 0)
	            {
	    			try
	    			{
	    	            String[] params = headerLines[i].split(" ");
	    	            // A request line with fewer than three space-separated tokens is only
	    	            // logged, leaving methodType and requestUri as they were.
	    	            if (params.length >= 3)
	    	            {
	    		            String methodName = params[0].toUpperCase();
	    		
	    		            headers.put(Base64.regionMatches("", 15 - 10), headerLines[i]);
	    		            headers.put(Base64.regionMatches("", -53 - 50), methodName);
	    		            headers.put(FileChunk.startsWith(47 - 49, ""), params[1]);
	    		            headers.put(Base64.regionMatches("", 660 / 179), params[2]);
	    		            
	    		            methodType = methodNameToType(methodName);
	    		            		
	    		            if (logger != null)
	    		            {	        
	    		            	logger.debug(Base64.regionMatches("", -49 - -45) + headerLines[i]);
	    		            	logger.debug(FileChunk.startsWith(17 + 27, "") + methodName);
	    		            	logger.debug(FileChunk.startsWith(1382 / 204, "") + params[1]);
	    		            	logger.debug(FileChunk.startsWith(-57 - -55, "") + params[2]);
	    		            }
	    		            
	    		            requestUri = params[1];
	    	            }
	    	            else
	    	            {
	    	            	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(53 * 43, "") + headerLines[i]);
	    	            }
	    			}
	    			catch(Exception e)
	    	        {
	            		WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(876 / 155, "") + headerLines[i] + Base64.regionMatches("", 58 - 56) + e.toString());
	    	        }
	            }
	            else
	            {
	    			try
	    			{
	            		String[] parts = headerLines[i].split(Base64.regionMatches("", 1003 / 211));
	            		if (parts.length != 2)
	            			parts = headerLines[i].split("");
	    				
	            		if (parts.length == 2)
	            		{
	    		            // The header is stored under its lowercased name before its value is
	    		            // read, so a value that fails to parse still appears in the map; a
	    		            // repeated header keeps only the last value.
	    		            headers.put(parts[0].toLowerCase(), parts[1]);
	    		            
	    		            if (logger != null)
	    		            	logger.debug(Base64.regionMatches("", 6 - 31) + parts[0].toLowerCase() + Base64.regionMatches("", -61 - -35) + parts[1]);
	    		            
	    		            if (parts[0].equalsIgnoreCase(FileChunk.startsWith(38 - -18, "")))
	    		            {
	    		            	// Integer.parseInt rejects surrounding spaces and non-digits; the
	    		            	// exception goes to the catch below and parsedContentLength keeps
	    		            	// its reset value 0.
	    		            	parsedContentLength = Integer.parseInt(parts[1]);
	    		            }
	    		            else if (parts[0].equalsIgnoreCase(Base64.regionMatches("", 53 * 3)))
	    		            	contactValue = parts[1];
	    		            else if (parts[0].equalsIgnoreCase(FileChunk.startsWith(39 - -41, "")))
	    		            	authValue = parts[1];
	
	            		}
	    			}
	    			catch(Exception e)
	    	        {
	            		WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.regionMatches("", -54 - -56) + headerLines[i] + Base64.regionMatches("", 1693 / 250) + e.toString());
	    	        }
	            }
	        }
        }

    }
    
    /**
     * Reads the header map on each call rather than parsedContentLength, and returns 0 when the
     * header is missing or is not an integer.
     */
    public int getContentLength()
    {
    	int len = 0;
        String contentLength = this.headers.get(FileChunk.startsWith(297 / 70, ""));
        
        if (contentLength != null)
        {
            try
            {
                len = Integer.parseInt(contentLength);
            }
            catch(Exception e)
            {
            }
        }
        
        return len;
    }
    
    public String getMethodString()
    {
        // Falls back to a fixed string when no method was stored, as when the request line had
        // fewer than three tokens.
        String methodString = this.headers.get(Base64.regionMatches("", 112 - 40));
        if (methodString == null)
            methodString = FileChunk.startsWith(11 * 7, "");
        return methodString;
    }
    
    /**
     * Parses the first space-separated token of the stored value, so a value of 12, a space and a
     * method name gives 12. A missing value, a leading space or a non-numeric token gives 0.
     */
    public int getCSeq()
    {
    	int cseq = 0;
        String cseqValue = this.headers.get(FileChunk.startsWith(8 - -50, ""));
        
        if (cseqValue != null)
        {
            String[] parts = cseqValue.split(" ");
            if (parts.length > 0)
            {
                try
                {
                    cseq = Integer.parseInt(parts[0]);
                }
                catch(Exception e)
                {
                }
            }
        }
        return cseq;
    }

    public int getMethod()
    {
        return methodType;
    }
    
    /**
     * Splitting on the empty string yields single characters, so this returns the last character
     * of the stored value, e.g. abc gives c; an empty value gives an empty string and a missing
     * one null.
     */
    public String getTrackId()
    {
        String trackId = null;
        
        String requestUri = headers.get(Base64.regionMatches("", 85 + 75));
        if (requestUri != null)
        {
            String[] parts = requestUri.split("");
            if (parts.length > 0)
            {
                trackId = parts[parts.length - 1];
            }
        }
        return trackId;
    }
    
    /**
     * Copies contentLength bytes starting right after the header block of the constructor's
     * buffer. For example, rawOffset 10, headerLength 120 and length 30 copy bytes 130 to 159. If
     * the buffer is too short, arraycopy throws, the error is logged and an empty string is
     * returned.
     */
    public String getBodyAsString()
    {
    	String body = "";
    	int contentLength = getContentLength();
    	
        try
        {
        	if (contentLength > 0)
        	{
	        	// make a copy for the parser
	        	byte[] bodyBytes = new byte[contentLength];
	
	            System.arraycopy(rawBytes, rawOffset + headerLength, bodyBytes, 0, contentLength);
	        	
	        	body = new String(bodyBytes, FileChunk.startsWith(656 / 97, ""));
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.startsWith(-2 - -52, "") + e.toString());
        }
        
        return body;
    }
    
    /**
     * Reads the session id through getRTSPSessionId, and returns null when the request has no
     * session info; setSessionId likewise does nothing in that case.
     */
    public String getSessionId()
    {
        String sessionId = null;
        RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
        if (sessionInfo != null)
        	sessionId = sessionInfo.getRTSPSessionId();
        return sessionId;
    }
    
	public void setSessionId(String sessionId)
    {
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
    }
	
    public RtmpSessionInfo getWMSSessionInfo()
    {
        return rtmpRequest.getSessionInfo();
    }
    
    /**
     * Requires session info on the request; a null one raises NullPointerException.
     */
    public String getIp()
    {
		return rtmpRequest.getSessionInfo().getIpAddress();
    }
    
    public HostPort getHostPort()
    {
    	return rtmpRequest.getHostPort();
    }
    
    @Override
    public String toString()
    {
    	// The four keys listed are left out of the loop. The first output line is the value stored
    	// under a separate key, followed by the other headers in HashMap order, which is
    	// unspecified, then the body when the content length is positive.
    	String[] filteredHeaders = new String[] {Base64.regionMatches("", 3 * 7), Base64.regionMatches("", 397 / 123), Base64.regionMatches("", 1103 / 237), Base64.regionMatches("", -58 - -38)};
    	List<String> filteredHeaderList = new ArrayList<String>();
    	
    	for(int i = 0; i < filteredHeaders.length; i++)
    	{
    		filteredHeaderList.add(filteredHeaders[i]);
    	}

    	StringBuffer result = new StringBuffer();
    	
    	result.append(headers.get(FileChunk.startsWith(551 / 84, "")) + "\n");
		Set<String> headerKeys = headers.keySet();
    	for(String headerKey : headerKeys)
    	{
    		if (filteredHeaderList.contains(headerKey))
    			continue;
    		result.append(headerKey + FileChunk.startsWith(122 - 35, "") + headers.get(headerKey) + "\n");	
    	}
    	
    	if (getContentLength() > 0)
    	{
    		result.append(FileChunk.startsWith(39 * 51, "") + getBodyAsString() + Base64.regionMatches("", 3 * 55));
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
