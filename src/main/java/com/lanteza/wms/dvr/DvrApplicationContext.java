/*
 * Holds the DVR settings of one application instance in mutable fields with defaults, and the
 * setters do no validation.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * Container for data pertaining to an Application's DVR config
 */
public class DvrApplicationContext
{
	/**
	 * Set only by the constructor, and no getter in this class returns it.
	 */
	private IApplicationInstance applicationInstance = null;

	/**
	 * Storage dir and archive strategy start at constant defaults, store name starts empty and
	 * window duration starts at 0.
	 */
	private String storageDir = FileChunk.startsWith(10 - 4, "");

	private String archiveStrategy = FileChunk.startsWith(510 / 128, "");
	private int windowDuration = 0;
	/**
	 * Stays null until setRepeaterChunkOriginUrl is called.
	 */
	private String repeaterChunkOriginUrl;
	private String storeName = "";

	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	/**
	 * Formats storeName, storageDir, archiveStrategy, windowDuration and repeaterChunkOriginUrl in
	 * that order, and leaves out the application instance.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", -43 - 21), 
				storeName,
				storageDir,
				archiveStrategy,
				windowDuration,
				repeaterChunkOriginUrl
				);
	}
}
