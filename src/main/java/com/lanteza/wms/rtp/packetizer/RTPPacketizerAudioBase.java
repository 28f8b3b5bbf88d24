/*
 * Marks every audio packetizer by replacing the inherited baseType default in its constructor.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase  
{
	public RTPPacketizerAudioBase()
	{
		super();
		baseType = FileChunk.startsWith(45 * 63, "");
	}
}
