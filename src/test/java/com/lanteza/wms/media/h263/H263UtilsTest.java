package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.util.BitWriter;

/**
 * H.263 picture headers as the RFC 4629 depacketizer hands them over (the two zero bytes of the picture start code
 * left out, so the header begins with its last six bits).
 */
public class H263UtilsTest
{
	@Test
	public void standardSourceFormatGivesFrameSizeAndType()
	{
		byte[] data = new byte[8];
		BitWriter writer = new BitWriter(data);
		writer.putInt(6, 32); // rest of the start code
		writer.putInt(8, 5); // temporal reference
		writer.putInt(5, 16); // marker bit, H.263 id, split screen, document camera, freeze release
		writer.putInt(3, 2); // QCIF
		writer.putInt(5, 0); // intra, no options
		writer.putInt(5, 10); // quantizer
		writer.putInt(2, 0); // CPM, PEI

		H263Frame frame = H263Utils.decodeH263Header(data, 0, data.length);
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(1, frame.frameType);
	}

	@Test
	public void extendedTypeCustomFormatGivesAspectTimeBaseAndQuantizer()
	{
		byte[] data = new byte[16];
		BitWriter writer = new BitWriter(data);
		writer.putInt(6, 32); // rest of the start code
		writer.putInt(8, 5); // temporal reference
		writer.putInt(5, 16); // marker bit, H.263 id, split screen, document camera, freeze release
		writer.putInt(3, 7); // extended PTYPE
		writer.putInt(3, 1); // UFEP
		writer.putInt(3, 6); // custom source format
		writer.putInt(11, 0x200); // unrestricted motion vectors on, other options off
		writer.putInt(4, 8); // reserved
		writer.putInt(9, 1); // intra, reserved bits
		writer.putInt(1, 0); // CPM
		writer.putInt(4, 2); // pixel aspect 12:11
		writer.putInt(9, 640 / 4 - 1);
		writer.putInt(1, 1);
		writer.putInt(9, 480 / 4);
		writer.putInt(1, 1); // UUI: limited motion vector range
		writer.putInt(5, 10); // quantizer
		writer.putInt(1, 0); // PEI

		H263Frame frame = H263Utils.decodeH263Header(data, 0, data.length);
		assertEquals(640, frame.width);
		assertEquals(480, frame.height);
		assertEquals(12, frame.aspect_ratio_num);
		assertEquals(11, frame.aspect_ratio_den);
		assertEquals(1001, frame.time_base_num);
		assertEquals(30000, frame.time_base_den);
		assertEquals(10, frame.qscale);
	}
}
