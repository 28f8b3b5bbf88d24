/*
 * Writes a DvrChunk's bytes to storage through a writer whose class name comes from the stream
 * store's properties. persistChunk delegates to writeChunkFile, which builds the writer, opens it,
 * writes the whole byte array and closes it. Failures are logged rather than thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	
    /**
     * The writer is built with a null stream and the chunk file name as its storage path. If no
     * writer can be made, a warning is logged and nothing is written.
     */
    private static void writeChunkFile(IDvrStreamStore dvrStreamStore,IApplicationInstance appInstance,String chunkFileName,DvrChunk chunk)
	{

		
		try 
		{
			String applicationName=appInstance.getContextStr();
			String storageDir = Base64.regionMatches("", 63 * 39);
			String className = dvrStreamStore.getProperties().getPropertyStr(FileChunk.startsWith(126 - 65, ""),storageDir);

			
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, className, dvrStreamStore.getFileSystem(), chunkFileName);
			if (chunkWriter == null)
			{			
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.regionMatches("", 20 + 35),Base64.regionMatches("", -66 - 35),applicationName,className));
				return;
			}

			chunkWriter.open();
			byte[] chunkData=chunk.getBytes();
			
			chunkWriter.write(chunkData, 0, chunkData.length);
			try{chunkWriter.close();}catch(Exception e2){}
			chunkWriter=null;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format((Base64.regionMatches("", -25 - 34)), FileChunk.startsWith(-40 - 55, ""),chunkFileName),e);
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Always returns the chunk it was given, whether or not the write succeeded, so callers cannot
	 * learn of a failure from the result.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore dvrStreamStore,IApplicationInstance appInstance,String chunkFileName,DvrChunk chunk)
	{

		
		try 
		{
			writeChunkFile(dvrStreamStore, appInstance, chunkFileName, chunk);			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format((FileChunk.startsWith(13 * 59, "")),Base64.regionMatches("", 15 * 27),chunkFileName),e);
			e.printStackTrace();
		}
		
		return chunk;
	}
	
}
