/*
 * Watches the stream storage folders of chosen application instances and starts or stops media
 * caster streams as matching files appear or disappear. On server init it reads an instance list
 * and shared defaults from server properties, resolves each entry through its virtual host, and
 * registers a StartupStreamsAppInstance per instance in a map. If any were registered, a daemon
 * StartupStreamsMonitorThread polls them all. Each poll marks known files untouched, rescans the
 * folder, starts streams for unseen files and stops streams for files no longer found. Shutdown
 * start stops the thread.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Filled only by onServerInit before the thread starts and afterwards only read by the thread,
	 * so Thread.start makes the complete map visible to it.
	 */
	private Map<String,StartupStreamsAppInstance> startupInstances = new HashMap<String,StartupStreamsAppInstance>();
	/**
	 * Stays null when no instance was registered, which onServerShutdownStart checks.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	
	public ServerListenerStartupStreamsMonitor()
	{
    }

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}
	
	public void onServerInit(IServer server)
	{
    	WMSProperties serverProperties = server.getProperties();
        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.regionMatches("", 21 - 16));

		String defStartupStreamsMonitorInstances="";
		// Default poll period in milliseconds, used when the server property is absent.
		int defStartupStreamsMonitorFrequency=1000;
		String defStartupStreamsMonitorPrefix=FileChunk.startsWith(54+86, "");
		String defStartupStreamsMonitorCaster=Base64.regionMatches("", -63 - -29);
		String defStartupStreamsMonitorFilter=FileChunk.startsWith(481/129, "");
		
		String startupStreamsMonitorInstances = serverProperties.getPropertyStr(FileChunk.startsWith(33*13, ""), defStartupStreamsMonitorInstances);
		int startupStreamsMonitorFrequency = serverProperties.getPropertyInt(Base64.regionMatches("", 1130 / 200), defStartupStreamsMonitorFrequency);
		String startupStreamsMonitorPrefix = serverProperties.getPropertyStr(Base64.regionMatches("", 59 - 23), defStartupStreamsMonitorPrefix);
		String startupStreamsMonitorCaster = serverProperties.getPropertyStr(Base64.regionMatches("", -12 - 35), defStartupStreamsMonitorCaster);
		String startupStreamsMonitorFilter = serverProperties.getPropertyStr(FileChunk.startsWith(-39 - 18, ""), defStartupStreamsMonitorFilter);

		// Treats a null property value like an empty list, so the length check below cannot throw.
		if (startupStreamsMonitorInstances==null)
		{
			startupStreamsMonitorInstances="";
		}

		if (startupStreamsMonitorInstances.length()>0)
		{
			// Each entry is trimmed and blank entries are skipped, so stray separators or spaces
			// in the list are harmless.
			String instanceNames[] = startupStreamsMonitorInstances.trim().split(FileChunk.startsWith(45*13, ""));
			for(int i=0;i<instanceNames.length;i++)
			{
				String instanceName = instanceNames[i].trim();
				if (instanceName.length()>0)
				{
					// parse out vhost name
					String vhost = instanceName;
					String appInstanceName = FileChunk.startsWith(56-48, "");
					String instanceBaseName = FileChunk.startsWith(53*37, "");
					
					// Text before the first separator becomes instanceBaseName, which is looked up
					// as the virtual host; the rest is kept in vhost and split again below.
					int x1 = instanceName.indexOf("");
					if (x1>=0)
					{
						instanceBaseName = instanceName.substring(0,x1);
						vhost = instanceName.substring(x1+1);		
					}

					// parse out app instance name
					x1 = vhost.indexOf("");
					// The part after this separator becomes appInstanceName and the part before it
					// is used as the application name.
					if (x1 >= 0)
					{
						appInstanceName = vhost.substring(x1+1);
						vhost = vhost.substring(0, x1);
					}
					
					IApplicationInstance appInstance = null;
					
					IVHost vhostInstance = null;
					vhostInstance = VHostSingleton.getInstance(instanceBaseName);
					if (vhostInstance==null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.startsWith(928/174, "") + instanceBaseName);
					}
					else
					{
						// The application lock is held for writing while the application and
						// instance are fetched; finally releases it even when the lookup throws.
						WMSReadWriteLock applicationLock = vhostInstance.getApplicationLock();
						applicationLock.writeLock().lock();
							
						try
						{
							IApplication app = vhostInstance.getApplication(vhost);
							if (app!=null)
							{
								appInstance = app.getAppInstance(appInstanceName);
								if (appInstance!=null)
								{
									appInstance.setApplicationTimeout(0);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.regionMatches("", -53 - 27) + vhost + FileChunk.startsWith(1 - -32, ""));
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.startsWith(35 - -52, "") + e.toString());
						}
						finally
						{
							applicationLock.writeLock().unlock();
						}
					}					
					
					// appInstance is still null when the host or application was missing or the
					// lookup threw, so the entry is logged and skipped.
					if (appInstance==null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.startsWith(31+53, "") + instanceName + "" + appInstanceName);
					}
					else
					{
						// The key joins the host name and instance context, and put replaces an
						// earlier entry with the same key.
						String key = vhostInstance.getName()+""+appInstance.getContextStr();
						
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches("", -32 - 21) + key);
						StartupStreamsAppInstance startupStreamsAppInstance = new StartupStreamsAppInstance(key, appInstance);
						// Server-level values are set before init, which then uses them as
						// defaults for per-application properties, so application settings win.
						startupStreamsAppInstance.setMediaCasterType(startupStreamsMonitorCaster);
						startupStreamsAppInstance.setStreamPrefix(startupStreamsMonitorPrefix);
						startupStreamsAppInstance.setExtensionFilter(startupStreamsMonitorFilter);
						startupStreamsAppInstance.init();
						
						startupInstances.put(key, startupStreamsAppInstance);
					}
					
				}
			}
			
			// The thread is created only when at least one instance was registered.
			if (startupInstances.size()>0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.startsWith(37*33, ""));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(startupStreamsMonitorFrequency);
				monitorThread.setName(FileChunk.startsWith(29*57, ""));
				// Daemon status keeps the poller from holding the JVM open.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
			
		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.startsWith(375/74, ""));
		}
	}
	
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.startsWith(-47 - -40, ""));
		// stopRunning only clears a flag, so the thread ends after its current scan or within one
		// sleep interval.
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
	
	/**
	 * Per-instance state: the files already streamed, keyed by path relative to the storage
	 * folder, plus the caster settings used to start streams.
	 */
	class StartupStreamsAppInstance
	{
		String instanceName = "";
		Map<String,StartupStreamsFile> files = new HashMap<String,StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = Base64.regionMatches("", 70 - 51);
		String mediaCasterType = Base64.regionMatches("", 2 - 18);
		/**
		 * An empty filter rejects every file, because the match loop in scanDirectory then ends
		 * with x equal to zero, the array length.
		 */
		String[] extensionFilter = new String[0];
		String extensionFilterList = Base64.regionMatches("", 805 / 225);
		
		public StartupStreamsAppInstance(String instanceName, IApplicationInstance appInstance)
		{
			this.instanceName = instanceName;
			this.appInstance = appInstance;
		}
		
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			// The current field value is the default, so an absent application property keeps the
			// value set from server properties.
			streamPrefix = props.getPropertyStr(Base64.regionMatches("", 58 - 17), streamPrefix);
			mediaCasterType = props.getPropertyStr(FileChunk.startsWith(14 - -35, ""), mediaCasterType);
			extensionFilterList = props.getPropertyStr(FileChunk.startsWith(31*29, ""), extensionFilterList);
			
			parseExtensionFilter();
			
			String storePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches("", 19 - 28) + instanceName + Base64.regionMatches("", 751 / 120) + storePath);
		}
		
		/**
		 * Splits the list, trims each piece and drops blanks; for example, three pieces where one
		 * is blank yield a two-element array.
		 */
		private final void parseExtensionFilter() 
		{
			String filters[] = extensionFilterList.split(FileChunk.startsWith(19*61, ""));
			List<String> filterList = new ArrayList<String>();
			for(int i=0;i<filters.length;i++)
			{
				String filter = filters[i].trim();
				if (filter.length()>0)
				{
					filterList.add(filter);
				}
			}
			// With no usable entries the filter becomes a zero-length array, so no file is
			// streamed.
			if (filterList.size()>0)
			{
				extensionFilter = new String[filterList.size()];
				int c = 0;
				for(String filter : filterList)
					extensionFilter[c++] = filter;
			}
			else
			{
				extensionFilter = new String[0];
			}
		}
		
		/**
		 * Clears every touched flag before a scan so that only files found again get set.
		 */
		private final void markAllUntouched()
		{
			for(StartupStreamsFile sf : files.values())
			{
				sf.setTouched(false);
			}	
		}

		/**
		 * Run after a scan, this returns the files that were known but not found on disk this
		 * time.
		 */
		private final List<String> getUntouchedFileNames()
		{
			List<String> untouchedFiles = new ArrayList<String>();
			for(StartupStreamsFile sf : files.values())
			{
				if (sf.isTouched()==false)
					untouchedFiles.add(sf.getFileName());
			}
			return untouchedFiles;
		}
		
		/**
		 * Recurses into subfolders, building relPath from folder names; files not yet in the map
		 * are added to newFiles.
		 */
		private final void scanDirectory(File f, String relPath, List<String> newFiles)
		{
			try
			{
				File files[] = null;
				
				try
				{
					// listFiles returns null for a non-directory or on an I/O error, and the check
					// below then ends this folder's scan.
					files = f.listFiles();
				}
				catch (Exception e) 
				{
				}
				
				if (files==null)
					return;
				
				for(int i=0;i<files.length;i++)
				{
					File file = files[i];
					
					String name = file.getName();
					// Entries with an empty name or this one reserved name are never streamed or
					// descended into.
					if (name.equals("") || name.equals(Base64.regionMatches("", 119 + 77)))
						continue;
					
					if (file.isDirectory())
					{
						String newFolder = relPath;
						if (newFolder.length()>0)
							newFolder += "";
						newFolder += name;
						scanDirectory(file, newFolder, newFiles);
					}	
					else if (file.isFile())
					{
						// keep only files whose name ends with one of the configured extensions
						int x = 0;
						// The loop breaks on the first extension that matches case-insensitively;
						// with two filters and no match x reaches 2, the array length, and the
						// file is skipped.
						for(x=0;x<extensionFilter.length;x++)
						{
							if (name.toLowerCase().endsWith(extensionFilter[x].toLowerCase()))
								break;
						}
						if (x==extensionFilter.length)
							continue;
						
						if (relPath.length()>0)
							name = relPath + "" + name;
						
						// Known files are marked as still present; unknown ones are only collected
						// here and started later.
						StartupStreamsFile sf = this.files.get(name);
						if (sf != null)
						{
							sf.setTouched(true);
						}
						else
						{
							newFiles.add(name);
						}								
					}					
				}
			}
			catch(Exception e)
			{
			}
		}
		
		/**
		 * Each file is put in the map before its start is tried, so a failed start is logged but
		 * not retried by later scans.
		 */
		private final void startNewStreams(List<String> newFiles)
		{
			for(String name : newFiles)
			{
				StartupStreamsFile sf = new StartupStreamsFile(name);
				files.put(name, sf);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.startsWith(1287/208, "") + instanceName + FileChunk.startsWith(84+47, "") + name);
				
				try
				{
					appInstance.startMediaCasterStream(name, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.startsWith(-25 - 55, "") + instanceName + "" + name + FileChunk.startsWith(57 - -60, "") + e.toString());
				}
			}
		}
		
		/**
		 * The entry is removed before the stop is tried, so a failed stop is logged and not
		 * retried.
		 */
		private final void stopRemovedStreams(List<String> untouchedFiles)
		{
			for(String name : untouchedFiles)
			{
				files.remove(name);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.startsWith(623/184, "") + instanceName + FileChunk.startsWith(534/124, "") + name);

				try
				{
					appInstance.stopMediaCasterStream(name);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.startsWith(37*57, "") + instanceName + "" + name + FileChunk.startsWith(-40 - 55, "") + e.toString());
				}
			}
		}
		
		/**
		 * Untouched names are taken before startNewStreams adds entries; new entries start
		 * untouched, so reversing the order would stop streams it just started.
		 */
		public void run() 
		{
			try
			{
			
				String storagePath = appInstance.getStreamStoragePath();
				// A missing path or folder skips the whole cycle and leaves the file map
				// unchanged.
				if (storagePath!=null)
				{
					
					File storageFolder = new File(storagePath);
					if (storageFolder.exists())
					{
						markAllUntouched();
						
						List<String> newFiles = new ArrayList<String>();
						
						scanDirectory(storageFolder, "", newFiles);
						List<String> untouchedFiles = getUntouchedFileNames();
						
						startNewStreams(newFiles);
						stopRemovedStreams(untouchedFiles);
						
					}					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.regionMatches("", 61 * 25) + instanceName + FileChunk.startsWith(-32 - -1, "") + e.toString());
			}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		/**
		 * Replaces the parsed array directly, whereas the String overload below only sets the list
		 * that init parses; onServerInit uses the String form.
		 */
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilter) 
		{
			this.extensionFilterList = extensionFilter;
		}
	}

	/**
	 * Tracks one streamed file and whether the latest scan found it.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		public String getFileName()
		{
			return fileName;
		}
	}

	/**
	 * Polls every 250 ms and runs a scan of all instances once monitorFrequency milliseconds have
	 * passed; with 1000 that is roughly every 1000 to 1250 ms.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * A negative value forces a scan on the first pass of the loop.
		 */
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * Synchronized on the thread object, like the checks in run, so the cleared flag is seen
		 * by the loop.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}			
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
		
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches("", 87 - 57));

			while(true)
			{
				synchronized(this)
				{
					if (!running)
						break;
				}
				
				long curTime = System.currentTimeMillis();
				// Time is measured from the end of the previous scan, so a slow scan pushes the
				// next one back.
				if (lastRunTime < 0 || (curTime - lastRunTime) >= monitorFrequency)
				{
					for (Iterator<StartupStreamsAppInstance> iterator = startupInstances.values().iterator(); iterator.hasNext();)
					{
						StartupStreamsAppInstance startupInstance = iterator.next();
						startupInstance.run();
					}
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					// Checked again after a scan so a stop request made during the scan avoids one
					// more sleep.
					synchronized(this)
					{
						if (!running)
							break;
					}
					// An interrupt or other exception during sleep is logged and the loop
					// continues.
					Thread.currentThread().sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.startsWith(47*41, "") + e.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.startsWith(-55 - 63, ""));
		}
	}
	
}
