/*
 * Holds the SEI messages of one H.264 access unit and moves them between length-prefixed packet
 * data and an in-memory list. extractSEIMessages parses every SEI NAL of a packet into one
 * instance, and callers may then add messages. injectSEIMessages rewrites the packet so that a
 * single rebuilt SEI NAL replaces the originals. The modified flag records additions made since
 * extraction or injection.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

public class H264SEIMessages
{
	public static class SEIMessage
	{
		public int payloadType = 0;
		public byte[] payload = null;

		public SEIMessage(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}
	}

	private List<SEIMessage> messages = new ArrayList<SEIMessage>();
	/**
	 * Set only by addMessage and cleared after extraction and injection, so it reports caller
	 * changes rather than parsed content.
	 */
	private boolean modified = false;

	public List<SEIMessage> getMessages()
	{
		return messages;
	}

	public void addMessage(int payloadType, byte[] payload)
	{
		messages.add(new SEIMessage(payloadType, payload));
		modified = true;
	}

	public boolean isModified()
	{
		return modified;
	}

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitSize)
	{
		// Skips the first five bytes of the packet data before walking length-prefixed NAL units.
		return extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitSize);
	}

	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int len, int nalUnitSize)
	{
		H264SEIMessages ret = null;
		int pos = offset;
		int end = offset + len;
		// Stops at the first zero or overrunning length, so any bytes after a broken prefix are
		// ignored.
		while (pos + nalUnitSize <= end)
		{
			int nalLen = (int)H264Utils.readNALLength(buffer, pos, nalUnitSize);
			pos += nalUnitSize;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			if ((buffer[pos] & 0x1f) == H264Utils.NALTYPE_SEI)
			{
				if (ret == null)
					ret = new H264SEIMessages();
				// The NAL header byte is skipped and emulation-prevention bytes are removed before
				// the payload is parsed.
				ret.parseSEINAL(H264Utils.nalUnescape(buffer, pos + 1, nalLen - 1));
			}
			pos += nalLen;
		}
		// Returns null when the packet has no SEI NAL. Otherwise messages from all SEI NALs
		// accumulate in one list.
		if (ret != null)
			ret.modified = false;
		return ret;
	}

	private void parseSEINAL(byte[] rbsp)
	{
		int pos = 0;
		// Loops until the buffer ends or only the 0x80 trailing stop byte remains.
		while (pos < rbsp.length && !(pos == rbsp.length - 1 && (rbsp[pos] & 0xff) == 0x80))
		{
			int payloadType = 0;
			// Each 0xFF byte adds 255 before the final byte. For example, FF 2D gives type 300,
			// and the size uses the same coding.
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;
			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			// Stops on a payload that claims more bytes than remain, dropping that message and
			// everything after it.
			if (pos + payloadSize > rbsp.length)
				break;
			byte[] payload = new byte[payloadSize];
			System.arraycopy(rbsp, pos, payload, 0, payloadSize);
			messages.add(new SEIMessage(payloadType, payload));
			pos += payloadSize;
		}
	}

	/**
	 * Encodes every message with the same 0xFF extension coding as parsing. It appends the 0x80
	 * stop byte, escapes the body, and prefixes NAL header byte 6 (SEI type, nal_ref_idc 0).
	 */
	public byte[] toSEINAL()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (SEIMessage message : messages)
		{
			int value = message.payloadType;
			while (value >= 255)
			{
				rbsp.write(0xff);
				value -= 255;
			}
			rbsp.write(value);
			value = message.payload.length;
			while (value >= 255)
			{
				rbsp.write(0xff);
				value -= 255;
			}
			rbsp.write(value);
			rbsp.write(message.payload, 0, message.payload.length);
		}
		rbsp.write(0x80);
		byte[] body = rbsp.toByteArray();
		byte[] escaped = H264Utils.nalEscape(body, 0, body.length);
		byte[] ret = new byte[escaped.length + 1];
		ret[0] = 6;
		System.arraycopy(escaped, 0, ret, 1, escaped.length);
		return ret;
	}

	public void injectSEIMessages(AMFPacket packet, int nalUnitSize)
	{
		byte[] buffer = packet.getData();
		int end = packet.getSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(buffer, 0, 5);
		boolean written = false;
		int pos = 5;
		// Original SEI NALs are never copied. The rebuilt one is written once, in place of the
		// first SEI, or else just before the first NAL of type 1 to 5. If the list is empty, all
		// SEI NALs are removed.
		while (pos + nalUnitSize <= end)
		{
			int nalLen = (int)H264Utils.readNALLength(buffer, pos, nalUnitSize);
			// On a bad length the loop stops, and the bytes that remain are copied unchanged after
			// it.
			if (nalLen <= 0 || pos + nalUnitSize + nalLen > end)
				break;
			int nalType = buffer[pos + nalUnitSize] & 0x1f;
			if (nalType == H264Utils.NALTYPE_SEI)
			{
				if (!written && messages.size() > 0)
				{
					writeNAL(out, toSEINAL(), nalUnitSize);
					written = true;
				}
			}
			else
			{
				if (!written && messages.size() > 0 && nalType >= 1 && nalType <= 5)
				{
					writeNAL(out, toSEINAL(), nalUnitSize);
					written = true;
				}
				out.write(buffer, pos, nalUnitSize + nalLen);
			}
			pos += nalUnitSize + nalLen;
		}
		if (pos < end)
			out.write(buffer, pos, end - pos);
		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] nal, int nalUnitSize)
	{
		// Writes a big-endian-style prefix of nalUnitSize bytes produced by
		// BufferUtils.intToByteArray, followed by the NAL.
		out.write(BufferUtils.intToByteArray(nal.length, nalUnitSize), 0, nalUnitSize);
		out.write(nal, 0, nal.length);
	}
}
