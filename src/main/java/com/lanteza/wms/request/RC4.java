package com.lanteza.wms.request;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RC4 implements IRTMPEncrypt
{
	private Cipher cipher = null;

	public void setKey(byte[] key, int offset, int len)
	{
		try
		{
			cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, offset, len, "ARCFOUR"));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		if (len <= 0)
			return;
		try
		{
			cipher.update(data, offset, len, data, offset);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
