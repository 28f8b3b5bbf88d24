package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

// Tiny Encryption Algorithm (64-bit blocks, 128-bit key, 32 cycles): the text is hex of the encrypted
// UTF-8 bytes, zero padded to whole blocks; the key is the first 16 bytes of the key's UTF-8 bytes
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	public static String decrypt(String hex, String key) throws Exception
	{
		byte[] data = BufferUtils.decodeHexString(hex);
		if (data.length % 8 != 0)
			throw new IllegalArgumentException("TEA: not whole blocks");
		int[] k = toKey(key);
		for (int i = 0; i < data.length; i += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(data, i);
			int v1 = BufferUtils.byteArrayToInt(data, i + 4);
			int sum = DELTA * CYCLES;
			for (int n = 0; n < CYCLES; n++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			BufferUtils.intToByteArray(v0, data, i, 4);
			BufferUtils.intToByteArray(v1, data, i + 4, 4);
		}
		int len = data.length;
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, "UTF-8");
	}

	private static int[] toKey(String key) throws Exception
	{
		byte[] keyBytes = new byte[16];
		byte[] raw = key.getBytes("UTF-8");
		System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, 16));
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4);
		return k;
	}
}
