/*
 * Builds the MINA demultiplexing codec by registering the media caster decoder and encoder
 * classes, logging once at construction.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{

	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.startsWith(52 - -40, ""));

		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
	}

}
