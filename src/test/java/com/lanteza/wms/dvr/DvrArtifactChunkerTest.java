package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DvrArtifactChunkerTest
{
	@Test
	public void tooShortChunkGroupDurationFallsBackToDefault()
	{
		DvrArtifactChunker chunker = new DvrArtifactChunker(null, 0);
		assertEquals(1200, chunker.calculateChunkGroupTime(1799000));
	}
}
