/*
 * Single doRedirect callback that takes a URL string.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void doRedirect(String urlStr);
}
