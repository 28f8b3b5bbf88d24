/*
 * Data holder that pairs a stream name with its key resource and key rotation settings; it adds no
 * behaviour to its parent.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The resource a stream is mapped to, with its key rotation; values below 0 take the module's defaults.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int index = -1;
	public int keyRotationInterval = -1;
	/**
	 * Unlike the fields above, which start at -1, the chunks-per-key counts start at 0.
	 */
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;

	public VerimatrixResourceToStream()
	{
	}
}
