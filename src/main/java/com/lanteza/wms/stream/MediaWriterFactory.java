/*
 * Creates a media writer for a file extension by looking up its definition under the lowercased
 * extension and instantiating the named class reflectively. The writer gets its definition and the
 * stream as parent. Unlike the reader factory, it copies no properties and notifies no one.
 * Unknown extensions and any exception are logged, and null is returned.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String ext, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		try
		{
			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(ext.toLowerCase());
			if (mediaWriterDef != null)
			{
				Class baseClass = Class.forName(mediaWriterDef.getBaseClass());
				mediaWriter = (IMediaWriter) baseClass.newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					mediaWriter.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.startsWith(209 / 55, "") + ext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.regionMatches("", 466 / 78) + e.toString());
		}
		return mediaWriter;
	}
}
