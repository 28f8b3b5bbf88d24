/*
 * Contract for reading a media source into a stream. A reader is given its properties and item
 * definition, bound by init to an application instance, stream, id, base path and name, then
 * opened and later closed. While open it reports duration, length, extension, metadata and path,
 * and keeps a position that can be saved and restored. It rewinds, or seeks by timecode to produce
 * a PlaylistSeekResult, and writes packets.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderId, String basePath, String mediaName);
	public void open(String mediaCasterId, String playlistId);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition pos);
	public long getLength();
	public String getMediaExtension();
	public List getMetadata();
	public String getPath();
	public void rewind();
	public PlaylistSeekResult seek(long timecode, int seekType);
	public void startPlayback();
	/**
	 * The write methods share playlist cursor, write control and results objects plus a long
	 * array, and return an int. One variant writes to an output stream using audio, video and data
	 * AMF objects; another writes into a packet list.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long tmpInfo[], FastPlaySettings fastPlaySettings, boolean bytesDiscontinuty);
	public int sendZeroLengthPacket(int packetType, int vtc, boolean sendPacketPtr, IMediaStream stream, OutputStream outStream, AMFObj videoObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long[] tmpInfo, boolean bytesDiscontinuty);
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long tmpInfo[], FastPlaySettings fastPlaySettings, boolean bytesDiscontinuty);
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistReaderWriteResults, long tmpInfo[], FastPlaySettings fastPlaySettings);
}
