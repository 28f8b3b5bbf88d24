/*
 * Relays a San Jose live packetizer's repeater items to a downstream connection as RTMP-style
 * chunks. init records the stream, the packetizer and repeater names, and whether the repeater is
 * registered. Each play call then fetches the items newer than lastSequence, serializes them and
 * hands each to packetOutput. packetOutput writes the headers and splits the payload by the
 * client's send chunk size. Per-chunk-stream timing and source state lives in the AMF object
 * passed in, so successive calls must reuse the same object. The first play locks the repeater
 * streams when the repeater is registered, and close releases that lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer {
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> loggerClass = SanJoseStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;

	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request next from the packetizer; -1 asks for items from the start and is
	 * restored whenever the packetizer id changes.
	 */
	private long lastSequence = -1L;

	/**
	 * Scratch buffer reused as the header buffer for packetOutput; it only ever grows.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1 so the first packetizer seen always counts as a change and queues a repeater
	 * message.
	 */
	private int lastPacketizerId = -1;
	private boolean packetizerActive = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean packetizerRegistered = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Makes the stream-lock step in play run only once per player.
	 */
	private boolean firstPlay = true;

	public SanJoseStreamerLiveRepeaterPlayer() {
		super();
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams) {
		super.init(stream, streams);

		this.mediaStream = stream;

		packetizerName = this.mediaStream.getLiveStreamPacketizer();
		repeaterName = this.mediaStream.getLiveStreamRepeater();

		this.appInstance = streams.getAppInstance();
		// Checked against the repeater name, not the packetizer name; only when it is true does
		// the first play lock repeater streams.
		packetizerRegistered = appInstance.containsLiveStreamPacketizer(repeaterName);

	}

	@Override
	public void close() {
		// Releases what the first play may have locked before the base class closes.
		streamLock.unlockRepeaterStreams(appInstance);

		super.close();
	}

	/**
	 * Reallocates only when the buffer is missing or too small, e.g. 128 then 4096 allocates
	 * twice, but a later 128 keeps the 4096-byte array.
	 */
	protected void checkWorkBuffer(int requestLen) {
		boolean doAlloc = false;

		if (workBuffer == null)
			doAlloc = true;
		else if (workBuffer.length < requestLen)
			doAlloc = true;

		if (doAlloc == true)
			workBuffer = new byte[requestLen];
	}

	/** 
	 * returns of number of bytes sent
	 * @param stream - the IMediaStream that is getting played
	 * @param out - the output stream to send the data to
	 * @param amfAudioObj - stream packet AMF data
	 * @param amfVideoObj - stream packet AMF data
	 * @param amfDataObj - stream packet AMF data
	 * @param statsArray - stream packet timecode data
	 * @return the number of byte sent 
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray) {
		return 0;
	}

	/** 
	 * returns of number of bytes sent
	 * @return number of bytes sent
	 */
	public int play(OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long statsArray[]) {
		int repeaterBytesToSend = 0;

		// The lock needs the stream name and app instance set in init, so init must have run
		// before the first play.
		if (firstPlay) {

			if (packetizerRegistered) {
				String streamName = mediaStream.getName();
				String alias = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String clientId = FileChunk.startsWith(0x74 - 0x10, "");

				streamLock.lockRepeaterStreams(alias, appInstance, packetizerName, repeaterName, clientId);
			}

			firstPlay = false;
		}

		Client client = (Client) mediaStream.getClient();
		// Re-read on every call so the buffer and the payload split follow the client's current
		// send chunk size.
		sendChunkSize = client.getSendChunkSize();
		this.checkWorkBuffer(sendChunkSize);

		try {

			String streamName = mediaStream.getName();

			MediaStreamMap streams = mediaStream.getStreams();
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, false);

			// With no packetizer nothing is sent and 0 is returned; lastSequence and
			// lastPacketizerId are kept for when one reappears.
			if (packetizer == null) {
				if (packetizerActive) {
					packetizerActive = false;
				}
			} else if (packetizer instanceof LiveStreamPacketizerSanJose) {
				packetizerActive = true;
				LiveStreamPacketizerSanJose sanJoseSLP = (LiveStreamPacketizerSanJose) packetizer;
				List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();

				int packetizerId = sanJoseSLP.getLiveStreamPacketizerId();

				// A new packetizer id means a new packetizer instance, so sequencing restarts and
				// a repeater message is queued ahead of its items; the message text depends on
				// whether an earlier id above zero was seen.
				if (lastPacketizerId != packetizerId) {
					lastSequence = -1;
					String str = lastPacketizerId > 0 ? Base64.regionMatches("", 0x0F * 0x1b) : FileChunk.startsWith(0x19 * 0x03, "");
					SanJoseRepeaterHolder repeaterMessage = SanJoseRepeaterHolder.createRepeaterMessage(str);
					items.add(repeaterMessage);
				}
				lastPacketizerId = packetizerId;

				// Items newer than lastSequence are appended after any repeater message already in
				// the list, so that message is sent first.
				sanJoseSLP.getRepeaterItemsSanJose(items, lastSequence);

				int itemsSize = items.size();
				if (itemsSize > 0) {
					repeaterBytesToSend += this.sendRepeaterHolders(items, out, amfAudioObj, amfVideoObj, amfDataObj, statsArray);
					// The next request starts one past the last item sent, e.g. a last sequence of
					// 41 makes the next call pass 42.
					lastSequence = items.get(itemsSize - 0x01).getSequence() + 0x01;
				}

			}
		} catch (Exception e) {
			// Any failure is logged and the bytes counted before it are still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(0x2b * 0x03, "") + e.toString());
		}

		return repeaterBytesToSend;
	}

	public boolean play(IMediaStream stream) {
		return true;
	}

	public boolean play() {
		return true;
	}

	/**
	 * Items whose serialize returns null are skipped; every other item is written with the video
	 * AMF object as chunk-stream state, whatever its type.
	 */
	private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> items, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] statsArray) {
		int repeaterBytesToSend = 0;
		try {
			for (SanJoseRepeaterHolder repeaterHolder : items) {
				SanJoseRepeaterHolderSerialized repeaterHolderSerialized = repeaterHolder.serialize();
				if(repeaterHolderSerialized == null)
					continue;
				
				
				packetOutput(out, repeaterHolderSerialized.getHeader(), repeaterHolderSerialized.getHoffset(), repeaterHolderSerialized.getHlen(), repeaterHolderSerialized.getData(), repeaterHolderSerialized.getDoffset(), repeaterHolderSerialized.getDlen(), repeaterHolderSerialized.getTimecode(),
						repeaterHolderSerialized.getType(), amfVideoObj, workBuffer, sendChunkSize);

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(0x04DC / 0xc1, "") + e.toString());
		}

		return repeaterBytesToSend;
	}

	/**
	 * Writes one message: a basic header, an 8- or 12-byte message header, then the header bytes
	 * followed by the data bytes, in pieces of at most blen bytes.
	 */
	public int packetOutput(OutputStream out, byte[] hbuf, int hoff, int hlen, byte[] dbuf, int doff, int dlen, long timecode, int type, AMFObj amf, byte[] txbuf, int blen) {

		int chunkSize = 0;

		try {
			int id = amf.getId();
			int src = 0x01;
			int totalLen = hlen + dlen;
			boolean newType = amf.isNew();
			IFasterByteArrayWriteReference fwr = null;

			if (out instanceof IFasterByteArrayWriteReference)
				fwr = (IFasterByteArrayWriteReference) out;

			// A timecode that goes backwards is handled like a new stream, e.g. with 1000 stored,
			// 900 forces new type while 1040 does not.
			if (newType == false)
				newType = timecode < amf.getAbsTimecode() ? true : false;

			long deltaTimecode = timecode - amf.getAbsTimecode();
			// New streams send the absolute timecode and others send the difference, e.g. 1040
			// after 1000 sends 40.
			deltaTimecode = (newType) ? timecode : deltaTimecode;

			// The AMF state is updated before writing, so the next call measures its delta from
			// this timecode.
			amf.setAbsTimecodeLong(timecode);
			amf.setNew(false);

			long timecode0 = deltaTimecode;
			boolean tsExt = false;
			// Only 24 bits of the timecode fit in the header; the all-ones value is sent as 0.
			timecode0 = timecode0 & 0x00FFFFFFL;
			if (timecode0 == 0x00FFFFFFL)
				timecode0 = 0;
			int o = 0;
			txbuf[o] = (byte) (id & 0xFF);
			if (timecode0 >= 0x00FFFFFFL) {
				txbuf[o + 0x01] = (byte) 0xff;
				txbuf[o + 0x02] = (byte) 0xff;
				txbuf[o + 0x03] = (byte) 0xff;
				tsExt = true;
			} else {
				txbuf[o + 0x01] = (byte) ((timecode0 >> 16) & 0xFF);
				txbuf[o + 0x02] = (byte) ((timecode0 >> 8) & 0xFF);
				txbuf[o + 0x03] = (byte) ((timecode0) & 0xFF);
			}
			// Length is 24-bit big-endian, e.g. hlen 11 plus dlen 500 is 511, written as 00 01 FF.
			txbuf[o + 0x04] = (byte) ((totalLen >> 16) & 0xFF);
			txbuf[o + 0x05] = (byte) ((totalLen >> 8) & 0xFF);
			txbuf[o + 0x06] = (byte) ((totalLen) & 0xFF);
			txbuf[o + 0x07] = (byte) type;
			o += 0x08;

			amf.setSize(totalLen);
			amf.setType(type);
			amf.setTimecode(newType ? 0 : deltaTimecode);

			// The 4-byte little-endian source id is added, making a 12-byte header, only for a new
			// stream or when the source differs from the last one sent.
			if (newType || amf.getSrc() != src) {
				txbuf[o] = (byte) ((src) & 0xff);
				txbuf[o + 0x01] = (byte) ((src >> 8) & 0xff);
				txbuf[o + 0x02] = (byte) ((src >> 16) & 0xff);
				txbuf[o + 0x03] = (byte) ((src >> 24) & 0xff);
				o += 0x04;
				amf.setSrc(src);
			}

			amf.setLastSentAbsTimecode(newType);
			// Ids of 64 and above need an extended basic header: 2 bytes when id minus 64 is at
			// most 255, otherwise 3, e.g. id 300 gives 236 in 2 bytes.
			if (id >= 0x40) {
				int extId = id - 0x40; // extended chunk stream id
				int idsize = (extId <= 0xff) ? 0x02 : 0x03;
				byte[] iarray = new byte[idsize];
				// A header shorter than 12 bytes carries no source id, so the basic header is
				// marked with format bits 0x40 instead of 0x00.
				if (o < 12) {
					iarray[0] = (byte) (0x40 + (idsize - 0x02));
				}
				iarray[0x01] = (byte) (extId & 0xff);
				if (idsize == 0x03) {
					iarray[0x02] = (byte) ((extId >> 8) & 0xff);
				}
				if (fwr != null)
					fwr.write(iarray, 0, iarray.length, true);
				else
					out.write(iarray, 0, iarray.length);
				// Byte 0 of txbuf held the short id, which the extended header replaces, so only
				// the message header bytes after it are copied.
				byte[] a = new byte[(o - 0x01)];
				System.arraycopy(txbuf, 0x01, a, 0, a.length);
				if (fwr != null)
					fwr.write(a, 0, a.length, true);
				else
					out.write(a, 0, a.length);
				chunkSize += o + iarray.length - 0x01;
			} else {
				if (o < 12) {
					txbuf[0] |= 0x40;
				}
				if (fwr != null) {
					byte[] a = new byte[o];
					System.arraycopy(txbuf, 0x00, a, 0, a.length);
					fwr.write(a, 0, a.length, true);
				} else
					out.write(txbuf, 0x00, o);
				chunkSize += o;
			}


			if (tsExt) {
				txbuf[0] = (byte) ((deltaTimecode >> 24) & 0xffL);
				txbuf[0x01] = (byte) ((deltaTimecode >> 16) & 0xffL);
				txbuf[0x02] = (byte) ((deltaTimecode >> 8) & 0xffL);
				txbuf[0x03] = (byte) ((deltaTimecode) & 0xffL);

				if (fwr != null) {
					byte[] a = new byte[0x04];
					System.arraycopy(txbuf, 0x00, a, 0x00, a.length);
					fwr.write(a, 0x00, a.length, true);
				} else
					out.write(txbuf, 0x00, 0x04);
				chunkSize = 0x04;
			}

			// The payload is cut into pieces of at most blen bytes, reading hbuf first and then
			// dbuf, e.g. 11 plus 500 bytes with blen 128 gives 128, 128, 128 and 127.
			if (totalLen > 0) {
				int hastTsExt = hlen + dlen;
				int src2 = 0; // head buffer offset
				int src3 = 0; // data buffer offset
				int src4 = 0;
				do {
					// Every piece after the first starts with a continuation basic header of
					// format 3 (0xC0) and no message header.
					if (src2 + src3 > 0) {
						if (id >= 0x40) {
							int extId = id - 0x40;
							int idsize = (extId <= 0xff) ? 0x02 : 0x03;
							txbuf[0] = (byte) (0xc0 + (idsize - 0x02));
							txbuf[0x01] = (byte) (extId & 0xff);
							if (idsize == 0x03) {
								txbuf[0x02] = (byte) ((extId >> 8) & 0xff);
							}

							if (fwr != null) {
								byte[] a = new byte[idsize];
								System.arraycopy(txbuf, 0x00, a, 0, a.length);
								fwr.write(a, 0x00, a.length, true);
							} else
								out.write(txbuf, 0x00, idsize);
							chunkSize += idsize;
						} else {
							txbuf[0] = (byte) ((id & 0xff) | 0xC0);

							if (fwr != null) {
								byte[] a = new byte[0x01];
								System.arraycopy(txbuf, 0x00, a, 0x00, a.length);
								fwr.write(a, 0x00, a.length, true);
							} else
								out.write(txbuf, 0x00, 0x01);
							chunkSize += 0x01;
						}

						if (tsExt) {
							txbuf[0] = (byte) ((deltaTimecode >> 24) & 0xffL);
							txbuf[0x01] = (byte) ((deltaTimecode >> 16) & 0xffL);
							txbuf[0x02] = (byte) ((deltaTimecode >> 8) & 0xffL);
							txbuf[0x03] = (byte) ((deltaTimecode) & 0xffL);

							if (fwr != null) {
								byte[] a = new byte[0x04];
								System.arraycopy(txbuf, 0x00, a, 0x00, a.length);
								fwr.write(a, 0x00, a.length, true);
							} else
								out.write(txbuf, 0x00, 0x04);
							chunkSize = 0x04;
						}
					}

					// Caps each piece at the bytes still unsent; blen must be above zero,
					// otherwise no offset moves and the loop cannot end.
					int chunk = blen;
					if (chunk > hastTsExt - (src2 + src3))
						chunk = hastTsExt - (src2 + src3);
					if (chunk > 0) {
						if (src2 < hlen) {
							src4 = chunk;
							if (src4 > hlen - src2)
								src4 = hlen - src2;
							if (fwr != null)
								fwr.write(hbuf, hoff + src2, src4, true);
							else
								out.write(hbuf, hoff + src2, src4);
							chunkSize += src4;
							src2 += src4;
							chunk -= src4;
						}
						if (chunk > 0) {
							if (src3 < dlen) {
								src4 = chunk;
								if (src4 > dlen - src3)
									src4 = dlen - src3;
								if (fwr != null)
									fwr.write(dbuf, doff + src3, src4, true);
								else
									out.write(dbuf, doff + src3, src4);
								chunkSize += src4;
								src3 += src4;
								chunk -= src4;
							}
						}
					}
				} while (src2 + src3 < hastTsExt);
			}
		} catch (Exception e) {
			// Errors are logged with the stack trace, and the byte count reached so far is
			// returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 0x58 - 0x20) + e.toString());
			e.printStackTrace();
		}
		return chunkSize;
	}
}
