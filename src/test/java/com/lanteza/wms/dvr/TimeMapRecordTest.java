package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeMapRecordTest
{
	@Test
	public void namedRecordsReadBackOneAfterAnother()
	{
		// a name whose bytes in the platform charset may outnumber its characters
		String name = new String("caf\u00e9".getBytes());
		TimeMapRecord first = new TimeMapRecord(0, 10000, 1700000010000L, name);
		TimeMapRecord second = new TimeMapRecord(6000, 900000, 1700000016000L, "next");
		byte[] data = new byte[first.getSerializeSize() + second.getSerializeSize()];
		int end = second.serialize(data, first.serialize(data, 0));
		assertEquals(data.length, end);

		TimeMapRecord readFirst = new TimeMapRecord();
		TimeMapRecord readSecond = new TimeMapRecord();
		int pos = readFirst.deserialize(data, 0, data.length);
		assertEquals(data.length, readSecond.deserialize(data, pos, data.length - pos));
		assertEquals(name, readFirst.name);
		assertEquals(900000, readSecond.packetTimecode);
		assertEquals("next", readSecond.name);
	}
}
