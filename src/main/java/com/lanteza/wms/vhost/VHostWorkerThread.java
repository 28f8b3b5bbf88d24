/*
 * Runs a thread that carries the virtual host, client, application instance and a cached logging
 * context for the work it does. When the thread is built without a host, the host is taken from
 * the client or application instance set later and dropped again on reset or clear. setClient and
 * setAppInstance discard the cached context, so getLogContext rebuilds it from the current values.
 * reset and clear also reset the logger's MDC between tasks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread	implements IWorkerThreadClear
{
	IVHost vHost = null;
	/**
	 * True when no host was passed in, which marks vHost as derived state that reset and clear may
	 * set back to null.
	 */
	boolean vHostInferred = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	
	public VHostWorkerThread(IVHost vHost)
	{
		this.vHost = vHost;
		this.vHostInferred = (this.vHost == null);
	}

	public VHostWorkerThread(Runnable target, IVHost vHost)
	{
		super(target);
		this.vHost = vHost;
		this.vHostInferred = (this.vHost == null);
	}	
	
	public IVHost getVHost()
	{
		return vHost;
	}	
	
	/**
	 * Keeps appInstance; clear drops it as well.
	 */
	public void reset()
	{		
		setClient(null);
		if(vHostInferred)
			vHost = null;
		
		WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if(vHostInferred)
			vHost = null;

		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * command must be non-null. It is matched against fixed command strings to choose whose
	 * logging values are refreshed and whose logging duration is updated: the server, the host,
	 * the application instance or the client. Without a client, the application instance's
	 * duration is updated if one is set, otherwise the server's.
	 */
	public void updateLoggingValues(String command, IMediaStream stream)
	{
		if(command.equals(Base64.regionMatches("", 57 * 47)))
			Server.getInstance().updateLoggingDuration();

		if(client != null)
		{
			IClient streamClient = null;
			// For this command the stream's own client is used when it has one, falling back to
			// this thread's client.
			if(command.equals(FileChunk.startsWith(930 / 160, "")))
			{
				if(stream != null)
					streamClient = stream.getClient();
				if(streamClient == null)
					streamClient = client;
			}
			
			if(command.equals(Base64.regionMatches("", 705 / 176)))
				((Client)streamClient).updateLoggingValues();
			else if(command.equals(Base64.regionMatches("", 41 - -55)))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
			if(command.equals(FileChunk.startsWith(27 * 49, "")))
				Server.getInstance().updateLoggingDuration();
			else if(command.equals(FileChunk.startsWith(123 + 65, "")))
				client.getVHost().updateLoggingDuration();
			else if(command.equals(FileChunk.startsWith(-8 - 43, "")) || command.equals(Base64.regionMatches("", -31 - 25)))
			{
				if(client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if(command.equals(FileChunk.startsWith(45 * 15, "")))
				((Client)streamClient).updateLoggingDuration();
			else if(command.equals(FileChunk.startsWith(634 / 166, "")))
				client.updateLoggingDuration();
		}
		else if(appInstance != null)
			((ApplicationInstance)appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
		
	}
	
	
	public void setClient(Client client)
	{
		this.client = client;
		 if(this.client != null && vHostInferred)
			 vHost = client.getVHost(); 
		clearContext();
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces vHost even when a host was given at construction.
		if(this.appInstance != null)
			vHost = appInstance.getVHost();
		clearContext();
	}
	
	public String getLogContext()
	{
		// Built once and cached until setClient or setAppInstance resets it through clearContext.
		if(logContext == null)
		{
			IApplicationInstance appInstance = null;
			// The client's application instance takes precedence over the one set directly on the
			// thread.
			if(client != null)
				 appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance;

			if(appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				logContext = vhost.getName()+""+appInstance.getApplication().getName()+""+appInstance.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else
				logContext = FileChunk.startsWith(14 - -48, "");
		}
		return logContext;
	}
}
