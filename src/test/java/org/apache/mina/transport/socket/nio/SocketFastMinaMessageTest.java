package org.apache.mina.transport.socket.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;
import org.junit.After;
import org.junit.Test;

public class SocketFastMinaMessageTest
{
	private SocketAcceptor acceptor = new SocketAcceptor();

	@After
	public void tearDown()
	{
		acceptor.unbindAll();
	}

	private SocketAddress bind(IoHandlerAdapter handler) throws IOException
	{
		acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), handler);
		return acceptor.getManagedServiceAddresses().iterator().next();
	}

	private static byte[] readAll(Socket socket) throws IOException
	{
		socket.setSoTimeout(5000);
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) >= 0)
			out.write(buf, 0, len);
		return out.toByteArray();
	}

	@Test
	public void carrierBufferIsWrittenAsItsBodyListAndListenersSeeOneWriteId() throws Exception
	{
		final byte[] header = new byte[]{3, 0, 0, 1};
		final byte[] body1 = new byte[100000];
		for (int i = 0; i < body1.length; i++)
			body1[i] = (byte) (i * 7);
		final byte[] body2 = new byte[]{9, 8, 7, 6, 5};

		final ByteBuffer bodyBuf1 = ByteBuffer.wrap(body1);
		final ByteBuffer bodyBuf2 = ByteBuffer.wrap(body2);
		bodyBuf2.position(1);
		final int size = body1.length + 4;
		final List<ByteBuffer> bodyList = new ArrayList<ByteBuffer>();
		bodyList.add(bodyBuf1);
		bodyList.add(bodyBuf2);

		final List<String> events = new ArrayList<String>();
		final long[] writtenSum = new long[1];
		final CountDownLatch completed = new CountDownLatch(1);
		final ByteBuffer carrier = ByteBuffer.allocate(1, false);
		final IoSession[] sessions = new IoSession[1];

		final IWriteListener listener = new IWriteListener()
		{
			public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				if (writeRequest.getMessage() == carrier)
					events.add("que:" + writeRequest.getWriteId());
			}

			public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writtenBytes)
			{
				if (writeRequest.getMessage() == carrier)
				{
					writtenSum[0] += writtenBytes;
					if (!events.get(events.size() - 1).startsWith("write:"))
						events.add("write:" + writeRequest.getWriteId());
				}
			}

			public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				if (writeRequest.getMessage() == carrier)
				{
					events.add("complete:" + writeRequest.getWriteId());
					completed.countDown();
				}
			}
		};

		SocketAddress address = bind(new IoHandlerAdapter()
		{
			public void sessionOpened(IoSession session)
			{
				sessions[0] = session;
				session.addWriteListener(listener);
				session.write(ByteBuffer.wrap(header));
				carrier.setExtra(new FastMinaMessage(bodyList, size));
				session.write(carrier);
			}

			public void messageSent(IoSession session, Object message)
			{
				if (message == carrier)
					session.close();
			}
		});

		Socket socket = new Socket();
		socket.connect(address, 5000);
		byte[] received = readAll(socket);
		socket.close();

		byte[] expected = new byte[header.length + size];
		System.arraycopy(header, 0, expected, 0, header.length);
		System.arraycopy(body1, 0, expected, header.length, body1.length);
		System.arraycopy(body2, 1, expected, header.length + body1.length, 4);
		assertArrayEquals(expected, received);

		assertTrue(completed.await(5, TimeUnit.SECONDS));
		synchronized (listener)
		{
			assertEquals(3, events.size());
			String id = events.get(0).substring("que:".length());
			assertEquals("que:" + id, events.get(0));
			assertEquals("write:" + id, events.get(1));
			assertEquals("complete:" + id, events.get(2));
			assertEquals(size, writtenSum[0]);
		}
		assertEquals(0, bodyBuf1.position());
		assertEquals(1, bodyBuf2.position());
		assertEquals(0, sessions[0].getMessageBytesWaiting());
		assertEquals(header.length + size, sessions[0].getWrittenBytes());
		assertEquals(-1, sessions[0].getFirstWriteRequestId());
	}

	@Test
	public void idleTimeIsHonouredInMilliseconds() throws Exception
	{
		final long[] times = new long[2];
		final CountDownLatch idle = new CountDownLatch(1);
		SocketAddress address = bind(new IoHandlerAdapter()
		{
			public void sessionOpened(IoSession session)
			{
				times[0] = System.currentTimeMillis();
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 200);
			}

			public void sessionIdle(IoSession session, IdleStatus status)
			{
				times[1] = System.currentTimeMillis();
				idle.countDown();
			}
		});

		Socket socket = new Socket();
		socket.connect(address, 5000);
		try
		{
			assertTrue(idle.await(5, TimeUnit.SECONDS));
			long waited = times[1] - times[0];
			assertTrue("idle after " + waited + " ms", waited >= 150 && waited < 900);
		}
		finally
		{
			socket.close();
		}
	}

	@Test
	public void suspendStopsAcceptingButKeepsSessions() throws Exception
	{
		final IoSession[] sessions = new IoSession[1];
		final CountDownLatch opened = new CountDownLatch(1);
		SocketAddress address = bind(new IoHandlerAdapter()
		{
			public void sessionOpened(IoSession session)
			{
				sessions[0] = session;
				opened.countDown();
			}
		});

		Socket socket = new Socket();
		socket.connect(address, 5000);
		assertTrue(opened.await(5, TimeUnit.SECONDS));

		acceptor.suspend(address);

		Socket refused = new Socket();
		try
		{
			refused.connect(address, 5000);
			fail("connected to a suspended address");
		}
		catch (ConnectException e)
		{
		}
		finally
		{
			refused.close();
		}

		sessions[0].write(ByteBuffer.wrap(new byte[]{42})).join();
		sessions[0].close();
		assertArrayEquals(new byte[]{42}, readAll(socket));
		socket.close();
	}
}
