/*
 * Holds one key server reply (status code, key bytes and location strings) and tells whether it
 * carries a usable key.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String locationBase = null;
	public String location = null;

	// a key is usable when the server answered 2xx with a full AES-128 key
	public boolean isGoodKey()
	{
		// Example: code 204 with a key of CUPERTINO_KEYLENGTH bytes passes, while code 301 or 199
		// fails whatever the key.
		if (code < 200 || code >= 300)
			return false;
		return key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
