/*
 * Keeps the virtual host entries, keyed by name, and tells registered listeners when entries are
 * created, updated or destroyed. A reload works as mark-and-sweep: every entry is marked
 * unvisited, the configuration is loaded again, and any entry the load left unvisited gets a
 * destroy notification and is removed. The map and the listener list each have their own monitor.
 * Notifications copy the listener list under its lock and call listeners outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
    private Map<String, VHostItem> vhostItemMap = new HashMap<String, VHostItem>();
    private List<IVHostItemNotify> vhostItemListeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig()
    {
		// When no location is configured, nothing is loaded and only a message goes to standard
		// output.
		String vhostConfigLocation = Bootstrap.getVHostsXMLURL();
		if (vhostConfigLocation != null)
			VHostListUtils.loadConfigFile(this, vhostConfigLocation);
		else
			System.out.println(FileChunk.startsWith(33 * 55, ""));
    }

    /**
     * Reload configuration file
     */
    public void reloadConfig()
    {
        // The order matters. Without clearing the marks first, entries visited in an earlier load
        // would keep their mark, and the sweep would never drop hosts that are gone from the new
        // configuration.
        resetVisited();

        loadConfig();

        removeUnvisited();
    }

    private final void resetVisited()
    {
        synchronized(vhostItemMap)
        {
            for(VHostItem vhostItem : vhostItemMap.values())
                vhostItem.setVisited(false);
        }
    }

    private final void removeUnvisited()
    {
        synchronized(vhostItemMap)
        {
            // The loop walks a copy of the keys, so entries can be removed from the map inside it
            // without a ConcurrentModificationException.
            for(String key : new ArrayList<String>(vhostItemMap.keySet()))
            {
                VHostItem vhostItem = vhostItemMap.get(key);
                if (vhostItem.isVisited() == false)
                {
                    // Listeners hear of the destroy while the entry is still in the map and the
                    // map lock is held.
                    notifyVHostItemDestroy(vhostItem);
                    vhostItemMap.remove(key);
                }
            }
        }
    }

    /**
     * This returns the live map, not a copy, so a caller iterating it needs to synchronize on it
     * as the methods here do.
     */
    public Map<String, VHostItem> getVHostMap()
    {
    	return vhostItemMap;
    }
    
    public void addVHostItemListener(IVHostItemNotify l)
    {
        synchronized(vhostItemListeners)
        {
            vhostItemListeners.add(l);
        }
    }

    public void removeVHostItemListener(IVHostItemNotify l)
    {
        synchronized(vhostItemListeners)
        {
            vhostItemListeners.remove(l);
        }
    }

    public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		// The snapshot is taken under the lock and the calls run outside it, so a listener may add
		// or remove listeners during its callback without changing the list being iterated.
		ArrayList<IVHostItemNotify> tmpVhostItemListeners = null;
		synchronized(vhostItemListeners)
		{
			tmpVhostItemListeners = new ArrayList<IVHostItemNotify>(vhostItemListeners);
		}

		for(IVHostItemNotify l : tmpVhostItemListeners)
			l.onVHostItemCreate(vhostItem);
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> tmpVhostItemListeners = null;
		synchronized(vhostItemListeners)
		{
			tmpVhostItemListeners = new ArrayList<IVHostItemNotify>(vhostItemListeners);
		}

		for(IVHostItemNotify l : tmpVhostItemListeners)
			l.onVHostItemUpdate(vhostItem);
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> tmpVhostItemListeners = null;
		synchronized(vhostItemListeners)
		{
			tmpVhostItemListeners = new ArrayList<IVHostItemNotify>(vhostItemListeners);
		}

		for(IVHostItemNotify l : tmpVhostItemListeners)
			l.onVHostItemDestroy(vhostItem);
	}

    /**
     * This returns a copy, which the caller may iterate while the map changes.
     */
    public List<String> getVHostNames()
    {
    	synchronized(vhostItemMap)
        {
        	return new ArrayList<String>(vhostItemMap.keySet());
        }
    }

    public List<VHostItem> getVHostItems()
    {
        synchronized(vhostItemMap)
        {
        	return new ArrayList<VHostItem>(vhostItemMap.values());
        }
    }
}
