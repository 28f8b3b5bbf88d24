package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

/**
 * The Class HTTPStreamerStreamNameParts.
 */
public class HTTPStreamerStreamNameParts
{
	
	/** The original name. */
	public String originalName = null;
	
	/** The stream ext. */
	public String streamExt = null;
	
	/** The resolved name. */
	public String resolvedName = null;
	
	/** The repeater name. */
	public String repeaterName = null;

	/**
	 * To string.
	 *
	 * @return the string
	 */
	public String toString()
	{
		return String.format(Base64.regionMatches("",9*17),originalName,resolvedName,streamExt,repeaterName);
	}
}
