/*
 * Queues UDP messages and hands them to their handlers one at a time on an executor. The scheduled
 * flag makes sure at most one run is queued or running, so messages are delivered in the order
 * they were added. Without an executor, messages are delivered at once on the caller's thread.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	class UDPMessage
	{
		SocketAddress address = null;
		IUDPMessageHandler handler = null;
		Object message = null;

		UDPMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
		{
			this.address = address;
			this.handler = handler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<UDPMessage> queue = new LinkedList<UDPMessage>();
	private boolean scheduled = false;

	public Executor getExecutor()
	{
		return executor;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		if (handler == null)
			return;
		if (executor == null)
		{
			deliver(new UDPMessage(address, handler, message));
			return;
		}

		boolean schedule = false;
		synchronized(queue)
		{
			queue.add(new UDPMessage(address, handler, message));
			// Only the first message after the queue drains schedules a run; later ones are picked
			// up by the run already scheduled.
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
		{
			try
			{
				executor.execute(this);
			}
			catch (Exception e)
			{
				// If the executor rejects the task, the queue is drained on the caller's thread so
				// queued messages are not stranded.
				synchronized(queue)
				{
					scheduled = false;
				}
				run();
			}
		}
	}

	public void run()
	{
		while (true)
		{
			UDPMessage item = null;
			synchronized(queue)
			{
				item = queue.poll();
				if (item == null)
				{
					// The flag is cleared under the same lock as the empty check, so a message
					// added next will schedule a new run.
					scheduled = false;
					return;
				}
			}
			deliver(item);
		}
	}

	private void deliver(UDPMessage item)
	{
		// Exceptions from a handler are logged and swallowed, so one bad message does not stop the
		// drain loop.
		try
		{
			item.handler.handleMessage(item.address, item.message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: " + e.toString());
		}
	}
}
