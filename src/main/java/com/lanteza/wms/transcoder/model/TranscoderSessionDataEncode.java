/*
 * Encode state for data destinations; it adds nothing to the shared encode base.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode extends TranscoderSessionEncodeBase
{
	public TranscoderSessionDataEncode(String name)
	{
		super(name);
	}
}
