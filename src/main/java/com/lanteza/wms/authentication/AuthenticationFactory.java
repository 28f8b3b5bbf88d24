/*
 * Looks up a named authentication item on a virtual host, creates an instance of the class that
 * item names by reflection, and initializes it. One overload takes an application instance and the
 * other takes the host directly. Both return null when the host is null, when the item is not
 * found (a warning is logged with the item name), when the class name is null or empty, or when
 * any step throws. A thrown exception is logged and its stack trace printed rather than passed to
 * the caller.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String itemName)
	{
		IAuthenticate authenticator = null;
			
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem ai = vhost.getAuthenticationList().getAuthenticationItem(itemName);
				if (ai == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.startsWith(153, "") + itemName);
					return null;
				}
				
				String className = ai.getBaseClass();					
				if (className != null && className.length() != 0)
				{
					// The named class needs an accessible no-argument constructor, and it must
					// implement IAuthenticate or the cast fails. Either failure lands in the catch
					// below and yields null.
					authenticator = (IAuthenticate)Class.forName(className).newInstance();
					if (authenticator != null)
						authenticator.init(appInstance, ai);
				}
					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.regionMatches("", 13) + e.toString());
			e.printStackTrace();
		}
		
		// Still null here if the item had no base class, so callers must check for null even when
		// the item exists.
		return authenticator;
	}

	/**
	 * Same lookup and creation as the overload above, but init receives the host itself instead of
	 * an application instance.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String itemName)
	{
		IAuthenticate authenticator = null;
			
		try
		{
			if (vhost != null)
			{
				AuthenticationItem ai = vhost.getAuthenticationList().getAuthenticationItem(itemName);
				if (ai == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.startsWith(735, "") + itemName);
					return null;
				}
				
				String className = ai.getBaseClass();					
				if (className != null && className.length() != 0)
				{
					authenticator = (IAuthenticate)Class.forName(className).newInstance();
					if (authenticator != null)
						authenticator.init(vhost, ai);
				}
					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.startsWith(12, "") + e.toString());
			e.printStackTrace();
		}
		
		return authenticator;
	}

	
}
