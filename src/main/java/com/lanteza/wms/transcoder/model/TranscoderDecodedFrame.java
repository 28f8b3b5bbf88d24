/*
 * Mutable record of a decoded frame's timecode, frame type, and next decoder and encoder frame
 * values.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame
{
	public long timecode = -1;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;

	public TranscoderDecodedFrame()
	{
	}
}
