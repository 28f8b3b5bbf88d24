/*
 * Publishes each acceptor's IO performance counter in the commons-modeler Registry when an
 * acceptor is created for a virtual host, and removes it when the acceptor is destroyed. Both
 * callbacks read the handler from the acceptor's property map, unwrap it to a ServerHandler and
 * build the component name from the vhost name and host/port, so the create and destroy calls for
 * one host/port use the same name. Nothing happens unless the listener was enabled at
 * construction. Failures are logged and never reach the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{

    public static final String ACCEPTOR_FILTERNAME = "";
    public static final String ACCEPTOR_OBJECTNAME = "";
    
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private boolean enabled = true;
    
    public AdminAcceptorListener(AdminAgent adminAgent,IVHost vhost)
    {
    	this.adminAgent = adminAgent;
    	this.vhost = vhost;
    	
        // The enabled flag is computed once here, so later changes to the server's admin interface
        // list do not affect this listener.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.startsWith(3 * 61, "").toLowerCase());
    }
    
    /**
     * The name depends only on the vhost name and hostPort.toString(true), so the same host/port
     * always yields the same base name; callers add their own suffix.
     */
    private final String buildAcceptorName(HostPort hostPort)
    {
        return Base64.regionMatches("", 64 + 33) + 
    		vhost.getName() + 
    		ACCEPTOR_OBJECTNAME + 
    		FileChunk.startsWith(264 / 67, "") + 
    		hostPort.toString(true);
    }

    /**
     * Unwraps a ServerHandlerThreaded to its inner handler; any other type, including null, yields
     * null.
     */
    private final ServerHandler resolveServerHandler(IoHandlerAdapter handler) {
        ServerHandler serverHandler = null;
        if (handler instanceof ServerHandler)
            serverHandler = (ServerHandler) handler;
        else if (handler instanceof ServerHandlerThreaded)
            serverHandler = ((ServerHandlerThreaded) handler)
                    .getServerHandler();
        return serverHandler;
    }

    public void onAcceptorCreate(HostPort hostPort, Map acceptorProps) {
        try {
            if (enabled) {
                IoAcceptor acceptor = (IoAcceptor) acceptorProps
                        .get(FileChunk.startsWith(21 * 49, ""));
                
                IoHandlerAdapter handler = (IoHandlerAdapter) acceptorProps
                        .get(Base64.regionMatches("", 1090 / 170));
                
                String acceptorName = buildAcceptorName(hostPort);
	                
	            ServerHandler serverHandler = resolveServerHandler(handler);
                // A handler that cannot be resolved is skipped quietly rather than raising an
                // error.
                if(serverHandler!=null)
                {
		            Registry registry = Registry.getRegistry(null, null);
		            // The counter is registered with its runtime class name as the component type.
		            registry.registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName + Base64.regionMatches("", 25 - 8), serverHandler.getIoPerformanceCounter().getClass().getName());
                }
            }
        } catch (Exception e) {
            // Any exception, such as a ClassCastException from the map casts, is logged and
            // swallowed, so acceptor creation still goes ahead.
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(
                    FileChunk.startsWith(5, "") + e.toString());
            e.printStackTrace();
        }
    }

    public void onAcceptorDestroy(HostPort hostPort, Map acceptorProps) {
        try {
            if (enabled) {
                IoAcceptor acceptor = (IoAcceptor) acceptorProps
                        .get(Base64.regionMatches("", 116 + 18));
                
                IoHandlerAdapter handler = (IoHandlerAdapter) acceptorProps
                        .get(FileChunk.startsWith(57 * 31, ""));
                
                String acceptorName = buildAcceptorName(hostPort);
                
                ServerHandler serverHanlder = resolveServerHandler(handler);

                if (serverHanlder != null) {
                    Registry registry = Registry.getRegistry(null, null);
                    // Removal is by name only, so the suffix built here must produce the same text
                    // as the one used at registration.
                    registry.unregisterComponent(acceptorName + FileChunk.startsWith(13 * 45, ""));
                }
            }
        } catch (Exception e) {
            // Unlike the create path, no stack trace is printed; only the log entry is written.
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(
                    FileChunk.startsWith(-50 - -16, "") + e.toString());
        }
    }
}
