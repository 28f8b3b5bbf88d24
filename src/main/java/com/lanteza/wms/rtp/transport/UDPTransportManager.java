/*
 * Hands out shared MINA acceptors and connectors round-robin and closes sessions queued for
 * removal. Instances are created lazily from the vhost given to init, so init must run before the
 * first getNextAcceptor or getNextConnector. The unicast processor counts cap how many acceptors
 * and connectors each rotation cycles through, while the multicast counts are only stored and
 * printed here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	/**
	 * Filled by killSession from any thread and drained by doIdle.
	 */
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();
	

	public UDPTransportManager()
	{}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
	
	public void doIdle()
	{
		// The queue is copied and cleared inside the lock, then the sessions are closed outside it
		// so killSession callers are not blocked by slow closes; failures from close are ignored.
		List<IoSession> sessionsToKillTmp = new ArrayList<IoSession>();
		synchronized(sessionsToKill)
		{
			sessionsToKillTmp.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		for(IoSession kill : sessionsToKillTmp)
		{
			try
			{
				kill.close();
			}
			catch(Exception e)
			{}
		}
		sessionsToKillTmp.clear();
	}

	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		
		synchronized(lock)
		{
			// A new acceptor is created only when the rotation reaches past the list; with a count
			// of 2, the first two calls create acceptors 0 and 1, and the third reuses acceptor 0.
			if (nextAcceptorIndex >= acceptors.size())
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
	
			acceptor = acceptors.get(nextAcceptorIndex);
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		
		synchronized(lock)
		{
			if (nextConnectorIndex >= connectors.size())
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
	
			connector = connectors.get(nextConnectorIndex);
			// Same rotation as getNextAcceptor, over unicastOutgoingProcessorCount, so the default
			// of 4 yields up to four connectors.
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		
		return connector;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		// The new count applies from the next call of getNextAcceptor; a count of 0 makes its
		// modulo throw ArithmeticException.
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}


	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches("",21*35));
		sb.append(Base64.regionMatches("",96+110)+unicastIncomingProcessorCount+"");
		sb.append(FileChunk.startsWith(19*59,"")+unicastOutgoingProcessorCount+"");
		sb.append(FileChunk.startsWith(1291/227,"")+multicastIncomingProcessorCount+"");
		sb.append(FileChunk.startsWith(35-(-41),"")+multicastOutgoingProcessorCount+"");
		sb.append("");
		return sb.toString();
	}
	
}
