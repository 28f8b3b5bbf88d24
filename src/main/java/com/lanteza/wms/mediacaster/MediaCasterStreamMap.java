/*
 * Keeps the registry of media caster stream items for one application instance. Items are keyed by
 * an id string built from a stream name plus optional packetizer and repeater names. A second map
 * links a player's stream source number to the id it is currently attached to. Both maps are
 * guarded by the read/write lock taken from the application instance's clients lock, so they share
 * one lock with client handling. The acquire variants parse a caster id into a name and an
 * extension, then getOrCreateItem returns a valid item or builds one with a fresh unique id.
 * registerPlayer and unregisterPlayer move players between items and keep the source map in step,
 * while doWatchdog and shutdown copy the items under the lock and call item methods outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap 
{
	private IApplicationInstance 		applicationInstance = null;
	
	// mediaCasterId is the key
	private Map<String,MediaCasterStreamItem> 	mediaCasterItems = new HashMap<String,MediaCasterStreamItem>();
	// stream instance id is the key
	private Map<Long,String>			srcToMediaCasterId = new HashMap<Long,String>();
	
	private WMSReadWriteLock lock = null;			// use clients lock first
	
	/**
	 * Field initializers run before the constructor body, so the manager receives this map while
	 * applicationInstance and lock are still null.
	 */
	private MediaCasterStreamManager		streamManager = new MediaCasterStreamManager(this);

	/**
	 * Only getOrCreateItem changes this, under the write lock, so each new item gets the next
	 * value starting at 1. Values are never reused, which lets doWatchdog tell a replaced item
	 * from the one it checked.
	 */
	private long idCounter = 0;
	
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		// use clients lock first
		lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
	
	/**
	 * Reads the size under the read lock and returns 0 if the read throws.
	 */
	public int getMediaCasterCount()
	{
		int size = 0;
		
		lock.readLock().lock();

		try
		{
			size = mediaCasterItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 93 + 69) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return size;
	}
	
	/**
	 * The items are copied under the read lock so that each item's doWatchdog runs without holding
	 * it. Items that ask to be removed are then dropped under the write lock. When a validator is
	 * set, its start and stop callbacks bracket the whole pass.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasterWatchdogList = null;
		
		lock.readLock().lock();

		try
		{
			mediaCasterWatchdogList = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 29 * 35) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> mediaCasterRemoveList = new ArrayList<MediaCasterStreamItem>();
		
		// This is null only when the copy threw.
		if (mediaCasterWatchdogList != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();

			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);

			for(MediaCasterStreamItem mediaCasterItem : mediaCasterWatchdogList)
			{
				// A true result means the item should leave the map.
				if (mediaCasterItem.doWatchdog())
					mediaCasterRemoveList.add(mediaCasterItem);
			}
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);
		}
		
		if (mediaCasterRemoveList.size() > 0)
		{
			lock.writeLock().lock();

			try
			{
				for(MediaCasterStreamItem mediaCasterItem : mediaCasterRemoveList)
				{
					String mediaCasterId = mediaCasterItem.getMediaCasterId();
					// Between the read lock and the write lock, getOrCreateItem may have replaced
					// an invalid item under the same id. Comparing unique ids keeps the newer
					// item. For example, if item 4 was flagged but "cam1" now maps to item 5,
					// nothing is removed.
					MediaCasterStreamItem observedMediaCasterStreamItem = mediaCasterItems.get(mediaCasterId);
					if (observedMediaCasterStreamItem != null && observedMediaCasterStreamItem.getUniqueId() == mediaCasterItem.getUniqueId())
						mediaCasterItems.remove(mediaCasterId);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 118 - 55) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Both maps are emptied under the write lock, and then each former item is shut down outside
	 * it. Each shutdown has its own try block, so one failure does not skip the rest. The restart
	 * flag is passed through unchanged.
	 */
	public void shutdown(boolean restart)
	{
		List<MediaCasterStreamItem> activeStreamItems = null;
		
		lock.writeLock().lock();

		try
		{
			activeStreamItems = new ArrayList<MediaCasterStreamItem>();
			// The values are copied before the clear, because clearing the map would empty a live
			// values view.
			activeStreamItems.addAll(mediaCasterItems.values());
			mediaCasterItems.clear();
			srcToMediaCasterId.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(245 / 52, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (activeStreamItems != null)
		{
			for(MediaCasterStreamItem msi : activeStreamItems)
			{
				try
				{
					msi.shutdown(restart);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(13 * 7, "") + e.toString());
				}
			}
		}
	}

	/**
	 * The id comes from the play's parent stream, that is its name, live stream packetizer and
	 * repeater, so it tracks whatever the stream is set to now.
	 */
	private final String playToIdString(IMediaStreamPlay play, MediaCasterItem mediaCasterItem)
	{
		IMediaStream parent = play.getParent();
		return MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
	}

	private final String toIdString(String name,  String packetizerName, String repeaterName, MediaCasterItem mediaCasterItem)
	{
		return MediaCasterItem.getIdString(name, packetizerName, repeaterName);
	}

	/**
	 * The keys are copied into a new list, so the caller can iterate them after the lock is
	 * released.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> livestreamStreamNames = new ArrayList<String>();
		
		lock.readLock().lock();

		try
		{
			livestreamStreamNames.addAll(mediaCasterItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 51 - -12) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return livestreamStreamNames;
	}
	
	/**
	 * The lookup and the insert happen under one write lock, so two callers asking for the same id
	 * get the same new item.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String mediaCasterId, String ext, MediaCasterItem mediaCasterItem, String packetizerName, String repeaterName)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		
		lock.writeLock().lock();

		try
		{
			mediaCasterStreamItem = mediaCasterItems.get(mediaCasterId);
			
			// An entry that is no longer valid, for example one marked by release with immediate
			// shutdown, is treated as absent and overwritten by the put below.
			if (mediaCasterStreamItem != null && !mediaCasterStreamItem.isValid())
				mediaCasterStreamItem = null;
			
			if (mediaCasterStreamItem == null)
			{
				idCounter++;
				mediaCasterStreamItem = new MediaCasterStreamItem(idCounter);
				mediaCasterStreamItem.init(mediaCasterId, ext, mediaCasterItem, this, packetizerName, repeaterName);
				mediaCasterItems.put(mediaCasterId, mediaCasterStreamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 2 - 19) + e.toString());
		} 
		finally
		{
			lock.writeLock().unlock();
		}

		return mediaCasterStreamItem;
	}
	
	// does not add acquire count
	public MediaCasterStreamItem getMediaCaster(String name)
	{
		return getMediaCaster(name, null, null);
	}

	// does not add acquire count
	public MediaCasterStreamItem getMediaCaster(String name, String packetizerName, String repeaterName)
	{
		// This is a plain lookup. Nothing is created, and unlike getOrCreateItem the entry is
		// returned even if it is no longer valid. It returns null when the id is absent.
		String streamIdString = MediaCasterItem.getIdString(name, packetizerName, repeaterName);

		MediaCasterStreamItem mediaCasterStreamItem = null;

		lock.readLock().lock();

		try
		{
			mediaCasterStreamItem = mediaCasterItems.get(streamIdString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 87 + 117) + streamIdString + FileChunk.startsWith(11 * 15, "") + e.toString());
		} 
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCasterStreamItem;
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterId, String packetizerName, String repeaterName)
	{
		// The cast selects the stream-type overload. A bare null would be ambiguous between the
		// String and MediaCasterItem versions.
		return acquire(mediaCasterId, packetizerName, repeaterName, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterId)
	{
		return acquire(mediaCasterId, (String)null, (String)null, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterId, MediaCasterItem mediaCasterItem)
	{
		return acquire(mediaCasterId, null, null, mediaCasterItem);
	}
	
	/**
	 * The id is split into a name and an extension. When the name lacks the marker and the
	 * separator search finds a position, the name is cut to the part before it. The item is then
	 * found or created for that name and acquired, unlike getMediaCaster.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterId, String packetizerName, String repeaterName, MediaCasterItem mediaCasterItem)
	{
		IMediaStream mediaStream = null;
		
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(mediaCasterId, Base64.regionMatches("", 28 - 54));
		String name = streamNameParts[0];
		String ext = streamNameParts[1];
		
		String nameMarker = Base64.regionMatches("", 125 + 108);

		boolean hasNameMarker = name.indexOf(nameMarker) >= 0;
		
		int slash = name.indexOf("");
		if (!hasNameMarker && slash >= 0) 
		{
			@SuppressWarnings("unused")
			String streamName = name.substring(slash+1);
			name = name.substring(0, slash);
		}		

		// A non-null item is returned whether it was found or just created.
		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(toIdString(name, packetizerName, repeaterName, mediaCasterItem), ext, mediaCasterItem, packetizerName, repeaterName);
		
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.acquire();

		return mediaCasterStreamItem;
	}	

	/**
	 * This follows the same path as the config-based acquire but ends with the item's
	 * acquireAndRelease instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String mediaCasterId, String packetizerName, String repeaterName, MediaCasterItem mediaCasterItem)
	{
		IMediaStream mediaStream = null;
		
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(mediaCasterId, Base64.regionMatches("", 53 * 15));
		String name = streamNameParts[0];
		String ext = streamNameParts[1];
		
		String nameMarker = FileChunk.startsWith(54 - 63, "");

		boolean hasNameMarker = name.indexOf(nameMarker) >= 0;
		
		int slash = name.indexOf("");
		if (!hasNameMarker && slash >= 0) 
		{
			@SuppressWarnings("unused")
			String streamName = name.substring(slash+1);
			name = name.substring(0, slash);
		}		

		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(toIdString(name, packetizerName, repeaterName, mediaCasterItem), ext, mediaCasterItem, packetizerName, repeaterName);
		
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.acquireAndRelease();

		return mediaCasterStreamItem;
	}	

	public MediaCasterStreamItem acquire(String mediaCasterId, String mediaCasterType)
	{
		return acquire(mediaCasterId, null, null, mediaCasterType);
	}

	/**
	 * This resolves the configuration in three steps: stream type to stream definition, then a
	 * property on that definition naming the caster config, then the config itself. A null type
	 * falls back to the application's stream type. If any step fails, the failure is logged and
	 * null is returned with nothing created or acquired.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterId, String packetizerName, String repeaterName, String mediaCasterType)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(mediaCasterId, FileChunk.startsWith(6 - 30, ""));
		String name = streamNameParts[0];
		String ext = streamNameParts[1];
		
		String nameMarker = FileChunk.startsWith(-16 - -56, "");

		boolean hasNameMarker = name.indexOf(nameMarker) >= 0;
		
		int slash = name.indexOf("");
		if (!hasNameMarker && slash >= 0) 
		{
			@SuppressWarnings("unused")
			String streamName = name.substring(slash+1);
			name = name.substring(0, slash);
		}		

		IVHost vHost = applicationInstance.getVHost();

		if (mediaCasterType == null)
			mediaCasterType = applicationInstance.getStreamType();
		
		StreamItem mediaCasterItem = vHost.getStreamTypes().getStreamDef(mediaCasterType);
		if (mediaCasterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", -21 - 63) + mediaCasterType);

		}
		else
		{
			String mediaCasterConfigName = null;
			
			WMSProperties mediaCasterProps = mediaCasterItem.getProperties();
			// The property is read only when the definition has properties, and the default passed
			// is null.
			if (mediaCasterProps != null)
				mediaCasterConfigName = mediaCasterProps.getPropertyStr(Base64.regionMatches("", 47), mediaCasterConfigName);
			
			if (mediaCasterConfigName == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(461 / 98, "") + mediaCasterType);
			}
			else
			{
				MediaCasterItem mediaCasterConfig = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterConfigName);
				if (mediaCasterConfig == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(49 * 25, "") + mediaCasterConfigName);
				}
				else
				{
					mediaCasterStreamItem = getOrCreateItem(toIdString(name, packetizerName, repeaterName, mediaCasterConfig), ext, mediaCasterConfig, packetizerName, repeaterName);
					if (mediaCasterStreamItem != null)
						mediaCasterStreamItem.acquire();
				}
			}
		}

		return mediaCasterStreamItem;
	}
	
	/**
	 * This release takes no lock and never removes the item, so an item with no holders stays in
	 * the map.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem)
	{
		mediaCasterStreamItem.release();
	}
	
	/**
	 * The release, the count check and the removal share one write lock, so getOrCreateItem cannot
	 * hand this item out in between. Marking it invalid makes later lookups build a fresh item.
	 * Shutdown happens after the unlock.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem, boolean immediateShutdownIfInactive)
	{
		boolean doCloseStream = false;
		
		lock.writeLock().lock();

		try
		{
			mediaCasterStreamItem.release();
			if (immediateShutdownIfInactive && mediaCasterStreamItem.getLockCount() == 0)
			{
				mediaCasterStreamItem.setValid(false);
				mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
				doCloseStream = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(80 - 36, "") + e.toString());
		} 
		finally
		{
			lock.writeLock().unlock();
		}

		if (doCloseStream)
			mediaCasterStreamItem.shutdown(false);
	}
	
	/**
	 * This removes whatever item currently holds the id, without a unique id check and without
	 * shutting it down.
	 */
	public void remove(MediaCasterStreamItem mediaCasterStreamItem)
	{
		lock.writeLock().lock();

		try
		{
			mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 389 / 67) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
	}
	
	public String streamSrcToMediaCaster(long streamSrc)
	{
		// Non-positive sources, such as the -1 from computeStreamSrc when there is no stream, mean
		// no source. They return null without taking the lock.
		if (streamSrc <= 0)
			return null;
		
		String mediaCasterId = null;
		
		lock.readLock().lock();

		try
		{
			mediaCasterId = srcToMediaCasterId.get(new Long(streamSrc));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(120 - 106, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCasterId;
	}
	
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		if (streamSrc <= 0)
			return;
		
		lock.writeLock().lock();

		try
		{
			// This overwrites any earlier id for the same source.
			srcToMediaCasterId.put(new Long(streamSrc), mediaCasterId); 
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(57 * 37, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;
		
		lock.writeLock().lock();

		try
		{
			srcToMediaCasterId.remove(new Long(streamSrc)); 
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches("", 55 - 53) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	// stream source id with the client id in the upper 32 bits
	private final long computeStreamSrc(IMediaStreamPlay play)
	{
		// The value stays -1 when the play or its parent is null, and the map methods ignore
		// values of 0 or less.
		long streamSrc = -1;
		
		if (play != null)
		{
			IMediaStream stream = play.getParent();
			if (stream != null)
			{
				long clientId = 0;
				streamSrc = stream.getSrc();
				
				IClient client = stream.getClient();
				if (client != null)
				{
					clientId = client.getClientId();
					// For example, client id 3 and src 7 give 3 << 32 plus 7, which is
					// 12884901895. A stream without a client keeps its plain src.
					streamSrc += (clientId << 32);
				}
			}
		}
		
		return streamSrc;
	}

	/**
	 * A null on either side counts as different, so a player with no recorded id is always
	 * registered.
	 */
	private final boolean isSameId(String id1, String id2)
	{
		if (id1 == null)
			return false;
		if (id2 == null)
			return false;
		return id1.equals(id2);
	}
	
	/**
	 * This compares the id recorded for the player's source with the id of its stream now. Only on
	 * a change does it unregister the player from the old item, register it with the new one and
	 * record the new id, so repeated calls with the same id do nothing.
	 */
	public void registerPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterConfig)
	{
		long streamSrc = computeStreamSrc(play);

		String currentMediaCasterId = streamSrcToMediaCaster(streamSrc);

		String newMediaCasterId = playToIdString(play, mediaCasterConfig);
		
		String ext = play.getParent().getExt();
		String packetizerName = play.getParent().getLiveStreamPacketizer();
		String repeaterName = play.getParent().getLiveStreamRepeater();

		// if player has changed events
		if (!isSameId(currentMediaCasterId, newMediaCasterId))
		{
			MediaCasterStreamItem mediaCasterStreamItem = null;
			// unregister if event was set on this player previously 
			if (currentMediaCasterId != null)
			{
				// The old item is looked up with getOrCreateItem, so an old id no longer in the
				// map gets a new item just to run the unregister.
				mediaCasterStreamItem = getOrCreateItem(currentMediaCasterId, ext, mediaCasterConfig, packetizerName, repeaterName);
				if (mediaCasterStreamItem != null)
					mediaCasterStreamItem.unregisterPlayer(play);
			}
			
			mediaCasterStreamItem = getOrCreateItem(newMediaCasterId, ext, mediaCasterConfig, packetizerName, repeaterName);
			if (mediaCasterStreamItem != null)	
				mediaCasterStreamItem.registerPlayer(play);
			addStreamSrcToMediaCaster(streamSrc, newMediaCasterId);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterConfig)
	{
		long streamSrc = computeStreamSrc(play);
		
		String mediaCasterId = playToIdString(play, mediaCasterConfig);

		String ext = play.getParent().getExt();
		String packetizerName = play.getParent().getLiveStreamPacketizer();
		String repeaterName = play.getParent().getLiveStreamRepeater();
		
		// The item for the stream's current id may be created here. The source mapping is cleared
		// whether or not the player had been registered.
		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(mediaCasterId, ext, mediaCasterConfig, packetizerName, repeaterName);
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.unregisterPlayer(play);
		clearStreamSrcToMediaCaster(streamSrc);
	}
}
