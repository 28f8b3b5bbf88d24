/*
 * Describes one codec of a stream by type, numeric id and raw config bytes, and can write or read
 * itself in a byte array.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getType();

	public int getCodecId();

	public byte[] getCodecConfig();

	public boolean isAudio();

	public boolean isVideo();

	public int getSerializeSize();

	public int serialize(byte[] data, int pos);

	public int deserialize(byte[] data, int pos, int size);

	public String toCodecsStr();
}
