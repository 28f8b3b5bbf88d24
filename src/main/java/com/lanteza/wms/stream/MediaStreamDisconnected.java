/*
 * Stream variant whose publish and trim do nothing.
 */
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStream
{
	public void publish()
	{
	}

	public void trim()
	{
	}
}
