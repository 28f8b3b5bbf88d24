/*
 * Returns the encryption info for a data type from a chunk manifest entry's holder. Every other
 * entry type gives null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int dataType, int bitrateKbps, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore)
	{
		if (manifestEntry instanceof DvrManifestChunkEntry)
		{
			DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
			// A missing or empty holder also gives null, and then getEncryption is never asked.
			if (holder != null && !holder.isEmpty())
				return holder.getEncryption(dataType);
		}
		return null;
	}
}
