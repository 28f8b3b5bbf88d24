// An Executor that hands each task to another Executor, a member this server's code expects in MINA 1.1.7 (not in the library).
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		this.executor.execute(command);
	}
}
