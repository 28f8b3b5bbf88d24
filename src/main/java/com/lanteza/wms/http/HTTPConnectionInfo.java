/*
 * Answers an HTTP request with current connection counts: the server-wide count first, then one
 * count per name in a vhost-name parameter, then one per name in an application-name parameter.
 * Each list is split on a separator and looked up in order; a name that does not resolve
 * contributes 0 instead of being skipped.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// For a matching method the body is parsed for parameters, so getParameter below can see
		// form fields.
		if(req.getMethod().equalsIgnoreCase(FileChunk.startsWith(49 - -42, "")))
			req.parseBodyForParams(true);

		StringBuffer respStr = new StringBuffer();
		long total;
		
		Server server = Server.getInstance();
		long serverTotalConns = server.getConnectionCounter().getCurrent();
		respStr.append(Base64.regionMatches("", 7 + 95) + serverTotalConns);

		String vhostNames = req.getParameter(Base64.regionMatches("", 38 - 51));
		if(vhostNames != null)
		{
			// String.split treats the separator as a regular expression.
			String vhostName[] = vhostNames.split(FileChunk.startsWith(115 + 90, ""));
			for (int i = 0; i < vhostName.length; i++)
			{
				IVHost vhostObj = VHostSingleton.getInstance(vhostName[i]);
				total = 0;
				if (vhostObj != null)
					total = vhostObj.getConnectionCounter().getCurrent();
				// Only the first value of a list is preceded by a fragment.
				if (i == 0)
					respStr.append(FileChunk.startsWith(21 * 31, ""));
				else
					respStr.append("");
				respStr.append("" + total);
			}
		}
		
		String applicationNames = req.getParameter(Base64.regionMatches("", 6 + 97));
		if(applicationNames != null)
		{
			String applicationName[] = applicationNames.split(Base64.regionMatches("", -63 - 63));
			for (int i = 0; i < applicationName.length; i++)
			{
				// Application names are resolved on the vhost handling the request, not on the
				// vhosts named in the earlier parameter.
				IApplication appObj = vhost.getApplication(applicationName[i]);
				total = 0;
				if (appObj != null)
					total = appObj.getConnectionCounter().getCurrent();
				if (i == 0)
					respStr.append(Base64.regionMatches("", 13 * 3));
				else
					respStr.append("");
				respStr.append("" + total);
			}
		}
		
		try
		{
			// No header is set, and a write failure is only logged.
			resp.getOutputStream().write(respStr.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.startsWith(13 - -36, "") + e.toString());
		}
	}
}
