/*
 * Registers each loaded module item in the commons-modeler Registry, together with its instance
 * when getInstance returns one, and unregisters names built the same way when the module unloads.
 * buildObjectName makes the names from the vhost name, the URL-encoded application and instance
 * names and the item name, and a suffix is added for each component. Registration happens only if
 * the listener's key was in the server's admin interface object list at construction. Exceptions
 * are logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.startsWith(158 / 40, "").toLowerCase());
	}

	private final String buildObjectName(ModuleItem item)
	{
		// The item name is inserted without URL-encoding, unlike the application and instance
		// names.
		return FileChunk.startsWith(705 / 114, "") + vhost.getName() + "" + Base64.regionMatches("", -53 - 31) + URLUtils.encodeValue(application.getName()) + "" + Base64.regionMatches("", 1265 / 210) + URLUtils.encodeValue(applicationInstance.getName()) + "" + FileChunk.startsWith(41 * 27, "") + item.getName();
	}

	public void onModuleLoad(ModuleItem item)
	{
		try
		{
			if (this.enabled)
			{
				// The item is registered before its instance, so if this call throws, the instance
				// is not registered.
				Registry.getRegistry(null, null).registerComponent(item, buildObjectName(item) + FileChunk.startsWith(793 / 179, ""), item.getClass().getName());
				Object instance = item.getInstance();
				if (instance != null)
				{
					Registry.getRegistry(null, null).registerComponent(instance, buildObjectName(item) + FileChunk.startsWith(113 - 106, ""), instance.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.regionMatches("", 38 - 1) + e.toString());
		}
	}

	public void onModuleUnload(ModuleItem item)
	{
		try
		{
			if (this.enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(item) + FileChunk.startsWith(55 * 49, ""));
				// getInstance is called again at unload, so an instance that appeared or
				// disappeared after load changes which names are unregistered.
				Object instance = item.getInstance();
				if (instance != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(item) + FileChunk.startsWith(11 - -16, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.regionMatches("", 23 * 11) + e.toString());
		}
	}

}
