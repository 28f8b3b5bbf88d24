/*
 * Exercises RequestConnectHandshake's digest helpers without a network. The cases are a full
 * exchange in which each side signs the digest found in the other's packet, a C1 whose digest lies
 * in its second half, and packets that must not pass as digest handshakes. findDigest locates a
 * digest using the peer's key text, and verifyResponseHandshake checks it using the signing key.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class RequestConnectHandshakeTest
{
	/**
	 * Copies DIGEST_SIZE bytes at digestOffset, which findDigest and placeDigest return relative
	 * to the packet's start offset.
	 */
	private static byte[] digestOf(byte[] handshake, int offset, int digestOffset)
	{
		return Arrays.copyOfRange(handshake, offset + digestOffset, offset + digestOffset + RequestConnectHandshake.DIGEST_SIZE);
	}

	@Test
	public void digestHandshakeBothDirectionsVerify()
	{
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c0c1, 1, 1536);

		int clientLocation = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		// S2 is built from C1 at offset 1, past the C0 byte, using the location that
		// getClientHandshakeLocation chose.
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, clientLocation, false);
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType(c0c1[0]));

		int clientDigestOffset = RequestConnectHandshake.findDigest(c0c1, 1, RequestConnectHandshake.clientKeyText);
		assertTrue(clientDigestOffset > 0);
		assertTrue(RequestConnectHandshake.verifyResponseHandshake(s2, 0, digestOf(c0c1, 1, clientDigestOffset), RequestConnectHandshake.serverKey));

		byte[] s0s1s2 = new byte[3073];
		s0s1s2[0] = 3;
		// S1 is a canned packet and S2 follows it at 1537, laid out as a server sends them in one
		// buffer after S0.
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, s0s1s2, 1, 1536);
		System.arraycopy(s2, 0, s0s1s2, 1537, 1536);
		byte[] c2 = RequestConnectHandshake.generateClientHandshake(s0s1s2, 1);

		int serverDigestOffset = RequestConnectHandshake.findDigest(s0s1s2, 1, RequestConnectHandshake.serverKeyText);
		assertTrue(serverDigestOffset > 0);
		assertTrue(RequestConnectHandshake.verifyResponseHandshake(c2, 0, digestOf(s0s1s2, 1, serverDigestOffset), RequestConnectHandshake.clientKey));
	}

	@Test
	public void digestInSecondHalfIsFoundAsLocationZero()
	{
		byte[] c1 = new byte[1536];
		new Random(7).nextBytes(c1);
		// Placing the digest with the argument 1 puts it at offset 776 or later.
		// getClientHandshakeLocation must still report location 0 for it, and S2 must verify.
		int digestOffset = RequestConnectHandshake.placeDigest(c1, 0, 1, RequestConnectHandshake.clientKeyText);
		assertTrue(digestOffset >= 776);
		assertEquals(0, RequestConnectHandshake.getClientHandshakeLocation(c1, 0));
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(c1, 0, 0, false);
		assertTrue(RequestConnectHandshake.verifyResponseHandshake(s2, 0, digestOf(c1, 0, digestOffset), RequestConnectHandshake.serverKey));
	}

	@Test
	public void tamperedOrPlainHandshakeIsNotTakenForDigest()
	{
		byte[] c1 = RequestConnectHandshake.clientHandshakeRTMPFLASH10.clone();
		int digestOffset = RequestConnectHandshake.findDigest(c1, 0, RequestConnectHandshake.clientKeyText);
		// Flipping bits in one digest byte must make findDigest return -1.
		c1[digestOffset] ^= 0x55;
		assertEquals(-1, RequestConnectHandshake.findDigest(c1, 0, RequestConnectHandshake.clientKeyText));

		byte[] s0s1 = new byte[1537];
		new Random(3).nextBytes(s0s1);
		// Random S1 bytes carry no digest, so C2 is a plain copy of S1 and does not verify against
		// a zero digest.
		byte[] c2 = RequestConnectHandshake.generateClientHandshake(s0s1, 1);
		assertArrayEquals(Arrays.copyOfRange(s0s1, 1, 1537), c2);
		assertFalse(RequestConnectHandshake.verifyResponseHandshake(c2, 0, new byte[32], RequestConnectHandshake.clientKey));
	}
}
