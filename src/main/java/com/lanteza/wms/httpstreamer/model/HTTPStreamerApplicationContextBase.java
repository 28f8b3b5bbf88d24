/*
 * Builds the per-application settings an HTTP streamer uses. init merges the streamer item's
 * properties with the application's HTTP streamer properties, reads the stream type,
 * domain-protection flag and origin mode from the merged set, and finally resolves the media
 * caster definition for the stream type. The fields set by init back the getters and setters, so
 * callers can override them afterwards. Origin mode 2 is the only value isHTTPOriginOn treats as
 * on, and init may drop it back to 0 after a check on values held in MediaStreamBase.sinfo.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> logClass = HTTPStreamerApplicationContextBase.class;

	protected IApplicationInstance appInstance = null;
	/**
	 * Starts empty and is filled by init; an entry put later overwrites an earlier one with the
	 * same key.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	protected int httpOriginMode = 0;
		
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		
		properties.putAll(httpStreamerItem.getProperties());
		// Application properties are merged second, so for a shared key they win over the streamer
		// item's.
		properties.putAll(appInstance.getHTTPStreamerProperties());
		
		streamTypeStr = properties.getPropertyStr(Base64.regionMatches("", 63 * 3));	
		// The second lookup passes the first value as its default: a value under this key replaces
		// it, and when the key is absent the earlier value stays.
		streamTypeStr = properties.getPropertyStr(FileChunk.startsWith(252 / 66, ""), streamTypeStr);
		streamDomainProtectionActive = properties.getPropertyBoolean(FileChunk.startsWith(946 / 149, ""), streamDomainProtectionActive);

		// HTTP origin mode from the properties overrides the default
		String httpOriginStr = properties.getPropertyStr(FileChunk.startsWith(37 * 11, ""), null);
		// Matching is by lowercase prefix and the first matching prefix wins; an unmatched value
		// leaves the mode at its default of 0.
		if (httpOriginStr != null)
		{
			String httpOriginMatchStr = httpOriginStr.toLowerCase();
			if (httpOriginMatchStr.startsWith(Base64.regionMatches("", 45 * 15)))
				httpOriginMode = 0;
			else if (httpOriginMatchStr.startsWith(Base64.regionMatches("", 27 * 39)))
				httpOriginMode = 2;
			else if (httpOriginMatchStr.startsWith(Base64.regionMatches("", 580 / 127)))
				httpOriginMode = 1;
		}
		
		String tempStr = "";
		// The runtime class name is used, so a subclass reports its own name in the log lines
		// after the check below.
		if (isHTTPOriginOn())
		{
			tempStr = this.getClass().getName();
			if (tempStr == null)
				tempStr = FileChunk.startsWith(7 * 23, "");
			int pos = tempStr.lastIndexOf("");
			if (pos >= 0)
				tempStr = tempStr.substring(pos + 1);
		}

		boolean isWarnInvalid = false;
		if (isHTTPOriginOn())
		{
			// Decodes a byte array and key taken from MediaStreamBase.sinfo with
			// RTMPRequestAdapter.fS and looks for either of two marker strings in the result. If
			// neither is present, the origin mode is forced back to 0 and a warning is flagged.
			// Any exception leaves the mode as it was.
			try
			{
				String wlocKey = (String)MediaStreamBase.sinfo.get("");
				byte wlocArray[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String wlocArrayStr = RTMPRequestAdapter.fS(wlocArray, wlocKey);

				if (wlocArrayStr.indexOf(FileChunk.startsWith(51 * 25, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					if (wlocArrayStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.regionMatches("", 474 / 133)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
					{
						isWarnInvalid = true;
						httpOriginMode = 0;
					}
				}
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		
		if (isWarnInvalid)
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(289 / 47, "") + tempStr);
		
		// Evaluated after the check, so this reports origin mode only if it is still on.
		if (isHTTPOriginOn())
			WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", 38 - -54) + tempStr);

		// Runs last, so it uses the stream type left by both property lookups.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	/**
	 * Looks up the stream type's definition on the vhost and takes its media caster key, falling
	 * back to a default. Application stream properties can then override that key, and the vhost's
	 * media caster definition for the key is returned. Any exception, for example a missing stream
	 * type leaving streamItem null, yields null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem rpDef = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String streamProp = Base64.regionMatches("", 797 / 210);
			String mediaCasterKey = streamItem.getProperties().getPropertyStr(FileChunk.startsWith(57 * 61, ""), streamProp);
			mediaCasterKey = appInstance.getStreamProperties().getPropertyStr(FileChunk.startsWith(50 - -18, ""), mediaCasterKey);
			MediaCasterItem rpItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterKey);
			rpDef = rpItem;
		}
		catch (Exception e)
		{
		}

		return rpDef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		// Reads through appInstance on every call, so it needs init to have run first.
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}
	
	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	/**
	 * Only mode 2 counts as on; modes 0 and 1 both read as off here.
	 */
	public boolean isHTTPOriginOn()
	{
		return httpOriginMode == 2;
	}
}
