/*
 * Reorders and re-chunks incoming RTP payloads that carry MPEG-TS, then passes them to a wrapped
 * de-packetizer; every other interface method simply delegates to that de-packetizer. Each
 * handleRTPPacket call queues the payload. Once more than maxQueueSize payloads are held, one is
 * removed: the queued payload that continues the expected 188-byte alignment and continuity
 * counter, or else the oldest, which is forwarded only if it looks like aligned TS data. A
 * trailing partial TS packet is held in pendingChunk and completed from the front of the next
 * forwarded payload. setDePacketizer must be called before any other method.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	/**
	 * One queued payload; offset and len are advanced in place as the payload is split into
	 * completing bytes, whole packets and a held tail.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Expected start of the next payload: soffset is the number of leading bytes that complete the
	 * held partial TS packet (where the next sync byte should sit), and continuity is the counter
	 * value expected there.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		/**
		 * True only when both the offset and the counter match.
		 */
		public boolean isSame(NextContinuity nc)
		{
			return soffset == nc.soffset && continuity == nc.continuity ? true:false;
		}
	}


	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Payloads awaiting forwarding, in arrival order; between calls it holds at most maxQueueSize
	 * entries.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * Null until a payload is accepted as a start, and reset to null whenever the search finds no
	 * continuation.
	 */
	private NextContinuity continuity = null;
	private int maxQueueSize = 40;
	/**
	 * A 188-byte buffer holding the start of a TS packet split across payloads; pendingFill counts
	 * the bytes still missing from its end.
	 */
	private byte[] pendingChunk = null;
	private int pendingFill = 0;

	
	public RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption()
	{
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer packetizer)
	{
		dePacketizer = packetizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(remoteAddress, track, packet, offset, length);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	/**
	 * Accepts payloads of at least one TS packet that either are an exact multiple of 188 bytes or
	 * have the sync byte 0x47 at every whole-packet boundary. For example, a 400-byte payload is
	 * checked at indexes 0 and 188, and its trailing 24 bytes are not checked.
	 */
	public boolean isStart(byte[] packet, int offset, int length)
	{
		if (length < 188)
			return false;

		// An exact multiple is accepted without looking at any sync byte.
		if (length % 188 == 0)
			return true;

		//if don't start on aligned boundry continue checking for SOF found with 188 alignment
		if (packet[offset] != 0x47)
			return false;

		int startCnt = length / 188;
		if (startCnt == 0)
			return false;
			
		for (int i = 0; i < startCnt; i++)
		{
			if (packet[offset + 188 * i] != 0x47)
				return false;
		}
		
		return true;
	}

	/**
	 * Tests whether a payload continues the previous one. That holds when the payload is exactly
	 * the soffset completing bytes, or when it also holds a whole packet starting at soffset with
	 * 0x47 there. r is the part of the split packet already held. When r > 3 the held part had the
	 * full header, so the counter of the first whole packet is checked. Otherwise the split
	 * packet's fourth header byte lies in this payload at index 3 - r; for soffset 186 that is
	 * index 1.
	 */
	public boolean isNext(byte[] packet, int offset, int length, int soffset, int continuity)
	{
		if (length == soffset)
			return true;

		if (length >= 188 + soffset)
		{
			if (packet[offset + soffset] != 0x47)
				return false;
			
			int r = 188 - soffset;
			// Check to see if next continuity is right after the start of the next packet
			if (r > 3)
			{
				int newContinuity = packet[offset + soffset + 3] & 0x0F;
				if (newContinuity != continuity)
					return false;
			}
			// Else check to see if next continuity is right after the end of the next packet
			else
			{
				int newContinuity = packet[offset - r + 3] & 0x0F;
				if (newContinuity != continuity)
					return false;
			}
			
			
			return true;
		}

		return false;
	}

	/**
	 * Predicts what the payload after this one must look like once this one is forwarded. A
	 * payload that is exactly the completing bytes makes the next one expected at offset 0, with
	 * the counter incremented. Otherwise r is the length of the trailing partial packet and the
	 * next soffset is 188 - r. The counter is one more (mod 16) than that of the partial packet's
	 * header when r > 3, or of the last whole packet when that header is cut. Returns null unless
	 * length equals soffset or is at least 188 + soffset.
	 */
	public NextContinuity getNextContinuity(byte[] packet, int offset, int length, int soffset, int continuity)
	{
		NextContinuity nc = null;
		if (length == soffset)
		{
			int newContinuity = (continuity + 1) % 16;
			nc = new NextContinuity(0, newContinuity);
			return nc;
		}
		
		if (length >= 188 + soffset)
		{
			// Example: length 1400 with soffset 0 gives lastPacketIndex 7 and r 84, so the next
			// soffset is 104 and the counter is read at index 1319, the header of the 84-byte
			// tail. When r is 0, the next soffset becomes 188.
			int lastPacketIndex = (length - soffset) / 188;
			int r = (length - soffset) % 188;
			int newSoffset = 188 - r;
			int newContinuity = 0;
			if (r > 3)
			{
				newContinuity = packet[offset + soffset + (lastPacketIndex - 0) * 188 + 3] & 0x0F;
			}
			else
			{
				newContinuity = packet[offset + soffset + (lastPacketIndex - 1) * 188 + 3] & 0x0F;
			}

			newContinuity = (newContinuity + 1) % 16;
			nc = new NextContinuity(newSoffset, newContinuity);
		}
		
		return nc;
	}

	/**
	 * Tests whether a payload's tail carries the counter just before the expected one, wrapping 0
	 * to 15. The trailing r-byte partial packet is checked, or the whole packet before it when r
	 * <= 3, and the checked packet must start with 0x47. A payload shorter than r, or shorter than
	 * r + 188 in the second case, never matches.
	 */
	public boolean isLookingForSame(byte[] packet, int offset, int length, int soffset, int continuity)
	{
		int r = 188 - soffset;
		if (length < r)
			return false;
		
		int oldContinuity = continuity - 1;
		if (oldContinuity < 0)
			oldContinuity = 15;

		if (r > 3)
		{
			if (packet[offset + length - r] != 0x47)
				return false;
			int continuityTest = packet[offset + length - r + 3] & 0x0F;
			if (continuityTest == oldContinuity)
				return true;
		}
		else
		{
			if (length < r + 188)
				return false;
			if (packet[offset + length - 188 - r] != 0x47)
				return false;
			int continuityTest = packet[offset + length - 188 - r + 3] & 0x0F;
			if (continuityTest == oldContinuity)
				return true;
		}

		return false;
	}

	/**
	 * Nothing is forwarded until more than maxQueueSize payloads are queued. From then on, each
	 * call removes exactly one queued payload, which is either forwarded or dropped.
	 */
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		// Stays true unless the continuity search picks a payload, in which case the oldest is not
		// taken.
		boolean forceHandle = true;
		
		packetHolders.add(new PacketHolder(packet, offset, length));
		
		if (packetHolders.size() > maxQueueSize)
		{
			PacketHolder ph = null;

			if (continuity != null)
			{
				int index = 0;
				int nextIndex = -1;
				
				// Writes a diagnostic line to standard output.
				System.out.println(Base64.regionMatches("", 887 / 225));
				// Scans in arrival order and stops at the first continuation, or at the first
				// payload whose tail matches the preceding counter; the second case leaves
				// nextIndex at -1.
				for (PacketHolder nextPh : packetHolders)
				{
					boolean isNext = isNext(nextPh.bytes, nextPh.offset, nextPh.len, continuity.soffset, continuity.continuity);
					System.out.println(Base64.regionMatches("", 818 / 186) + index + "" + isNext);
					if (isNext)
					{
						nextIndex = index;
						break;
					}
					
					if (isLookingForSame(nextPh.bytes, nextPh.offset, nextPh.len, continuity.soffset, continuity.continuity))
						break;
					
					index++;
				}
				
				// With no continuation the state is cleared, so the fallback below must find an
				// aligned start before reordering resumes.
				if (nextIndex >= 0)
				{
					ph = packetHolders.remove(nextIndex);
					continuity = getNextContinuity(ph.bytes, ph.offset, ph.len, continuity.soffset, continuity.continuity);
					forceHandle = false;
				}
				else
				{
					continuity = null;
				}
			}

			// No continuation found: take the oldest queued packet and resync on it
			if (forceHandle)
			{
				// A payload that fails isStart is dropped together with any held partial packet,
				// and continuity stays null, so the next call again takes the oldest.
				ph = packetHolders.remove(0);
				if (isStart(ph.bytes, ph.offset, ph.len))
				{
					// Tracking restarts at soffset 0. The held partial packet is discarded, so the
					// completion step below is skipped and this payload is forwarded from its
					// start.
					continuity = getNextContinuity(ph.bytes, ph.offset, ph.len, 0, 0);
					pendingChunk = null;
					pendingFill = 0;
				}
				else
				{
					System.out.println(FileChunk.startsWith(55 * 15, ""));
					ph = null;
					pendingChunk = null;
					pendingFill = 0;
				}
			}
			
			if (ph != null)
			{
				// Completes the held packet with the first pendingFill bytes, forwards it as one
				// 188-byte packet, and advances past those bytes. The payload must hold at least
				// pendingFill bytes or arraycopy throws; in the continuity path, isNext requires
				// length to be at least the expected soffset.
				if (pendingChunk != null)
				{
					System.arraycopy(ph.bytes, ph.offset, pendingChunk, pendingChunk.length - pendingFill, pendingFill);
					dePacketizer.handleRTPPacket(remoteAddress, track, pendingChunk, 0, pendingChunk.length);
					ph.offset += pendingFill;
					ph.len -= pendingFill;
					pendingChunk = null;
					pendingFill = 0;
				}
				
				if (ph.len > 0)
				{
					// Splits off the bytes past the last whole packet. Example: for 1400 bytes, r
					// is 84; those 84 bytes go into a new pendingChunk with pendingFill 104, and
					// the first 1316 bytes (seven packets) are forwarded.
					int r = ph.len % 188;
					if (r > 0)
					{
						pendingChunk = new byte[188];
						pendingFill = 188 - r;
						System.arraycopy(ph.bytes, ph.offset + ph.len - r, pendingChunk, 0, r);
						ph.len -= r;
					}
					
					// Nothing is forwarded here when the payload held only completing bytes or
					// only a partial packet.
					if (ph.len > 0)
						dePacketizer.handleRTPPacket(remoteAddress, track, ph.bytes, ph.offset, ph.len);
				}
			}
		}
	}

	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
