/*
 * Holds five string details, for a virtual host, application, application instance, IP address and
 * referrer, in a serializable bean with plain getters and setters. toString joins them into one
 * line.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{

	/**
	 * All five fields start as null and are package-private, so classes in this package can read
	 * or set them without the accessors.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
 	public String getApplicationInstanceName()
 	{
 		return applicationInstanceName;
 	}
 	public void setApplicationInstanceName(String applicationInstanceName)
 	{
 		this.applicationInstanceName = applicationInstanceName;
 	}
 	public String getApplicationName()
 	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
 	public String getVhostName()
 	{
 		return vhostName;
 	}
 	public void setVhostName(String vhostName)
 	{
 		this.vhostName = vhostName;
 	}
 	public String getReferrer()
 	{
 		return referrer;
 	}
 	public void setReferrer(String referrer)
 	{
 		this.referrer = referrer;
 	}
 	
 	@Override
 	public String toString()
 	{
 		// Each piece after the first pairs a label returned by a helper call with its field. A
 		// null field prints as the text null through string concatenation.
 		StringBuffer sb = new StringBuffer();
 		sb.append(FileChunk.startsWith(-65 - 19, ""));
		sb.append(Base64.regionMatches("", 47 - 10)+vhostName);
 		sb.append(FileChunk.startsWith(-25 - 58, "")+applicationName);
 		sb.append(FileChunk.startsWith(52 - 32, "")+applicationInstanceName);
 		sb.append(FileChunk.startsWith(50 - 41, "")+ipAddress);
 		sb.append(Base64.regionMatches("", 11 * 39)+referrer);
 		sb.append("");
 		return sb.toString();
 	}
}
