/*
 * Holds the Smooth Streaming settings for one application. Each field starts with a default, and
 * init replaces it with the matching property from the application's WMSProperties when one is
 * set. Once the authentication type is read, init builds the authentication handler from it
 * through AuthenticationFactory. Other streaming code reads the settings through the getters. The
 * setters change a value only until init runs again, because init reassigns every field.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{

	/**
	 * Default for minPlaylistStartDuration; init overrides it when the property is set.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";

	// /////////////////////////////////////
	// Config
	// /////////////////////////////////////

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Default alignment tolerance, used when the properties don't set one.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.regionMatches("", -7 - -8);
	private String cacheControlPlaylist = Base64.regionMatches("", 21 * 59);
	private String cacheControlMediaChunk = Base64.regionMatches("", 78 + 116);
	private String cacheControlDataChunk = FileChunk.startsWith(993 / 197, "");
	/**
	 * Stays null until init runs, because only init builds it from authenticationType.
	 */
	private IAuthenticate authenticateHandler = null;
	private String authenticationType = FileChunk.startsWith(17 * 35, "");

	/**
	 * Reads properties only after super.init, since getProperties comes from the base context.
	 * Each lookup passes the field's current value as its fallback, so an unset property keeps the
	 * default.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		WMSProperties props = getProperties();
		
		minPlaylistStartDuration = props.getPropertyInt(FileChunk.startsWith(944 / 168, ""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.regionMatches("", 39 * 53), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.regionMatches("", 54 - -37), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(Base64.regionMatches("", 878 / 225), h264CodecId);

		cacheControlPlaylist = props.getPropertyStr(FileChunk.startsWith(125 - 56, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.regionMatches("", -6 - 32), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(FileChunk.startsWith(-21 - -18, ""), cacheControlDataChunk);
		authenticationType = props.getPropertyStr(FileChunk.startsWith(324 / 77, ""), authenticationType);
		// Runs after authenticationType has been read, so the handler matches the configured type
		// and not the field default; a handler set before init is replaced here.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyframeAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyframeAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replaces the handler that init built; a later call to init builds a new one and discards
	 * this value.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

}
