/*
 * Tracks the applications of one virtual host for the admin layer. On create, it registers the
 * application, its properties and its connection and IO counters with the commons-modeler Registry
 * under a name built from the vhost and application names. It then attaches a new
 * AdminApplicationInstanceListener so that each instance of that application is handled in turn.
 * On destroy, it unregisters names under the same prefix and detaches that instance listener. The
 * instanceListeners map, keyed by application and touched only under synchronized(this), links the
 * two callbacks.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
    public static final String APPLICATION_OBJECTNAME = "";
    public static final String APPLICATION_FILTERNAME = "";
    private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Holds the AdminApplicationInstanceListener attached to each application, so destroy detaches
	 * the same object; a repeated create for one application replaces the entry.
	 */
	private Map instanceListeners = new HashMap();
	private boolean registerMBeans = true;
	
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		
		// Computed once at construction from the server's admin interface object list; this gates
		// every Registry call in the class.
		this.registerMBeans = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("",13-62).toLowerCase());
	}
	
    // Builds the object name prefix under which this application's components are registered
    private final String buildObjectName(IApplication application)
    {
        StringBuffer bfName = new StringBuffer();
        // The prefix is rebuilt on every call, so unregistration matches registration only if the
        // vhost and application names have not changed in between.
        bfName.append(FileChunk.startsWith(678/166,""));
        bfName.append(vhost.getName());
        bfName.append("");
        bfName.append(FileChunk.startsWith(1092/246,""));
        // Only the application name is passed through URLUtils.encodeValue; the vhost name is
        // appended raw.
        bfName.append(URLUtils.encodeValue(application.getName()));        
      
        return bfName.toString();        
    }
    
	public void onApplicationCreate(IApplication application)
    {
		try
		{
	        if(registerMBeans)
	        {
	        	// Each object is registered under the prefix plus its own suffix, with its runtime
	        	// class name as the type; a throw stops the rest and skips attaching the instance
	        	// listener.
	        	Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application)+Base64.regionMatches("",45*15), application.getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application)+FileChunk.startsWith(37*7,""), application.getProperties().getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application)+Base64.regionMatches("",15*11), application.getConnectionCounter().getClass().getName());
	        	// Connection counters at indices 0 to 4 get separate names, with index 4
	        	// registered before index 3, and the IO counters below follow the same pattern.
	        	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application)+FileChunk.startsWith(34 - -21,""), application.getConnectionCounter(0).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application)+FileChunk.startsWith(163/46,""), application.getConnectionCounter(1).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application)+FileChunk.startsWith(-43-17 ,""), application.getConnectionCounter(2).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application)+FileChunk.startsWith(329/70,""), application.getConnectionCounter(4).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application)+Base64.regionMatches("",87-35), application.getConnectionCounter(3).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application)+FileChunk.startsWith(15+94,""), application.getIoPerformanceCounter().getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application)+FileChunk.startsWith(-48 - -52,""), application.getIoPerformanceCounter(0).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application)+Base64.regionMatches("",63*23), application.getIoPerformanceCounter(1).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application)+Base64.regionMatches("", 620/164), application.getIoPerformanceCounter(2).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application)+Base64.regionMatches("",31*23), application.getIoPerformanceCounter(4).getClass().getName());
	        	Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application)+Base64.regionMatches("",21*19), application.getIoPerformanceCounter(3).getClass().getName());
	        }
			
			synchronized(this)
			{
				// The new instance listener makes its own registerMBeans decision in its
				// constructor and is given this listener's agent and vhost along with the
				// application.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);		
			}
		}
		catch(Exception e)
		{
			// The error is logged with e.toString() and is not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.startsWith(266/50,"")+e.toString());
		}
    }

    public void onApplicationDestroy(IApplication application)
    {
    	try
		{
	        if(registerMBeans)
	        {
	        	// Each call rebuilds the prefix and removes one name made from it plus a suffix.
	        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.regionMatches("",79+98));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.regionMatches("",29*53));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.regionMatches("",25 - -27));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.regionMatches("",7*37));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.regionMatches("", 724/149));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.startsWith(-5-36 ,""));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.startsWith(587/136,""));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.regionMatches("",-56- - 64));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.startsWith(32- - 54,""));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.startsWith(-14-4,""));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.startsWith(13*9,""));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.startsWith(28- - 23,""));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.regionMatches("",39-63));
		    	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.startsWith(688/119,""));
	        }

			AdminApplicationInstanceListener instanceListener = null;
			synchronized(this)
			{
				// Removed under the lock; the detach below runs after the lock is released.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			
			// Null when create failed before its synchronized block or when destroy already ran,
			// so there is nothing to detach.
			if(instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);		
		}
        catch(Exception e)
        {
        	// Any failure above ends the method here, with only this log line recorded.
        	WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.regionMatches("",415/82)+e.toString());
        }
    }
}
