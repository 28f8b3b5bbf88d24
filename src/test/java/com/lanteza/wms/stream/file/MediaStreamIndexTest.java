package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A seek index of file locations, one a second, grown in steps of 3600 entries as it is filled.
 */
public class MediaStreamIndexTest
{
	/** A clone answers for the filled entries only, as the index it came from does. */
	@Test
	public void cloneFindsLastFilledLocation()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 250);
		MediaStreamIndex copy = index.clone();

		assertEquals(250, copy.indexFileLast());
		assertEquals(250, copy.indexFileGet(9000));
	}
}
