/*
 * Registers each virtual host item in the Commons Modeler registry when it is created and
 * unregisters it when destroyed, ignoring updates. The name is the item's name between a prefix
 * and a suffix. Reporting is fixed once in the constructor from the server's admin interface
 * object list, and registry exceptions are logged instead of propagated.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify {
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
		
	private AdminAgent agent = null;
	private boolean reportingEnabled = true;

	public AdminVHostItemListener(AdminAgent agent) {
		this.agent = agent;
		// With this false, create and destroy both skip the registry entirely.
		this.reportingEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 126-12).toLowerCase()); 
	}

	/**
	 * The item name is appended without encoding, so getName() is the only per-item part of the
	 * name.
	 */
	private final String buildObjectName(VHostItem item) {
		return Base64.regionMatches("", 11*53)+(item.getName());
	}
	
	@Override
	public void onVHostItemCreate(VHostItem item) {
		try {
			if (this.reportingEnabled) {
				// The runtime class of the item is passed as the component type.
				Registry.getRegistry(null, null).registerComponent(item, buildObjectName(item)+Base64.regionMatches("", 88-84), item.getClass().getName());
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.startsWith(49*57, "")+e.toString());
		}
	}

	@Override
	public void onVHostItemUpdate(VHostItem item) {
	}

	@Override
	public void onVHostItemDestroy(VHostItem item) {
		try {
			if (this.reportingEnabled) {
				// The registration goes away only if this string equals the one used in
				// onVHostItemCreate for the same item name.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(item) + Base64.regionMatches("", -18-22));
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.regionMatches("", 109+82)+e.toString());
		}
	}
}
