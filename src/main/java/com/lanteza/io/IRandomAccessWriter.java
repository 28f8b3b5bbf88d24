/*
 * Declares writing a region of a byte-array output stream, returning an int result.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream outputStream, int bufOffset, int bufLen, int bufMainLen, int bufMainPrefixLen);
}
