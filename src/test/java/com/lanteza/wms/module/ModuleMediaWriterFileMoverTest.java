package com.lanteza.wms.module;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.instance;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ModuleMediaWriterFileMoverTest
{
	@Test
	public void theRecordingIsKeptWhenTheCopyFails() throws Exception
	{
		File dir = Files.createTempDirectory("filemover").toFile();
		File source = new File(dir, "myStream.flv");
		Files.write(source.toPath(), new byte[]{'F', 'L', 'V', 1});
		// the destination is a directory that is not empty: it cannot be removed nor replaced by the copy
		File destination = new File(dir, "moved");
		new File(destination, "other.flv").mkdirs();

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.outputPath = destination.getPath();
		mover.extension = ".flv";
		mover.versionExisting = false;
		mover.deleteSource = true;
		IMediaStream stream = stub(IMediaStream.class, answers("getName", "myStream", "getStreams", new MediaStreamMap(instance("live", answers("getName", "_defaultVHost_"), answers()))));
		mover.onWriteComplete(stream, source);

		assertTrue(source.exists());
	}
}
