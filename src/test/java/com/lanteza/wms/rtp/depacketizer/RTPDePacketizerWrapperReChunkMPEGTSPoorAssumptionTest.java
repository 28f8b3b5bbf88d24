package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumptionTest
{
	// MPEG-TS packets of 188 bytes with the given continuity counters, then a partial packet of tail bytes
	private static byte[] ts(int tail, int... continuity)
	{
		byte[] data = new byte[188 * continuity.length + tail];
		Arrays.fill(data, (byte)0x55);
		for (int i = 0; i * 188 < data.length; i++)
		{
			data[i * 188] = 0x47;
			if (i * 188 + 3 < data.length)
				data[i * 188 + 3] = (byte)(i < continuity.length ? continuity[i] : 9);
		}
		return data;
	}

	@Test
	public void aFreshStartAfterLostContinuityDropsThePendingPartialPacket()
	{
		final List<byte[]> handed = new ArrayList<byte[]>();
		IRTPDePacketizer dePacketizer = (IRTPDePacketizer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRTPDePacketizer.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("handleRTPPacket"))
					handed.add(Arrays.copyOfRange((byte[])args[2], (Integer)args[3], (Integer)args[3] + (Integer)args[4]));
				return null;
			}
		});
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption wrapper = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		wrapper.setDePacketizer(dePacketizer);

		// the first packet ends in a partial TS packet; none of the later ones continues it
		byte[] first = ts(100, 1, 2);
		byte[] fresh = ts(0, 5, 6);
		wrapper.handleRTPPacket(null, null, first, 0, first.length);
		for (int i = 0; i < 41; i++)
			wrapper.handleRTPPacket(null, null, fresh, 0, fresh.length);

		assertEquals(2, handed.size());
		assertArrayEquals(Arrays.copyOf(first, 376), handed.get(0));
		assertArrayEquals(fresh, handed.get(1));
	}
}
