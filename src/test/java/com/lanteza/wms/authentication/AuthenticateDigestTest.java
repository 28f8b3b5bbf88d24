/*
 * Checks that Digest HTTP authentication refuses two requests, each with a 401 and a challenge
 * header: one with no Authorization value, and one with credentials for a listed user that do not
 * verify. The request, the response and the vhost are dynamic proxies. The request gives the same
 * text for any header, and the response records the status code and the last header value set.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AuthenticateDigestTest
{
	private static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		// Proxy.newProxyInstance returns Object; type.cast checks and narrows it without an
		// unchecked cast.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
	}

	private static IHTTPRequest request(final String authorization)
	{
		return proxy(IHTTPRequest.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				// Any header name gets the same value, so whichever header the provider asks for
				// carries the credentials; null models a request without any.
				if (m.getName().equals("getHeader"))
					return authorization;
				return null;
			}
		});
	}

	private static IHTTPResponse response(final Map<String, Object> seen)
	{
		return proxy(IHTTPResponse.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				if (m.getName().equals("setResponseCode"))
					seen.put("code", args[0]);
				else if (m.getName().equals("setHeader"))
					seen.put("challenge", args[1]);
				return null;
			}
		});
	}

	@Test
	public void missingOrWrongCredentialsAreRefusedWithAChallenge() throws Exception
	{
		// The file lists demouser and the password secret on one line, separated by a space;
		// deleteOnExit removes it when the JVM ends.
		File passwordFile = File.createTempFile("digest", ".password");
		passwordFile.deleteOnExit();
		FileWriter out = new FileWriter(passwordFile);
		out.write("demouser secret\n");
		out.close();

		IVHost vhost = proxy(IVHost.class, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				// Every String-returning vhost method yields an empty string, and every other
				// method null.
				return m.getReturnType() == String.class ? "" : null;
			}
		});
		AuthenticationItem item = new AuthenticationItem("digest", AuthenticateDigest.class.getName());
		item.getProperties().setProperty("", passwordFile.getPath());
		AuthenticateDigest digest = new AuthenticateDigest();
		digest.init(vhost, item);

		// A separate map for each call keeps the first refusal's code and challenge from
		// satisfying the second check.
		Map<String, Object> first = new HashMap<String, Object>();
		assertFalse(digest.authenticateHTTPProvider(vhost, request(null), response(first)));
		assertEquals(401, first.get("code"));
		assertNotNull(first.get("challenge"));

		Map<String, Object> second = new HashMap<String, Object>();
		// A well-formed Digest header naming the listed user, whose nonce and response the
		// provider never issued or checked, must still be refused.
		String answer = "Digest username=\"demouser\", realm=\"r\", nonce=\"00000000000000000000000000000000\", uri=\"/live\", response=\"00000000000000000000000000000000\"";
		assertFalse(digest.authenticateHTTPProvider(vhost, request(answer), response(second)));
		assertEquals(401, second.get("code"));
		assertNotNull(second.get("challenge"));
	}
}
