/*
 * Keeps a registry of shared object instances keyed by name for one persistence mode, and passes
 * client actions, flushes and lifecycle events to them. Lookups take the read side of a read-write
 * lock, while inserts and removals take the write side. Bulk actions loop over a snapshot copied
 * under the read lock, so work on each object runs with no lock held. Listeners sit in a separate
 * list guarded by its own monitor, and that list is copied before each notification. load() only
 * scans storage when persistent and needs storageDir set first; it registers one instance for each
 * matching file whose name is not yet present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Maps a shared object name to its instance. The map is a raw type, so reads cast the value.
	 * It is only touched while holding lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	/**
	 * Holds ISharedObjectNotify entries. It is guarded by synchronizing on this list itself, not
	 * by lock.
	 */
	private List listeners = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards only the objects map. getLock exposes it so callers can hold it across several calls.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public SharedObjects()
	{
		
	}
	
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public int size()
	{
		int size = 0;

		lock.readLock().lock();
		try
		{
			size = objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.startsWith(13*37, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return size;
	}
	
	/**
	 * Returns null when no entry has that name; nothing is created here.
	 */
	public ISharedObject get(String name) 
	{
		ISharedObject sharedObj = null;

		lock.readLock().lock();
		try
		{
			sharedObj = (ISharedObject)objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.startsWith(54-(-19), "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return sharedObj; 
	}

	public ISharedObject getOrCreate(String name) 
	{
		ISharedObject sharedObj = null;
		
		// Taking the write lock makes the check and the insert atomic, so two concurrent callers
		// for the same name get the same instance.
		lock.writeLock().lock();
		try
		{
			sharedObj = (ISharedObject)objects.get(name);
			if (sharedObj == null)
			{
				// Unlike put, this path fires no creation notification to listeners.
				sharedObj = new SharedObject(name, persistent, storageDir);
				objects.put(name, sharedObj);
				((SharedObject)sharedObj).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches("", 860/142) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return sharedObj; 
	}

	public List<String> getObjectNames()
	{
		List<String> names = new ArrayList<String>();

		lock.readLock().lock();
		try
		{
			names.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches("", 33+91) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return names;
	}

	public void put(String name, ISharedObject sharedObj)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, sharedObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches("", 46-(-56)) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		((SharedObject)sharedObj).setParent(this);

		// Listeners are notified only after the write lock is released, so their callbacks run
		// without it held.
		notifySharedObjectCreate(sharedObj);
	}

	/**
	 * Removes the entry without notifying anyone. Returns the removed instance, or null if the
	 * name was absent.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject sharedObj = null;

		lock.writeLock().lock();
		try
		{
			sharedObj = (ISharedObject)objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches("", 49*53) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return sharedObj;
	}

	public void remove(String name)
	{
		ISharedObject sharedObj = removeInternal(name);

		if (sharedObj != null)
		{
			// Destroy is announced only when an entry was actually removed, so removing an unknown
			// name is silent.
			notifySharedObjectDestroy(sharedObj);
		}
	}

	public boolean exists(String name) 
	{
		boolean exists = false;

		lock.readLock().lock();
		try
		{
			exists = objects.containsKey(name); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.startsWith(476/123, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return exists;
	}

	public boolean exists(ISharedObject sharedObj) 
	{
		boolean exists = false;

		lock.readLock().lock();
		try
		{
			// containsValue scans every value using equals, so the cost grows with the number of
			// registered objects.
			exists = objects.containsValue(sharedObj); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches("", 29-(-7)) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return exists;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
     * This method returns a snapshot of shared objects instances.
     * 
     * @return a List of shared objects instances
     */
	private final List<ISharedObject> snapshot()
	{
		// This local list shadows the field; this.objects on the next lines is the map.
		List<ISharedObject> objects = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			objects.addAll(this.objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.startsWith(604/136, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return objects;
	}
	
	/**
	 * An action to remove a client from these shared object instances.
	 * 
	 * @param client a client instance that disconnects from the shared objects
	 * 
	 * @see #disconnect
	 */
	public void removeClient(IClient client)
	{
		// Looping over a copy lets each removeClient run outside the lock, and lets the map change
		// meanwhile without a ConcurrentModificationException.
		for (ISharedObject sharedObject : snapshot())
		{
			sharedObject.removeClient(client);
		}
		
	}

	/**
	 * An action to flush the shared object instances, by calling {@link ISharedObject#flush()} for each instance.
	 * 
	 */
	public void flush()
	{
		for (ISharedObject sharedObject : snapshot())
		{
			sharedObject.flush();
		}	
	}

	/**
	 * Action used for sending the pending updates of each shared object instance to a client.
	 * 
	 * @param client a client requesting the update
	 */
	
	public void getClientUpdates(IClient client)
	{
		// The unchecked double cast requires every registered instance to be a SharedObject, since
		// getClientUpdates is called through that class.
		for (SharedObject sharedObject : (List<SharedObject>)(List)snapshot())
		{
			sharedObject.getClientUpdates(client);
		}
	}

	/**
	 * An action to disconnect the client from these shared object instances.
	 * 
	 * @param client a client instance disconnecting from the shared objects
	 * 
	 * @see #removeClient
	 */

	public void disconnect(IClient client)
	{
		for (ISharedObject sharedObject : snapshot())
		{
			sharedObject.disconnect(client);
		}
	}
	

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public void notifySharedObjectCreate(ISharedObject sharedObject)
	{
		ArrayList clonedListeners = null;
		synchronized(listeners)
		{
			// Copying under the monitor lets listeners run unsynchronized. It also means listeners
			// added or removed during this round do not affect it.
			clonedListeners = new ArrayList(listeners);
		}
		for(ISharedObjectNotify listener : (ArrayList<ISharedObjectNotify>)clonedListeners)
		{
			listener.onSharedObjectCreate(sharedObject);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject sharedObject)
	{
		ArrayList clonedListeners = null;
		synchronized(listeners)
		{
			clonedListeners = new ArrayList(listeners);
		}
		for(ISharedObjectNotify listener : (ArrayList<ISharedObjectNotify>)clonedListeners)
		{
			listener.onSharedObjectDestroy(sharedObject);
		}
	}

	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
		ArrayList clonedListeners = null;
		synchronized(listeners)
		{
			clonedListeners = new ArrayList(listeners);
		}
		for(ISharedObjectNotify listener : (ArrayList<ISharedObjectNotify>)clonedListeners)
		{
			listener.onSharedObjectConnect(sharedObject, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
		ArrayList clonedListeners = null;
		synchronized(listeners)
		{
			clonedListeners = new ArrayList(listeners);
		}
		for(ISharedObjectNotify listener : (ArrayList<ISharedObjectNotify>)clonedListeners)
		{
			listener.onSharedObjectDisconnect(sharedObject, client);
		}
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}
	
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	public void load()
	{
		// A non-persistent registry never reads storage.
		if (!persistent)
			return;
		
		FileProcessor fileProcessor = new FileProcessor(this);
		// The traversal passes each file it finds to FileProcessor.onFile.
		FileUtils.traverseDirectory(new File(storageDir), fileProcessor);
	}
	
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength = 0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// basePath goes through File so its form and length match the prefix of the paths
			// produced by the traversal.
			this.basePath = new File(this.owner.getStorageDir()).getPath();
			this.basePathLength = basePath.length();
		}
		
		public void onFile(File f)
		{
			if (f.isFile())
			{
				String fPath = f.getPath();
				if (fPath.endsWith(Base64.regionMatches("", 142/44)))
				{
					try
					{
						// Cuts off the base directory and the separator after it, then the last
						// four characters. For example, base "/data" (length 5) and path
						// "/data/room1abcd" give "room1abcd" and then "room1". Files in
						// subdirectories keep their folder names in the result.
						String soName = fPath.substring(basePathLength + 1).replace("", "");
						soName = soName.substring(0, soName.length()-4);
						// Names that are already registered are skipped, so an existing instance
						// is never replaced.
						if (!owner.exists(soName))
						{
							try
							{
								SharedObject sharedObj = new SharedObject(soName, owner.persistent, owner.getStorageDir());
								// put registers the instance, sets its parent and fires the
								// creation notification.
								owner.put(soName, sharedObj);
								sharedObj.setParent(owner);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", -30-(-22)) + e.toString());
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(15*31, "") + e.toString());
					}
				}
			}
		}
	}
	
}
