package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class CommandInterfaceCodecFactory extends DemuxingProtocolCodecFactory
{
	public CommandInterfaceCodecFactory()
	{
		super.register(CommandInterfaceRequestDecoder.class);
		super.register(CommandInterfaceResponseEncoder.class);
	}
}
