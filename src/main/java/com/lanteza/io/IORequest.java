/*
 * Runs a target's I/O work on whichever thread calls run. The state is set to running first and
 * back to idle in a finally block, so idle is restored even when the target throws.
 */
package com.lanteza.io;

public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = STATE_IDLE;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return this.state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
		// Only a return to idle wakes the threads waiting on this object's monitor.
		if (state == STATE_IDLE)
			notifyAll();
	}

	public void run()
	{
		setState(STATE_RUNNING);
		try
		{
			this.target.executeIORequest();
		}
		finally
		{
			setState(STATE_IDLE);
		}
	}
}
