package com.lanteza.wms.dvr.io.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import org.junit.Test;

public class DvrManifestParserTest
{
	/**
	 * Text reader whose file yields fewer characters than its reported length.
	 */
	public static class ShortReader implements IDvrTextReader
	{
		static int opened = 0;
		static int closed = 0;

		public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String storageDir)
		{
		}

		public boolean exists()
		{
			return true;
		}

		public void open()
		{
			opened++;
		}

		public long length()
		{
			return 10;
		}

		public int read(char[] buffer, int offset, int len)
		{
			return 5;
		}

		public void close()
		{
			closed++;
		}
	}

	@Test
	public void shortReadClosesManifestReader()
	{
		ShortReader.opened = 0;
		ShortReader.closed = 0;
		assertNull(new DvrManifestContainerParser(null, null, ShortReader.class.getName()).retrieveContainerManifest("0"));
		assertNull(new DvrPrimaryManifestParser(null, null, ShortReader.class.getName()).retrieveManifest());
		assertEquals(2, ShortReader.opened);
		assertEquals(2, ShortReader.closed);
	}
}
