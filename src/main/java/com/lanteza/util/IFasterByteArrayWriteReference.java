/*
 * Declares writing a byte range, with a flag saying whether to copy it.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean copy);
}
