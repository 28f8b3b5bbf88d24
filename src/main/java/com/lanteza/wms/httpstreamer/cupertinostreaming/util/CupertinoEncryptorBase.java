/*
 * Default encryptor behaviour: encryptChunk returns a copy of the requested range unchanged, and
 * the per-sample methods return null. Subclasses supply init, close and the two capability flags.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{
	public byte[] encryptChunk(byte[] data, int offset, int length, boolean finalChunk)
	{
		// Example: offset 10 and length 5 give a new 5-byte array holding data[10..14]. The
		// finalChunk flag is ignored.
		byte[] out = new byte[length];
		System.arraycopy(data, offset, out, 0, length);
		return out;
	}

	public byte[] encryptVideoNALUnit(byte[] nalData, int nalOffset, int nalSize)
	{
		return null;
	}

	public byte[] encryptAudioFrame(int audioCodecId, byte[] data, int offset, int length, int remaining)
	{
		return null;
	}
}
