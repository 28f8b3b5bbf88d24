package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.request.RC4;

import java.io.ByteArrayOutputStream;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.Test;

public class RtmpResponseEncoderTest
{
	private static byte[] encode(RtmpResponseMessage response) throws Exception
	{
		final ByteArrayOutputStream wire = new ByteArrayOutputStream();
		new RtmpResponseEncoder().encode(null, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf)
			{
				byte[] bytes = new byte[buf.remaining()];
				buf.get(bytes);
				wire.write(bytes, 0, bytes.length);
			}

			public void mergeAll()
			{
			}

			public WriteFuture flush()
			{
				return null;
			}
		});
		return wire.toByteArray();
	}

	@Test
	public void rtmptResponseCarriesHeaderAndAllBodyBlocks() throws Exception
	{
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		byte[] body = new byte[RtmpResponseMessage.BLOCK_SIZE + 100];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte)i;
		response.getOutputStream().write(body, 0, 10);
		response.getOutputStream().write(body, 10, body.length - 10);

		byte[] wire = encode(response);
		String text = new String(wire, 0, RtmpResponseEncoder.outputHeader(response, null));
		assertTrue(text.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(text.contains("Content-Length: " + body.length + "\r\n"));
		assertTrue(text.endsWith("\r\n\r\n"));
		assertEquals(text.length() + body.length, wire.length);
		byte[] sent = new byte[body.length];
		System.arraycopy(wire, text.length(), sent, 0, body.length);
		assertArrayEquals(body, sent);
	}

	@Test
	public void encryptionSkipsTheIdleLeadByte()
	{
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		IFasterByteArrayOutputStream out = response.getOutputStream();
		byte[] payload = "0123456789abcdef".getBytes();
		out.write(new byte[]{1});
		out.write(payload);

		RC4 rc4 = new RC4();
		rc4.setKey("0123456789012345".getBytes(), 0, 16);
		out.encrypt(rc4, true);

		byte[] expected = payload.clone();
		RC4 check = new RC4();
		check.setKey("0123456789012345".getBytes(), 0, 16);
		check.encrypt(expected, 0, expected.length);

		ByteBuffer body = response.getBody();
		assertEquals(1, body.get());
		byte[] rest = new byte[body.remaining()];
		body.get(rest);
		assertArrayEquals(expected, rest);
	}
}
