/*
 * Checks RC4 against a fixed ciphertext and shows that the keystream carries on across separate
 * encrypt calls. Output encrypted as 6 + 8 bytes is undone by one 14-byte pass of a fresh
 * instance.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RC4Test
{
	@Test
	public void knownVectorAndStreamContinuesAcrossCalls()
	{
		byte[] data = "Attack at dawn".getBytes();
		IRTMPEncrypt rc4 = new RC4();
		// Offset 2 and length 6 select the bytes "Secret" from the array, the same key that the
		// decrypting instance gets as a whole array.
		rc4.setKey("xxSecretxx".getBytes(), 2, 6);
		rc4.encrypt(data, 0, 6);
		rc4.encrypt(data, 6, data.length - 6);
		byte[] expected = {(byte)0x45, (byte)0xA0, (byte)0x1F, (byte)0x64, (byte)0x5F, (byte)0xC3, (byte)0x5B, (byte)0x38, (byte)0x35, (byte)0x52, (byte)0x54, (byte)0x4B, (byte)0x9B, (byte)0xF5};
		assertArrayEquals(expected, data);

		RC4 decrypt = new RC4();
		decrypt.setKey("Secret".getBytes(), 0, 6);
		decrypt.encrypt(data, 0, data.length);
		assertArrayEquals("Attack at dawn".getBytes(), data);
	}
}
