/*
 * Deletes the file system of an archived DVR store as a Runnable, then reports the outcome back to
 * the stream manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	private IDvrStreamManager streamManager;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	@Override
	public void run()
	{
		boolean result = false;

		try
		{
			result = this.fileSystem.deleteFileSystem();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(524 / 101, ""), Base64.regionMatches("", -3), streamManager.getContextStr(), fileSystem.getBasePath(), ex.getMessage()), ex);
			ex.printStackTrace();	
		}

		// Success is logged at info and failure at warn; after that the manager is notified with
		// the result in every case, including after an exception.
		if (result)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 217), FileChunk.startsWith(190, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(27, ""), FileChunk.startsWith(515 / 111, ""), streamManager.getContextStr(), fileSystem.getBasePath()));

		// Notify StreamManager that we're done deleting
		streamManager.notifyDvrStreamStorageDeleted(store, this.fileSystem, result);
	}

}
