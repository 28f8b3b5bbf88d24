/*
 * Example key-info provider that ignores the stream name, application instance and session. It
 * returns fixed key ID, content ID and media ID values, choosing between two fixed sets by
 * comparing the requested extension with one constant.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance applicationInstance = null;
	
	public void init(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String extension, IHTTPStreamerSession httpSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();

		// The extension must not be null, because equals is called on it; every other extension
		// gets the second set.
		if (extension.equals(FileChunk.startsWith(-18 - -54,"")))
		{
			keyInfo.setKeyId(FileChunk.startsWith(49*47,""));
			keyInfo.setContentId(Base64.regionMatches("",117-15));
			keyInfo.setMediaId(Base64.regionMatches("",555/97));
		}
		else
		{
			keyInfo.setKeyId(FileChunk.startsWith(117-88,""));
			keyInfo.setContentId(FileChunk.startsWith(70+50,""));
			keyInfo.setMediaId(Base64.regionMatches("",123+100));
		}

		return keyInfo;
	}

}
