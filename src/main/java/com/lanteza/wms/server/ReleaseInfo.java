/*
 * Reports the project name, version and build number from a release.properties resource on the
 * classpath. The file is loaded once, on first use, and cached under the class lock. A missing or
 * unreadable resource leaves an empty set, so every getter returns its default.
 */
package com.lanteza.wms.server;

import java.io.InputStream;
import java.util.Properties;

public class ReleaseInfo
{
	private static Properties releaseProps = null;

	private static synchronized Properties getReleaseProps()
	{
		if (releaseProps == null)
		{
			releaseProps = new Properties();
			try
			{
				InputStream in = ReleaseInfo.class.getResourceAsStream("/release.properties");
				if (in != null)
				{
					releaseProps.load(in);
					in.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		return releaseProps;
	}

	public static String getProject()
	{
		return getReleaseProps().getProperty("project", "Lanteza Media Server");
	}

	public static String getVersion()
	{
		Package pkg = ReleaseInfo.class.getPackage();
		String version = pkg == null ? null : pkg.getImplementationVersion();
		// The property wins over the package's implementation version, which wins over 0.0.0.
		return getReleaseProps().getProperty("version", version == null ? "0.0.0" : version);
	}

	public static String getBuildNumber()
	{
		return getReleaseProps().getProperty("build", "0");
	}
}
