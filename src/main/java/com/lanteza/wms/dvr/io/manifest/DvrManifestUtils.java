/*
 * Builds a container manifest's file name by placing the container id between a fixed prefix and
 * suffix.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrManifestUtils 
{
	@SuppressWarnings("unused")
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
	
	public static final String MAIN_MANIFEST_FILENAME = "";

	public static String createContainerManifestName(String containerId)
	{
		return Base64.regionMatches("", -65 - -34) + containerId + Base64.regionMatches("", 38 - -44);
	}

}
