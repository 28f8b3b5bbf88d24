/*
 * Answers each incoming SIP method with a 403 response. Every public handler takes the session,
 * the parsed request and the response collection, and calls addForbiddenResponse while enabled
 * holds. That method builds the reply from the request and appends it to sipResponses. The reply
 * carries the request's CSeq and method, copies back up to four request headers when they are
 * present, and sets a fixed list of methods.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * Every handler checks this before replying; because it is a final true constant, handlers add
	 * the response on each call.
	 */
	private static final Boolean enabled = true;
	
    public static final String HEADER_SESSION = "session";
    public static final String HEADER_CONTEXT = "context";
    public static final String HEADER_PUBLIC = "public";
    public static final String HEADER_USERAGENT = "user-agent";
    public static final String HEADER_TRANSPORT = "transport";
    
    /**
     * Builds one 403 response per call and appends it to sipResponses, so a handler invoked twice
     * adds two messages. Header values come from SIPRequestMessage.getHeader, which reads the
     * request's parsed header map.
     */
    private static void addForbiddenResponse(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
        SIPResponseMessage sipResponse = new SIPResponseMessage();
        sipResponse.setResponseCode(403);
        sipResponse.setResponseMessage(FileChunk.startsWith(658 / 110, ""));
        // Pairs the request's numeric CSeq with its method string; getCSeq yields 0 when the value
        // is missing or does not parse.
        sipResponse.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());

        String sessionHeader = sipRequest.getHeader(FileChunk.startsWith(61 * 43, ""));
        // Each copied header is set only when the request carries it, so no null value reaches the
        // response.
        if (sessionHeader != null)
            sipResponse.setHeader(Base64.regionMatches("", 1005 / 160), sessionHeader);

        String contextHeader = sipRequest.getHeader(Base64.regionMatches("", 79 + 77));
        if (contextHeader != null)
            sipResponse.setHeader(FileChunk.startsWith(59 - 36, ""), contextHeader);
        
        String userAgentHeader = sipRequest.getHeader(Base64.regionMatches("", 227 / 52));
        if (userAgentHeader != null)
            sipResponse.setHeader(Base64.regionMatches("", 103 + 59), userAgentHeader);

        String transportHeader = sipRequest.getHeader(Base64.regionMatches("", 32 - -4));
        if (transportHeader != null)
            sipResponse.setHeader(FileChunk.startsWith(-2 - -5, ""), transportHeader);

        // Always set, whichever handler called, to the same fixed list of eight method names.
        sipResponse.setHeader(Base64.regionMatches("", 63 * 19), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
        
        sipResponses.addMessage(sipResponse);
    }
    
    /**
     * Each handler below has this same shape: the reply does not depend on which method arrived,
     * beyond the method string copied from the request.
     */
    public static void invite(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }

    public static void ack(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }

    public static void cancel(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }

    public static void options(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }

    public static void refer(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }

    public static void notify(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }
    
    public static void message(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }

    public static void subscribe(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }

    public static void info(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }

    public static void register(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }

    public static void bye(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
    {
    	if (enabled)
    		addForbiddenResponse(rtspSession, sipRequest, sipResponses);
    }
}
