/*
 * Native packet record: a buffer slice given by offset and length, with its timecode, a timecode
 * offset and a frame type.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderPacket
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public long frameType = 0;

	public TranscoderPacket()
	{
	}
}
