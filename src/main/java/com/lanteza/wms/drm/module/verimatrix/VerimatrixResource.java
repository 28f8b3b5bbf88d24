/*
 * Identifies one key position by resource id, position and name, and caches the key, license URL
 * and key name fetched for it. Equality and hashing both go through the position id string, so two
 * objects with the same three values match in hashed collections.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * One key position of a resource on the key server, with the key fetched for it.
 */
public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String resourceName = null;

	public byte[] keyBytes = null;
	public String licenseUrl = null;
	public String keyName = null;
	public long lastAccessTime = 0;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String resourceName)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.resourceName = resourceName;
	}

	public static String getPositionId(long resourceId, long position, String resourceName)
	{
		// Example: id 7, position 3 and name "live" give "7/3/live", and a null name is rendered
		// as the text null.
		return resourceId + "/" + position + "/" + resourceName;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, resourceName);
	}

	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof VerimatrixResource))
			return false;
		// Only id, position and name are compared, so two resources with different cached keys or
		// access times are still equal.
		return getPositionId().equals(((VerimatrixResource)other).getPositionId());
	}

	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
