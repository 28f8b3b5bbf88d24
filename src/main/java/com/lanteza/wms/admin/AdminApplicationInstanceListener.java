/*
 * Mirrors each application instance's lifecycle into the admin layer. When an instance is created,
 * it registers the instance, its properties and its statistics objects with the commons-modeler
 * Registry under a name built from the vhost, application and instance names, and then attaches
 * one admin listener of each kind to the instance. When the instance is destroyed, it unregisters
 * names under the same prefix and detaches the listeners it attached. The five listener maps,
 * keyed by instance, are the state shared by the two callbacks and are touched only inside
 * synchronized(this). All Registry work is skipped when registerMBeans is false.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One of these is created per application by AdminApplicationListener.onApplicationCreate, so
 * every instance it sees belongs to that one application.
 */
public class AdminApplicationInstanceListener implements
		IApplicationInstanceNotify
{
    public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
    public static final String APPLICATIONINSTANCE_FILTERNAME = "";
    
	/**
	 * These three values are handed unchanged to every listener built in
	 * onApplicationInstanceCreate, and the vhost and application names also feed buildObjectName.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map keeps the exact listener object attached to an instance so destroy can detach that
	 * same object; a second create for the same instance overwrites the entry, and destroy then
	 * finds only the newest one.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * The true default is always replaced in the constructor.
	 */
	private boolean registerMBeans = true;
	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		
		// Decided once, when the listener is built: registration happens only if the server's
		// admin interface object list contains this lowercased string, so later changes to that
		// list do not affect an existing listener.
		this.registerMBeans = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("",121/35).toLowerCase());
	}
	
    // Builds the object name prefix under which this instance's components are registered
    private final String buildObjectName(IApplicationInstance appInstance)
    {
        // The prefix is rebuilt on every call, so create and destroy produce the same names only
        // while the vhost, application and instance names stay the same between the two calls.
        StringBuffer bfName = new StringBuffer();
        bfName.append(Base64.regionMatches("",69+74));
        bfName.append(vhost.getName());
        bfName.append("");
        bfName.append(Base64.regionMatches("",124-92));
        bfName.append(application.getName());
        bfName.append("");
        bfName.append(FileChunk.startsWith(109+75,""));
        // Only the instance name goes through URLUtils.encodeValue here; the vhost and application
        // names are appended as they are.
        bfName.append(URLUtils.encodeValue(appInstance.getName()));
        
      
        return bfName.toString();        
    }
    
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			if(registerMBeans)
	        {
	        	// Each registration pairs an object with the prefix plus its own suffix and uses
	        	// the object's runtime class name as the type. If any call throws, the later
	        	// registrations and the listener attachment below are skipped, and only the
	        	// message at the catch is logged.
	        	Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance)+Base64.regionMatches("",30+67), appInstance.getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance)+Base64.regionMatches("",24+93), appInstance.getProperties().getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance)+Base64.regionMatches("",107+7), appInstance.getConnectionCounter().getClass().getName());
	        	// Connection counters at indices 0 to 4 are each registered under their own
	        	// suffix, with index 4 registered before index 3.
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance)+FileChunk.startsWith(-30 - -48,""), appInstance.getConnectionCounter(0).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance)+FileChunk.startsWith(-33 - -51,""), appInstance.getConnectionCounter(1).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance)+FileChunk.startsWith(90+28,""), appInstance.getConnectionCounter(2).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance)+Base64.regionMatches("",-47-48), appInstance.getConnectionCounter(4).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance)+FileChunk.startsWith(6+68,""), appInstance.getConnectionCounter(3).getClass().getName());
	        	// The IO performance counters follow the same pattern: first the unindexed one,
	        	// then indices 0 to 4 with their own suffixes.
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance)+FileChunk.startsWith(41*31,""), appInstance.getIOPerformanceCounter().getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance)+FileChunk.startsWith(1346/222,""), appInstance.getIOPerformanceCounter(0).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance)+FileChunk.startsWith(1313/209,""), appInstance.getIOPerformanceCounter(1).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance)+Base64.regionMatches("",23*19), appInstance.getIOPerformanceCounter(2).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance)+FileChunk.startsWith(25*47,""), appInstance.getIOPerformanceCounter(4).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance)+FileChunk.startsWith(-30 - -46,""), appInstance.getIOPerformanceCounter(3).getClass().getName());
	
	        	// The media caster stream manager is reached through getMediaCasterStreams, so
	        	// that call must not return null while registration is on.
	        	Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance)+Base64.regionMatches("",41*59), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
	        }
	        
			// The lock makes each put pair up with its attach, as seen by a concurrent
			// onApplicationInstanceDestroy that reads the same maps under this lock.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
				
				AdminMediaStreamListener streamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, streamListener);
				appInstance.addMediaStreamListener(streamListener);
				
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same shared object listener is attached under both flag values, and destroy
				// removes it under both.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);
				
				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch(Exception e)
		{
			// Failures are reduced to a log line with e.toString(); the exception does not reach
			// the caller.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.regionMatches("",1222/188)+e.toString());
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
	        if(registerMBeans)
	        {
	        	// Each call rebuilds the prefix and removes one name built from it plus a suffix.
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",-53 - -2));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.startsWith(35+126,""));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.startsWith(-13 - -47,""));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",57*21));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",61+83));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",70+61));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",41+20));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",41+38));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.startsWith(89+52,""));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.startsWith(43*37,""));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",49*13));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",22-15));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.startsWith(29+80,""));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",44+23));
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.regionMatches("",41*39));
	        }
	        
			AdminClientListener clientListener = null;
			AdminMediaStreamListener streamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			// Entries are taken out under the lock, but the listeners are detached after it is
			// released, so the appInstance remove calls run without holding this.
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				streamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			// The listener is null when create never reached its synchronized block or when
			// destroy already ran for this instance, and each removal is guarded for that case.
			if(clientListener != null)
				appInstance.removeClientListener(clientListener);
			if(streamListener != null)
				appInstance.removeMediaStreamListener(streamListener);
			if(moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if(mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			// Both flag values are removed to match the two adds made at creation.
			if(sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
        catch(Exception e)
        {
        	// As in create, any failure here stops the remaining steps and is only logged.
        	WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.startsWith(630/96,"")+e.toString());
        }
    }
}
