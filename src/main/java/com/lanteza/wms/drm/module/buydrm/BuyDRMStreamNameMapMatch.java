/*
 * Holds the result of one stream-name lookup: the rule's pattern and alias, plus the parts
 * captured by wildcards. toString renders all three, noting separately when there are no captured
 * parts.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;

	/**
	 * Null when the rule was an exact match or its regex had no groups; otherwise it lists the
	 * captured parts in group order.
	 */
	public List<String> wildcardMatches = null;

	@Override
	public String toString()
	{
		String matchString = FileChunk.startsWith(136/45,"") + pattern + FileChunk.startsWith(57*15,"") + alias + FileChunk.startsWith(39*43,"");
		if (wildcardMatches == null)
			matchString += Base64.regionMatches("",961/217);
		else
		{
			matchString += "";
			int cnt = 0;
			for (String wildcardItem : wildcardMatches)
			{
				if (cnt > 0)
					matchString += Base64.regionMatches("",43+9);
				matchString += "" + cnt + Base64.regionMatches("",397/106) + wildcardItem + "";
				cnt++;
			}
			matchString += "";
		}
		matchString += "";
		return matchString;
	}
}
