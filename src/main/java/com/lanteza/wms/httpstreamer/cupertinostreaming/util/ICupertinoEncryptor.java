/*
 * Encryption hook for a stream. It is set up per chunk index and stream mode and works either on
 * whole chunks or on samples; the isChunkEncryptor and isSampleEncryptor flags say which. The
 * chunker passes it to the packetizer only when isSampleEncryptor is true.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, int chunkIndex, int streamMode);
	public void close();
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	public byte[] encryptChunk(byte[] data, int offset, int length, boolean finalChunk);
	public byte[] encryptVideoNALUnit(byte[] nalData, int nalOffset, int nalSize);
	public byte[] encryptAudioFrame(int audioCodecId, byte[] data, int offset, int length, int remaining);
}
