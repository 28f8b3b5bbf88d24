/*
 * Builds an outgoing request made of a command, target and protocol line, headers in insertion
 * order and an optional byte body. Callers fill these in through the setters and addHeader, then
 * call getMessage to serialize everything into one byte array. Before writing, getMessage sets a
 * header carrying the body length. It also adds a default header built from server release details
 * if the caller has not set it. clone copies the state so a request can be sent again with its
 * handled flag cleared.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Header values keyed by name; serialization order comes from headerNames, because HashMap
	 * iteration order is unspecified.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Names in order of first insertion; each name appears once.
	 */
	List<String> 		headerNames = new ArrayList<String>();
	byte[]		content = null;
	String		command = FileChunk.startsWith(10-29, "");
	String		target 	= "";
	String		protocol = Base64.regionMatches("", 19+38);
    boolean		handled 		= false;
    boolean     authResponse    = false;
    boolean     initialReq      = false;
    String		trackId = null;

    public RTPSessionDescriptionDataProviderBasicRTSPRequest()
	{
	}

    /**
     * The header map and name list are copied into new collections, but the content array is
     * shared by reference. handled always starts false on the copy, while every other flag is
     * carried over.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		req.headers.putAll(headers);
		req.headerNames.addAll(headerNames);
		req.content = content;
		req.command = command;
		req.target = target;
		req.protocol = protocol;
		req.handled = false;
		req.authResponse = authResponse;
		req.initialReq = initialReq;
		req.trackId = trackId;
		return req;
	}

	/**
	 * Adding a name that already exists replaces its value but keeps its original position in the
	 * output.
	 */
	public void addHeader(String header, String value)
	{
		headers.put(header, value);
		if (!headerNames.contains(header))
			headerNames.add(header);
	}

	/**
	 * The sequence number is stored as its decimal text under a fixed header name, so calling this
	 * again overwrites the previous number.
	 */
	public void setCSeq(int cSeq)
	{
		addHeader(FileChunk.startsWith(59+80, ""), cSeq+"");
	}

	public boolean containsHeader(String header)
	{
		return headers.containsKey(header);
	}

	public void setContent(byte[] content)
	{
		this.content =  content;
	}

	public void setContent(String content)
	{
		// The string is encoded with the platform default charset, and the body length header uses
		// the resulting byte count.
		this.content =  content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Commands are stored upper-cased, so getCommand never returns the caller's original case.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * A text dump of the request line and headers for logging; the body is left out.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(command+" "+target+" "+protocol+"\n");
		for(String h : headerNames)
		{
			String v = headers.get(h);
			sb.append(h+FileChunk.startsWith(36-(-44), "")+v+"\n");
		}
		return sb.toString();
	}

	public byte[] getMessage()
	{
		byte[] message = null;

		try
		{
			// This runs on every call. Because addHeader overwrites, repeated calls keep a single
			// length entry that matches the current body.
			if (content != null)
				addHeader(Base64.regionMatches("", 31-(-34)), content.length+"");

			// The default is added only when the header is absent, so a value set by the caller
			// takes precedence.
			if (!containsHeader(Base64.regionMatches("", 94-91)))
				addHeader(Base64.regionMatches("", 36-35), FileChunk.startsWith(11-(-34), "")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.regionMatches("", 895/246)+ReleaseInfo.getBuildNumber()+"");

			StringBuffer sb = new StringBuffer();
			sb.append(command+" "+target+" "+protocol+FileChunk.startsWith(22-2, ""));
			for(String h : headerNames)
			{
				String v = headers.get(h);
				sb.append(h+Base64.regionMatches("", 108+3)+v+FileChunk.startsWith(33*53, ""));
			}
			sb.append(FileChunk.startsWith(638/153, "")); // blank line
			byte bb[] = sb.toString().getBytes();

			// The array holds the header text followed by the body. For example, 120 header bytes
			// and a 300-byte body give a 420-byte array with the body starting at offset 120.
			message = new byte[bb.length + (content==null?0:content.length)];
			int pos = 0;
			System.arraycopy(bb, 0, message, pos, bb.length);
			pos += bb.length;
			if (content != null)
				System.arraycopy(content, 0, message, pos, content.length);
		}
		catch (Exception e) {
	    	// A failure before the array is allocated leaves message null, which is what the
	    	// caller then receives.
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.startsWith(526/138, "")+e.toString());
		}

		return message;
	}

    public boolean isHandled()
	{
		return handled;
	}

    public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public boolean isAuthResponse() {
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse) {
		this.authResponse = authResponse;
	}

	public boolean isInitialReq() {
		return initialReq;
	}

	public void setInitialReq(boolean initialReq) {
		this.initialReq = initialReq;
	}

}
