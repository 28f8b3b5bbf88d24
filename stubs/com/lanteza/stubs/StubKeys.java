// Helper of the DRM key server stand-ins (not a stand-in itself): derives their fixed test keys
// and the PlayReady key checksum (first 8 bytes of AES-ECB(contentKey, keyId)).
package com.lanteza.stubs;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubKeys
{
	public static byte[] derive(String seed, int len)
	{
		try
		{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
			byte[] out = new byte[len];
			System.arraycopy(hash, 0, out, 0, len);
			return out;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static byte[] checksum(byte[] contentKey, byte[] keyId)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
			byte[] out = new byte[8];
			System.arraycopy(cipher.doFinal(keyId), 0, out, 0, 8);
			return out;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	public static String base64(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}
}
