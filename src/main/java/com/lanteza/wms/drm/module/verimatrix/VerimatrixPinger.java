/*
 * Background thread that calls the module's ping, then sleeps for interval milliseconds, and
 * repeats until doStop clears the running flag. The flag is shared only under lock. A failed ping
 * or an interrupted sleep is logged and does not end the loop.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;

	public VerimatrixPinger()
	{
		
	}
	
	public void setInterval(int v)
	{
		interval = v;
	}
	
	public void setModule(ModuleDRMVerimatrix v)
	{
		module = v;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}		
	}
	
	public void run()
	{
		boolean isRunning = true;
		while(isRunning)
		{
			try
			{
				if(module != null)
					module.ping();
				Thread.currentThread();
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.startsWith(93 + 125, "")+e.toString());
			}
			
			// The stop request is read only after the sleep ends, so stopping can take up to one
			// interval.
			synchronized(lock)
			{
				isRunning = this.running;
			}
		}		
		
	}
	
}
