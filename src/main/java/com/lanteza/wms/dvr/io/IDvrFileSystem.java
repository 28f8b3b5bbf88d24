/*
 * Abstracts the storage of one stream's DVR data as a base path plus a stream container, inside
 * which containers and artifacts are addressed by relative paths. init must come first, and most
 * operations report success as a boolean.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Callers join container and artifact names with this separator, whatever the host platform
	 * uses.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	public String getStreamContainer();

	public String getBasePath();

	public String getAbsolutePath(String path);

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	public boolean moveFileSystem(String newDir);

	public boolean doesStreamContainerExist(String streamContainer);

	public String[] listContainers();

	public String[] listContainerArtifacts(String path);

	public boolean createContainer(String path);

	public boolean exists(String path);

	public boolean exists(String basePath, String relPath);

	public boolean delete(String path);

	public boolean delete(String basePath, String relPath);

	public boolean rename(String oldPath, String newPath);

	public long getSize(String path);
}
