/*
 * Answers an HTTP request, after the inherited authentication check, by writing a body that holds
 * the product name, version and build number twice, joined by fixed text pieces. A failed write is
 * logged, not thrown.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
 	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String versionInfo = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.startsWith(3*11, "") + ReleaseInfo.getBuildNumber();
		String responseBody = Base64.regionMatches("", -25-(-33)) + versionInfo + Base64.regionMatches("", 336/64) + versionInfo + FileChunk.startsWith(23+32, "");

		try
		{
			// getBytes() encodes with the platform default charset. No status or headers are set
			// here before the body is written.
			resp.getOutputStream().write(responseBody.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.startsWith(19*21, "") + e.toString());
		}
	}
}
