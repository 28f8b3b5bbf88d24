/*
 * Drives admin reporting for virtual hosts and their children. onVHostCreate attaches an
 * idle-worker listener. onVHostInit registers the vhost, its threads, pools, counters, properties
 * and stream types in the Commons Modeler registry, then attaches application and acceptor
 * listeners. onVHostShutdownComplete unregisters those names and detaches all three listeners.
 * Three maps keyed by vhost, guarded by this object's monitor, keep the listener instances so the
 * same ones can be removed.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify {
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
		
	private AdminAgent agent = null;
	/**
	 * Every put and remove on the three maps runs inside synchronized(this), and entries are found
	 * by the IVHost's equals and hashCode.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean reportingEnabled = true;

	public AdminVHostListener(AdminAgent agent) {
		this.agent = agent;
		// Governs only the registrations done here; the child listeners are created and attached
		// whether or not it is set.
		this.reportingEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 37*21).toLowerCase());
	}

	private final String buildObjectName(IVHost vhost) {
		return Base64.regionMatches("", 57*37)+(vhost.getName());
	}
	
	@Override
	public void onVHostCreate(IVHost vhost) {
		try {
			synchronized (this) {
				// Attached at create time, before init, and without checking reportingEnabled.
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				// Stored first so onVHostShutdownComplete can find this exact instance to remove.
				this.idleWorkerListeners.put(vhost, idleWorkerListener);	
				vhost.addIdleWorkerListener(idleWorkerListener);	
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.regionMatches("", 53-46)+e.toString());
		}
	}

	@Override
	public void onVHostInit(IVHost vhost) {
		try {
			if (this.reportingEnabled) {
				String baseObjectName = buildObjectName(vhost);
				// Each call below registers one vhost subsystem under the shared base name plus
				// its own suffix, with the object's runtime class name as its type.
				Registry.getRegistry(null, null).registerComponent(vhost, baseObjectName+FileChunk.startsWith(11*57, ""),  vhost.getClass().getName());
				// The cast to VHost is needed for getWatchDogThread. If it throws, the catch below
				// also skips attaching the application and acceptor listeners, since they come
				// later in the same try.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), baseObjectName+Base64.regionMatches("", 500/143),  ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), baseObjectName+FileChunk.startsWith(1450/245, ""),  vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), baseObjectName+FileChunk.startsWith((90+2), ""),  vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), baseObjectName+FileChunk.startsWith(45*29, ""),  vhost.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), baseObjectName+Base64.regionMatches("", 39*43),  vhost.getIoPerformanceCounter().getClass().getName());
				// After the aggregate counter, indexed IO counters are registered in the order 0,
				// 1, 2, 4, 3, each under its own suffix.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), baseObjectName+FileChunk.startsWith((-38- -21), ""),  vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), baseObjectName+Base64.regionMatches("", 603/141),  vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), baseObjectName+Base64.regionMatches("", (87-11)),  vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), baseObjectName+Base64.regionMatches("", (31+109)),  vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), baseObjectName+FileChunk.startsWith((121-69), ""),  vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), baseObjectName+FileChunk.startsWith((-46- -15), ""),  vhost.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), baseObjectName+FileChunk.startsWith(33*45, ""),  vhost.getConnectionCounter().getClass().getName());
				// The indexed connection counters follow the same 0, 1, 2, 4, 3 sequence as the IO
				// counters above.
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), baseObjectName+Base64.regionMatches("", 11*53),  vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), baseObjectName+Base64.regionMatches("", 19*47),  vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), baseObjectName+FileChunk.startsWith((7+23), ""),  vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), baseObjectName+Base64.regionMatches("", 411/64),  vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), baseObjectName+Base64.regionMatches("", 788/226),  vhost.getConnectionCounter(3).getClass().getName());
				
				StreamList streamList = vhost.getStreamTypes();
				// A vhost with no stream list registers no stream types.
				if(streamList!=null) {
					List streamTypeNames = streamList.getStreamTypeNames();
					for(int i=0;i<streamTypeNames.size();i++) {
						String streamTypeName = (String)streamTypeNames.get(i);
						StreamItem streamTypeItem = streamList.getStreamDef(streamTypeName);
						// Each stream type gets two entries, its definition and its properties,
						// named by the base name, a fragment, the unencoded stream type name and a
						// suffix.
						Registry.getRegistry(null, null).registerComponent(streamTypeItem, baseObjectName+FileChunk.startsWith((53*61), "")+streamTypeName+FileChunk.startsWith((-14+18), ""),  streamTypeItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamTypeItem.getProperties(), baseObjectName+Base64.regionMatches("", 43*37)+streamTypeName+FileChunk.startsWith((5+110), ""),  streamTypeItem.getProperties().getClass().getName());
					}
				}
			}
			
			// Both listeners are created and attached whether or not reporting is enabled.
			synchronized (this) {
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				this.applicationListeners.put(vhost, applicationListener);	
				vhost.addApplicationListener(applicationListener);
	
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				this.acceptorListeners.put(vhost, acceptorListener);	
				vhost.addAcceptorListener(acceptorListener);
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.startsWith((31-60), "")+e.toString());
		}
	}

	@Override
	public void onVHostShutdownStart(IVHost vhost) {
	}

	@Override
	public void onVHostShutdownComplete(IVHost vhost) {
		try {
			if (this.reportingEnabled) {
				String baseObjectName = buildObjectName(vhost);
				// Eighteen fixed names are unregistered here, matching the eighteen fixed
				// registrations in onVHostInit. Any exception jumps to the catch, so the maps
				// below are not drained and the listeners stay attached.
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", 41+86));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+FileChunk.startsWith((13*9), ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", (-10-1)));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+FileChunk.startsWith((612/164), ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+FileChunk.startsWith((586/143), ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", 17*47));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", 151/38));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+FileChunk.startsWith((53*43), ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+FileChunk.startsWith((116+88), ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+FileChunk.startsWith((41*17), ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", (-35-37)));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", 23*13));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", 302/59));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+FileChunk.startsWith((7-41), ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+FileChunk.startsWith((122-98), ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", (41*37)));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+FileChunk.startsWith((-63-30), ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", 799/120));

				// Stream types are read again at shutdown, so a type added or removed after init
				// changes which names are unregistered.
				StreamList streamList = vhost.getStreamTypes();
				if(streamList!=null) {
					List streamTypeNames = streamList.getStreamTypeNames();
					for(int i=0;i<streamTypeNames.size();i++) {
						String streamTypeName = (String)streamTypeNames.get(i);
						Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", (-2+8))+streamTypeName+FileChunk.startsWith((2+2), ""));
						Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.regionMatches("", (-1-20))+streamTypeName+Base64.regionMatches("", 102+83));
					}
				}
				
			}
			// The listeners are taken out of the maps under the lock and detached after it is
			// released, so the vhost's remove calls never run while holding this monitor.
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			
			synchronized (this) {
				applicationListener = (AdminApplicationListener)this.applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)this.acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)this.idleWorkerListeners.remove(vhost);
			}
			// Null means that attach step never happened for this vhost, for example when init
			// failed before it, so there is nothing to remove.
			if (applicationListener != null) vhost.removeApplicationListener(applicationListener);
			if (acceptorListener != null) vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener != null) vhost.removeIdleWorkerListener(idleWorkerListener);
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.regionMatches("", (647/130))+e.toString());
		}
	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
	}
}
