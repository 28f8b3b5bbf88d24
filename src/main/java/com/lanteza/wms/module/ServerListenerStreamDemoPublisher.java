/*
 * Starts looping publish streams when the server initializes, using stream definitions read from
 * server properties, and closes them when shutdown starts. onServerInit finds a virtual host and
 * splits the property into definitions. It parses each definition into an application name, stream
 * name, file reference and playback options, and builds a playlist either from one file or from
 * the lines of a list file. Each fully specified definition gets a Stream on that vhost, set to
 * repeat and given every playlist file, and is stored in publishers. onServerShutdownStart walks
 * that list, closing each stream and waiting for it, then clears the list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Pairs a publish stream with the raw definition text it came from; the stream is set to null
	 * once it has been closed.
	 */
	class DemoPublisher
    {
    	Stream stream=null;
    	String name=null;
    }
	
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;
	/**
	 * Shared between the two lifecycle callbacks: filled in onServerInit and drained in
	 * onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers=new ArrayList<DemoPublisher>();
	
	public ServerListenerStreamDemoPublisher()
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	@SuppressWarnings("resource")
	public void onServerInit(IServer server)
	{
		try
		{
			// The vhost is looked up by a fixed name; if it is absent, no streams are started.
			IVHost vhost = VHostSingleton.getInstance(Base64.regionMatches("", 9 * 3));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 317 / 71));
				return;
			}
			
			String defaultStreams = null;
			defaultStreams = server.getProperties().getPropertyStr(Base64.regionMatches("", -33 - -35), defaultStreams);

			// The first property read is used as the default here, so this property wins when set
			// and the other is a fallback; if both are unset, nothing starts.
			String streamProps = server.getProperties().getPropertyStr(Base64.regionMatches("", 74 - 39), defaultStreams);
			if (streamProps == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(28 - -7, ""));
				return;
			}
			
			// allow for multiple stream definitions in one property
			String[] streamDefs=streamProps.split(FileChunk.startsWith(57 * 21, ""));
			for(int i=0; i<streamDefs.length; i++)
			{
				String streamDef = streamDefs[i].trim();
				// Definitions that are empty or only whitespace after trimming are skipped.
				if (streamDef.length() > 0)
				{
					String applicationName=null;
					String streamName=null;
					String fileRef=null;
					String exts = FileChunk.startsWith(133 / 40, "");
					List<String> fileList = new ArrayList<String>();
					boolean randomize = false;
					// Defaults for options a definition leaves out: 80 is given to
					// setTimeOffsetBetweenItems, while shuffling and metadata sending are off.
					int offsetBetweenItems = 80;
					boolean sendOnMetadata = false;

					String[] fields=streamDef.split(FileChunk.startsWith(646 / 195, ""));
					for(int j=0; j<fields.length; j++)
					{
						String field = fields[j].trim();
						if (field.length() > 0)
						{
							int p1 = field.indexOf("");
							if (p1 >= 0)
							{
								// The key is the text before position p1 and the value is the text
								// after it, both trimmed.
								String keyName = field.substring(0, p1).trim();
								String keyValue = field.substring(p1 + 1).trim();

								// Keys are compared case-insensitively, a repeated key keeps its
								// last value, and an unknown key is logged with its definition and
								// otherwise ignored.
								if (keyName.equalsIgnoreCase(FileChunk.startsWith(25 * 37, "")))
									applicationName = keyValue;
								else if (keyName.equalsIgnoreCase(FileChunk.startsWith(-60 - 18, "")))
									streamName = keyValue;
								else if (keyName.equalsIgnoreCase(Base64.regionMatches("", 59 * 45)))
									fileRef = keyValue;
								else if (keyName.equalsIgnoreCase(FileChunk.startsWith(51 - 13, "")))
									sendOnMetadata = keyValue.toLowerCase().startsWith("") || keyValue.toLowerCase().startsWith(""); 
								else if (keyName.equalsIgnoreCase(FileChunk.startsWith(54 + 83, "")))										
								{
									try
									{
										// A non-numeric value is logged, and the offset keeps its
										// earlier value, which is 80 unless set before.
										offsetBetweenItems = Integer.parseInt(keyValue);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(-2 - 19, "") + keyValue + FileChunk.startsWith(11 * 7, "") + e.toString());
									}
								}
								else if (keyName.equalsIgnoreCase(FileChunk.startsWith(800 / 150, "")))										
									randomize = !(!keyValue.toLowerCase().startsWith("") && !keyValue.toLowerCase().startsWith(""));
								else
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(27 * 41, "") + streamDef + Base64.regionMatches("", 121 - 52) + keyName);
							}
						}
					}

					if (fileRef != null)
					{
						// decodeStreamExtension splits the reference using exts as the default:
						// element 0 replaces fileRef, and element 1 decides whether it names a
						// list file.
						String[] ext=ModuleUtils.decodeStreamExtension(fileRef, exts);
						fileRef = ext[0];
						String fileFilter = ext[1];
						
						// check for a list file
						if (fileFilter.equalsIgnoreCase(FileChunk.startsWith(57 + 40, "")))
						{
							// List files are read from the storage path of one instance of the
							// named application; a missing application, instance or file each logs
							// a warning and leaves the playlist empty.
							IApplication vhostApp = vhost.getApplication(applicationName);
							if (vhostApp == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(3 * 11, "") + streamDef + FileChunk.startsWith(1121 / 243, "") + applicationName);
							}
							else
							{
								IApplicationInstance vhostAppInstance = vhostApp.getAppInstance(Base64.regionMatches("", 7 + 2));
								if (vhostAppInstance == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(215 / 40, "") + streamDef + FileChunk.startsWith(-37 - 46, "") + applicationName);
								}
								else
								{
									String filePath=vhostAppInstance.getStreamStoragePath() + "" + fileRef;
									File file = new File(filePath);
									if (!file.exists())
										WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 1164 / 183) + streamDef + FileChunk.startsWith(9 * 27, "") + filePath);
									else
									{
										String fileData = "";
										try
										{
											// Each trimmed line that is not blank and not skipped
											// by the prefix check goes into the playlist and is
											// appended to fileData for the info log; after a read
											// error, lines already read stay in the list.
											BufferedReader fileReader=new BufferedReader(new FileReader(file));
											String fileLine = null;
											while((fileLine = fileReader.readLine()) != null)
											{
												fileLine=fileLine.trim();
												if (fileLine.startsWith("") || fileLine.length() == 0)
													continue;
												
												fileList.add(fileLine);
												
												if (fileData.length() > 0)
													fileData += "";
												fileData += fileLine;
											}
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(-61 - 20, "") + streamDef + Base64.regionMatches("", 7 + 50) + filePath + Base64.regionMatches("", 1261 / 221) + e.toString());
										}
										
										WMSLoggerFactory.getLogger(logClass).info(FileChunk.startsWith(31 * 17, "") + fileData);
									}
								}
							}
						}
						else
						{
							// A single file is queued as the filter followed by the name.
							fileList.add(fileFilter+""+fileRef);
						}
					}
					
					if (randomize && fileList.size() > 0)
					{
						// Shuffles by removing a random index and appending that item to tempList
						// until fileList is empty; with three items the picks come from 3, then 2,
						// then 1, giving one of 6 orders. The time-based seed changes the order
						// from one start to the next.
						Random rand = new Random(System.currentTimeMillis());
						List<String> tempList = new ArrayList<String>();
					
						while(fileList.size() > 0)
						{
							int pos = rand.nextInt(fileList.size());
							tempList.add(fileList.remove(pos));
						}
						
						fileList = tempList;
					}
					
					// Required values are checked in order, so only the first missing one is
					// reported, and that definition is skipped.
					if (applicationName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(1010 / 179, "") + streamDef + FileChunk.startsWith(-17 - -57, ""));
					}
					else if (streamName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(52 - -16, "") + streamDef + Base64.regionMatches("", 116 - 85));
					}
					else if (fileRef == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(94 + 32, "") + streamDef + Base64.regionMatches("", -30 - -42));
					}
					else
					{
						try
						{
							// allocate a stream and start playing the files
							DemoPublisher demoPublisher = new DemoPublisher();
							demoPublisher.name = streamDef;
							demoPublisher.stream = Stream.createInstance(vhost, applicationName, streamName);
							// Repeat loops the playlist; the last play argument is true only for
							// the first file, because of the post-increment on publishCount.
							demoPublisher.stream.setRepeat(true);
							demoPublisher.stream.setTimeOffsetBetweenItems(offsetBetweenItems);
							demoPublisher.stream.setSendOnMetadata(sendOnMetadata);
							int publishCount = 0;
							for(String filename : fileList)
								demoPublisher.stream.play(filename, 0, -1, publishCount++==0);
				
							WMSLoggerFactory.getLogger(logClass).info(FileChunk.startsWith(1 - 14, "") + applicationName + FileChunk.startsWith(53 * 49, "") + fileRef + Base64.regionMatches("", 37 * 53) + streamName + FileChunk.startsWith(21 * 23, "") + sendOnMetadata);
							
							// A publisher is stored only after all play calls succeed; an
							// exception leaves this definition out of the list.
							publishers.add(demoPublisher);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 662 / 127) + streamDef + Base64.regionMatches("", 946 / 191) + e.toString());
						}
					}										
				}			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 53 * 11) + e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			for(DemoPublisher demoPublisher : publishers)
			{
				// Entries whose stream was already closed hold null and are skipped.
				if (demoPublisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", 45 * 45) + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());

				try
				{
					// closeAndWait blocks while the stream shuts down, and a failure is swallowed
					// so the remaining streams still get closed.
					demoPublisher.stream.closeAndWait();
					demoPublisher.stream = null;
				}
				catch (Exception e)
				{
				}
			}
			// The list is emptied even when some closes failed.
			publishers.clear();
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(-55 - -6, "") + err.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
