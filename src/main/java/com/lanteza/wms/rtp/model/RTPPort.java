/*
 * Binds one RTP port on a UDP transport taken from the track's stream, passes received datagrams
 * to a registered handler, and writes outgoing packets through the transport session. bind needs a
 * track to be set first, because it reads the vhost, stream and application settings from it; it
 * records the bound address that unbind later releases. The transport calls sessionOpened and
 * sessionClosed to set or clear the session that sendResponse writes to, and calls handleMessage
 * for each incoming buffer. The first sendResponse decides whether the port is interleaved, and
 * that choice then holds for the port's lifetime.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{

	private RTPTrack track = null;
	private String inIpAddress = Base64.regionMatches("", -2 + 42);
	private String outIpAddress = FileChunk.startsWith(63 * 51, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Passed to the transport only inside bind, so a new value takes effect at the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Non-null only while bound: bind releases it before binding again, and unbind resets it to
	 * null in its finally block even when the transport throws.
	 */
	private InetSocketAddress boundAddress = null;
	/**
	 * Set by sessionOpened and cleared by sessionClosed under the port's lock; sendResponse drops
	 * packets while it is null.
	 */
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	private int interleaveState = 0; // 0=unknown, 1=interleaved, -1=udp
	/**
	 * Copied from the stream in bind; when true, sendResponse skips UDP writes once the port is
	 * marked as plain UDP.
	 */
	private boolean blockUDPOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		// Computed once from the constructor arguments; the class has no setters for the
		// addresses, so these flags stay in step with them.
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}


	/******************************************
	 * Network I/O
	 */


	public IUDPTransport getUDPTransport()
	{
		// Picks the multicast or unicast transport from the stream by the multicast flag; with no
		// track set this throws a NullPointerException.
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	public void bind(int pktType)
	{
		try
		{
			// Rebinding releases the earlier address first, so one port holds at most one binding.
			if (boundAddress != null)
				unbind();

			IUDPTransport transport = getUDPTransport();
			
			IVHost vhost = track.getVHost();
			
			transport.setRTPContext(vhost.getRTPContext());

			transport.setTimeToLive(ttl);

			// Stays null unless the application's RTP properties name an interface; a failed
			// lookup is only logged, and binding goes on with a null interface address.
			InetAddress inetAddress = null;
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String mpath = appInstance.getRTPProperties().getPropertyStr(FileChunk.startsWith(257 / 45, ""), null);
					if (mpath != null)
						inetAddress = InetAddress.getByName(mpath);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.startsWith(41 * 53, "") + e.toString());
			}
			transport.setMulticastInterfaceAddress(inetAddress);
			
			RTPUDPDatagramConfig datagramConfig = null;
			// Packet type 1 uses the vhost's incoming datagram settings; any other value uses the
			// outgoing ones.
			if (pktType == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();
			
			// The port passes itself as the message handler, so received datagrams come back
			// through handleMessage.
			boundAddress = transport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, pktType);

		}
		catch (Exception e)
		{
			// Failures are logged and swallowed; boundAddress is then null, because either it was
			// never assigned or unbind cleared it.
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.startsWith(16 - -16, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
			{
				IUDPTransport transport = getUDPTransport();
				transport.unbind(boundAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.startsWith(57 - 15, "") + e.toString());
		}
		finally
		{
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	public void sendMessage(byte[] packetBytes, int offset, int length)
	{
		try
		{
			// Packets are dropped without notice when no outgoing connection exists, and send
			// errors are swallowed.
			if(outgoingConnection != null)
				outgoingConnection.sendMessage(packetBytes,offset,length);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The overloads default to the whole array and a null destination, and then share the one
	 * locked path.
	 */
	public void sendResponse(byte[] packetBytes) 
	{
		sendResponse(packetBytes, 0, packetBytes.length, null);
	}

	public void sendResponse(byte[] packetBytes, int offset, int length) 
	{
		sendResponse(packetBytes, offset, length, null);
	}

	public void sendResponse(byte[] packetBytes, int offset, int length, SocketAddress address) 
	{
		// Locking on the port orders writes against sessionOpened and sessionClosed, which
		// synchronize on the same object.
		synchronized (this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.regionMatches("", 506 / 122));
				return;
			}

			// interleaved streams are not sent over UDP
			if (interleaveState > 0)
				return;
			else if (interleaveState == 0)
			{
				// Runs only on the first call: a play-mode stream forced to interleaving marks the
				// port interleaved and drops this packet, and every other stream marks it as UDP.
				RTPStream stream = track.getRTPStream();
				if (stream.isModePlay())
				{
					if (stream.isForceRTSPInterleaved())
					{
						interleaveState = 1;
						return;
					}
				}
				interleaveState = -1;
				
				if(blockUDPOut)
				{
					// Logged only on the call that settles the state, so a blocked port reports it
					// once.
					WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.startsWith(41 - 25, ""));
				}
			}

			try
			{
				// The state is -1 by this point, so the write happens only when UDP output is not
				// blocked.
				if(!blockUDPOut || interleaveState >= 0)
					session.write(packetBytes, offset, length, address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.startsWith(57 * 27, "") + e.toString());
			}
			
		}
		
	}

	/**
	 * When the stream's managed delivery delay and count are both above zero and the session is
	 * MINA-backed, the two values are stored as attributes on the underlying MINA session;
	 * otherwise only the session reference is kept.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0)
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.regionMatches("", 21 * 53) + appInstance.getContextStr() + "" + rtpStream.getStreamName() + Base64.regionMatches("", 53 * 47) + udpManagedDeliveryCount + FileChunk.startsWith(9 * 53, "") + udpManagedDeliveryDelay);

							RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession) session;
							minaSession.session.setAttribute(Base64.regionMatches("", 21 - -30), new Integer(udpManagedDeliveryDelay));
							minaSession.session.setAttribute(FileChunk.startsWith(160 / 38, ""), new Integer(udpManagedDeliveryCount));
						}
					}
				}
			}
		}
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}

	
	public void handleMessage(SocketAddress localAddress, Object message)
	{
		try
		{
			// A message that is not a ByteBuffer throws ClassCastException, which is caught and
			// logged; the handler gets the backing array from index 0 up to the limit, not from
			// the buffer's position.
			ByteBuffer buf = (ByteBuffer) message;
			if (handler != null)
			{
				byte[] packetBytes = buf.array();
				handler.handleMessage(localAddress, packetBytes, 0, buf.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.startsWith(-5 - -14, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}
	
	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	/**
	 * bind overwrites this with the stream's own setting whenever the track has a stream.
	 */
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

}
