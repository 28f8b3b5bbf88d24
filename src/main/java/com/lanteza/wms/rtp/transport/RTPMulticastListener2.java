/*
 * Shares one multicast socket on a fixed port among several groups, each registered with its own
 * message handler. The constructor opens the socket, and bind and unbind join or leave groups
 * while keeping a map from resolved host address to RTPMulticastGroup. run receives datagrams on
 * this thread and passes a copy of each to the chosen group, together with the executor. The
 * groups map, address, running and stopRequested are guarded by the object's monitor. quit
 * requests a stop that run notices after the next datagram or socket timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private Executor executor = null;
	private int port = 0;
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Holds the address from the most recent bind; run uses it to choose the group for every
	 * datagram.
	 */
	private java.net.InetAddress address = null;
	
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port0, Executor executor0)
	{
		datagramConfig = config;
		executor = executor0;
		port = port0;
		// Opened at construction so bind can join groups before run starts; if the socket cannot
		// be created it stays null and run exits at once.
		openSocket();
	}

	final private void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(969 / 176, "")+e.toString());
		}
	}

	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	/**
	 * Leaves every group in the map but keeps the entries and does not stop the thread.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			for (String address : this.groups.keySet())
			{
				RTPMulticastGroup group = this.groups.get(address);
				if (group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 1161 / 166)+address+""+port);
					java.net.InetAddress theAddress = java.net.InetAddress.getByName(address);
					if (socket != null)
						socket.leaveGroup(theAddress);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(-50 - -3, "")+e.toString());
		}
	}

	/**
	 * Returns the number of groups left, or -1 on error.
	 */
	public synchronized int unbind(String address)
	{
		int numGroups = -1;
		try
		{
			java.net.InetAddress theAddress = java.net.InetAddress.getByName(address);
			// The key is the resolved dotted address, so a host name and its address match the
			// same entry.
			String hostAddress = java.net.InetAddress.getByName(address).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(5 + 103, "")+hostAddress+""+port);
			RTPMulticastGroup group = this.groups.remove(hostAddress);
			if (group != null)
			{
				if (socket != null)
					socket.leaveGroup(theAddress);
			}
			numGroups = this.groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches("", 787 / 244)+e.toString());
		}
		return(numGroups);
	}

	/**
	 * Returns the group count after adding, or -1 on error; binding the same address again
	 * replaces its group and handler.
	 */
	public synchronized int bind(String address0, IUDPMessageHandler msgHandler0)
	{
		int numGroups = -1;
		try
		{
			java.net.InetAddress theAddress = java.net.InetAddress.getByName(address0);
			address = theAddress;
			String hostAddress = theAddress.getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(112 - 68, "")+hostAddress+""+port);
			RTPMulticastGroup group = new RTPMulticastGroup(address0, port, msgHandler0);
			groups.put(hostAddress, group);
			if (socket != null)
				socket.joinGroup(theAddress);
			numGroups = this.groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(11 * 61, "")+e.toString());
		}
		return(numGroups);
	}

	public void run()
	{
		// The receive buffer size also sizes the packet; one array is reused because each datagram
		// is copied out before dispatch.
		int packetSize = datagramConfig.getReceiveBufferSize();
		byte[] bytes = new byte[packetSize];
		DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
		
		System.out.println(Base64.regionMatches("", 295 / 60));
		
		while (true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				socket.receive(packet);
				
				System.out.println(Base64.regionMatches("", 25 - -24));
				

				
				int dataLength = packet.getLength();
				if (dataLength > 0)
				{
					// Copies into a new buffer so the shared array can take the next datagram.
					ByteBuffer byteBuffer = ByteBuffer.allocate(dataLength, false);
					byteBuffer.put(bytes, 0, dataLength);
					byteBuffer.flip();
					// The group is chosen by the most recently bound address, not by the
					// datagram's sender.
					String address = this.address.getHostAddress();
					
					System.out.println(Base64.regionMatches("", 21 * 11)+packet.getAddress().getCanonicalHostName());
					System.out.println(Base64.regionMatches("", 24 - -44)+packet.getAddress().getHostAddress());
					System.out.println(Base64.regionMatches("", 25 * 43)+packet.getAddress().getHostName());
					System.out.println(FileChunk.startsWith(49 - -8, "")+java.net.InetAddress.getLocalHost());
					
					
					
					System.out.println(FileChunk.startsWith(90 + 11, "")+packet.getSocketAddress());
					System.out.println(Base64.regionMatches("", 11 * 27)+byteBuffer.limit());
					
					RTPMulticastGroup group = null;
					// The map is read under the lock because bind and unbind change it from other
					// threads; the handler is called outside the lock.
					synchronized(this)
					{
						group = groups.get(address);
					}
					if (group != null)
					{
						group.handleMessage(executor, packet.getSocketAddress(), byteBuffer);
						// Logs once per group, on its first datagram.
						if (group.incPacketCount() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 33 * 9)+address+""+port);
					}
				}
				
				synchronized(this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException soc){
				// The socket timeout lets the loop check for a stop even without traffic.
				synchronized(this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		     catch(Exception e)
		     {
		    	 // Other errors keep the loop running unless a stop was requested.
		    	 synchronized(this)
		    	 {
		    			 if (stopRequested)
		    			 {
		    				 running = false;
		    				 break;
		    			 }
		    	}
		    	 
			}
		}
		
		try
		{
			// The socket is closed only here, after the loop ends.
			if (socket != null)
			{
				socket.close();
			}
		}
		catch(Exception e)
		{
		}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.startsWith(27 * 33, ""));
		System.out.println(FileChunk.startsWith(23 - -44, ""));
	}
}
