package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void portPairsDoNotOverlapAndComeBackWhenReleased()
	{
		UDPPortManager manager = new UDPPortManager();

		assertEquals(43002, manager.acquireUDPPortPair(43002));
		// a pair asked for by number may not overlap one in use
		assertEquals(-1, manager.acquireUDPPortPair(43003));
		assertEquals(-1, manager.acquireUDPPortPair(43001));
		assertEquals(43004, manager.acquireUDPPortPair(43004));

		manager.releaseUDPPortPair(43002);
		assertEquals(43001, manager.acquireUDPPortPair(43001));
		assertEquals(-1, manager.acquireUDPPortPair(43004));
	}
}
