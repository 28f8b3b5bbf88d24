package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AMFObjTest
{
	@Test
	public void reassemblesChunksAndExtendsTimecode()
	{
		AMFObj obj = new AMFObj(3, 0);
		obj.setSize(5);
		byte[] wire = new byte[] {0, 1, 2, 3, 4, 5, 6};
		obj.addChunk(wire, 1, 3);
		obj.incByteContainerLevel(3);
		assertEquals(false, obj.isByteContainerFull());
		obj.addChunk(wire, 4, 2);
		obj.incByteContainerLevel(2);
		assertTrue(obj.isByteContainerFull());
		List<AMFObjChunk> chunks = obj.getChunks();
		obj.clearByteContainer();
		assertTrue(obj.isByteContainerEmpty());
		AMFObjChunk chunk = chunks.get(0);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Arrays.copyOfRange(chunk.buffer, chunk.offset, chunk.offset + chunk.len));

		obj.setAbsTimecodeShort(0xFFFFF0);
		obj.setAbsTimecodeShort(0x000010);
		assertEquals(0x1000010L, obj.getAbsTimecode());
		obj.incAbsTimecode(0x20);
		assertEquals(0x1000030L, obj.getAbsTimecode());
	}
}
