/*
 * Mirrors the shared-object lifecycle into the Apache Commons Modeler registry. On create, the
 * shared object itself is registered as a managed component. Its name is built from the virtual
 * host, application, application instance, persistence flag and object name. On destroy, the name
 * is rebuilt the same way and unregistered. Connect and disconnect do nothing, and registry
 * exceptions are logged rather than thrown back to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

/**
 * Holds one fixed context (vhost, application, instance), so each instance names shared objects of
 * a single application instance.
 */
public class AdminSharedObjectListener implements ISharedObjectNotify {
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
		

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean reportingEnabled = true;


	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Reporting is decided only here, so changing the server's admin interface object list
		// later does not affect an existing listener; with it off, both callbacks do nothing.
		this.reportingEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 7*41).toLowerCase()); 
	}
	
	
	/**
	 * Application and instance names go through URLUtils.encodeValue, while the vhost and shared
	 * object names are appended as they are. Destroy can only reach the create registration if it
	 * sees the same vhost, application, instance, isPersistent value and name.
	 */
	private final String buildObjectName(ISharedObject so) {
		return Base64.regionMatches("", 1497/223)+ vhost.getName() + "" + 
			   Base64.regionMatches("", 391/84)+ URLUtils.encodeValue(application.getName()) + "" +
			   FileChunk.startsWith(744/193, "")+(URLUtils.encodeValue(applicationInstance.getName()))+"" +
			   (so.isPersistent()?Base64.regionMatches("", 43*11):FileChunk.startsWith((-50- -8), "")) +
			   so.getName();
	}
	
	@Override
	public void onSharedObjectCreate(ISharedObject so) {
		try {
			if (reportingEnabled) {
				// The runtime class name of the shared object is passed as the component type.
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so)+FileChunk.startsWith((47- -10), ""),  so.getClass().getName());
			}
		} catch (Exception e) {
        	// Catching Exception here keeps a registry failure from interrupting shared-object
        	// creation.
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.startsWith(7*53, "") + e.toString());
		}
	}

	@Override
	public void onSharedObjectConnect(ISharedObject so, IClient client) {
	}

	@Override
	public void onSharedObjectDisconnect(ISharedObject so, IClient client) {
	}

	@Override
	public void onSharedObjectDestroy(ISharedObject so) {
		try {
			if (reportingEnabled) {
				// The registration is removed only if this string equals the one registered in
				// onSharedObjectCreate.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so) + FileChunk.startsWith((735/109), ""));
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.startsWith(119- 113, "") + e.toString());
		}
	}
}
