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
				// the player adds audio, video and data bytes/messages at 0-5 and the video it filters out at 6-7
				long[] stats = new long[8];
				int bytes = player.play(outStream, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), stats);
				if (bytes > 0)
					writeBytes += bytes;
				stream.getMediaIOPerformance().incrementMessagesOut(stats[0] + stats[2] + stats[4], stats[1] + stats[3] + stats[5]);
				stream.getMediaIOPerformance().incrementMessagesLoss(stats[6], stats[7]);
				client.incrementMediaOutBytes(stats[0] + stats[2] + stats[4], stats[1] + stats[3] + stats[5]);
				client.incrementMediaLossBytes(stats[6], stats[7]);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}
		return writeBytes;
	}
}
