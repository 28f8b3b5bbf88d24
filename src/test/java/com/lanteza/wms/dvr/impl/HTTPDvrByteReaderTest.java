package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPDvrByteReaderTest
{
	static class Reader extends HTTPDvrByteReader
	{
		Reader(int port)
		{
			super("127.0.0.1", port);
		}

		/** The bytes of the answer as sendRequest keeps them. */
		String get() throws Exception
		{
			connect();
			SendResult result = sendRequest("GET / HTTP/1.1\r\n\r\n".getBytes("US-ASCII"), 0, false);
			close();
			return new String(result.buffer, "US-ASCII");
		}
	}

	@Test
	public void headerSplitOverTwoReadsIsKeptWhole() throws Exception
	{
		final String response = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
		final ServerSocket server = new ServerSocket(0);
		Thread origin = new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = server.accept();
					OutputStream os = s.getOutputStream();
					os.write(response.substring(0, 10).getBytes("US-ASCII"));
					os.flush();
					Thread.sleep(300);
					os.write(response.substring(10).getBytes("US-ASCII"));
					os.flush();
					Thread.sleep(300);
					s.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		origin.start();

		Reader reader = new Reader(server.getLocalPort());
		try
		{
			assertEquals(response, reader.get());
		}
		finally
		{
			origin.join();
			server.close();
		}
	}
}
