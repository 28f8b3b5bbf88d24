package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int len)
	{
		client.addRequestData(buffer, offset, len, null);
	}

	public static void processRequest(IVHost vhost, Client client, ByteBuffer buffer, int offset, int len)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		synchronized (client.getRequestLock())
		{
			RequestProcessData.processNextRequest(vhost, client, buffer, offset, len, functions);
			client.touch();
			RequestProcessFunctions.processFunctions(vhost, client, functions);
			client.touch();
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = null;
				synchronized (this)
				{
					if (!running)
						break;
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						running = false;
						break;
					}
				}
				try
				{
					processRequest(client.getVHost(), client, requestData.getBuffer(), requestData.getOffset(), requestData.getLength());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run[" + client.getClientId() + "]: " + e.toString());
				}
				client.doIdle();
			}
		}
		finally
		{
			synchronized (this)
			{
				thread = null;
			}
		}
	}
}
