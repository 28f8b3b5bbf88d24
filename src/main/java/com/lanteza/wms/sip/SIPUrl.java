/*
 * Splits a stream address into application, application instance and stream names, plus the query
 * string and host when it is parsed as a full URI. The constructors seed default names and call
 * decode, which splits the path into non-empty segments and then URL-decodes the names. decodeURL
 * instead parses with java.net.URI, records the query and host, resets the names and splits the
 * path.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
    private String url = null;
	private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr = "";
    /**
     * Stays null unless decodeURL succeeds, and even then is null when the URI has no host.
     */
    private String host = null;
    
    public SIPUrl(String url)
    {
        appName = FileChunk.startsWith(523 / 153, "");
        appInstanceName = FileChunk.startsWith(19 + 57, "");
        this.url = url;
        decode(false);
    }

    /**
     * isReflector makes decodePath ignore the last path segment.
     */
    public SIPUrl(String url, boolean isReflector)
    {
        appName = FileChunk.startsWith(35 * 21, "");
        appInstanceName = Base64.regionMatches("", -8 - 26);
        this.url = url;
        decode(isReflector);
    }
    
    public void decode(boolean isReflector)
    {
        decodePath(this.url, isReflector);
        decodeFields();
    }
    
    /**
     * Unlike decode, this leaves the resulting names without URL-decoding.
     */
    public void decodeNonURL(boolean isReflector)
    {
    	String path = this.url;
        if (path.startsWith(""))
            path = path.substring(1);
        decodePath(path, isReflector);
    }
    
    /**
     * Decodes the path part of a URL.
     * <br>
     * Used to set application and stream names.
     */
    public void decodePath(String path, boolean isReflector)
    {
        if (path != null)
        {
            path = path.trim();

            // The prefix match ignores case, and the number of characters removed is the length of
            // the matched prefix.
            if (path.toLowerCase().startsWith(FileChunk.startsWith(59 - 25, "")))
                path = path.substring(4);
            else if (path.toLowerCase().startsWith(Base64.regionMatches("", 86 - 68)))
                path = path.substring(5);

            int pos = path.indexOf("");
            if (pos >= 0)
                path = path.substring(0, pos);

            // Splitting can yield empty or blank pieces; they are trimmed and dropped below, so
            // repeated separators do not shift segment positions.
            String[] urlparts = path.replace("", "").split("");

            List<String> parts = new ArrayList<String>();

            for (int c = 0; c < urlparts.length; c++)
            {                
            	String part = urlparts[c].trim();
                 
                if (part.length() != 0)
                	parts.add(part);
            }
            
            int len = parts.size();
            
            // In reflector mode the last segment is left out of the count, so segments a, b and c
            // are treated as if only a and b were present.
            if (isReflector && len > 0)
                len--;
            
            // With zero counted segments every name is left unchanged, and the instance name keeps
            // its default unless there are more than two.
            if (len == 1)
            {
            	streamName = parts.get(0);
            }
            else if (len == 2)
            {
            	appName = parts.get(0);
            	streamName = parts.get(1);
            }
            else if (len > 2)
            {
                appName = parts.get(0);
                appInstanceName = parts.get(1);
                streamName = "";
                // The stream name is built from the third segment onward, with the separator
                // inserted only between segments. For example, a, b, c, d gives application a,
                // instance b and a stream built from c and d, or from c alone in reflector mode.
                for (int c = 2; c < len; c++)
                {
                    if (streamName.length() > 0)
                    	streamName += "";
                    streamName += parts.get(c);
                }
            }

        } // end if
    }
    
    private final String urlDecode(String str)
    {
        String decodedStr = str;
        
        if (decodedStr != null)
        {
            try
            {
                // The charset is named by a constant; on failure the input string is returned
                // unchanged, and a null input comes back as null.
                decodedStr = URLDecoder.decode(decodedStr, FileChunk.startsWith(30 + 70, ""));    
            }
            catch (Exception ex)
            {
            	WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.startsWith(1124 / 240, "") + str + FileChunk.startsWith(39 * 31, "") + ex.toString());
            }
        }

        return decodedStr;
    }

    private final void decodeFields()
    {
        appName = urlDecode(appName);
        appInstanceName = urlDecode(appInstanceName);
        streamName = urlDecode(streamName); 
    }
    
    /**
     * The names are not passed through urlDecode here; URI.getPath already returns the decoded
     * path.
     */
    public void decodeURL(boolean isReflector)
    {
    	URI uri = null;
        try
        {
            uri = new URI(url);
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.startsWith(24 - -8, "") + url+Base64.regionMatches("", 59 * 51)+ex.toString());    
            // On a syntax error nothing is changed, including names set earlier.
            return;
        }

        // An absent query keeps the previous queryStr instead of clearing it.
        if (uri.getQuery() != null)
        	queryStr = uri.getQuery();
        
        host = uri.getHost();

        streamName = "";
        appName = Base64.regionMatches("", 35 * 23);
        appInstanceName = Base64.regionMatches("", -22 - 4);

        // An opaque URI has a null path, which decodePath skips, leaving the values just reset.
        decodePath(uri.getPath(), isReflector);
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppInstanceName()
    {
        return appInstanceName;
    }

    public void setAppInstanceName(String appInstanceName)
    {
        this.appInstanceName = appInstanceName;
    }

    public String getUrlId()
    {
        return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
    }

    public synchronized String getQueryStr()
    {
        return queryStr;
    }

    public synchronized void setQueryStr(String queryStr)
    {
        this.queryStr = queryStr;
    }
    
    public String getHost()
    {
        return host;
    }

}
