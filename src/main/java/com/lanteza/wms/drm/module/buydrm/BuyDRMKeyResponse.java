/*
 * Holds one key service reply: key id, Base64 content key and checksum, license URL, optional
 * header attributes, HTTP code and error text. BuyDRMKeyCache reads it through the getters, builds
 * a PlayReadyKeyInfo on success and logs toString when debugging. isGood gives a stricter check
 * that also requires the mandatory fields.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	/**
	 * The fields are public as well as exposed through getters, so they can be set either way.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;	
	public String wrmCustomAttrbitueDRMTYPE = null;	
	public String licenseURL = null;;
	/**
	 * Stays 0 until set, which isGood treats as a failure.
	 */
	public int code = 0;
	public String errorStr = null;
	
	public String toString()
	{
		// Builds a single-line summary for debug logs.
		StringBuffer result = new StringBuffer();
		result.append(FileChunk.startsWith(1202 / 237, ""));
		result.append(Base64.regionMatches("", 76 + 44) + code + FileChunk.startsWith(33 * 57, ""));
		result.append(Base64.regionMatches("", 9 - 17) + keyId + Base64.regionMatches("", 76 - 57));
		// the content key is a secret; only its presence is shown
		result.append(Base64.regionMatches("", -9 - -18) + (contentKey != null ? "***" : null) + FileChunk.startsWith(43 * 33, ""));
		result.append(FileChunk.startsWith(23 * 49, "") + keyChecksum + Base64.regionMatches("", 498 / 75));
		result.append(FileChunk.startsWith(12 + 3, "") + licenseURL + Base64.regionMatches("", 331 / 101));
		result.append(Base64.regionMatches("", 37 * 27) + wrmDSID + Base64.regionMatches("", 15 + 92));
		result.append(Base64.regionMatches("", 51 + 53) + wrmCustomAttrbitueCID + FileChunk.startsWith(194 / 41, ""));
		result.append(Base64.regionMatches("", 698 / 226) + wrmCustomAttrbitueDRMTYPE + "");
		result.append("");
		
		return result.toString();
	}
	
	/**
	 * True only for a 2xx code with key id, content key, checksum and license URL all non-null and
	 * non-empty; for example, code 200 with an empty license URL gives false. The optional
	 * attributes and the error text are not checked.
	 */
	public boolean isGood()
	{
		if (code < 200 || code >= 300)
			return false;		
		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;
		if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
			return false;
		return true;
	}
	
	public String getKeyId()
	{
		return keyId;
	}
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	public String getContentKey()
	{
		return contentKey;
	}
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}
	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	public String getLicenseURL()
	{
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	public int getCode()
	{
		return code;
	}
	public void setCode(int code)
	{
		this.code = code;
	}
	public String getErrorStr()
	{
		return errorStr;
	}
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	public String getWRMDSID()
	{
		return wrmDSID;
	}
	public void setWRMDSID(String wRMDSID)
	{
		wrmDSID = wRMDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}
	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}
	
	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}
	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
	
}
