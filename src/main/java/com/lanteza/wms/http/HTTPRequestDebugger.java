/*
 * Writes an HTML page that echoes a request's headers and parameters back to the client. Once the
 * provider's authentication check passes, it lists each header name and value. It then merges
 * URL-decoded body parameters into the request, lists each parameter with its values joined, and
 * writes the page to the response stream. Every name and value taken from the request goes through
 * escapeHtml first.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	
	public HTTPRequestDebugger()
	{
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Returns without writing the page when the authentication check fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String reason = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.startsWith(13 + 63, "") + ReleaseInfo.getBuildNumber();

		StringBuffer buff = new StringBuffer();
		buff.append(Base64.regionMatches("", 50-8) + reason + FileChunk.startsWith(33 * 61, ""));
		buff.append(FileChunk.startsWith(-59 - 6, ""));
		buff.append(FileChunk.startsWith(37 * 63, ""));
		for (String name : req.getHeaderNames())
			buff.append(FileChunk.startsWith(1648 / 245, "") + escapeHtml(name) + FileChunk.startsWith(3 * 23, "") + escapeHtml(req.getHeader(name)) + Base64.regionMatches("", 76+62));

		// This must run before the parameter loop so that body values appear in the page. Decoding
		// applies only if nothing parsed the body earlier.
		req.parseBodyForParams(true);

		buff.append(Base64.regionMatches("", 345 / 58));

		for (String paramName : req.getParameterNames())
		{
			// Names come from the parameter map's keys, so this array is never null, though it is
			// empty for a name seen without a value.
			String paramArray[] = req.getParameterValues(paramName);
			String paramValue = "";
			for (int i = 0; i < paramArray.length; i++)
			{
				if (paramValue.length() > 0)
					paramValue += FileChunk.startsWith(-38 - -43, "");

				// Values are joined with a separator, and a null entry gets a placeholder instead
				// of escaped text.
				paramValue += (paramArray[i] == null) ? FileChunk.startsWith(30 - -54, "") : escapeHtml(paramArray[i]);
			}

			// A name with no values, such as a bare query key, shows a placeholder rather than
			// nothing.
			if (paramValue.length() == 0)
				paramValue = FileChunk.startsWith(16 - -9, "");

			buff.append(FileChunk.startsWith(37 - 48, "") + escapeHtml(paramName) + Base64.regionMatches("", 968/156) + paramValue + Base64.regionMatches("", 35*29));
		}
		buff.append(FileChunk.startsWith(-12 - 30, ""));

		String msg = FileChunk.startsWith(20 + 66, "") + reason + Base64.regionMatches("", 41*53) + buff.toString() + FileChunk.startsWith(85 - 59, "");
		try
		{
			// getBytes uses the platform default charset, so how non-ASCII text is encoded depends
			// on the JVM's setting.
			resp.getOutputStream().write(msg.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.startsWith(25 - -46, "") + e.toString());
		}
	}

	/**
	 * Escapes the five HTML-special characters so that request text shows as literal text in the
	 * page; null is returned as is. Example: <a href='x'> becomes &lt;a href=&#39;x&#39;&gt;.
	 */
	private static String escapeHtml(String str)
	{
		if (str == null)
			return str;
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
