/*
 * Live play handler that installs a LivePlayer before base initialization, so the base init passes
 * the stream and map to it. A player set beforehand is kept.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		if (this.player == null)
			this.player = new LivePlayer(this);
		super.init(stream, streams);
	}
}
