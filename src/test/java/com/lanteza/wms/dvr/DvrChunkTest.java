package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DvrChunkTest
{
	@Test
	public void deepCopyIsFoundInHashSet()
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(4000);
		chunk.setDuration(2000);
		chunk.setBytes(new byte[]{1, 2, 3});
		chunk.setEncrypts(null);
		DvrChunk copy = new DvrChunk();
		copy.setEncrypts(null);
		copy.deepCopy(chunk);

		assertEquals(chunk, copy);
		Set<DvrChunk> set = new HashSet<DvrChunk>();
		set.add(chunk);
		assertTrue(set.contains(copy));
	}
}
