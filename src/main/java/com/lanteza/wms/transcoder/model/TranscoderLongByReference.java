/*
 * Mutable long box, so a callee can hand a value back through the argument.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLongByReference
{
	public long value = 0;

	public TranscoderLongByReference()
	{
	}

	public TranscoderLongByReference(long value)
	{
		this.value = value;
	}
}
