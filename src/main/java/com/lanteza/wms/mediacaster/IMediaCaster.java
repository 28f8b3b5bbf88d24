/*
 * Contract for an object that feeds one named stream of an application instance. init supplies its
 * definition and names, and players register and unregister against it. MINA IoSession open and
 * close events are forwarded to it. shutdown, forceReset, doWatchdog and getIdleTimeout let its
 * owner reset or stop it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public void shutdown(boolean force);
	public IVHost getVHost();
	public String getMediaCasterId();
	public IMediaStream getStream();
	public IApplicationInstance getAppInstance();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public int getIdleTimeout();
	public void forceReset();
	public boolean doWatchdog();
	public WMSProperties getProperties();
	public int getMediaCasterType();
}
