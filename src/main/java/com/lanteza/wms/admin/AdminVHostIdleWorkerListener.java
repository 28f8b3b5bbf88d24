/*
 * Registers each idle worker of one virtual host in the Commons Modeler registry when it is
 * created and unregisters it when destroyed. Each worker is named by the vhost name and its index.
 * AdminVHostListener creates one instance per vhost in onVHostCreate and detaches it after
 * shutdown. Reporting is fixed at construction, and registry exceptions are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify {
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
		
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean reportingEnabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost) {
		this.agent = agent;
		this.vhost = vhost;
		// Read once, so with reporting off the listener stays attached but never touches the
		// registry.
		this.reportingEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 3*5).toLowerCase()); 
	}

	/**
	 * Within one vhost, worker.getIndex() alone tells names apart, so two workers sharing an index
	 * would map to the same registry name.
	 */
	private final String buildObjectName(IdleWorkerUtil worker) {
		return FileChunk.startsWith(934/158, "")+(vhost.getName())+"" + 
				Base64.regionMatches("", 23- -32)+(FileChunk.startsWith(37*57, ""))+worker.getIndex();
	}
	
	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil worker) {
		try {
			if (this.reportingEnabled) {
				Registry.getRegistry(null, null).registerComponent(worker, buildObjectName(worker), worker.getClass().getName());
			}
		} catch (Exception e) {
        	// Errors are logged under the AdminAcceptorListener logger category rather than this
        	// class's.
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.regionMatches("", 35-53)+e.toString());
		}
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil worker) {
		try {
			if (this.reportingEnabled) {
				// Destroy rebuilds the name from the same vhost and index, so the worker needs no
				// stored name.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(worker));
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.startsWith(28-27, "")+e.toString());
		}
	}
}
