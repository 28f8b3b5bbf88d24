/*
 * Picks a decoder by numeric video codec id and parses the whole config array into frame size,
 * display size and frame rate.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		// Null config or an unlisted id yields null; the MPEG-4 decoder also returns null when it
		// finds no VOL header.
		if (codecConfig == null)
			return null;
		switch (codecId)
		{
		case CODEC_VIDEO_H264:
			return H264Utils.decodeAVCC(codecConfig, 0);
		case CODEC_VIDEO_MPEG4:
			return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		case CODEC_VIDEO_MPEG2:
			return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		default:
			return null;
		}
	}
}
