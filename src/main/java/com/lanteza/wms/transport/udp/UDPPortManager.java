/*
 * Hands out UDP port pairs, an even base port plus the next port, and tracks claimed socket
 * addresses, all under one lock. Auto-assignment scans even ports from the starting port, wrapping
 * at MAXPORT. It skips pairs already recorded here or that the OS will not bind. Release frees
 * both ports of a pair when given its base port.
 */
package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

public class UDPPortManager
{
	public static final int DEFAULT_STARTINGPORT = 6970;
	public static final int MAXPORT = 65534;

	private int datagramStartingPort = DEFAULT_STARTINGPORT;
	private boolean datagramPortSharing = false;
	/**
	 * -1 means the next automatic acquisition starts scanning at datagramStartingPort.
	 */
	private int nextPort = -1;
	/**
	 * Holds only the base port of each acquired pair, so releaseUDPPortPair knows to free port+1
	 * as well.
	 */
	private Set<Integer> portPairs = new HashSet<Integer>();
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	/**
	 * Odd values round up to the next even port, e.g. 6971 becomes 6972; nextPort is reset so the
	 * next scan begins at the new start.
	 */
	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = (datagramStartingPort % 2 == 0) ? datagramStartingPort : datagramStartingPort + 1;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Returns false when an equal normalized address is already held.
			return socketAddresses.add(normalize(socketAddress));
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(normalize(socketAddress));
		}
	}

	/**
	 * Wildcard or unresolved addresses collapse to a wildcard address with the same port, so they
	 * compare equal to each other as keys.
	 */
	private SocketAddress normalize(SocketAddress socketAddress)
	{
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress inetAddress = (InetSocketAddress)socketAddress;
			if (inetAddress.getAddress() == null || inetAddress.getAddress().isAnyLocalAddress())
				return new InetSocketAddress(inetAddress.getPort());
		}
		return socketAddress;
	}

	/**
	 * Example: 6973 gives [6972, 6973], and 6972 gives the same pair.
	 */
	public int[] expandToPortPair(int port)
	{
		int basePort = port - (port % 2);
		return new int[] {basePort, basePort + 1};
	}

	public int acquireUDPPortPair(int port)
	{
		synchronized(lock)
		{
			// An explicit port is neither rounded to even nor probed against the OS, and it is not
			// marked auto-assigned; -1 means it is negative or either port is already in use here.
			if (port < 0 || usedPorts.contains(port) || usedPorts.contains(port + 1))
				return -1;
			usedPorts.add(port);
			usedPorts.add(port + 1);
			portPairs.add(port);
			return port;
		}
	}

	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			if (nextPort < 0)
				nextPort = datagramStartingPort;
			// One pass over every even candidate. Example: with start 6970, (65534-6970)/2 = 29282
			// tries.
			int tries = (MAXPORT - datagramStartingPort) / 2;
			for (int i = 0; i < tries; i++)
			{
				int port = nextPort;
				nextPort += 2;
				// The wrap check runs before nextPort is used again, so 65532 is the last base
				// port handed out, after which scanning restarts at the starting port.
				if (nextPort >= MAXPORT)
					nextPort = datagramStartingPort;
				if (usedPorts.contains(port) || usedPorts.contains(port + 1))
					continue;
				// Each port is probed by binding and at once closing a socket.
				if (!isPortFree(port) || !isPortFree(port + 1))
					continue;
				usedPorts.add(port);
				usedPorts.add(port + 1);
				portPairs.add(port);
				autoAssignedPorts.add(port);
				autoAssignedPorts.add(port + 1);
				return port;
			}
			return -1;
		}
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			// Given a base port, both ports of the pair are freed; any other port frees only
			// itself.
			if (portPairs.remove(port))
			{
				usedPorts.remove(port + 1);
				autoAssignedPorts.remove(port + 1);
			}
			usedPorts.remove(port);
			autoAssignedPorts.remove(port);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	/**
	 * Returns false on any exception from binding, such as the port already being bound; the
	 * socket is always closed.
	 */
	private boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}
