/*
 * MINA demux decoder that takes every incoming buffer and wraps its bytes in a MediaCasterMessage
 * for the next stage. decodable always answers OK, so this decoder claims all input, and each
 * decode call emits exactly one message.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{

	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.startsWith(101 - 77, ""));
	}

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.regionMatches("", 33 * 33));
		return MessageDecoderResult.OK;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.regionMatches("", 15 * 55));
		MediaCasterMessage msg = new MediaCasterMessage();
		// The array is sized from the buffer's limit, and get fills it from the current position,
		// advancing that position.
		byte[] b = new byte[in.limit()];
		in.get(b);
		msg.setMessage(b);
		out.write(msg);
		// OK reports the input as fully handled.
		return MessageDecoderResult.OK;
	}

}
