/*
 * Holds one stream's encryption settings and classifies method codes for playlist and header
 * reporting. The settings are a method code, key string and bytes, key URL, key format and
 * version, an IV, repeater key bytes and optional PlayReady key info. Constructors and setters
 * fill the fields, and with random IVs requested a fresh 16-byte IV is drawn at once. isValid
 * checks that the fields the chosen method needs are present. serialize writes a length-prefixed
 * binary record whose size getSerializeSize computes first, and two static helpers wrap and unwrap
 * a key with a digest of a user name.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{

	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";

	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;
	
	/**
	 * METHOD_AES_128, METHOD_SAMPLE_AES and METHOD_CHUNK_PLAYREADY return true; METHOD_NONE,
	 * METHOD_ENVELOPE_PLAYREADY and any unknown code return false.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES || encMethod == METHOD_CHUNK_PLAYREADY)
			return true;
		
		return false;
	}

	/**
	 * Chunk PlayReady appears in the playlist but is excluded here, because it is reported through
	 * isMethodReportedWithPlayReadyHeader instead.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES)
			return true;
		
		return false;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		if (encMethod == METHOD_CHUNK_PLAYREADY)
			return true;
		
		return false;
	}

	
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 gives 16 bytes.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH / 8);

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	/**
	 * Maps a method code to its label by switch; a code outside the five constants keeps the
	 * default label assigned before the switch.
	 */
	public static String encMethodToString(int encMethod)
	{
    	String decryptMethod = FileChunk.startsWith(114 - 12, "");

    	switch(encMethod)
		{
			case METHOD_NONE:
				decryptMethod = FileChunk.startsWith(427 / 62, ""); 
				break;
			case METHOD_AES_128:
				decryptMethod = Base64.regionMatches("", 57 * 35);
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				decryptMethod = FileChunk.startsWith(2 + 20, "");
				break;
			case METHOD_CHUNK_PLAYREADY:  
				decryptMethod = FileChunk.startsWith(30 - 3, "");
				break;
			case METHOD_SAMPLE_AES:
				decryptMethod = Base64.regionMatches("", 50 - -63);
				break;
		}
    	return decryptMethod;
	}

	/**
	 * Stays METHOD_NONE unless set, except that setEncMethodIfNotSet can promote it once key bytes
	 * and URL exist.
	 */
	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private boolean encIVRandom = false;
	/**
	 * Text form of the key: setEncKeyBytes keeps it as the hex of encKeyBytes, but the
	 * constructors and setEncKey set it independently of the bytes.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Set only through setEncRepeaterBytes; it takes part in equals, hashCode and clone but is not
	 * written by serialize.
	 */
	private byte[] encRepeaterBytes = null;
	/**
	 * Compared and cloned like the other fields but not serialized.
	 */
	private boolean internal = false;
	private WMSProperties properties = null;
	
    /**
     * Creates an empty property set on first call, so callers never get null.
     */
    public WMSProperties getProperties()
    {
    	if (properties == null)
    		properties = new WMSProperties();
    	return properties;
    }

	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	/**
	 * Fixes the method to METHOD_AES_128 and leaves the IV null, so the encryptors fall back to an
	 * IV built from the segment index.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}
		
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
			
	/**
	 * With encIVRandom true a random IV is generated here, after the other fields are set.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		
		if (this.encIVRandom)
			generateRandomIV();
	}
	
	/**
	 * Replaces any earlier IV with 16 SecureRandom bytes, matching the 16-byte IV buffer the
	 * encryptors build.
	 */
	private final void generateRandomIV()
	{
		SecureRandom rand = new SecureRandom();
		this.encIVBytes = new byte[16];
		rand.nextBytes(this.encIVBytes);
	}

	/**
	 * Two nulls are equal, exactly one null is unequal, otherwise o1.equals decides.
	 */
	public static boolean equals(Object o1, Object o2) 
	{
		if (o1 == null && o2 == null)
			return true;
		if (o1 == null || o2 == null)
			return false;
		return o1.equals(o2);
	}

	
	/**
	 * Covers every field except properties; byte arrays compare by content, so separately
	 * allocated arrays holding the same key material still match.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo objOther = (CupertinoEncInfo)o;
		return	encMethod == objOther.encMethod &&
				internal == objOther.internal &&
				StringUtils.equals(encKey,objOther.encKey) &&
				StringUtils.equals(encUrl,objOther.encUrl) &&
				StringUtils.equals(encKeyFormat,objOther.encKeyFormat) &&
				StringUtils.equals(encKeyFormatVersion,objOther.encKeyFormatVersion) &&
				encIVRandom == objOther.encIVRandom &&
				Arrays.equals(encKeyBytes, objOther.encKeyBytes) &&
				Arrays.equals(encRepeaterBytes, objOther.encRepeaterBytes) &&
				Arrays.equals(encIVBytes, objOther.encIVBytes) &&
				PlayReadyKeyInfo.equals(playReadyKeyInfo, objOther.playReadyKeyInfo);
	}

	/**
	 * Folds the same fields equals compares with the multiply-by-31 scheme, so equal objects hash
	 * equally.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	/**
	 * Byte arrays and properties get new storage, so changing the copy's arrays or properties
	 * leaves this instance untouched; strings are shared because they are immutable.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfoNew = new CupertinoEncInfo();
		encInfoNew.encMethod = encMethod;

		encInfoNew.encKeyFormat = encKeyFormat;
		encInfoNew.encKeyFormatVersion = encKeyFormatVersion;
		encInfoNew.encIVRandom = encIVRandom;
		encInfoNew.encKey = encKey;
		encInfoNew.encUrl = encUrl;
		encInfoNew.internal = internal;

		// If cloning the PlayReady key info throws, the exception is swallowed and the copy keeps
		// a null playReadyKeyInfo.
		try { encInfoNew.playReadyKeyInfo = (this.playReadyKeyInfo != null) ? (PlayReadyKeyInfo)playReadyKeyInfo.clone(): null; } catch(Exception e) {}

		if (encKeyBytes != null)
		{
			encInfoNew.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, encInfoNew.encKeyBytes, 0, encInfoNew.encKeyBytes.length);
		}

		if (encRepeaterBytes != null)
		{
			encInfoNew.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, encInfoNew.encRepeaterBytes, 0, encInfoNew.encRepeaterBytes.length);
		}
		
		if (encIVBytes != null)
		{
			encInfoNew.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, encInfoNew.encIVBytes, 0, encInfoNew.encIVBytes.length);
		}

		if (properties != null)
		{
			encInfoNew.properties = new WMSProperties();
			encInfoNew.properties.putAll(properties);
		}
		
		return encInfoNew;
	}
	
	/**
	 * Both PlayReady methods are valid only when key info exists and reports complete; every other
	 * code, METHOD_NONE included, needs both key bytes and a key URL.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
		}
		else
		{	
			if (encKeyBytes != null && encUrl != null)
				return true;
		}
		return false;
	}
	
	/**
	 * Only METHOD_NONE is upgraded, and only when key bytes and URL are both present; an
	 * explicitly chosen method is never changed.
	 */
	public void setEncMethodIfNotSet()
	{
		if (encMethod == METHOD_NONE)
		{
			if (encKeyBytes != null && encUrl != null)
				encMethod = METHOD_AES_128;
		}
	}
	
	/**
	 * Hashes the user name plus a fixed suffix, uses the digest bytes as the cipher key, and
	 * encrypts encKey in a single doFinal; any failure is logged and null is returned.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKey, String userName)
	{
		byte[] key = null;

		try
		{
			String pw = userName + KEYPARAMPREFIX + FileChunk.startsWith(3 * 9, "");
			MessageDigest sha = MessageDigest.getInstance(Base64.regionMatches("", 21 + 51));
			byte[] pwHash = sha.digest(pw.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.regionMatches("", 29 * 43));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec encKeySpec = new SecretKeySpec(pwHash, FileChunk.startsWith(11 * 53, ""));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches("", 43 - 63)); 
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			key = cipher.doFinal(encKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.regionMatches("", 117 - 18)+e.toString());
		}
		return key;
	}

	/**
	 * Reverses encryptionKeyToRepeaterKey with a digest-derived key in DECRYPT_MODE; the round
	 * trip returns the original bytes only when both sides derive the same digest from the same
	 * user name, and failure yields null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encKey, String userName)
	{
		byte[] key = null;

		try
		{
			String pw = userName + KEYPARAMPREFIX + Base64.regionMatches("", 13 * 41);
			MessageDigest sha = MessageDigest.getInstance(Base64.regionMatches("", 25 - -3));
			byte[] pwHash = sha.digest(pw.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.startsWith(741 / 142, ""));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec encKeySpec = new SecretKeySpec(pwHash, FileChunk.startsWith(222 / 58, ""));
			Cipher cipher = Cipher.getInstance(FileChunk.startsWith(8 - 63, "")); 
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			key = cipher.doFinal(encKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.startsWith(245 / 46, "")+e.toString());
		}
		return key;
	}

	// Getters and setters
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
	/**
	 * Keeps encKey in step as the hex encoding of the bytes, or null; the array itself is stored
	 * by reference.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes) 
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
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

	public int getEncMethod() 
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}
	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}
	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}
	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}
	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public int getEncryptionType()
	{
		return 1;
	}
	
	/**
	 * Mirrors serialize field by field: two header bytes, then each field as a 2-byte value or a
	 * 2-byte length plus content. With every field null this is 1+1+2+2+2+2+2+2+2+2+2 = 20 bytes.
	 */
	public int getSerializeSize()
	{
		return 1+1+2+2+StringUtils.length(encKey)+2+StringUtils.length(encUrl)+2+ArrayUtils.length(encKeyBytes)+
				2+
				2+StringUtils.length(encKeyFormat)+
				2+StringUtils.length(encKeyFormatVersion)+
				2+ArrayUtils.length(encIVBytes)+
				2+((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.getSerializeSize());
	}

	/**
	 * The buffer is sized by getSerializeSize, so the field layout here and there must stay
	 * identical.
	 */
	public byte[] serialize()
	{
		byte[] result = new byte[getSerializeSize()];
		serialize(result, 0);
		return result;
	}
	
	/**
	 * Writes the record starting at offset and returns the offset just past it; the caller must
	 * leave getSerializeSize bytes free from offset.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		// The two leading bytes are 2 and then 1, written ahead of every field.
		bytes[offset++] = 2;
		bytes[offset++] = 1;

		BufferUtils.intToByteArray(encIVRandom?1:0, bytes, offset, 2);
		offset+=2;
		
		int len = StringUtils.length(encKey);
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset+=2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, bytes, offset, len);
			offset+=len;
		}

		len = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset+=2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, bytes, offset, len);
			offset+=len;
		}

		len = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset+=2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, bytes, offset, len);
			offset+=len;
		}
		
		// The method code is written after the key bytes, not first.
		BufferUtils.intToByteArray(encMethod, bytes, offset, 2);
		offset+=2;

		len = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset+=2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, bytes, offset, len);
			offset+=len;
		}

		len = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset+=2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, bytes, offset, len);
			offset+=len;
		}

		len = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(len, bytes, offset, 2);
		offset+=2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, bytes, offset, len);
			offset+=len;
		}

		// A zero length stands for absent PlayReady info, matching the bare 2 counted in
		// getSerializeSize.
		if (playReadyKeyInfo != null)
		{
			byte[] b = playReadyKeyInfo.serialize();
			len = b.length;
			BufferUtils.intToByteArray(len, bytes, offset, 2);
			offset+=2;
			System.arraycopy(b, 0, bytes, offset, len);
			offset+=len;
		}
		else
		{
			BufferUtils.intToByteArray(0, bytes, offset, 2);
			offset+=2;
		}
		
		return offset;
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Each call with true draws a fresh IV, overwriting any set earlier; false keeps the current
	 * IV bytes.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateRandomIV();
	}
	
    /**
     * Adds two custom attributes to the key info, then Base64-encodes its protection header;
     * returns null if key info or header bytes are missing.
     */
    public String getEncPlayReadyHeader()
    {
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(FileChunk.startsWith(14 - -25, ""), "");
			playReadyKeyInfo.addWRMCustomAttribute(FileChunk.startsWith(326 / 78, ""), "");
			byte[] b = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (b != null)
				return Base64.encodeBytes(b, 8);
		}
    	return null;
    }
    
	/**
	 * Null fields print as fallback labels and byte arrays print as hex.
	 */
	public String toString()
	{
		return String.format(Base64.regionMatches("", 848 / 181), 
							encMethod, 
							encMethodToString(encMethod),
							(encKey == null) ? Base64.regionMatches("", 4 - -2) : encKey,
							(encKeyBytes == null) ? FileChunk.startsWith(1126 / 197, "") : BufferUtils.encodeHexString(encKeyBytes),
							(encUrl == null) ? Base64.regionMatches("", 44 - 27) : encUrl,
							(encRepeaterBytes == null) ? FileChunk.startsWith(14 + 116, "") : BufferUtils.encodeHexString(encRepeaterBytes),
							(encKeyFormat == null) ? Base64.regionMatches("", 55 * 29) : encKeyFormat,
							(encKeyFormatVersion == null) ? Base64.regionMatches("", 59 * 47) : encKeyFormatVersion,
							encIVRandom,
							(encIVBytes == null) ? Base64.regionMatches("", 57 * 57) : BufferUtils.encodeHexString(encIVBytes),
							(playReadyKeyInfo == null) ? Base64.regionMatches("", 15 * 41) : playReadyKeyInfo.toString()
					);
	}

}
