/*
 * Builds a list reader for a file extension. It looks up the definition under the lowercased
 * extension, instantiates the named class reflectively, and hands it the definition plus a fresh
 * property set. The definition's properties are copied into that set first and the application's
 * media reader properties second.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String ext)
	{
		IMediaListReader result = null;
		try
		{
			// A null ext throws here; the catch below logs it and null is returned.
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(ext.toLowerCase());
			if (mediaReaderDef != null)
			{
				Class baseClass = Class.forName(mediaReaderDef.getBaseClass());
				result = (IMediaListReader) baseClass.newInstance();
				if (result != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					result.setMediaReaderItem(mediaReaderDef);
					result.setProperties(props);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.regionMatches("", 106 + 104) + ext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.regionMatches("", 49 - 54) + e.toString());
		}
		return result;
	}
}
