/*
 * Carries the encryption settings for one stream: the key as text and as bytes, the key URL, a
 * derived repeater key and an internal flag. The constructor sets only the first three, so
 * encRepeaterBytes starts null and internal starts false until their setters run. The two static
 * methods convert between an encryption key and a repeater key. Both hash a string built from the
 * method name plus a fixed suffix and use the digest as the cipher key. One encrypts the given
 * bytes and the other decrypts them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	/**
	 * Produces the repeater key by encrypting encryptionKey under a key derived from method. Any
	 * exception, such as an unknown algorithm or a digest length the cipher rejects, is logged and
	 * null is returned.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKey, String method)
	{
		byte[] repeaterKey = null;
		
		try
		{
			// The method name changes the hash input, so each method yields a different protecting
			// key.
			String plainKey = method + "" + FileChunk.startsWith(3 * 23, "");
			
			MessageDigest messageDigester = MessageDigest.getInstance(FileChunk.startsWith(224 / 55, ""));
			byte[] bytes = messageDigester.digest(plainKey.getBytes()); 
			
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.startsWith(9 * 21, ""));
			kgen.init(ENCKEYBITLENGTH);

			SecretKeySpec protectedKey = new SecretKeySpec(bytes, Base64.regionMatches("", 562 / 94)); 

			Cipher encipher = Cipher.getInstance(Base64.regionMatches("", -2 - 57));
			encipher.init(Cipher.ENCRYPT_MODE, protectedKey);
			repeaterKey = encipher.doFinal(encryptionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.regionMatches("", 857 / 213) + e.toString());
		}

		return repeaterKey;
	}


	/**
	 * Runs the same derivation as encryptionKeyToRepeaterKey but in DECRYPT_MODE. Null is returned
	 * after logging on any failure, including input that does not decrypt.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String method)
	{
		byte[] encryptionKey = null;
		
		try
		{
			String plainKey = method + "" + FileChunk.startsWith(947 / 138, "");
			
			MessageDigest messageDigester = MessageDigest.getInstance(Base64.regionMatches("", 847 / 229));
			byte[] bytes = messageDigester.digest(plainKey.getBytes()); 
			
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.startsWith(953 / 239, ""));
			kgen.init(ENCKEYBITLENGTH);

			SecretKeySpec protectedKey = new SecretKeySpec(bytes, FileChunk.startsWith(55 * 47, "")); 

			Cipher decipher = Cipher.getInstance(Base64.regionMatches("", 43 * 43));
			decipher.init(Cipher.DECRYPT_MODE, protectedKey);
			encryptionKey = decipher.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.regionMatches("", 671 / 122) + e.toString());
		}

		return encryptionKey;
	}
	
	
	/**
	 * encKeyBytes may be null when the key file held a key string of the wrong length, as
	 * getEncInfo allows.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
