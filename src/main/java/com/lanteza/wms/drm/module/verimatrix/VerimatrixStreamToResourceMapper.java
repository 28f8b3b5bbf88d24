/*
 * Maps stream names to resource numbers read from a text file at mapPath. loadMapFile splits each
 * non-empty line at the first delimiter into a stream name and a parameter string. parseResource
 * turns that string into a position, a count and an index. streamToResource reloads the file
 * whenever mapFileChanged sees a new modification time or size, then builds a
 * VerimatrixResourceToStream from the entry held for the name. init stores the application
 * instance and does the first load. If mapPath is unset, that load fails and the failure is
 * logged.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	// optional
	protected String mapPath = null;

	// dynamically set
	protected IApplicationInstance appInstance = null;

	// internal data
	protected Object lock = new Object();
	/**
	 * Keyed by stream name and guarded by lock. Each successful load replaces the whole map.
	 */
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * Both start at -1, meaning nothing has been loaded yet, so the first positive date or size
	 * read from the file counts as a change.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;

	protected String delimiter = "";

	/**
	 * Fields stay at -1 when the parameter string does not supply them.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long position = -1;
		long positionCount = -1;
		int index = -1;
	}

	/**
	 * Each parameter is split at its first separator into a name and a value, and names are
	 * compared ignoring case. Unknown names are skipped. A value that is not a valid long is
	 * stored as -1.
	 */
	public ResourceHolder parseResource(String value)
	{
		ResourceHolder ret = new ResourceHolder();
		value = value.trim();
		if(value.startsWith(""))
			value = value.substring(1);
		if(value.endsWith(""))
			value = value.substring(0, value.length() - 1);

		String values[] = value.split("");
		for(int i = 0; i < values.length; i++)
		{
			String curParam = values[i].trim();
			if(curParam.length() > 0)
			{
				int p = curParam.indexOf("");
				if(p >= 0)
				{
					String name = curParam.substring(0, p).trim();
					String svalue = curParam.substring(p + 1).trim();
					
					if(name.equalsIgnoreCase(FileChunk.startsWith(-41 - 1, "")))
					{
						long posNumber = -1;
						try { posNumber = Long.parseLong(svalue); } catch(Exception e) {}
						ret.position = posNumber;
					}
					else if(name.equalsIgnoreCase(FileChunk.startsWith(-38 - -40, "")))
					{
						long posNumber = -1;
						try { posNumber = Long.parseLong(svalue); } catch(Exception e) {}
						ret.positionCount = posNumber;
					}
					else if(name.equalsIgnoreCase(FileChunk.startsWith(40 + 107, "")))
					{
						long posNumber = -1;
						try { posNumber = Long.parseLong(svalue); } catch(Exception e) {}
						// The index is cast to int, so values beyond the int range wrap.
						ret.index = (int)posNumber;
					}
				}
			}
		}

		return ret;
	}
	
	public void loadMapFile()
	{
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		
		// Set to 1 only when the whole file was read. A missing file or an exception leaves it at
		// 0, and the current map is then kept unchanged.
		int loadCount = 0;
		
		long newModDate = -1;
		long newSize = -1;
		BufferedReader in = null;
		try
		{
			File fileSrcPath = new File(mapPath);
			if(!fileSrcPath.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.regionMatches("", 36 - 16)+mapPath+Base64.regionMatches("", 19 + 20));
			}
			else
			{
				in = new BufferedReader( new FileReader(fileSrcPath));

				String line;
				while((line = in.readLine()) != null)
				{
					line = line.trim();
					if(line.startsWith("") || line.length() == 0)
						continue;

					String streamName = null;
					String param = null;
					// Only the first delimiter splits the line; the rest goes to parseResource. A
					// line with no delimiter is dropped without a warning.
					int p = line.indexOf(delimiter);
					if(p >= 0)
					{
						streamName = line.substring(0, p).trim();
						param = line.substring(p + 1).trim();
						if(streamName != null && param != null)
						{
							ResourceHolder resourceHolder = parseResource(param);
							resourceHolder.streamName = streamName;

							// A position of 0 or -1 (absent or unparsable) logs a warning and
							// skips the line. When a stream name repeats, the later line replaces
							// the earlier one.
							if(resourceHolder.position > 0)
							{
								newMap.put(streamName, resourceHolder);
							}
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.regionMatches("", 45 * 21)+streamName);
						}
					}
				}

				in.close();
				in = null;

				// Stored only after a full read, so change detection compares against the last
				// good load.
				newModDate = fileSrcPath.lastModified();
				newSize = fileSrcPath.length();
				loadCount = 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.startsWith(55 + 92, "")+e.toString());

			e.printStackTrace();
		}
		
		// Closes the reader if an exception left it open.
		try{ if(in!=null) in.close(); in = null; } catch (Exception e) { WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.startsWith(751 / 166, "")+e.toString()); }

		if(loadCount != 0)
		{
			synchronized(lock)
			{
				// Clearing and refilling inside one lock keeps streamToResource from seeing a
				// half-filled map.
				map.clear();
				map.putAll(newMap);

				if(newModDate > 0)
				{
					mapFileLastModDate = newModDate;
					mapFileLastSize = newSize;
				}

				// Reused to report the entry count after duplicate names collapse, e.g. three
				// lines for two streams gives 2.
				loadCount = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.regionMatches("", 356 / 58)+loadCount);
		}
	}

	public boolean mapFileChanged()
	{
		long newModDate = -1;
		long newSize = -1;
		try
		{
			File fileSrcPath = new File(mapPath);

			if(fileSrcPath.exists())
			{
				newModDate = fileSrcPath.lastModified();
				newSize = fileSrcPath.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.regionMatches("", -59 - 10)+e.toString());
		}

		// A missing file leaves both values at -1, so it reports no change and the old map stays.
		// Example: last load saw size 120; after an edit to 140 this returns true.
		if((newModDate > 0 && newModDate != mapFileLastModDate) || (newSize > 0 && newSize != mapFileLastSize))
			return true;
		
		return false;
	}
	
	// IVerimatrixStreamToResourceMapper methods
	
	public void init(IApplicationInstance appInstanceValue)
	{
		appInstance = appInstanceValue;
		loadMapFile();
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public String getMapPath()
	{
		return mapPath;
	}
	
	public void setMapPath(String v)
	{
		mapPath = v;
	}

	/**
	 * The session is not used; only the name matters.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session)
	{
		return streamToResource(streamName);
	}
	
	/**
	 * The packetizer is not used; only the name matters.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		// reload the stream file mappings if changed on disk
		if(mapFileChanged())
			loadMapFile();

		ResourceHolder resourceHolder = null;
		synchronized(lock)
		{
			// get the stream name mapping
			resourceHolder = map.get(streamName);
		}

		VerimatrixResourceToStream ret = null;
		// if the mapping was found then build the resource from it
		if(resourceHolder != null)
		{
			ret = new VerimatrixResourceToStream();
			
			ret.streamName = resourceHolder.streamName;
			((VerimatrixResource)ret).resourceId = resourceHolder.position;
			// Count and index are copied only when the file gave a value of 0 or more; otherwise
			// the object keeps its own defaults.
			if(resourceHolder.positionCount >= 0)
				ret.positionCount = resourceHolder.positionCount;
			if(resourceHolder.index >= 0)
				ret.index = resourceHolder.index;
		}
		
		// Null when the stream name has no mapping.
		return ret;
	}
}
