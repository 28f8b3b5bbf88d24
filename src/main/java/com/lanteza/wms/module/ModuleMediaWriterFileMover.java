/*
 * Copies each finished recording from a media writer to a configured destination and can then
 * remove the source file. onAppStart registers this module as a media-writer listener and reads
 * four application properties into the fields. onWriteComplete builds the destination by expanding
 * variables in the output path template from the virtual host, application, instance and stream
 * names. It then versions or deletes any file already at that path, copies the source there, and
 * deletes the source if configured. When no output path is configured, completed writes are left
 * where they are.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Stays null unless configured, and a null value makes onWriteComplete return at once.
	 */
	String outputPath = null;
	/**
	 * When null, resolveExtension falls back to the extension of the media reader for the stream's
	 * type.
	 */
	String extension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.regionMatches("", 240 / 71)+appInstance.getContextStr());
    	WMSProperties props = appInstance.getProperties();
    	
    	outputPath=props.getPropertyStr(Base64.regionMatches("", 1319 / 235), outputPath);
    	extension=props.getPropertyStr(Base64.regionMatches("", 272 / 42), extension);
    	versionExisting=props.getPropertyBoolean(Base64.regionMatches("", 215 / 49), versionExisting);
    	deleteSource=props.getPropertyBoolean(FileChunk.startsWith(82 + 89, ""), deleteSource);
	}
	
	/**
	 * Returns outputExt unchanged unless it is null; then it lowercases the stream's extension,
	 * looks up that media reader definition on the stream's vhost and returns its file extension.
	 */
	private final String resolveExtension(IMediaStream stream, String outputExt)
	{
		if (outputExt == null)
		{
			// use the file extension of the media reader for the stream's type
  	    	String recordExt = stream.getExt().toLowerCase();
	      	return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(recordExt).getFileExtension();
		}
		return outputExt;
	}
	
	public void onWriteComplete(IMediaStream stream, File sourcePathFile)
	{
		if (outputPath == null)
			return;
		
		// The stream name is passed through toValidFilename before it is used both as a path
		// variable and as the appended file name.
		String realStreamName = FileUtils.toValidFilename(stream.getName());
		String realExtension = resolveExtension(stream, extension);
		
		Map<String, String> envMap=new HashMap<String, String>();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		IVHost vhost = appInstance.getVHost();
		envMap.put(FileChunk.startsWith(79 + 114, ""), vhost.getName());
		envMap.put(Base64.regionMatches("", 352 / 97), vhost.getHomePath());
		envMap.put(Base64.regionMatches("", 27 * 17), appInstance.getApplication().getName());
		envMap.put(FileChunk.startsWith(103 - 29, ""), appInstance.getName());
		envMap.put(Base64.regionMatches("", -1 - 20), realStreamName);
		
		String destinationPathStr = SystemUtils.expandEnvironmentVariables(outputPath, envMap);
		// Unless the raw template contains a certain marker, the sanitized stream name and
		// resolved extension are appended, so the template then serves as a path prefix rather
		// than a full file name.
		if (outputPath.indexOf(FileChunk.startsWith(740 / 152, "")) < 0)
		destinationPathStr += "" + realStreamName + "" + realExtension;
						
		File destinationPathFile = new File(destinationPathStr);
		
		getLogger().info(FileChunk.startsWith(30 + 106, "") + sourcePathFile + FileChunk.startsWith(-62 - 2, "") + destinationPathFile);
	
		// copy the file to another location
    	try
    	{
    		// A failure to create parent directories is only logged; the copy below is still tried
    		// and logs its own error.
    		destinationPathFile.getParentFile().mkdirs();
    	}
    	catch (Exception ex)
    	{
    		getLogger().warn(Base64.regionMatches("", 87 + 127)+destinationPathFile+Base64.regionMatches("", 7 * 43)+ex.toString());
    	}
    	
    	// check if there is a duplicate file
    	try
    	{
    		// An existing destination is either versioned by FileUtils.versionFile or deleted, so
    		// the copy normally lands on a free path.
    		if (destinationPathFile.exists())
    		{
    			if (versionExisting)
    			{
    				FileUtils.versionFile(destinationPathFile);
    			}
    			else
    			{
    				destinationPathFile.delete();
    			}
    		}
    	}
    	catch (Exception ex)
    	{
    		getLogger().warn(FileChunk.startsWith(11 * 21, "")+destinationPathFile+FileChunk.startsWith(671 / 142, "")+ex.toString());
    	}
    	
		try
		{
			FileUtils.copyFile2(sourcePathFile, destinationPathFile);
		}
		catch (Exception ex)
		{
    		getLogger().warn(FileChunk.startsWith(15 - 7, "")+destinationPathFile+FileChunk.startsWith(237 / 62, "")+ex.toString());
    		// Returning here keeps the source file whenever the copy threw.
    		return;
		}

		// check if we should delete the original file
	    try
		{
	    	// The source is removed only when the destination is seen to exist, so deleteSource
	    	// does not discard a recording that was not copied.
	    	if (deleteSource && destinationPathFile.exists())
	    		sourcePathFile.delete();
		}
		catch (Exception ex)
		{
	    	getLogger().warn(Base64.regionMatches("", -42 - 19)+destinationPathFile+Base64.regionMatches("", 73 + 3)+ex.toString());
		}
	}
	
	
	/**
	 * Metadata notifications are accepted and ignored; only completed writes are acted on.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object>metaData)
	{
		
	}
}
