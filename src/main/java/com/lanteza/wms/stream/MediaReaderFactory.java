/*
 * Builds a media reader for a file extension by looking up its definition under the lowercased
 * extension and instantiating the named class reflectively. The reader gets the definition and a
 * fresh property set, filled first from the definition and then from the application's media
 * reader properties. The application instance is then told a reader was created. Unknown
 * extensions and any exception are logged, and null is returned.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String ext)
	{
		IMediaReader result = null;
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(ext.toLowerCase());
			if (mediaReaderDef != null)
			{
				Class baseClass = Class.forName(mediaReaderDef.getBaseClass());
				result = (IMediaReader) baseClass.newInstance();
				if (result != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					result.setMediaReaderItem(mediaReaderDef);
					result.setProperties(props);
					// The notification comes after the item and properties are set, so whatever
					// the application does with it sees a fully configured reader.
					appInstance.notifyMediaReaderCreate(result);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.startsWith(70 + 92, "") + ext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.regionMatches("", 57 * 51) + e.toString());
		}
		return result;
	}
}
