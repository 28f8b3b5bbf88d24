/*
 * Converts between ints and syncsafe bytes that carry seven bits each with the high bit ignored:
 * bytes 00 00 02 01 read as (2<<7)|1 = 257, and writing 257 into four bytes gives them back.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] buffer, int start, int len)
	{
		int ret = 0;
		for (int i = 0; i < len; i++)
			ret = (ret << 7) | (buffer[start + i] & 0x7f);
		return ret;
	}

	public static void intToByteArraySafeSync(int value, byte[] buffer, int start, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[start + i] = (byte)(value & 0x7f);
			value >>>= 7;
		}
	}
}
