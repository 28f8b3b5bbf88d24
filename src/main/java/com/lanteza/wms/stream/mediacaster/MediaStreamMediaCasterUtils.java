/*
 * Maps a requested stream name onto one or more repeater origin URLs. Each mapping method first
 * resolves the name's alias. A name counts as already validated when the resolved form contains a
 * marker text that the requested name lacks. Otherwise, unless the lower-cased name contains one
 * of five other marker texts, an origin URL template is expanded with two referrer-domain
 * variables and decoded into URLs. Any application or instance part left empty is filled from the
 * current application, and the stream name is set on each URL. One method joins the URLs into a
 * string name, another returns the URL array, and an overload wraps the string result with the
 * other play arguments.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	
	/**
	 * Shared logger key for every method here.
	 */
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;
		
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String name)
	{
		try{
			
			String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(name);
			// In the validated case the name skips mapping and is returned exactly as given, not
			// in its resolved form.
			boolean streamNameValidated = resolvedStreamName.indexOf(FileChunk.startsWith(13+39,"")) >= 0 &&
					name.indexOf(Base64.regionMatches("",23 * 39)) < 0;
			
			String lName = name.toLowerCase();
			// The marker check runs on the lower-cased name, so it ignores case.
			if (!streamNameValidated && 
					!((lName.indexOf(FileChunk.startsWith(- 6,"")) >= 0) ||
						(lName.indexOf(FileChunk.startsWith(440 / 110,"")) >= 0) ||
						(lName.indexOf(Base64.regionMatches("",-2 - 47)) >= 0) ||
						(lName.indexOf(Base64.regionMatches("",-25 + 96)) >= 0) ||
						(lName.indexOf(FileChunk.startsWith(34 - 12,"")) >= 0)
					)
				)
			{
				// A non-null client always replaces the application's origin URL, even when the
				// client's own value is null, and a null value skips mapping.
				String repeaterOriginURL = appInstance.getRepeaterOriginUrl();
				if (client != null)
					repeaterOriginURL = client.getRepeaterOriginUrl();
	
				if (repeaterOriginURL != null)
				{
					// This default survives when there is no client or no referrer property, or
					// when the referrer fails to parse, because the parse exception is swallowed
					// before any assignment.
					String defaultReferrerDomain = FileChunk.startsWith(-95 + 124,"");
					if (client != null)
					{
						String referrer = client.getProperties().getPropertyStr(Base64.regionMatches("",81-(- 117)));
						if (referrer != null)
						{
							URI referrerURI = null;
							try
							{
								referrerURI = new URI(referrer);
								defaultReferrerDomain = referrerURI.getHost();
								// getPort returns -1 when the URI has no port, so the port is
								// appended to the host only when one is given.
								if (referrerURI.getPort() >= 0)
									defaultReferrerDomain = defaultReferrerDomain+""+referrerURI.getPort();
							}
							catch(Exception e)
							{}					
						}
					}
					// The second domain comes from the client's own referrer rather than a
					// property, with the same parse and port rules.
					String defaultClientReferrerDomain = FileChunk.startsWith(105,"");
					if (client != null)
					{
						String referrer = client.getReferrer();
						if (referrer != null)
						{
							URI referrerURI = null;
							try
							{
								referrerURI = new URI(referrer);
								defaultClientReferrerDomain = referrerURI.getHost();
								if (referrerURI.getPort() >= 0)
									defaultClientReferrerDomain = defaultClientReferrerDomain+""+referrerURI.getPort();
							}
							catch(Exception e)
							{}					
						}
					}
					
					// Both domains are applied as environment-variable values when the template is
					// expanded, before it is decoded.
					Map<String, String> envMap = new HashMap<String, String>();
					envMap.put(FileChunk.startsWith(126 + 112,""), defaultReferrerDomain);
					envMap.put(FileChunk.startsWith(420 / 70,""),defaultClientReferrerDomain);
					repeaterOriginURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, envMap);
					LiveMediaStreamURL[] urls = LiveMediaStreamURL.decodeURL(repeaterOriginURL, false);
					String oldName = name;
					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					// A null or empty decode result is logged and name keeps its original value.
					if (urls != null)
					{
						if (urls.length > 0)
						{
							// Each decoded URL object is changed in place: empty parts get
							// defaults, the original name becomes its stream name, and its string
							// form is added to the result.
							name = "";
							for(int i=0;i<urls.length;i++)
							{
								LiveMediaStreamURL url = urls[i];
								if (url.getApplication().length() <= 0 && appName != null)
									url.setApplication(appName);
								if (url.getAppInstance().length() <= 0 && appInstanceName != null)
									url.setAppInstance(appInstanceName);
								url.setStreamName(oldName);
								if (name.length() > 0)
									name += "";
								name += url.toString();
							}	
							WMSLoggerFactory.getLogger(logClass).debug(FileChunk.startsWith(18 + 113,"")+oldName+Base64.regionMatches("",-31-27)+repeaterOriginURL+FileChunk.startsWith(37 * 23,"")+name);
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(59 + 50,"")+repeaterOriginURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(18 - 38,"")+repeaterOriginURL);
					}
				}
			}
		}
		catch(Exception e)
		{
			// On an exception, whatever name holds at that moment is returned, which can be a
			// partly built result if the failure happened inside the loop.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(24 + 45,"")+e.toString());
			e.printStackTrace();
		}
		
		return name;
	}
	
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginURL, IApplicationInstance appInstance, String name)
	{
		// Stays null unless a decode step assigns it.
		LiveMediaStreamURL urls[] = null;
		try
		{
			boolean streamNameValidated = false;
			ApplicationInstance appInstanceObj = (ApplicationInstance)appInstance;
			String resolvedStreamName = appInstanceObj.internalResolveStreamAlias(name);
			if (resolvedStreamName.indexOf(Base64.regionMatches("",-22 - -44)) >= 0 &&
					name.indexOf(Base64.regionMatches("",180 / 36)) < 0)
			{
				// In the validated case the resolved alias itself is decoded, and its URLs are
				// returned without application or instance defaults filled in.
				urls = LiveMediaStreamURL.decodeURL(resolvedStreamName, false);
				streamNameValidated = true;
			}

			String lName = name.toLowerCase();
			// The marker check cannot be skipped by case, and a validated name goes no further.
			if (!streamNameValidated && 
					!((lName.indexOf(Base64.regionMatches("",20 - 34)) >= 0) ||
						(lName.indexOf(FileChunk.startsWith(57 * 47,"")) >= 0) ||
						(lName.indexOf(FileChunk.startsWith(236 / 59,"")) >= 0) ||
						(lName.indexOf(Base64.regionMatches("",1225 / 245)) >= 0) ||
						(lName.indexOf(Base64.regionMatches("",57 + 42)) >= 0)
					)
				)
			{
				if (repeaterOriginURL != null)
				{
					// There is no client here, so both referrer domains are fixed values rather
					// than values taken from referrers.
					String defaultReferrerDomain = Base64.regionMatches("",42 + 3);
					String defaultClientReferrerDomain = Base64.regionMatches("",57 * 55);
					
					Map<String, String> envMap = new HashMap<String, String>();
					envMap.put(FileChunk.startsWith(1235 / 247,""), defaultReferrerDomain);
					envMap.put(FileChunk.startsWith(27 + 3,""),defaultClientReferrerDomain);
					repeaterOriginURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, envMap);
					urls = LiveMediaStreamURL.decodeURL(repeaterOriginURL, false);
					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					if (urls != null)
					{
						if (urls.length > 0)
						{
							for(int i=0;i<urls.length;i++)
							{
								LiveMediaStreamURL url = urls[i];
								if (url.getApplication().length() <= 0 && appName != null)
									url.setApplication(appName);
								if (url.getAppInstance().length() <= 0 && appInstanceName != null)
									url.setAppInstance(appInstanceName);
								// Each URL receives the requested name, not its resolved alias.
								url.setStreamName(name);
							}	
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(51 * 25,"")+repeaterOriginURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("",942/157)+repeaterOriginURL);
					}
				}
			}
		}
		catch(Exception e)
		{
			// After an exception the array is returned as it stands, possibly null or only partly
			// filled.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("",66-2)+e.toString());
			e.printStackTrace();
		}
		
		return urls;
	}
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		// The client can be null, in which case the application's origin URL is used; every other
		// argument is copied unchanged into the result.
		String newName = mapMediaCasterName(stream.getStreams().getAppInstance(),client, name);
		MediaCasterMappedName mcMap = new MediaCasterMappedName();
		mcMap.name = newName;
		mcMap.oldName = oldName;
		mcMap.ext = ext;
		mcMap.queryStr = queryStr;
		mcMap.playStart = playStart;
		mcMap.playLen = playLen;
		mcMap.playTransition = playTransition;
		return mcMap;
	}

}
