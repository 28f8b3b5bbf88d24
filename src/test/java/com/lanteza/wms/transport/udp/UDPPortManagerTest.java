package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void portPairsDoNotOverlapAndComeBackWhenReleased()
	{
		UDPPortManager manager = new UDPPortManager();
		manager.setDatagramStaringPort(43001);
		assertEquals(43002, manager.getDatagramStartingPort());

		int first = manager.acquireUDPPortPair();
		int second = manager.acquireUDPPortPair();
		assertEquals(0, first % 2);
		assertEquals(0, second % 2);
		assertTrue(second >= first + 2);
		assertTrue(manager.isPortAutoAssigned(first + 1));

		// a pair asked for by number may not overlap one in use
		assertEquals(-1, manager.acquireUDPPortPair(first + 1));
		assertEquals(-1, manager.acquireUDPPortPair(second - 1));

		manager.releaseUDPPortPair(first);
		assertFalse(manager.isPortAutoAssigned(first + 1));
		assertEquals(first, manager.acquireUDPPortPair(first));
	}
}
