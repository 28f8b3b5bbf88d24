/*
 * Holds one content key's DRM parameters (key id, seed, content key, checksum, license URL,
 * algorithm id, IV length and header attributes) and turns them into three outputs. The outputs
 * are a WRM header string, binary protection records built from that string, and a length-prefixed
 * serialization for the IDvrEncryptionInfo contract. The header builders are layered:
 * getWRMHeaderStr feeds getProtectionHeaderBytes, which getProtectionEnvelopeBytes embeds, so all
 * three read whatever the setters last stored. Of the mutable state, only the custom-attribute map
 * is guarded by a lock, taken on the map itself.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * Defaults to the counter-mode id and a 16-byte IV until the setters change them.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	private int ivLen = 16;
	
	/**
	 * Every access locks on this map; being a HashMap, its iteration order, and so the order of
	 * attributes in the header, is not fixed.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";

	private String wrmHeaderXMLNS = FileChunk.startsWith(59 - 1, "");
	private String wrmHeaderVersion = FileChunk.startsWith(-59 - 20, "");
	private String wrmDSID = null;
	
	/**
	 * Null-safe comparison: two nulls are equal, exactly one null is unequal, otherwise
	 * o1.equals(o2) decides.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if (o1 == null && o2 == null)
			return true;
		if ((o1 == null && o2 != null) || (o1 != null && o2 == null))
			return false;
		return o1.equals(o2);
	}

	/**
	 * Arrays are compared by content; the custom-attribute map is left out here and in hashCode,
	 * which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof PlayReadyKeyInfo))
			return false;
		PlayReadyKeyInfo pk = (PlayReadyKeyInfo) o;
		return (this.algorithmId == pk.algorithmId && this.ivLen == pk.ivLen && StringUtils.equals(this.licenseURL, pk.licenseURL) && StringUtils.equals(this.wrmCustomAttributeXMLNS, pk.wrmCustomAttributeXMLNS)
				&& StringUtils.equals(this.wrmHeaderXMLNS, pk.wrmHeaderXMLNS) && StringUtils.equals(this.wrmHeaderVersion, pk.wrmHeaderVersion) && StringUtils.equals(this.wrmDSID, pk.wrmDSID) && Arrays.equals(this.keyId, pk.keyId)
				&& Arrays.equals(this.seed, pk.seed) && Arrays.equals(this.contentKey, pk.contentKey) && Arrays.equals(this.checksum, pk.checksum));
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Folds each field into the running total with the usual multiply-by-31 step; null strings
		// add 0, and Arrays.hashCode handles null arrays.
		int result = algorithmId;
		result = prime * result + ivLen;
		result = prime * result + ((licenseURL == null) ? 0 : licenseURL.hashCode());
		result = prime * result + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
		result = prime * result + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
		result = prime * result + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
		result = prime * result + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());
		result = prime * result + Arrays.hashCode(keyId);
		result = prime * result + Arrays.hashCode(seed);
		result = prime * result + Arrays.hashCode(contentKey);
		result = prime * result + Arrays.hashCode(checksum);
		return result;
	}

	/**
	 * Builds a one-line diagnostic text from literal fragments: the grouped key id, the content
	 * key and checksum each as hex and Base64, the license URL, the algorithm id and the seed as
	 * hex, with a placeholder literal for each null array.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(53 * 19, ""));
		sb.append(Base64.regionMatches("", 96 - 56) + getKeyIdAsString() + Base64.regionMatches("", 19 * 21));
		sb.append(Base64.regionMatches("", 907 / 160) + (contentKey == null ? FileChunk.startsWith(993 / 167, "") : BufferUtils.encodeHexString(contentKey)) + Base64.regionMatches("", 1158 / 200));
		sb.append(Base64.regionMatches("", 21 + 80) + (contentKey == null ? FileChunk.startsWith(370 / 55, "") : Base64.encodeBytes(contentKey)) + FileChunk.startsWith(41 * 39, ""));
		sb.append(FileChunk.startsWith(-4 - -41, "") + (checksum == null ? FileChunk.startsWith(29 - 11, "") : BufferUtils.encodeHexString(checksum)) + FileChunk.startsWith(73 - 50, ""));
		sb.append(Base64.regionMatches("", 33 * 21) + (checksum == null ? Base64.regionMatches("", 686 / 199) : Base64.encodeBytes(checksum)) + FileChunk.startsWith(7 * 55, ""));
		sb.append(FileChunk.startsWith(6 + 71, "") + licenseURL + FileChunk.startsWith(7 * 5, ""));
		sb.append(FileChunk.startsWith(47 * 27, "") + algorithmId + Base64.regionMatches("", 18 + 69));
		sb.append(FileChunk.startsWith(1216 / 182, "") + (seed == null ? Base64.regionMatches("", 81 + 102) : BufferUtils.encodeHexString(seed)) + "");
		sb.append("");
		return sb.toString();
	}

	/**
	 * The key id and the seed are not required for completeness.
	 */
	public boolean isComplete()
	{
		return (contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null);
	}
	
	/**
	 * Uppercase hex of the id; only a 16-byte id (32 hex characters) is split into 8-4-4-4-12
	 * character groups joined by the separator literals, while null ids and ids of any other
	 * length skip the grouping.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String strKeyId = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (strKeyId.length() == 32)
			strKeyId = strKeyId.substring(0, 8) + "" + strKeyId.substring(8, 12) + "" + strKeyId.substring(12, 16) + "" + strKeyId.substring(16, 20) + "" + strKeyId.substring(20);
		return strKeyId;
	}
	
	public String getKeyIdAsString()
	{
		String strKeyId = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (strKeyId.length() == 32)
			strKeyId = strKeyId.substring(0, 8) + "" + strKeyId.substring(8, 12) + "" + strKeyId.substring(12, 16) + "" + strKeyId.substring(16, 20) + "" + strKeyId.substring(20);
		return strKeyId;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}

	/**
	 * The array is kept by reference, as are those of the other byte setters and getters; only
	 * clone makes copies.
	 */
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}
	
	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}
	
	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}
	
	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * Key length falls back to 16 when no key id is set, and a missing checksum or license URL
	 * contributes no text of its own.
	 */
	public String getWRMHeaderStr()
	{
		String strChecksum = (checksum == null ? "" : Base64.encodeBytes(checksum));
		String strLicenseURL = licenseURL == null ? "" : licenseURL;
		int keyIdLenReal = (keyId == null ? 16 : keyId.length);
		String strKeyId = "";
		if (keyId != null)
		{
			// For 16-byte ids the first three groups are byte-reversed on a copy: for 00 01 02 03
			// 04 05 06 07 08..0F the copy becomes 03 02 01 00 05 04 07 06 08..0F. Ids of other
			// lengths are Base64-encoded unchanged.
			byte[] keyIdSwap = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdSwap, 0, keyId.length);
			if (keyId.length == 16)
			{
				keyIdSwap[0] = keyId[3];
				keyIdSwap[1] = keyId[2];
				keyIdSwap[2] = keyId[1];
				keyIdSwap[3] = keyId[0];
				keyIdSwap[4] = keyId[5];
				keyIdSwap[5] = keyId[4];
				keyIdSwap[6] = keyId[7];
				keyIdSwap[7] = keyId[6];
			}
			strKeyId = Base64.encodeBytes(keyIdSwap);
		}

		String strCustomAttributes = "";
		// The attribute block is emitted only when at least one attribute exists; each entry wraps
		// its value in fragments built from its key.
		if (wrmCustomAttributes.size() > 0)
		{
			strCustomAttributes = Base64.regionMatches("", 33 * 11) + this.wrmCustomAttributeXMLNS + Base64.regionMatches("", 1197 / 186);
			for (String key : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(key);
				strCustomAttributes += "" + key + "" + value + FileChunk.startsWith(11 * 47, "") + key + "";
			}
			strCustomAttributes += FileChunk.startsWith(67 + 101, "");
		}

		String strDSID = "";
		// The DSID fragment appears only when a DSID was set.
		if (wrmDSID != null)
			strDSID = Base64.regionMatches("", -40 - -25) + wrmDSID + FileChunk.startsWith(-15 - -40, "");
		// Fragments are joined in a fixed order: namespace, version, key length, the algorithm
		// name from PlayReadyUtils, key id, license URL, DSID, custom attributes, checksum.
		String wrmHeader = Base64.regionMatches("", 45 * 23) + wrmHeaderXMLNS + Base64.regionMatches("", 11 * 9) + wrmHeaderVersion + FileChunk.startsWith(-25 - 40, "") + keyIdLenReal
				+ Base64.regionMatches("", 49 * 5) + PlayReadyUtils.algorithmIdToString(algorithmId) + Base64.regionMatches("", 94 + 104) + strKeyId + FileChunk.startsWith(-24 - -58, "")
				+ strLicenseURL + Base64.regionMatches("", 108 + 36) + strDSID + strCustomAttributes + Base64.regionMatches("", 46 + 98) + strChecksum + FileChunk.startsWith(23 * 55, "");
		return wrmHeader;
	}

	/**
	 * Leaves the 24-byte raw key slot of the envelope all zero.
	 */
	public byte[] getProtectionEnvelopeBytes(String keyId)
	{
		return getProtectionEnvelopeBytes(keyId, null);
	}

	/**
	 * Failures are logged rather than thrown; a failure before the array is allocated, such as a
	 * null keyId, makes the method return null.
	 */
	public byte[] getProtectionEnvelopeBytes(String keyId, byte[] keyIdBytes)
	{
		byte[] result = null;
		try
		{
			// The nested header reserves a 40-byte cipher-key area.
			byte[] protHeaderBytes = getProtectionHeaderBytes(40);
			byte[] keyIdBytes0 = keyId.getBytes(FileChunk.startsWith(454 / 93, ""));
			// The first two bytes of the encoded key id are dropped here and again when copying.
			int keyIdBytesLen = keyIdBytes0.length - 2;

			// 50 bytes cover the fixed fields: the 4 marker bytes, two 4-byte lengths, two 2-byte
			// and one 4-byte value, the 24-byte key slot, a 2-byte and a 4-byte length. A key id
			// encoding to 34 bytes (32 kept) with a 500-byte header gives 50 + 32 + 500 = 582.
			int peLen = 30 + 20 + keyIdBytesLen + protHeaderBytes.length;
			result = new byte[peLen];
			int p = 0;

			result[p++] = (byte) 0x50;
			result[p++] = (byte) 0x52;
			result[p++] = (byte) 0x45;
			result[p++] = (byte) 0x07;
			// The same total length is written twice in identical 4-byte form.
			BufferUtils.intToByteArray(peLen, result, p, 4, true);
			p += 4;
			BufferUtils.intToByteArray(peLen, result, p, 4, true);
			p += 4;
			BufferUtils.intToByteArray(2, result, p, 2, true);
			p += 2;
			BufferUtils.intToByteArray(1, result, p, 2, true);
			p += 2;
			BufferUtils.intToByteArray(2, result, p, 4, true);
			p += 4;

			// key id bytes are written in reverse order
			if (keyIdBytes != null)
			{
				// Only keyIdBytes.length bytes are written into the slot; unwritten bytes stay
				// zero, and p always advances by the full 24.
				for (int i = 0; i < keyIdBytes.length; i++)
					result[p + i] = keyIdBytes[keyIdBytes.length - i - 1];
			}

			p += 24;

			BufferUtils.intToByteArray(keyIdBytesLen, result, p, 2, true);
			p += 2;
			BufferUtils.intToByteArray(protHeaderBytes.length, result, p, 4, true);
			p += 4;

			// skip the first two bytes and swap the bytes of each 16-bit unit
			for (int i = 0; i < keyIdBytesLen / 2; i++)
			{
				// Each 16-bit pair is swapped, so bytes b2 b3 b4 b5 become b3 b2 b5 b4; with an
				// odd kept length the final byte is never copied and stays zero.
				result[p + (i << 1) + 0] = keyIdBytes0[2 + (i << 1) + 1];
				result[p + (i << 1) + 1] = keyIdBytes0[2 + (i << 1) + 0];
			}
			p += keyIdBytesLen;

			// append the protection header bytes
			System.arraycopy(protHeaderBytes, 0, result, p, protHeaderBytes.length);
			p += protHeaderBytes.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.regionMatches("", 39 * 17) + e.toString());
		}
		return result;
	}

	/**
	 * Uses record type 2, one record and a 10240-byte cipher-key area.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(2, 1, 10240);
	}

	public byte[] getProtectionHeaderBytes(int cipherKeyLen)
	{
		return getProtectionHeaderBytes(2, 1, cipherKeyLen);
	}

	/**
	 * Layout: a 4-byte total length, record type, 0, record count, 0, a 2-byte header length, the
	 * swapped header bytes, then an optional 3, 0, low, high cipher-key length record. The
	 * cipherKeyLen bytes after it are allocated but left zero, so 400 kept header bytes with
	 * cipherKeyLen 40 give 6 + 400 + 4 + 44 = 454.
	 */
	public byte[] getProtectionHeaderBytes(int recordType, int recordCount, int cipherKeyLen)
	{
		byte[] result = null;
		try
		{
			String wrmHeader = getWRMHeaderStr();
			byte[] wrmHeaderBytes = wrmHeader.getBytes(FileChunk.startsWith(41 - -57, ""));
			int wrmHeaderBytesLen = wrmHeaderBytes.length - 2;

			int headerLen = 6 + wrmHeaderBytesLen + 4 + (cipherKeyLen > 0 ? 4 + cipherKeyLen : 0);
			result = new byte[headerLen];
			int p = 0;
			BufferUtils.intToByteArray(headerLen, result, p, 4, true);
			p += 4;
			// Type and count keep only their low byte, each followed by a zero byte.
			result[p++] = (byte) recordType;
			result[p++] = 0;
			result[p++] = (byte) recordCount;
			result[p++] = 0;
			BufferUtils.intToByteArray(wrmHeaderBytesLen, result, p, 2, true);
			p += 2;

			// skip the first two bytes and swap the bytes of each 16-bit unit
			for (int i = 0; i < wrmHeaderBytesLen / 2; i++)
			{
				result[p + (i << 1) + 0] = wrmHeaderBytes[2 + (i << 1) + 1];
				result[p + (i << 1) + 1] = wrmHeaderBytes[2 + (i << 1) + 0];
			}
			p += wrmHeaderBytesLen;

			// With cipherKeyLen 0 or less, no trailer record is written and the array is exactly
			// 10 bytes plus the header.
			if (cipherKeyLen > 0)
			{
				result[p++] = 3;
				result[p++] = 0;
				// Low byte first: 10240 (0x2800) is written as 00 28, and bits above 16 are lost.
				result[p++] = (byte) (cipherKeyLen & 0xff);
				result[p++] = (byte) (cipherKeyLen >> 8 & 0xff);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.startsWith(-61 - -4, "") + e.toString());
		}
		return result;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getEncryptionType()
	{
		return 2;
	}

	/**
	 * The 20 fixed bytes are the two lead bytes, the 4-byte algorithm id and IV length, and five
	 * 2-byte length prefixes.
	 */
	public int getSerializeSize()
	{
		return 5 + 15 + ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum) + StringUtils.length(licenseURL);
	}

	public byte[] serialize()
	{
		byte[] ret = new byte[getSerializeSize()];
		serialize(ret, 0);
		return ret;
	}

	/**
	 * Writes the two fixed lead bytes, algorithm id, IV length, then key id, seed, content key,
	 * checksum and license URL, each as a 2-byte length plus its bytes, and returns the position
	 * after the last byte. A null field writes length 0 and no bytes; the caller must supply
	 * getSerializeSize() bytes from dstpos. Custom attributes, namespaces, version and DSID are
	 * not written.
	 */
	public int serialize(byte[] dstbuff, int dstpos)
	{
		int p = dstpos;

		dstbuff[p++] = 1;
		dstbuff[p++] = 2;

		BufferUtils.intToByteArray(algorithmId, dstbuff, p, 4);
		p += 4;
		BufferUtils.intToByteArray(ivLen, dstbuff, p, 4);
		p += 4;

		int writeLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(writeLen, dstbuff, p, 2);
		p += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, dstbuff, p, writeLen);
			p += writeLen;
		}

		writeLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(writeLen, dstbuff, p, 2);
		p += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, dstbuff, p, writeLen);
			p += writeLen;
		}

		writeLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(writeLen, dstbuff, p, 2);
		p += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, dstbuff, p, writeLen);
			p += writeLen;
		}

		writeLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(writeLen, dstbuff, p, 2);
		p += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, dstbuff, p, writeLen);
			p += writeLen;
		}

		writeLen = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(writeLen, dstbuff, p, 2);
		p += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, dstbuff, p, writeLen);
			p += writeLen;
		}

		return p;
	}

	/**
	 * Builds a fresh instance instead of calling super.clone: arrays and the attribute map are
	 * copied, while strings are shared because they are immutable.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo cloneObj = new PlayReadyKeyInfo();
		cloneObj.algorithmId = this.algorithmId;
		cloneObj.ivLen = this.ivLen;
		cloneObj.licenseURL = this.licenseURL;
		cloneObj.wrmCustomAttributeXMLNS = this.wrmCustomAttributeXMLNS;
		cloneObj.wrmHeaderXMLNS = this.wrmHeaderXMLNS;
		cloneObj.wrmHeaderVersion = this.wrmHeaderVersion;
		cloneObj.wrmDSID = this.wrmDSID;
		cloneObj.addWRMCustomAttributes(getWRMCustomAttributes());

		if (this.keyId != null)
		{
			cloneObj.keyId = new byte[keyId.length];
			System.arraycopy(this.keyId, 0, cloneObj.keyId, 0, cloneObj.keyId.length);
		}

		if (this.seed != null)
		{
			cloneObj.seed = new byte[seed.length];
			System.arraycopy(this.seed, 0, cloneObj.seed, 0, cloneObj.seed.length);
		}

		if (this.contentKey != null)
		{
			cloneObj.contentKey = new byte[contentKey.length];
			System.arraycopy(this.contentKey, 0, cloneObj.contentKey, 0, cloneObj.contentKey.length);
		}

		if (this.checksum != null)
		{
			cloneObj.checksum = new byte[checksum.length];
			System.arraycopy(this.checksum, 0, cloneObj.checksum, 0, cloneObj.checksum.length);
		}

		return cloneObj;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	public void addWRMCustomAttribute(String k, String v)
	{
		synchronized (wrmCustomAttributes)
		{
			wrmCustomAttributes.put(k, v);
		}
	}

	/**
	 * A null map makes HashMap.putAll throw a NullPointerException.
	 */
	public void addWRMCustomAttributes(Map<String, String> customAttributes)
	{
		synchronized (wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(customAttributes);
		}
	}

	/**
	 * Returns a snapshot copy taken under the lock, so changing it does not affect this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> result = new HashMap<String, String>();

		synchronized (wrmCustomAttributes)
		{
			result.putAll(wrmCustomAttributes);
		}

		return result;
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getWRMCustomAttributes(String k)
	{
		synchronized (wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(k);
		}
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}

}
