package com.lanteza.wms.netconnection;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class NetConnectionTrafficTest
{
	// the peer's acknowledgement of 1 byte: a small, complete message for the connection to read
	private static final byte[] PEER_ACK = {0x02, 0, 0, 0, 0, 0, 4, 0x03, 0, 0, 0, 0, 0, 0, 0, 1};

	private static IApplicationInstance appInstance()
	{
		return stub(IApplicationInstance.class, answers("getVHost", stub(IVHost.class, answers("getName", "nctest"))));
	}

	private static RtmpRequestMessage message(byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(data));
		request.setContentLength(data.length);
		return request;
	}

	@Test
	public void passingTheConfirmThresholdSendsTheReceivedByteCount()
	{
		NetConnection nc = new NetConnection(appInstance(), 1);
		nc.setHandshake(2);
		nc.incrementTotalInBytes((int)NetConnection.CONFIRM_BYTESRECEIVED);
		RtmpResponseMessage response = new RtmpResponseMessage("nctest");
		NetConnectionAdapter.service(nc, message(PEER_ACK), response);

		ByteBuffer body = response.getBody();
		byte[] out = new byte[body.remaining()];
		body.get(out);
		assertTrue(out.length >= 16);
		// acknowledgement (type 3) on chunk stream 2 of the 125016 bytes received
		byte[] ack = {0x02, 0, 0, 0, 0, 0, 4, 0x03, 0, 0, 0, 0, 0x00, 0x01, (byte)0xE8, 0x58};
		assertArrayEquals(ack, Arrays.copyOfRange(out, out.length - 16, out.length));
	}

	@Test
	public void aMessageQueuedBehindTwoIdlesIsHandledInTurn()
	{
		final List<Integer> handled = new ArrayList<Integer>();
		NetConnection nc = new NetConnection(appInstance(), 1)
		{
			public long incrementTotalInBytes(int inc)
			{
				handled.add(inc);
				return super.incrementTotalInBytes(inc);
			}
		};
		nc.setHandshake(2);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setProtocol(1);
		sessionInfo.setDidNotifySessionOpen(true);
		final IoSession session = stub(IoSession.class, answers("getAttribute", sessionInfo));
		final NetConnectionSessionHandler handler = new NetConnectionSessionHandler(nc);
		// while the first idle is handled, another idle and then a message arrive for the session
		nc.setIdleHandler(new INetConnectionIdle()
		{
			public void onSessionOpened(INetConnection netConnection, IoSession ioSession)
			{
			}

			public void onSessionClosed(INetConnection netConnection, IoSession ioSession)
			{
			}

			public void onIdle(INetConnection netConnection, IoSession ioSession)
			{
				if (handled.isEmpty())
				{
					handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
					handler.messageReceived(session, message(PEER_ACK));
				}
			}
		});

		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);

		// the idle (no bytes), then the message; nothing is left waiting
		assertEquals(Arrays.asList(0, PEER_ACK.length), handled);
		assertTrue(sessionInfo.isMessageQueueEmpty());
		assertEquals(0, sessionInfo.getInHandler());
	}
}
