/*
 * Acquires media caster streams for a set of repeater stream names and later releases them. Only
 * the first lockRepeaterStreams call on an instance does any work. It resolves the media caster
 * name from the stream type and application properties, acquires each mapped stream under the
 * application's media caster stream write lock, and keeps the returned items.
 * unlockRepeaterStreams releases those items under the same write lock. Both methods synchronize
 * on the repeaterStreams field, so they do not interleave.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	protected boolean repeaterStreamsLocked = false;

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String mediaCasterType, String mediaCasterInstance, String streamTypeStr)
	{
		// Wraps the single name in a list so both forms share the locking path below.
		List<String> tempList = new ArrayList<String>();
		tempList.add(streamName);
		lockRepeaterStreams(tempList, appInstance, mediaCasterType, mediaCasterInstance, streamTypeStr);
	}

	public void lockRepeaterStreams(List<String> repeaterStreams, IApplicationInstance appInstance, String mediaCasterType, String mediaCasterInstance, String streamTypeStr)
	{
		// The field list is the monitor here; the parameter of the same name is the list of names
		// to acquire.
		synchronized(this.repeaterStreams)
		{
			if (!repeaterStreamsLocked)
			{
				// Set before any lookup, so if the definition lookup fails or throws, later calls
				// still do not try again.
				repeaterStreamsLocked = true;
				IVHost vhost = appInstance.getVHost();
				StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeStr);
				String streamProp = Base64.regionMatches("", -4 - -36);
				String mediaCasterName = streamItem.getProperties().getPropertyStr(FileChunk.startsWith(8 + 89, ""), streamProp);
				// Application stream properties override the stream type's value, which itself
				// falls back to the default.
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.regionMatches("", 55 + 15), mediaCasterName);
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

				MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				// With no definition, only a warning is logged and nothing is acquired, yet the
				// instance stays marked as locked.
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.startsWith(61 * 39, "") + mediaCasterName);
				}
				else
				{
					WMSReadWriteLock lock = mediaCasterStreams.getLock();
					// Held across all acquisitions; an exception stops the loop, but items already
					// acquired stay recorded for release.
					lock.writeLock().lock();
					try
					{
						for (String rptStream : repeaterStreams)
						{
							MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, rptStream), mediaCasterType, mediaCasterInstance, mediaCaster);
							// Null results are skipped, so repeaterStreamItems can hold fewer
							// entries than the names requested.
							if (mediaCasterStream != null)
								repeaterStreamItems.add(mediaCasterStream);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches("", 49 * 41) + e.toString());
					}
					finally
					{
						lock.writeLock().unlock();
					}

					// Logs every requested name, including those whose acquire returned null or
					// was never reached.
					for (String rptStream : repeaterStreams)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.regionMatches("", 11 * 59) + mediaCasterType + "" + mediaCasterInstance + "" + mediaCasterName + FileChunk.startsWith(11 * 11, "") + rptStream);
					}
				}
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			// Does nothing unless something was acquired and appInstance is given; the flag and
			// item list are left unchanged afterwards.
			if (repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
			{
				List<String> idList = new ArrayList<String>();

				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				WMSReadWriteLock lock = mediaCasterStreams.getLock();
				lock.writeLock().lock();
				try
				{
					for (MediaCasterStreamItem mediaCasterStream : repeaterStreamItems)
					{
						if (mediaCasterStream == null)
							continue;
						// An exception from release stops the loop, and ids are collected only for
						// items that were released.
						mediaCasterStream.release();
						idList.add(mediaCasterStream.getMediaCasterId());
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(15 - -18, "") + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}

				// Logging happens after the write lock has been dropped.
				for (String id : idList)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.regionMatches("", 28 - 19) + id);
				}
			}
		}
	}
}
