/*
 * Turns a raw request message into a servlet-like request view. The constructor copies the
 * message's header bytes and content bytes. It then parses the header block into a name-to-value
 * map and parses the query string into a multi-valued parameter map. Body parameters join that
 * same map only when parseBodyForParams is called. Getters read from these maps or pass through to
 * the wrapped message for length, port, address, path and SSL state.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Kept so the getters can read from the message; it is set once, in the constructor.
	 */
	private RtmpRequestMessage requestMessage  = null;
	/**
	 * Ordinary header names are stored lower-cased; parseHeaders also stores entries built from
	 * the request line's parts.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each key maps to all of its values in arrival order: query-string values first, then body
	 * values. A key seen with no value gets an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte headerBytes[] = null;
	private byte msgBytes[] = null;
	/**
	 * Guards parseBody so that body parameters are merged at most once per request.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		// Parsing happens here, so every getter already sees parsed headers and query parameters.
		parseMessage(requestMessage);
	}

	private final void parseMessage(RtmpRequestMessage requestMessage)
	{
	    ByteBuffer body = requestMessage.getBody();
	    
	    int headerLen = requestMessage.getHeaderLength();
	    int contentLength = requestMessage.getContentLength();
	    
	    // Both arrays are sized from the lengths the message reports. The buffer must hold at
	    // least headerLen + contentLength bytes from position 0, with the header block first and
	    // the content right after it.
	    headerBytes = new byte[headerLen];
	    msgBytes = new byte[contentLength]; 
		
	    body.position(0);
	    body.get(headerBytes);
	    body.get(msgBytes);
	    
	    // Headers must be parsed before the lookup below, which reads one of the entries
	    // parseHeaders writes from the request line.
	    parseHeaders(headerBytes);
	    
	    String query = headers.get(FileChunk.startsWith(63 * 19, ""));

	    // With no such entry, requestURL and queryString keep their empty defaults and no query
	    // parameters are parsed.
	    if(query == null || query.length() == 0)
	    	return;
	    
	    int idx = query.indexOf("");
	    if (idx < 0)
	    	requestURL = query;
	    else
	    {
	    	queryString = query.substring(idx + 1);
	    	requestURL = query.substring(0, idx);
	    }
	    // Query parameters are always URL-decoded, while decoding of body parameters is left to
	    // the caller.
	    parseParams(queryString, true);
	}
	
	private final void parseBody(boolean decodeParams)
	{
		if (bodyParsed)
			return;
		
		// The flag is set before the empty checks, so the first call fixes the decoding mode. Any
		// later call does nothing, even if it passes a different flag.
		bodyParsed = true;
		
		if (msgBytes == null)
			return;
		if (msgBytes.length == 0)
			return;
		
		try
		{
			// Errors are logged rather than thrown, so a bad body still leaves the parameters
			// parsed before it in place.
			parseParams(new String(msgBytes, FileChunk.startsWith(75, "")), decodeParams);
		}
		catch(Exception ex)
		{
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(16 - -39, "") + ex.toString());
		}
	}
	
	public void parseBodyForParams(boolean decodeParams)
	{
		parseBody(decodeParams);
	}

	public void parseBodyForParams()
	{
		// Merges body values without URL decoding.
		parseBody(false);
	}

	private final String urlDecode(String str)
	{
		String ret = str;
		try
		{
			// On failure the original text is returned unchanged, so a malformed escape keeps the
			// raw value instead of losing it.
			ret = URLDecoder.decode(ret, Base64.regionMatches("", 68 + 33));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.regionMatches("", 917/136) + str + FileChunk.startsWith(63 * 33, "") + e.toString());
		}		
		return ret;
	}
	
	private final void parseParams(String paramList, boolean decodeParams)
	{
		try
	    {
	    	String paramArray[] = paramList.split(Base64.regionMatches("", 737/115));
	    	for(int i=0 ;i<paramArray.length; i++)
			{
				// Empty segments, such as those from doubled or trailing separators, are skipped.
				if (paramArray[i].length() == 0)
					continue;

				int idx = paramArray[i].indexOf("");
				
				String key = null;
				String value = null;
				
				// A separator after the first character splits the segment into key and value. No
				// separator gives a bare key with no value. A separator in first position gives no
				// key, so that segment is dropped.
				if (idx > 0)
				{
					key = paramArray[i].substring(0, idx);
					value = paramArray[i].substring(idx+1);
				}
				else if(idx < 0)
					key = paramArray[i];
				
				if (key != null && decodeParams)
					key = urlDecode(key);
				if (value != null && decodeParams)
					value = urlDecode(value);
				
				// A bare key still creates an entry, so its name appears in getParameterNames
				// while getParameter returns null for it.
				if (key != null)
				{	
					List<String> values = parameters.get(key);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(key, values);
					}
					if (value != null)
						values.add(value);
				}
			}	        
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(5 * 15, "") + e.toString());
	    }
	}
	
	@SuppressWarnings("unused")
	private final void parseHeaders(byte msgBytes[])
	{
		boolean debug = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
	 
	    String arrayASCII[] = null;
	    try
	    {
	    	// Line endings are folded to \n before splitting. Each CRLF becomes two breaks, which
	    	// leaves empty entries that the loop skips.
	    	arrayASCII = new String(msgBytes, FileChunk.startsWith(15 - 55, "")).replace(Base64.regionMatches("", 51*35), "\n").replace("\r", "\n").split("\n");
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(19 * 25, "") + e.toString() + "\n"+DebugUtils.formatBytes(msgBytes));
	    }
	    
	    if(arrayASCII == null)
	    	return;

	    for (int i = 0; i < arrayASCII.length; i++)
	    {
      		if (arrayASCII[i].length() == 0)
      			continue;
      			
      		// Only index 0 is treated as the request line, so if that entry is empty no
      		// request-line entries are stored. Example: "GET /a/b?x=1 HTTP/1.1" splits into "GET"
      		// (upper-cased), "a/b?x=1" (first character dropped) and "HTTP/1.1", while requestURI
      		// keeps "/a/b?x=1".
      		if (i == 0)
      		{
      			try
      			{
          			String lineParts[] = arrayASCII[i].split(" ");
          
          			headers.put(Base64.regionMatches("", 49*25), arrayASCII[i]);
          			headers.put(Base64.regionMatches("", 17*61), lineParts[0].toUpperCase());
          			headers.put(FileChunk.startsWith(5 + 101, ""), lineParts.length > 1 ? lineParts[1].substring(1) : "");
          			headers.put(Base64.regionMatches("", -47-51), lineParts.length > 2 ? lineParts[2] : "");
          			// With a one-word request line, this index throws after the puts above have
          			// run. The error is logged and parsing continues with the next line.
          			requestURI = lineParts[1];
      			}
      			catch(Exception e)
      			{
      				WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.regionMatches("", 27*35) + arrayASCII[i] + Base64.regionMatches("", 41 - -58) + e.toString());
      			}
      		}
      		else
      		{
      			try
      			{
	      			String parts[] = arrayASCII[i].split(Base64.regionMatches("", 15*15));
	      			
	      			if (parts.length != 2)
						parts = arrayASCII[i].split("");
	      					
					// Lines that do not split into exactly two parts are ignored. Names are
					// lower-cased, and a repeated header overwrites the earlier value.
					if (parts.length == 2)
						headers.put(parts[0].toLowerCase(), parts[1]);
      			}
      			catch(Exception e)
      			{
      				WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.regionMatches("", 658/168) + arrayASCII[i] + Base64.regionMatches("", 4+63) + e.toString());
      			}
      		}
		}

	}

	public String getHeader(String name)
	{
		// The name is lower-cased to match how header lines are stored, so lookups of those
		// headers ignore case; a null name throws.
		return headers.get(name.toLowerCase());
	}

	public int getIntHeader(String name)
	{
		// A missing header and a non-numeric value both yield 0, so callers cannot tell either
		// apart from a real 0.
		try
		{
			String value = headers.get(name.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return 0;
		}
		
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy, so callers can change it without touching the request's headers.
		Set<String> ret = new HashSet<String>();
		ret.addAll(headers.keySet());
		return ret;
	}

	public Map<String,String> getHeaderMap()
	{
		Map<String,String> map = new HashMap<String,String>();
		map.putAll(headers);
		return map;
	}

	public String getMethod()
	{
		return getHeader(Base64.regionMatches("", 84+28));
	}
		
	public String getQueryString()
	{
		return queryString;
	}
		
	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}
	
	public String getRequestURI()
	{
		return requestURI;
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(FileChunk.startsWith(428 / 73, ""));
	}
		
	public String getParameter(String name)
	{
		// Returns only the first value, and returns null both for an unknown name and for a name
		// seen without a value.
		List<String> values = parameters.get(name);
		if (values == null)
			return null;
		if (values.size() > 0)
			return values.get(0);
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> ret = new HashSet<String>();
		ret.addAll(parameters.keySet());
		return ret;
	}

	public String[] getParameterValues(String name)
	{
		List<String> values = parameters.get(name);
		if (values == null)
			return null;
		
		// Copies the values into a new array; a bare key yields an empty array rather than null.
		String ret[] = new String[values.size()];
		Iterator<String> iterator = values.iterator();
		int i = 0;
		while(iterator.hasNext())
			ret[i++] = iterator.next();
		
		return ret;
	}

	public Map<String,List<String>> getParameterMap()
	{
		// Unlike the header and name getters, this returns the internal map itself, so a caller's
		// changes alter what later getParameter calls see.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Each call gives a fresh stream positioned at the first content byte; reading it leaves
		// msgBytes as it is.
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.regionMatches("", 25*31));
	}

	public String getScheme()
	{
		return FileChunk.startsWith(619 / 92, "");
	}

	public String getServerName()
	{
		// Built from the server's release info, not from any request header.
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", 8+83) + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Returns the same IP address as getRemoteAddr; no name lookup is done.
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure() {
		return requestMessage.isSSL();
	}

	public Locale getLocale()
	{
		String fullLang = getHeader(FileChunk.startsWith(229 / 55, ""));
		if (fullLang == null)
			fullLang = FileChunk.startsWith(37 * 37, "");
		// The whole header value is passed as the language, so a list such as "en-US,en;q=0.9" is
		// not split into its parts.
		Locale locale = new Locale(fullLang);
		return locale;
	}

	public String getPath()
	{
		return requestMessage.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// Returns the internal array, not a copy.
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
}
