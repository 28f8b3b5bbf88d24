package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

/**
 * Live packets that arrive out of timecode order are held for the sort window and released in order.
 */
public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 4);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void releasesInTimecodeOrderAfterSortWindow()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 100), 1000);
		sorter.addAudio(packet(8, 40), 1010);
		sorter.addData(packet(18, 70), 1020);

		assertEquals(0, sorter.getPackets(1050, 100).size());

		List<AMFPacket> out = (List<AMFPacket>)sorter.getPackets(1115, 100);
		assertEquals(1, out.size());
		assertEquals(40, out.get(0).getAbsTimecode());

		out = (List<AMFPacket>)sorter.getPackets(1125, 100);
		assertEquals(2, out.size());
		assertEquals(70, out.get(0).getAbsTimecode());
		assertEquals(100, out.get(1).getAbsTimecode());
		assertEquals(0, sorter.size());
	}
}
