/*
 * Maps a stream store onto the local disk: init resolves one stream directory as basePath joined
 * with the container name, and the per-file methods resolve their relative paths against that
 * directory. init must run before any method that reads streamDir, because that field is null
 * until then. Failures come back as false rather than as exceptions; some failures are also logged
 * at error level. Extra debug logging runs only when debugLogging is true.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem {
	private static final Class<DvrDefaultFileSystem> loggerClass = DvrDefaultFileSystem.class;
	/**
	 * Starts false, so every debug-level log call below is skipped unless this flag is changed.
	 */
	private boolean debugLogging = false;

	protected IApplicationInstance appInstance;
	protected String streamContainer;
	protected String basePath;
	/**
	 * Set once in init to basePath/streamContainer and read by most methods; moveFileSystem does
	 * not reassign it.
	 */
	protected File streamDir;

	@Override
	public String getStreamContainer() {
		return streamContainer;
	}

	@Override
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer) {
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		streamDir = getBaseFile(streamContainer);
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.startsWith(146 / 38, ""), FileChunk.startsWith(888 / 174, ""), streamDir.getAbsolutePath()));
	}

	@Override
	public boolean doesFileSystemExist() {
		boolean result = streamDir.exists();
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.startsWith(-40 - -44, ""), FileChunk.startsWith(-33 - 1, ""), result));
		return result;
	}

	@Override
	public boolean createFileSystem() {
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.startsWith(22 + 70, ""), FileChunk.startsWith(19 - 10, ""), streamDir.getAbsolutePath()));
		// An existing directory skips mkdirs, but the writability check below still runs on it.
		if (!streamDir.exists()) {
			if (!streamDir.mkdirs()) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 610 / 174), streamDir.getAbsolutePath()));
				return false;
			} else if (debugLogging) {
				WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", 420 / 115), streamDir.getAbsolutePath()));
			}
		}
		// The result is true only when the directory exists and is writable; a read-only existing
		// directory yields false.
		if (!streamDir.canWrite()) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 9 + 57), streamDir.getAbsolutePath()));
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteFileSystem() {
		boolean success = FileUtils.deleteDirectory(streamDir);
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", 33 * 3), FileChunk.startsWith(1233 / 199, ""), success));
		return success;
	}

	@Override
	public boolean moveFileSystem(String newDir) {
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.startsWith(6 + 6, ""), Base64.regionMatches("", 567 / 109), this.streamDir, newDir));
		// newDir is resolved against basePath, not streamDir, so it names a sibling container,
		// e.g. base/old becomes base/newDir.
		File newStreamDir = getBaseFile(newDir);
		// File.renameTo can fail without an exception, for example across file systems, so only
		// the boolean result shows whether the move happened.
		boolean success = this.streamDir.renameTo(newStreamDir);
		if (!success)
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 797 / 246) + newStreamDir);
		return success;
	}

	@Override
	public boolean delete(String path) {
		boolean success = false;
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.regionMatches("", 11 - -40) + path + "");
		File file = getStreamFile(path);
		// A missing file returns false without any delete attempt, so callers cannot tell "absent"
		// from "delete failed" by the result alone.
		if (file.exists())
			success = file.delete();
		if (debugLogging) {
			if (!success)
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(161 / 47, "") + file.getAbsolutePath() + FileChunk.startsWith(-10 - -17, ""));
			else
				WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.startsWith(33 - 13, "") + file.getAbsolutePath());
		}
		return success;
	}

	@Override
	public boolean delete(String basePath, String relPath) {
		return delete(joinPath(basePath, relPath));
	}

	@Override
	public String[] listContainerArtifacts(String path) {
		File file = getStreamFile(path);
		// File.list returns null when the path is not a directory or cannot be read, and that null
		// is passed to the caller unchanged.
		return file.list();
	}

	@Override
	public String[] listContainers() {
		File[] files = streamDir.listFiles();
		List<String> containerNames = new ArrayList<String>();
		// listFiles returns null when streamDir is missing, which yields an empty array here;
		// plain files are skipped and only subdirectory names are kept.
		if (files != null) {
			for (int i = 0; i < files.length; i++)
				if (files[i].isDirectory())
					containerNames.add(files[i].getName());
		}
		return containerNames.toArray(new String[containerNames.size()]);
	}

	@Override
	public boolean createContainer(String path) {
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.regionMatches("", 758 / 232) + path + "");
		File file = getStreamFile(path);
		// An existing path counts as success even when it is a regular file rather than a
		// directory.
		if (!file.exists()) {
			if (!file.mkdirs()) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(3 * 17, ""), file.getAbsolutePath()));
				return false;
			} else if (debugLogging) {
				WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.regionMatches("", 41 * 11), file.getAbsolutePath()));
			}
		}
		return true;
	}

	@Override
	public boolean rename(String oldPath, String newPath) {
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.startsWith(76 - 11, "") + oldPath + "" + newPath + "");
		File oldFile = getStreamFile(oldPath);
		if (!oldFile.exists())
			return false;
		// The target path is also resolved under streamDir, so a rename cannot move an entry out
		// of this container.
		return oldFile.renameTo(getStreamFile(newPath));
	}

	@Override
	public boolean exists(String path) {
		boolean exists = getStreamFile(path).exists();
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.startsWith(25 - -54, "") + path + Base64.regionMatches("", 62 - 15) + exists);
		return exists;
	}

	@Override
	public boolean exists(String basePath, String relPath) {
		return exists(joinPath(basePath, relPath));
	}

	@Override
	public boolean doesStreamContainerExist(String streamContainer) {
		// This local variable shadows the field and resolves against basePath, so any container
		// name can be checked, not only the current one.
		File streamDir = getBaseFile(streamContainer);
		return streamDir.exists();
	}

	@Override
	public String getAbsolutePath(String path) {
		return getStreamFile(path).getAbsolutePath();
	}

	@Override
	public String getBasePath() {
		return streamDir.getAbsolutePath();
	}

	@Override
	public long getSize(String path) {
		// File.length gives 0 for a missing file, the same as for an empty one.
		return getStreamFile(path).length();
	}

	private final File getStreamFile(String relPath) {
		return new File(streamDir, relPath);
	}

	private final File getBaseFile(String relPath) {
		return new File(basePath, relPath);
	}

	/**
	 * For example, ("", "a") gives "a", ("seg", null) gives "seg", and ("seg", "a") gives "seg" +
	 * separator + "a"; a null first part with a null second part gives null.
	 */
	private final String joinPath(String path1, String path2) {
		if (path1 == null || "".equals(path1))
			return path2;
		if (path2 == null)
			return path1;
		return path1 + IDvrFileSystem.separator + path2;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.startsWith(37 * 13, ""), basePath, this.streamContainer, streamDir.getAbsolutePath());
	}

}
