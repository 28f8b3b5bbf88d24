package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	public int output(OutputStream outStream, Client client)
	{
		List<IMediaStream> localStreams = null;
		synchronized (streams)
		{
			localStreams = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int writeBytes = 0;
		for (IMediaStream stream : localStreams)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				if (player == null)
					continue;
				int bytes = player.play(outStream, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
				if (bytes > 0)
					writeBytes += bytes;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}
		return writeBytes;
	}
}
