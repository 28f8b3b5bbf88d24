/*
 * Declares a callback that receives a source, a start flag, a kind and a payload.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean start, int kind, Object data);
}
