package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPRandomAccessFileTest
{
	/** A loopback server that answers each connection in turn with the next response, then closes its output. */
	static ServerSocket serve(final String... responses) throws IOException
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread serverThread = new Thread()
		{
			public void run()
			{
				try
				{
					for(String response : responses)
					{
						Socket socket = server.accept();
						InputStream in = socket.getInputStream();
						in.read(new byte[HTTPRandomAccessFile.MAXHEADERSIZE]);
						socket.getOutputStream().write(response.getBytes());
						socket.shutdownOutput();
						while (in.read() != -1)
							;
						socket.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		};
		serverThread.setDaemon(true);
		serverThread.start();
		return server;
	}

	/** The server closes the connection before its response header is complete: open returns with an error and does not spin. */
	@Test(timeout = 10000)
	public void openEndsWhenServerClosesEarly() throws Exception
	{
		ServerSocket server = serve("HTTP/1.1 200 OK\r\n");

		HTTPRandomAccessFile file = new HTTPRandomAccessFile();
		try
		{
			file.open("http://127.0.0.1:" + server.getLocalPort() + "/media.mp4");
			fail("a response cut off before its header was taken as success");
		}
		catch (IOException e)
		{
		}
		finally
		{
			file.close();
			server.close();
		}
	}

	/** A ranged read whose body holds a blank line: the data starts right after the header, not after that line. */
	@Test(timeout = 10000)
	public void bodyStartsAfterTheFirstBlankLine() throws Exception
	{
		final String header = "HTTP/1.1 206 Partial Content\r\nContent-Length: 6\r\n\r\n";
		ServerSocket server = serve("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\n", header + "ab\r\n\r\n");

		HTTPRandomAccessFile file = new HTTPRandomAccessFile();
		try
		{
			try
			{
				file.open("http://127.0.0.1:" + server.getLocalPort() + "/media.mp4");
			}
			catch (IOException e)
			{
			}
			file.setDoReconnect(true);
			long[] ret = file.readDirect(new byte[64], 0, 6);
			assertEquals(header.length(), ret[0]);
		}
		finally
		{
			file.close();
			server.close();
		}
	}
}
