/*
 * Describes where an RTP stream is sent. It holds one host, or separate audio and video hosts that
 * fall back to it, and a port each for audio, video or a single combined stream. It also holds a
 * TTL (63 by default), whether payloads are RTP wrapped, and a name. Ports start at -1, and a port
 * not above zero counts as unset in isStream and toString.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
    private String hostType = FileChunk.startsWith(-42 - -15, "");
    private String host = null;
    private String videoHost = null;
    private String audioHost = null;
    private int ttl = 63;
    private int videoPort = -1;
    private int audioPort = -1;
    private int streamPort = -1;
    private boolean rtpWrapped = true;
    private String name = Base64.regionMatches("", 17 * 61);
    
    public RTPDestination()
    {
    }

    /**
     * Tests the first non-null of host, videoHost and audioHost; no address at all, or an
     * exception from the check, yields false.
     */
    public boolean isMulticast()
    {
    	boolean isMulticast = false;
    	String multicastAddr = null;
    	if (host != null)
    		multicastAddr = host;
    	else if (videoHost != null)
    		multicastAddr = videoHost;
    	else if (audioHost != null )
    		multicastAddr = audioHost;
    	
    	if (multicastAddr != null)
    	{
    		try
    		{
    			isMulticast = NetworkUtils.isAddressMulticast(multicastAddr);
    		}
    		catch(Exception e)
    		{}
    	}
    	return isMulticast;
    }

    /**
     * Port 0 and the initial -1 both mean no stream port.
     */
    public boolean isStream()
    {
        return streamPort > 0 ? true : false;
    }
    
    public String getHost()
    {
        return host;
    }
    public void setHost(String host)
    {
        this.host = host;
    }
    
    public int getVideoPort()
    {
        return videoPort;
    }
    public void setVideoPort(int videoPort)
    {
        this.videoPort = videoPort;
    }
    
    public int getAudioPort()
    {
        return audioPort;
    }
    public void setAudioPort(int audioPort)
    {
        this.audioPort = audioPort;
    }
    
    public int getStreamPort()
    {
        return streamPort;
    }
    public void setStreamPort(int streamPort)
    {
        this.streamPort = streamPort;
    }

    /**
     * Falls back to host when no video host is set; getAudioHost does the same for audio.
     */
    public String getVideoHost()
    {
        return videoHost == null ? host:videoHost;
    }
    public void setVideoHost(String videoHost)
    {
        this.videoHost = videoHost;
    }

    public String getAudioHost()
    {
        return audioHost == null ? host:audioHost;
    }
    public void setAudioHost(String audioHost)
    {
        this.audioHost = audioHost;
    }
    
    public String getHostType()
    {
        return hostType;
    }
    public void setHostType(String hostType)
    {
        this.hostType = hostType;
    }

    public int getTTL()
    {
        return ttl;
    }
    public void setTTL(int ttl)
    {
        this.ttl = ttl;
    }

    public boolean isRTPWrapped()
    {
        return rtpWrapped;
    }
    public void setRTPWrapped(boolean rtpWrapped)
    {
        this.rtpWrapped = rtpWrapped;
    }

    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    
	/**
	 * The port section is chosen in this order: stream port, both audio and video ports, video
	 * only, audio only. With none set, it is empty.
	 */
	@Override
	public String toString()
	{
		StringBuffer tempBuffer = new StringBuffer();
		String ports = "";
		if (isStream())
		{
			ports = Base64.regionMatches("", 247 / 44)+getHost()+""+getStreamPort()+FileChunk.startsWith(662 / 205, "");
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			ports = Base64.regionMatches("", -41 - 25)+getAudioHost()+""+getAudioPort()+FileChunk.startsWith(383 / 121, "")+getVideoHost()+""+getVideoPort()+FileChunk.startsWith(-28 - -10, "");
		}
		else if (videoPort > 0)
		{
			ports = Base64.regionMatches("", 23 * 45)+getVideoHost()+""+getVideoPort()+FileChunk.startsWith(61 * 13, "");
		}
		else if (audioPort > 0)
		{
			ports = FileChunk.startsWith(65 + 77, "")+getAudioHost()+""+getAudioPort()+Base64.regionMatches("", 51 * 27);
		}
		
		tempBuffer.append(Base64.regionMatches("", 74 + 65));
		tempBuffer.append(FileChunk.startsWith(12 - -9, "")+name+FileChunk.startsWith(19 - 49, ""));
		tempBuffer.append(ports);
		tempBuffer.append(FileChunk.startsWith(109 + 66, "")+ttl+FileChunk.startsWith(15 * 59, ""));
		tempBuffer.append(FileChunk.startsWith(-27 - 18, "")+rtpWrapped+"");
		tempBuffer.append("");
		
		return tempBuffer.toString();
	}

}
