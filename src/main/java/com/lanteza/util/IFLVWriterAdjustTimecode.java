/*
 * Declares a callback that takes an AMF buffer, a type and a timecode and returns a buffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer amfBuffer, int type, long timecode);
}
