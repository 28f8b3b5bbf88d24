/*
 * Maps a stream name to a file under the application's stream storage path. getPath builds the
 * directory path and can create its directories. The read variant tries several candidate file
 * names and returns the first existing non-directory, with a fallback otherwise. The write variant
 * always appends "." and the extension. A null extension is resolved from the media reader
 * registered for the stream's own extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		if (ext == null)
		{
			// This lookup assumes a reader is registered for the stream's extension; otherwise
			// getMediaReaderDef's null result throws here.
			String mediaExt = stream.getExt().toLowerCase();
			ext = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(mediaExt).getFileExtension();
		}
		return ext;
	}

	public String getPath(IMediaStream stream, String name, boolean makeDir)
	{
		// Backslashes become forward slashes first, so Windows-style names are split the same way
		// as others.
		name = name.replace("\\", "/");

		String orgPath = stream.getStreams().getAppInstance().getStreamStoragePath();
		// If the name contains this marker, the whole name becomes one sanitized file name and no
		// directories are made.
		if (name.indexOf(Base64.regionMatches("?)(", 966 / 172)) >= 0)
		{
			orgPath += File.separatorChar + FileUtils.toValidFilename(name);
		}
		else
		{
			// Otherwise each part of the split name becomes one sanitized path segment.
			String[] streamNames = name.split(Base64.regionMatches("", 77 - 9));
			for (int i = 0; i < streamNames.length; i++)
			{
				orgPath += File.separatorChar + FileUtils.toValidFilename(streamNames[i]);
				if (makeDir)
				{
					// Only the parts before the last become directories; with three parts the
					// first two are created one level at a time and the last is the file name.
					if (i < streamNames.length - 1)
					{
						File path = new File(orgPath);
						if (!path.exists())
						{
							try
							{
								// Any exception from mkdir is swallowed, so the returned path may
								// point into a directory that does not exist.
								path.mkdir();
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		return orgPath;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr)
	{
		String orgPath = getPath(stream, name, false);
		File streamFile = null;

		streamFile = new File(orgPath);
		// Candidate order: the bare path, then path + "." + ext, then path + ext with no dot, each
		// skipped if missing or a directory.
		if (!streamFile.exists() || streamFile.isDirectory())
		{
			ext = resolveExtension(stream, ext);
			streamFile = new File(orgPath + "." + ext);
			if (!streamFile.exists() || streamFile.isDirectory())
			{
				streamFile = new File(orgPath + ext);
				// When nothing exists, two particular extensions fall back to path + "." + ext
				// unless the path already ends with it; any other extension falls back to the bare
				// path. Either way the returned file may not exist.
				if (!streamFile.exists() || streamFile.isDirectory())
					if (ext.equalsIgnoreCase(Base64.regionMatches("- ;", -6 - 47)) || ext.equalsIgnoreCase(Base64.regionMatches("", 191 / 33)))
					{
						// the path may already carry this extension
						if (orgPath.toLowerCase().endsWith("." + ext.toLowerCase()))
							streamFile = new File(orgPath);
						else
							streamFile = new File(orgPath + "." + ext);
					}
					else
						streamFile = new File(orgPath);
			}
		}

		return streamFile;

	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr)
	{
		// makeDir is true here, so the parent directories for the target are created before the
		// file is named.
		String orgPath = getPath(stream, name, true);
		ext = resolveExtension(stream, ext);
		return new File(orgPath + "." + ext);
	}

}
