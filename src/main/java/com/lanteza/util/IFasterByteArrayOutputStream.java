/*
 * Abstract OutputStream whose subclasses supply the ranged write, an int-returning write with
 * destination offset and main lengths, and an encrypt step taking an IRTMPEncrypt.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;

public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * Routes the whole-array write to the ranged write, so subclasses implement a single path; a
	 * null buf throws on buf.length.
	 */
	@Override
	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	@Override
	public abstract void write(byte[] buf, int offset, int len);

	public abstract int write(byte[] buf, int offset, int len, int destOffset, int mainLen, int mainPrefixLen);

	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipLeadByte);
}
