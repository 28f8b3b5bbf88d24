/*
 * Wraps an RTMP-carried request message as an IHTTPRequest. The constructor splits the message
 * into header bytes and body bytes, parses the header lines into a map, and splits the request
 * line into method, URL and protocol entries. It then divides the URL into request URL and query
 * string, and parses the query into a map of names to value lists. Body parameters are parsed only
 * when a caller asks, at most once, into the same map. The remaining accessors read the header
 * map, the stored byte arrays or the wrapped message and its session info.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Names from lines after the request line are lowercased on insert, and getHeader lowercases
	 * its key, so lookups of those headers ignore case.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to a list of every value in arrival order; a name seen without a value maps
	 * to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	
	/**
	 * Guards parseBody so body parameters are added once only; a second parse would append
	 * duplicate values to the lists.
	 */
	private boolean bodyParsed = false;

	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		// Parsing runs in the constructor, so every getter sees filled maps as soon as the object
		// exists.
		parseMessage(rtmpRequest);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}
	
	private final void parseMessage(RtmpRequestMessage rtmpRequest)
	{
		// The buffer holds the header block followed by the content; reading from position 0 into
		// arrays sized by header length and then content length splits the two.
		ByteBuffer bb = rtmpRequest.getBody();
		int headerLen = rtmpRequest.getHeaderLength();
		int msgLen = rtmpRequest.getContentLength();
		
		headerBytes = new byte[headerLen];										// parse request into header and data array
		msgBytes = new byte[msgLen];
		bb.position(0);
		bb.get(headerBytes);
		bb.get(msgBytes);
		
		parseHeaders(headerBytes);
		
		String url = headers.get(Base64.regionMatches("", 931 / 144));
		// With no stored URL, queryString and requestURL keep their "" defaults and no query
		// parameters are parsed.
		if (url == null || url.length() == 0)
			return;
		
		int qsIdx = url.indexOf("");
					
		if (qsIdx < 0)
			this.requestURL = url;
		else
		{
			this.queryString = url.substring(qsIdx+1);
			this.requestURL = url.substring(0, qsIdx);
		}
		
		// Query parameters are always URL-decoded; body parameters are decoded only when the
		// caller asks.
		this.parseParams(queryString, true);
	}

	private final void parseBody(boolean isEncoded)
	{
		if (bodyParsed)
			return;
		// Set before the empty checks, so an empty, missing or failed body is not parsed again on
		// a later call.
		bodyParsed = true;
		
		if (msgBytes == null)
			return;
		if (msgBytes.length == 0)
			return;
		
		try
		{
			parseParams(new String(msgBytes, FileChunk.startsWith(13 * 53, "")), isEncoded);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.regionMatches("", 47 + 67) + ex.toString());
		}		
	}
	
	/**
	 * isEncoded decides whether keys and values are URL-decoded before they are stored.
	 */
	public void parseBodyForParams(boolean isEncoded)
	{
		parseBody(isEncoded);
	}

	public void parseBodyForParams()
	{
		parseBody(false);
	}

	private final String urlDecode(String data)
	{
		try
		{
			String encoding = Base64.regionMatches("", 125 + 87);
			return URLDecoder.decode(data, encoding);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.regionMatches("", 106 + 40) + data + FileChunk.startsWith(100-85, "") + ex.toString());
			// On any decoding failure the error is logged and the raw text is kept as the key or
			// value.
			return data;
		}			
	}
	
	private final void parseParams(String urlData, boolean isEncoded)
	{
		try
		{
			String[] params = urlData.split(Base64.regionMatches("", 51 * 55));
			for (int j=0; j<params.length; j++)
			{
				if (params[j].length() == 0) 
					continue;

				String k=null, v=null;

				// A positive index splits key and value, a negative one makes the whole entry a
				// key with no value, and index 0 leaves k null so the entry is dropped.
				int p = params[j].indexOf("");
				if (p > 0)
				{
					k = params[j].substring(0, p);
					v = params[j].substring(p+1);
				}
				else if (p < 0)
					k = params[j];

				if (k != null && isEncoded)
					k = this.urlDecode(k);

				if (v != null && isEncoded)
					v = this.urlDecode(v);
				
				if (k == null)
					continue;
				
				// A key seen twice keeps both values in order; getParameter then returns the first
				// one.
				List<String> vlst = parameters.get(k);
				if (vlst == null)
				{
					vlst = new ArrayList<String>();
					parameters.put(k, vlst);
				}
				
				if (v != null)
					vlst.add(v);				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.regionMatches("", 683 / 200) + ex.toString());
		}
	}
	
	private final void parseHeaders(byte[] headerBytes)
	{
		String[] headerLines = null;
		
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		
		try
		{
			// Carriage returns are turned into newlines before splitting, so a CRLF pair yields an
			// empty line that the loop skips.
			headerLines = new String(headerBytes, Base64.regionMatches("", 25 * 15)).replace(FileChunk.startsWith(53 + 59, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith(61-53, "")+ex.toString() + "\n" + DebugUtils.formatBytes(headerBytes));					
		}
		
		// A decoding failure is logged with a dump of the bytes and leaves the header map empty.
		if (headerLines == null)
			return;
		
		for(int i=0; i<headerLines.length; i++)
		{
			if (headerLines[i].length() == 0)
				continue;
			// Only index 0 is the request line; if that line is empty it is skipped and no method,
			// URL or protocol entry is stored.
			if (i == 0)
			{
				try
				{
					String[] methodLine = headerLines[i].split(" ");

					headers.put(Base64.regionMatches("", 21 * 57), headerLines[i]);
					
					headers.put(FileChunk.startsWith(29 - -36, ""), methodLine[0].toUpperCase());
					
					// For a request line such as "GET /a/b?x=1 HTTP/1.1", the URL entry is
					// "a/b?x=1" without its first character, while requestURI keeps the full
					// "/a/b?x=1".
					String url = methodLine.length > 1 ? methodLine[1].substring(1) : "";
					
					headers.put(Base64.regionMatches("", 726 / 155), url);
					
					headers.put(FileChunk.startsWith(81 - 3, ""), methodLine.length > 2 ? methodLine[2] : "");
					
					// With a one-word request line this index throws; the error is caught and
					// logged after the method entry is already stored.
					requestURI = methodLine[1];
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.regionMatches("", 95 + 70) + headerLines[i] + FileChunk.startsWith(97 - 52, "") + ex.toString());
				}
			}
			else
			{
				try
				{
					String[] nameValue = headerLines[i].split(Base64.regionMatches("", 1143 / 165));
					// A line that does not split into exactly two parts is retried with a second
					// separator; if it still fails, the line is dropped, including any line whose
					// value holds the separator again.
					if (nameValue.length != 2)
						nameValue = headerLines[i].split("");
					if (nameValue.length == 2)
						headers.put(nameValue[0].toLowerCase(), nameValue[1]);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.startsWith((55 * 7),"") + headerLines[i] + FileChunk.startsWith((61 * 35),"") + ex.toString());					
				}
			}
		}				
	}
	
	public Map<String, String> getHeaderMap()
	{
		// Returns a copy, so changes made by the caller do not reach this request.
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(headers);
		return headerMap;
	}
	
	public String getHeader(String key)
	{
		return headers.get(key.toLowerCase());
	}

	public int getIntHeader(String key)
	{
		try
		{
			String val = headers.get(key.toLowerCase());
			// A missing or non-numeric header returns 0, which a caller cannot tell apart from a
			// real 0.
			if (val == null)
				return 0;
			
			return Integer.parseInt(val);
		}
		catch(Exception ex)
		{
		}
		
		return 0;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(headers.keySet());
		return headerNames;
	}
	
	public String getMethod()
	{
		return getHeader(Base64.regionMatches("", 23 - -30));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		// Equals the length of msgBytes, since the same value sized that array.
		return this.rtmpRequest.getContentLength();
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
		return getHeader(FileChunk.startsWith(49 - -12, ""));
	}

	public String getParameter(String key)
	{
		// Returns null both for unknown names and for names that have no value.
		List<String> vlst = parameters.get(key);
		if (vlst == null)
			return null;
		if (vlst.size() > 0)
			return vlst.get(0);

		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> paramNames = new HashSet<String>();
		paramNames.addAll(parameters.keySet());
		return paramNames;
	}

	public String[] getParameterValues(String key)
	{
		List<String> vlst = parameters.get(key);
		// Unknown names give null; a name without values gives an empty array.
		if (vlst == null)
			return null;
		
		String[] vary = new String[vlst.size()];
		int i = 0;
		for(String v : vlst)
		{
			vary[i] = v;
			i++;
		}
		
		return vary;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, so changes made by the caller alter what the other parameter
		// getters return.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Each call makes a new stream that starts at the first body byte.
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.regionMatches("", 47 * 43));
	}

	public String getScheme()
	{
		return Base64.regionMatches("", -65 - 18);
	}

	public String getServerName()
	{
		// Built from server constants and release info, not from the request.
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.regionMatches("", 537 / 88)+ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Returns the IP address, the same value as getRemoteAddr; no name lookup is done.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}

	public Locale getLocale()
	{
		String lang = this.getHeader(Base64.regionMatches("", 29 * 5));
		// Falls back to a fixed language when the header is absent.
		if (lang == null)
			lang = Base64.regionMatches("", 823 / 147);
		return new Locale(lang);
	}

	public String getPath()
	{
		return rtmpRequest.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// Returns the stored array itself, not a copy.
		return this.headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return this.msgBytes;
	}
	
	/**
	 * Returns null when the header is missing, blank or not in the expected shape; otherwise
	 * returns a range whose length stays unset when no usable end is given.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		HTTPStreamerByteRange byteRange = null;
		
		String range = getHeader(Base64.regionMatches("", 219 / 65));
		if (range != null && range != null)
		{
			range = range.trim();
			if (range.length() > 0)
			{
				int idx = -1;
		
				idx = range.indexOf("");
				if (idx >= 0)
				{
					range = range.substring(idx+1);
					idx = range.indexOf("");
					if (idx < 0)
					{
						idx = range.indexOf("");
						if (idx >= 0)
						{
							String rangeStartStr = range.substring(0, idx);
							String rangeEndStr = "";
							if (range.length() >= idx+1)
								rangeEndStr = range.substring(idx+1);
							
							byteRange = new HTTPStreamerByteRange();

							long rangeStart = 0;
							// An empty start gives -1; a non-numeric start stays 0.
							if (rangeStartStr.length() > 0)
							{
								try	{rangeStart = Long.parseLong(rangeStartStr);} catch(Exception ex) {}
							}									
							else rangeStart = -1;

							long rangeEnd = -1;
							if (rangeEndStr.length() > 0)
							{
								try	{rangeEnd = Long.parseLong(rangeEndStr);} catch(Exception ex) {}
								// An end before the start, or one that fails to parse, becomes -1,
								// so no length is set.
								if (rangeEnd < rangeStart)
									rangeEnd = -1;
							}

							byteRange.rangeStart = rangeStart;
							if (rangeEnd >= 0)
							{
								// The end is inclusive: start 100 and end 199 give rangeLen 100.
								byteRange.rangeLen = (rangeEnd + 1) - rangeStart;
								if (byteRange.rangeLen < 0)
									byteRange.rangeLen = -1;
							}
						}
					}
				}				
			}
		}							

		return byteRange;
	}
}
