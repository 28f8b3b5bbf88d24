/*
 * Dispatches one request message to the first matching HTTP provider configured on the request's
 * host and port. It wraps the message and response once, then walks the provider list in order. A
 * provider that implements IHTTPProvider2 is asked whether it handles the request path, while any
 * other provider counts as a match. The first match handles the request and the walk stops.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort httpHostPort = requestMessage.getHostPort();

		// With no host-port or no provider list, the method returns before any wrapper is built.
		List<?> list = httpHostPort == null ? null : httpHostPort.getHttpProviders();

		if (list == null)
			return;

		// One request and response pair is shared by every provider tried.
		HTTPRequest request = new HTTPRequest(requestMessage);
		HTTPResponse response = new HTTPResponse(responseMessage);

		String requestedPath = requestMessage.getPath();

		Iterator<?> iterator = list.iterator();
		while (iterator.hasNext())
		{
			try
			{
				// An element that is not an IHTTPProvider makes this cast throw. Like any
				// exception from canHandle or onHTTPRequest, it is logged and the loop goes on to
				// the next element.
				IHTTPProvider httpProvider = (IHTTPProvider) iterator.next();
				if (httpProvider != null && (httpProvider instanceof IHTTPProvider2 ? ((IHTTPProvider2) httpProvider).canHandle(requestedPath) : true))
				{
					httpProvider.onHTTPRequest(requestMessage.getVHost(), request, response);
					return;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.regionMatches("", 1366 / 241) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
