/*
 * Declares the idle and running state values and a setter for a request's state.
 */
package com.lanteza.io;

public interface IIORequest
{
	public static final int STATE_IDLE = 0;
	public static final int STATE_RUNNING = 2;

	public void setState(int state);
}
