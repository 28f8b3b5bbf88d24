package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares one loaded stream name map per map file between the application instances that use it.
 */
public class BuyDRMStreamNameMapFiles
{
	private static final Object lock = new Object();
	private static BuyDRMStreamNameMapFiles instance = null;
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new BuyDRMStreamNameMapFiles();
			return instance;
		}
	}

	public static String getNameDelimeter()
	{
		synchronized(lock)
		{
			return nameDelimeter;
		}
	}

	public static void setNameDelimeter(String delimeter)
	{
		synchronized(lock)
		{
			nameDelimeter = delimeter;
		}
	}

	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		if (file == null)
			return null;

		String path = file.getAbsolutePath();
		synchronized(mapFiles)
		{
			BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
			if (mapFile == null)
			{
				mapFile = new BuyDRMStreamNameMapFile(file);
				mapFiles.put(path, mapFile);
			}
			return mapFile;
		}
	}
}
