/*
 * File metadata with an extension taken from the name when the object is built.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		this.fileExt = extractExt(fileName);
	}

	/**
	 * Example: "mp4:sample.mp4" gives "mp4" (a prefix before a colon wins). "media/clip.MP4" gives
	 * "mp4". "clip." and "dir.v/clip" give "". Null gives null. && binds tighter than ||, so a
	 * colon counts only when there is no slash or the colon comes first; "dir/mp4:a" falls through
	 * to the dot rule.
	 */
	private static String extractExt(String name)
	{
		if (name == null)
			return null;

		int colon = name.indexOf(':');
		if (colon > 0 && name.indexOf('/') < 0 || colon > 0 && colon < name.indexOf('/'))
			return name.substring(0, colon).toLowerCase();

		int slash = name.lastIndexOf('/');
		int dot = name.lastIndexOf('.');
		if (dot > slash && dot < name.length() - 1)
			return name.substring(dot + 1).toLowerCase();

		return "";
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
