/*
 * Base for HTTP providers that decide which request paths they serve and can gate requests behind
 * an authentication handler. init() splits the requestFilters string into QuickFilter objects, so
 * setRequestFilters must come before init for the filters to take effect. canHandle and getPath
 * then test paths against that list. onBind asks AuthenticationFactory for a handler for
 * authenticationMethod and keeps it only if it implements IAuthenticateHTTPProvider.
 * doHTTPAuthentication delegates to that handler, or passes every request when none was kept.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * setProperties merges into this instance instead of replacing it, so entries from several
	 * calls add up.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = Base64.regionMatches("", -6-(-21));

	public void init()
	{
		initFilters();
	}

	private final void initFilters()
	{
		// A null filter string leaves the list empty, so canHandle then returns false for every
		// path. Each call appends to the list, so calling init twice doubles every filter.
		if (requestFilters != null)
		{
			String[] _filters = requestFilters.split(FileChunk.startsWith(3*33, ""));
			for (int i = 0; i < _filters.length; i++)
			{
				String filter = _filters[i].trim();
				// Entries left blank after trimming, such as those between two adjacent
				// delimiters, are skipped.
				if (filter.length() > 0)
				{
					filters.add(new QuickFilter(filter));
				}
			}
		}

	}

	public boolean canHandle(String path)
	{ 
		int cutIndex = path.indexOf("");
		if (cutIndex >= 0)
			path = path.substring(0, cutIndex);
		
		// Returns true on the first filter that matches. The order of filters matters only for
		// getPath.
		for (QuickFilter filter : filters)
		{
			if (filter.matches(path))
				return true;
		}
		return false;
	}

	public String getPath(IHTTPRequest req, boolean strip)
	{
		String path = req.getHeader(Base64.regionMatches("", -21-(-39)));
		// A missing header becomes an empty path, which no filter with a non-empty affix matches.
		if (path == null)
			path = "";
		
		
		// With strip set, the affix of the first matching filter is removed. For example, a
		// starts-with filter with affix "/app" turns "/app/x" into "/x".
		if (strip)
		{
			// only the first matching filter is applied
			for (QuickFilter filter : filters)
			{
				if (filter.matches(path))
				{
					path = filter.stripAffix(path);
					break;
				}
			}
		}
		return path;
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// A handler that does not implement IAuthenticateHTTPProvider is dropped, and any provider
		// handler kept from an earlier bind stays in place.
		IAuthenticate instance = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (instance instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)instance;
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		
		return true;
	}


	// ============ QuickFilter ============
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String affix = null;
		private int kind = FILTER_UNKNOWN;

		/**
		 * The first test that holds sets kind. An ENDSWITH filter uses the pattern minus its first
		 * character as its affix, and a STARTSWITH filter uses the pattern minus its last
		 * character. A pattern that passes no test stays FILTER_UNKNOWN, logs a warning and
		 * matches nothing.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			if (pattern.equals(""))
			{
				kind = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				kind = FILTER_ENDSWITH;
				affix = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				kind = FILTER_STARTSWITH;
				affix = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.startsWith(30 - 60, "") + pattern);
		}


		final boolean matches(final String path)
		{
			// FILTER_UNKNOWN reaches the default branch, so such a filter never matches.
			switch (kind)
			{
				case FILTER_STARTSWITH:
					return path.startsWith(affix);

				case FILTER_ENDSWITH:
					return path.endsWith(affix);

				case FILTER_MATCHALL:
					return true;
					
				case FILTER_REGEX:
				default:
					return false;
			}
		}

		final String stripAffix(final String path)
		{
			// Expects a path this filter matched, so the affix fits inside it. For example,
			// ENDSWITH with affix ".ts" turns "seg1.ts" into "seg1".
			switch (kind)
			{
				case FILTER_STARTSWITH:
					return path.substring(affix.length());

				case FILTER_ENDSWITH:
					return path.substring(0, path.length()-affix.length());

				case FILTER_MATCHALL:
					return path;

				case FILTER_UNKNOWN:
				default:
					return path;
			}
		}

	}

}
