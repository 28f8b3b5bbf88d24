/*
 * Listener told as IdleWorkersUtil starts or halts each worker thread.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil worker);

	public void onIdleWorkerDestroy(IdleWorkerUtil worker);
}
