/*
 * Runs a blocking UDP socket on its own thread. run opens and configures the socket, opens a
 * transport session with the message handler, then loops receiving datagrams and handing each one
 * to the UDPRunner. Data that write queues from any thread is sent only by this thread, after each
 * receive or receive timeout, so the socket timeout also sets how often sends and quit requests
 * are noticed. The loop ends when quit has been requested or the socket is gone; the session is
 * then closed on the handler and the socket closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	
	/**
	 * running and quitRequested are read and written only while synchronized on this thread
	 * object.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> pendingSends = new ArrayList<SendMessage>();
	/**
	 * Source address of the most recent datagram, used as the destination for queued sends that
	 * gave none.
	 */
	private SocketAddress remoteAddress = null;	
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	
	private final void openSocket()
 	{
		try
		{
			String errorMessage = Base64.regionMatches("", -65 - -28);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch(Exception e)
			{
				errorMessage = e.toString();
			}
			
			if (socket == null && localAddress.getAddress() != null)
			{
				localAddress = new InetSocketAddress(localAddress.getPort());
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch(Exception e)
				{
					errorMessage = e.toString();		
				}
			}
			
			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(66 + 12, "") + localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.regionMatches("", 35 * 61) + bindAddress.toString() + "" + localAddress.toString() + FileChunk.startsWith(37 * 15, "") + errorMessage);
			
	        if(socket != null) 
	        {
	        	socket.setTrafficClass(config.getTrafficClass());
	        	socket.setReceiveBufferSize(config.getReceiveBufferSize());
	        	socket.setSendBufferSize(config.getSendBufferSize());
	        	socket.setReuseAddress(config.isReuseAddress());
	        	// With a timeout of 0, receive blocks until a datagram arrives, so queued sends
	        	// and quit requests wait for incoming traffic.
	        	socket.setSoTimeout(config.getMulticastTimeout());
	        }						

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(122 + 92, "") + e.toString());
		}

	}	
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}
	
	public synchronized void quit() 
	{
		quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw; run then finds socket null and ends the
	 * loop. The return value is fixed at -1.
	 */
	public synchronized int unbind()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches("", -62 - -64) + e.toString());
		}
		return -1;
	}
	
	/**
	 * Only queues the datagram. The buffer is referenced, not copied, until the run thread sends
	 * it, and a null remoteAddress means reply to the last sender.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress remoteAddress)
	{
		SendMessage sm = new SendMessage();
		sm.buffer = buffer;
		sm.offset = offset;
		sm.len = len;
		sm.destination = remoteAddress;
		synchronized(pendingSends)
		{
			pendingSends.add(sm);
		}
	}
	
	private final void flushSendQueue()
	{
		List<SendMessage> oldlist = null;
		// The queue is swapped out under its lock, so the sends happen without blocking writers.
		synchronized(pendingSends)
		{
			if (pendingSends.size() > 0)
			{
				oldlist = new ArrayList<SendMessage>();
				oldlist.addAll(pendingSends);
				pendingSends.clear();
			}
		}
		
		if (oldlist == null)
			return;
		
		Iterator<SendMessage> iter = oldlist.iterator();
		while(iter.hasNext())
		{
			SendMessage sm = iter.next();
			if (sm.destination == null)
				sm.destination = remoteAddress;
			// Messages with no destination are dropped while no sender has been seen yet, as are
			// messages whose send throws.
			if (sm.destination == null)
				continue;
			
			try
			{
				DatagramPacket packet = new DatagramPacket(sm.buffer, sm.offset, sm.len, sm.destination);
				socket.send(packet);
			}
			catch (Exception e)
			{}
		}
	}
	
	@Override
	public void run()
	{
		openSocket();
		
		int maxpacketsize = config.getDatagramMaximumPacketSize();
		byte[] buf = null;
		int read = 0;
		RTPUDPTransportSession session = new RTPUDPTransportSession();
		session.init(this);
		messageHandler.sessionOpened(session);
		
		while(true)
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
				// A new buffer is made for each packet, so a ByteBuffer already handed to the
				// runner is not overwritten by the next receive.
				buf = new byte[maxpacketsize];
				DatagramPacket packet = new DatagramPacket(buf, maxpacketsize);
				socket.receive(packet);
				
				read = packet.getLength();
				if (read > 0)
				{
					ByteBuffer mb = ByteBuffer.wrap(buf, 0, read);
					remoteAddress = packet.getSocketAddress();
					runner.handleMessage(remoteAddress,  messageHandler, mb);
					// Logs only the first received datagram, when the counter reaches 1.
					if (receivedPacketCounter.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", -42 - 16) + localAddress.toString());
					}
					
				}
				
				flushSendQueue();
				
				synchronized(this) 
				{
					if (quitRequested) 
					{
						running = false;
						break;
					}
				}

                
			} 
			catch (SocketTimeoutException e) 
			{
                // loop
				flushSendQueue();
                synchronized(this) 
                {
                    if (quitRequested) 
                    {
                    	running = false;
                        break;
                    }
                }
            } 
			catch (Exception e) 
			{
                // Other receive errors keep the loop running unless quit was requested; a closed
                // socket is caught at the top of the next pass.
                synchronized(this) 
                {
                    if (quitRequested) 
                    {
                    	running = false;
                        break;
                    }
                }
            }
		}
		
		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);
			// The socket is closed under the same monitor that unbind uses, so the two cannot
			// close it at the same time.
			synchronized(this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
			
		}		
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.regionMatches("", 46 - -35) + (bindAddress == null ? "" : bindAddress.toString()));
	}
	

	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
}
