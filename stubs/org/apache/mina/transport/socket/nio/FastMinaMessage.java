// A message of several buffers written as one, a member this server's code expects in MINA 1.1.7 (not in the library).
package org.apache.mina.transport.socket.nio;

import java.util.List;

public class FastMinaMessage
{
	private List<?> bodyList = null;
	private int size = 0;

	public FastMinaMessage(List<?> bodyList, int size)
	{
		this.bodyList = bodyList;
		this.size = size;
	}

	public List<?> getBodyList()
	{
		return this.bodyList;
	}

	public int getSize()
	{
		return this.size;
	}
}
