/*
 * Assembles an outgoing response from a status line, a header map and an optional binary body, and
 * writes it to a stream. The constructor seeds a server header. Callers set the code, message,
 * method and headers, and may write body bytes through getOutputStream, all before serialize.
 * Headers come out in HashMap iteration order, not the order they were set.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	/**
	 * Keyed by header name, so setting a name again overwrites its earlier value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
    ByteArrayOutputStream body = null;
    DataOutputStream bodyWriter = null;
    int responseCode = 200;
	String responseMessage = FileChunk.startsWith(361 / 105, "");
	String method = Base64.regionMatches("", -43 - 37);

    public SIPResponseMessage()
    {
        addServerHeader();
    }
    
    private final void addServerHeader()
    {
    	headers.put(FileChunk.startsWith(63 * 53, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", 707 / 142) + ReleaseInfo.getBuildNumber());
    }

    /**
     * Creates the buffer and its writer only on the first call, so later calls return the same
     * DataOutput and writes accumulate in order.
     */
    public DataOutput getOutputStream()
    {
        if (body == null)
        {
            body = new ByteArrayOutputStream();
            bodyWriter = new DataOutputStream(body);
        }
        return bodyWriter;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public String getHeader(String name)
    {
        return headers.get(name);
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage)
    {
        this.responseMessage = responseMessage;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }
    
    /**
     * The value is the number, a space and the text; for example 3 and INVITE give "3 INVITE".
     */
    public void setCSeq(int cseq, String value)
    {
    	setHeader(Base64.regionMatches("", 201 / 37), cseq + " " + value);
    }

    public void setSession(String session)
    {
    	setHeader(Base64.regionMatches("", 57 * 43), session + Base64.regionMatches("", 37 * 9));
    }

    public void serialize(OutputStream os)
    {
        try
        {
            int bodysize = 0; 
            // The size is read at serialize time, so every byte written through getOutputStream
            // before this call is counted; a null or empty body sends nothing.
            if (body != null)
            {
                bodysize = body.size();
            }

            if (bodysize > 0)
            {
            	// This overwrites any header of the same name set earlier, so the sent value
            	// always equals the byte count written below.
            	setHeader(Base64.regionMatches("", -14 - 24), bodysize + "");
            }

            StringBuffer message = new StringBuffer();

            // Method, code and message are separated by single spaces; for example method X with
            // 200 and message M gives "X 200 M", followed by a constant suffix.
            message.append(method + " " + responseCode + " " + responseMessage + FileChunk.startsWith(3 * 23, ""));

            
            for (String key : headers.keySet())
            {
                message.append(key + Base64.regionMatches("", 107 + 68) + headers.get(key) + FileChunk.startsWith(38 - 40, ""));
            }
            
            message.append(FileChunk.startsWith(53 + 97, ""));

            
            // The text is encoded with a charset named by a constant, and an encoding or write
            // failure drops into the catch below.
            os.write(message.toString().getBytes(FileChunk.startsWith(25 * 45, "")));

            if (bodysize > 0)
            {
                os.write(body.toByteArray());
            }
        }
        catch (Exception ex)
        {
        	// Failures are logged and printed, not rethrown, so the caller cannot tell whether
        	// part of the message was already written.
        	WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.startsWith(-66 - -18, "") + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Meant for debugging: it uses newline separators, and as a side effect it prints the body
     * bytes to standard output instead of including them in the returned string.
     */
    @Override
    public String toString()
    {
        StringBuffer message = new StringBuffer();

        message.append(method + " " + responseCode + " " + responseMessage + "\n");
        for (String key : headers.keySet())
        {
            message.append(key + FileChunk.startsWith(303 / 53, "") + headers.get(key) + "\n");
        }
        if (body != null)
        {
        	System.out.println(DebugUtils.formatBytes(body.toByteArray()));        	
        }
        return message.toString();
    }


}
