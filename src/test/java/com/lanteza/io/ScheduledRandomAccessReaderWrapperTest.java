package com.lanteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ScheduledRandomAccessReaderWrapperTest
{
	/** Without a media stream there is no IO scheduler: the chunks are read in the caller's thread. */
	@Test(timeout = 10000)
	public void readsFileWithoutMediaStream() throws Exception
	{
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7 + i / 251);
		File file = File.createTempFile("wrapper", ".bin");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();

		FileRandomAccessReader fileReader = new FileRandomAccessReader(file.getPath());
		fileReader.open();
		ScheduledRandomAccessReaderWrapper wrapper = new ScheduledRandomAccessReaderWrapper(null, fileReader, 4096, 2048);
		try
		{
			wrapper.open();
			byte[] read = new byte[data.length];
			int total = 0;
			while (total < read.length)
			{
				int len = wrapper.read(read, total, Math.min(1000, read.length - total));
				if (len <= 0)
					break;
				total += len;
			}
			assertEquals(data.length, total);
			assertArrayEquals(data, read);
		}
		finally
		{
			wrapper.close();
			fileReader.close();
		}
	}
}
