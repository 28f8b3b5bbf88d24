package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.io.FileRandomAccessReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class H264ReadAheadRequestTest
{
	static H264ReadAheadRequest request(FileRandomAccessReader file, long offset)
	{
		H264ReadAheadRequest request = new H264ReadAheadRequest();
		request.setFileStream(file);
		request.addPacket(H264Cursor.TYPE_VIDEO, 0, offset, 10, 1);
		return request;
	}

	@Test
	public void requestsSharingOneFileReadTheirOwnBytes() throws Exception
	{
		byte[] content = new byte[200];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte)i;
		File f = File.createTempFile("readahead", ".mp4");
		Files.write(f.toPath(), content);

		final Thread[] other = new Thread[1];
		final H264ReadAheadRequest[] second = new H264ReadAheadRequest[1];
		FileRandomAccessReader file = new FileRandomAccessReader(f.getPath())
		{
			// the second request runs on its own thread between the first one's seek and read
			public void seek(long pos)
			{
				super.seek(pos);
				if (pos == 100 && other[0] == null)
				{
					other[0] = new Thread(second[0]);
					other[0].start();
					try
					{
						other[0].join(500);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		};
		file.open();
		H264ReadAheadRequest first = request(file, 100);
		second[0] = request(file, 0);
		try
		{
			first.run();
			other[0].join();
			assertArrayEquals(Arrays.copyOfRange(content, 100, 110), first.getBuffer());
			assertArrayEquals(Arrays.copyOfRange(content, 0, 10), second[0].getBuffer());
		}
		finally
		{
			file.close();
			f.delete();
		}
	}
}
