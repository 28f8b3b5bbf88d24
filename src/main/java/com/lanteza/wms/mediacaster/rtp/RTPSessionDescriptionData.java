/*
 * Result holder for session description text plus flags for negotiated ports and single-port use.
 */
package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}

	public boolean isValid()
	{
		// Valid means non-null and not blank after trim, so whitespace-only text such as a lone
		// newline counts as invalid.
		return sessionDescriptionData != null && sessionDescriptionData.trim().length() > 0;
	}
}
