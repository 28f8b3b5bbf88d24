/*
 * Turns a ShoutCast-style byte stream into audio frame and metadata callbacks. addData first
 * collects the response header block up to a blank-line terminator and parses it to choose MP3 or
 * AAC and a metadata interval. After that it alternates runs of audio bytes of that interval
 * length with length-prefixed metadata blocks. Audio bytes build up in a growing buffer that
 * processMp3 or processAac syncs, walks frame by frame into the frame receiver, and then compacts.
 * One lock guards the parsing state, and repeated sync failures schedule a forced reset of the
 * receiver on the virtual host's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound on an accepted MP3 frame size; a decoded header giving a larger size counts as a
	 * sync failure.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Bytes (0x2800 = 10240) that must be buffered before the first-chunk sync search runs, for
	 * either format.
	 */
	public static final int SYNCBLOCKSIZE = 0x2800;
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

	/**
	 * Set when the header block or the current metadata block has been fully collected; addData
	 * clears it when an audio run of metaInterval bytes ends, so the next byte read is a metadata
	 * length prefix.
	 */
	private boolean blockComplete = false;
	private byte[] pendingHeader = null;
	private byte[] headerBlock = null;
	private byte[] audioBuffer = null;
	/**
	 * bufferedBytes is the count of valid bytes in audioBuffer, and readPosition is the parse
	 * cursor into them; both return to a compacted state at the end of each process call.
	 */
	private long bufferedBytes = 0;
	private long readPosition = 0;
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	private byte[] syncBytes = new byte[4];
	private Object lock = new Object();
	/**
	 * Stays true until a sync point is found; a sync failure sets it again, so the next call waits
	 * for SYNCBLOCKSIZE bytes and re-syncs from the buffer start.
	 */
	private boolean firstChunkPending = true;
	private Map<String, String> headers = new HashMap<String, String>();
	private int metaInterval = 0;
	/**
	 * Audio bytes passed through since the last metadata block, kept between 0 and metaInterval.
	 */
	private int metaBytesRead = 0;
	private boolean expectingHeader = true;
	private int soundFormat = SOUNDFORMAT_MP3;
	/**
	 * Makes onCodecConfigAAC fire once, before the first AAC frame after construction or reset.
	 */
	private boolean codecConfigPending = true;
	private long lastWarningTime = -1;
	/**
	 * Counted up on each bad frame header; once it passes 5, the process methods return false, and
	 * addData then schedules a forced reset.
	 */
	private int syncFailures = 0;

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Rate limiter shared by all warnings. The first call always returns true; after that, true
	 * only when more than 5000 ms have passed. For example, with calls at 1000, 4000 and 6001, the
	 * results are true, false and true; a gap of exactly 5000 gives false.
	 */
	public boolean sendWarningReport(long currentTime)
	{
		boolean sendReport = false;
		if (lastWarningTime == -1)
		{
			sendReport = true;
			lastWarningTime = currentTime;
		}
		else
		{
			long reportInterval = currentTime - lastWarningTime;
			if (reportInterval > 5 * 1000L)
			{
				sendReport = true;
				lastWarningTime = currentTime;
			}
		}
		return sendReport;
	}

	/**
	 * Clears the audio and block buffers and the format choice. It leaves expectingHeader,
	 * metaInterval, metaBytesRead, the parsed headers, firstChunkPending, syncFailures and the AAC
	 * block state as they are.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockComplete = false;
			headerBlock = null;
			pendingHeader = null;
			audioBuffer = null;
			bufferedBytes = 0;
			readPosition = 0;
			soundFormat = SOUNDFORMAT_MP3;
			codecConfigPending = true;

			mp3Header = new MP3HeaderData();
		}
	}

	public void addData(byte[] buf, int offset, int count)
	{
		boolean forceReset = false;

		synchronized (lock)
		{
			try
			{
				int totalRead = 0;

				// Each pass consumes part of buf, either a header or metadata block, then an audio
				// run, until every one of the count bytes is used.
				do
				{
					if (!blockComplete)
					{
						if (expectingHeader)
						{
							// scanHeaderEnd returns only the bytes of this buffer that it used, so
							// any earlier partial header it carried over is not counted twice.
							totalRead += scanHeaderEnd(buf, offset + totalRead, count - totalRead);
							if (blockComplete)
							{
								handleHeaders(headerBlock);
								expectingHeader = false;
								resetHeaderScan();
							}
						}
						else
						{
							totalRead += readAacBlock(buf, offset + totalRead, count - totalRead);
							if (blockComplete)
							{
								parseMetaData(headerBlock);
								resetAacBlock();
							}
						}
					}

					if (totalRead < count)
					{
						if (metaInterval > 0)
						{
							// Caps the audio run at the end of the metadata interval. For example,
							// with an interval of 8192, 8000 already read and 500 bytes left,
							// maxRead is 192; metaBytesRead then hits 8192, and the remaining 308
							// bytes go to the metadata reader on the next pass.
							int maxRead = count - totalRead;
							if (maxRead >= (metaInterval - metaBytesRead))
								maxRead = metaInterval - metaBytesRead;

							if (maxRead > 0)
							{
								switch (soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if (!processMp3(buf, offset + totalRead, maxRead))
											forceReset = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!processAac(buf, offset + totalRead, maxRead))
											forceReset = true;
										break;
								}
								// The bytes count as consumed even when processing failed; the
								// failure only sets forceReset.
								totalRead += maxRead;
								metaBytesRead += maxRead;
							}
							if (metaBytesRead == metaInterval)
							{
								blockComplete = false;
								metaBytesRead = 0;
							}
						}
						else
						{
							// With no metadata interval, everything left is audio.
							switch (soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3(buf, offset + totalRead, count - totalRead))
										forceReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAac(buf, offset + totalRead, count - totalRead))
										forceReset = true;
									break;
							}
							totalRead += count - totalRead;
						}
					}
				}
				while (totalRead != count);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.startsWith(56, "") + e.toString());
				e.printStackTrace();
			}
		}

		// The reset is scheduled outside the lock on the handler thread pool, so
		// receiver.forceReset does not run on this thread while the decoder lock is held.
		if (forceReset)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches("", -2) + receiver.getStream().getName() + Base64.regionMatches("", 6));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}

	private int aacBlockLength = -1;
	private byte[] aacBlock = null;
	private int aacBlockFilled = 0;

	private final void resetAacBlock()
	{
		aacBlockLength = -1;
		aacBlock = null;
		aacBlockFilled = 0;
	}

	/**
	 * Calls receiver.forceReset and drops any exception, so a failing reset does not reach the
	 * pool thread.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Reads a metadata block whose first byte, times 16, gives its length; for example 0x03 gives
	 * 48 bytes and 0 gives an empty, at once complete block. The block can span several calls: it
	 * copies at most the bytes still missing and sets blockComplete once aacBlockFilled reaches
	 * the length.
	 */
	private final int readAacBlock(byte[] buf, int offset, int count)
	{
		int totalRead = 0;

		if (aacBlockLength == -1)
		{
			// block length is the first byte times 16
			aacBlockLength = 0xFF & buf[offset];
			aacBlockLength = aacBlockLength << 4;
			aacBlock = new byte[aacBlockLength];
			aacBlockFilled = 0;
			totalRead++;
			offset++;
			count--;
		}

		if (count > aacBlockLength - aacBlockFilled)
			count = aacBlockLength - aacBlockFilled;

		if (count > 0)
		{
			System.arraycopy(buf, offset, aacBlock, aacBlockFilled, count);
			aacBlockFilled += count;
			totalRead += count;
		}

		if (aacBlockFilled == aacBlockLength)
		{
			blockComplete = true;
		}

		return totalRead;
	}

	/**
	 * Reads the collected aacBlock field, decoded with the receiver's character encoding, and
	 * splits it into entries. For each non-empty trimmed entry with a separator after its first
	 * character, it stores name and value and strips one pair of surrounding single quotes, so
	 * 'Song' becomes Song. onMetaData is called only if at least one pair was found; errors are
	 * logged, not thrown.
	 */
	private final void parseMetaData(byte[] metaBlock)
	{
		if (aacBlock != null && aacBlock.length > 0)
		{
			try
			{
				Map<String, String> headers = new HashMap<String, String>();

				String[] metaParams = new String(aacBlock, receiver.getCharacterEncoding()).split(Base64.regionMatches("", 1029));
				for (int i = 0; i < metaParams.length; i++)
				{
					String p = metaParams[i].trim();
					if (p.length() > 0)
					{
						int pos = p.indexOf("");
						if (pos > 0)
						{
							String name = p.substring(0, pos);
							String value = p.substring(pos + 1);
							if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
							{
								value = value.substring(1, value.length() - 1);
							}
							headers.put(name, value);
						}
					}
				}
				if (headers.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(headers);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.startsWith(6, "") + e.toString());
			}
		}
	}

	/**
	 * Resetting metaBytesRead makes the first metadata interval count from the first byte after
	 * the header terminator.
	 */
	private final void resetHeaderScan()
	{
		headerBlock = null;
		metaBytesRead = 0;
	}

	/**
	 * Joins any carried-over partial header with the new bytes and looks for a four-byte
	 * terminator (CRLFCRLF, four LFs or four CRs). If none is found, the joined bytes are kept for
	 * the next call. If one is found, the bytes before it become headerBlock. Example: 10 carried
	 * bytes, 20 new bytes, and the terminator at index 25 give a 25-byte header, and the return
	 * value is 25+4-10 = 19 bytes of this buffer consumed.
	 */
	private final int scanHeaderEnd(byte[] buf, int offset, int count)
	{
		int prevLen = 0;
		int i;
		byte[] w = null;

		if (pendingHeader != null)
		{
			prevLen = pendingHeader.length;
			w = new byte[prevLen + count];
			System.arraycopy(pendingHeader, 0, w, 0, pendingHeader.length);
			System.arraycopy(buf, offset, w, pendingHeader.length, count);
			pendingHeader = null;
		}
		else
		{
			w = new byte[count];
			System.arraycopy(buf, offset, w, 0, count);
		}

		for (i = 0; i <= w.length - 4; i++)
		{
			if ((w[i] == 0x0d && w[i + 1] == 0x0a && w[i + 2] == 0x0d && w[i + 3] == 0x0a) || (w[i] == 0x0a && w[i + 1] == 0x0a && w[i + 2] == 0x0a && w[i + 3] == 0x0a) || (w[i] == 0x0d && w[i + 1] == 0x0d && w[i + 2] == 0x0d && w[i + 3] == 0x0d))
			{
				blockComplete = true;
				break;
			}
		}

		if (!blockComplete)
		{
			pendingHeader = w;
			i--;
		}
		else
		{
			pendingHeader = null;
			headerBlock = new byte[i];
			System.arraycopy(w, 0, headerBlock, 0, i);
		}

		return i + 4 - prevLen;
	}

	/**
	 * Sets soundFormat to AAC only when the looked-up type value, lower-cased, starts with a fixed
	 * prefix; otherwise it is MP3. A missing or non-numeric interval value leaves metaInterval at
	 * 0, so no metadata blocks are expected. The code and text values then decide among notifying
	 * onHeaderData, following a redirect through receiver.doRedirect, or logging a warning.
	 */
	private final void handleHeaders(byte[] headerBlock)
	{
		Map<String, String> headers = parseHeaders(headerBlock);

		String code = headers.get(Base64.regionMatches("", 131));
		String text = headers.get(FileChunk.startsWith(6, ""));
		String type = this.headers.get(Base64.regionMatches("", 38));

		soundFormat = SOUNDFORMAT_MP3;
		if (type != null)
		{
			if (type.toLowerCase().startsWith(FileChunk.startsWith(120, "")))
			{
				soundFormat = SOUNDFORMAT_AAC;
			}
		}

		metaInterval = 0;
		String miStr = headers.get(FileChunk.startsWith(5, ""));
		if (miStr != null)
		{
			try
			{
				metaInterval = Integer.parseInt(miStr);
			}
			catch (Exception e)
			{
			}
		}

		if (code != null && text != null)
		{
			if (!code.toLowerCase().startsWith(Base64.regionMatches("", 71)))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.startsWith(1071, "") + receiver.getStream().getName() + Base64.regionMatches("", 1) + headers.get(Base64.regionMatches("", 4)));
				if (text.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
			else
			{
				if (text.equals(Base64.regionMatches("", 159)))
				{
					String loc = headers.get(FileChunk.startsWith(172, ""));
					if (loc != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.startsWith(63, "") + receiver.getStream().getName() + FileChunk.startsWith(405, "") + loc);
						receiver.doRedirect(loc);
					}
				}
				else if (text.equals(FileChunk.startsWith(160, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.regionMatches("", 132) + receiver.getStream().getName() + FileChunk.startsWith(49, ""));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches("", 3) + receiver.getStream().getName() + FileChunk.startsWith(2009, "") + text);
				}
			}
		}
	}

	/**
	 * Clears and fills the shared headers field and returns that same map, so processMp3 later
	 * reads its values from it. CRs are turned into LFs and empty lines are skipped. The first
	 * line is split on spaces and stored whole and as three parts; a line with fewer parts throws,
	 * which is logged, and the entries stored before the throw stay. Other lines need exactly two
	 * pieces and are keyed by the lower-cased name. If decoding fails, the map is returned empty.
	 */
	private final Map<String, String> parseHeaders(byte[] buf)
	{
		headers.clear();

		String[] lines = null;
		try
		{
			lines = new String(buf, receiver.getCharacterEncoding()).replace(FileChunk.startsWith(100, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.startsWith(159, "") + e.toString());
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						String[] items = lines[i].split(" ");
						headers.put(Base64.regionMatches("", -62), lines[i]);
						headers.put(Base64.regionMatches("", 5), items[0]);
						headers.put(Base64.regionMatches("", 3465), items[1]);
						headers.put(Base64.regionMatches("", 4), items[2]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches("", 3) + e.toString());
					}
				}
				else
				{
					try
					{
						String[] items = lines[i].split(Base64.regionMatches("", 18));
						if (items.length != 2)
						{
							items = lines[i].split("");
						}
						if (items.length == 2)
						{
							headers.put(items[0].toLowerCase(), items[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.regionMatches("", 65) + e.toString());
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Copies from the read cursor and moves it forward, so each later read continues where this
	 * one stopped.
	 */
	private final void copyFromBuffer(byte[] dest, int offset, int length)
	{
		System.arraycopy(audioBuffer, (int) readPosition, dest, offset, length);
		readPosition += length;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long value)
	{
		readPosition = value;
	}

	private final long getRemainingBytes()
	{
		return bufferedBytes - readPosition;
	}

	/**
	 * Mode 3 maps to one channel and all other modes to two. The config byte is 0x22 plus channels
	 * minus 1, OR'd with rate bits. For example, stereo at 44100 Hz gives 0x23|0x0C = 0x2F, and
	 * mono at 22050 Hz gives 0x22|0x08 = 0x2A. The timecode int, which the caller passes as the
	 * raw sync header, is stored big-endian in sts, and frameSize bytes are copied from the read
	 * cursor.
	 */
	private final void emitMp3Frame(MP3HeaderData header, int timecode, int frameSize)
	{
		int audioChannels = 0;
		int frequency = MP3BufferedDecoder.frequency(header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(header);

		switch (header.h_mode)
		{
			case 0:
				audioChannels = 2;
				break;
			case 1:
				audioChannels = 2;
				break;
			case 2:
				audioChannels = 2;
				break;
			case 3:
				audioChannels = 1;
				break;
		}

		byte[] sts = new byte[4];
		byte[] cfgs = new byte[1];
		cfgs[0] = 0x22;
		cfgs[0] += (audioChannels - 1);
		if (frequency > 22050)
			cfgs[0] |= 0x0C;
		else if (frequency > 11025)
			cfgs[0] |= 0x08;
		else if (frequency > 8000)
			cfgs[0] |= 0x04;

		sts[3] = (byte) (timecode & 0xff);
		sts[2] = (byte) ((timecode >> 8) & 0xff);
		sts[1] = (byte) ((timecode >> 16) & 0xff);
		sts[0] = (byte) ((timecode >> 24) & 0xff);

		byte[] decodeBuffer = new byte[frameSize];
		copyFromBuffer(decodeBuffer, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frequency, samplesPerFrame, audioChannels, sts, cfgs, decodeBuffer);
	}

	/**
	 * Appends the new bytes, growing the buffer to the exact size needed. After the first-chunk
	 * sync it emits every complete frame at the cursor, stops on a partial frame or fewer than 7
	 * bytes, then moves the unread tail to index 0. For example, with 1000 buffered and the cursor
	 * at 900, 100 bytes remain at the buffer start.
	 */
	private final boolean processAac(byte[] buf, int offset, int count)
	{
		boolean result = true;

		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[count];

			int bufNewLen = (int) (bufferedBytes + count);
			if (audioBuffer.length < bufNewLen)
			{
				byte[] buf2 = new byte[bufNewLen];
				System.arraycopy(audioBuffer, 0, buf2, 0, (int) bufferedBytes);
				audioBuffer = buf2;
			}

			System.arraycopy(buf, offset, audioBuffer, (int) bufferedBytes, count);
			bufferedBytes += count;

			if (firstChunkPending)
			{
				if (bufferedBytes < SYNCBLOCKSIZE)
					return true;
				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedBytes));
				firstChunkPending = false;
			}

			int frameCount = 0;

			while (true)
			{
				long remaining = getRemainingBytes();
				if (remaining < 7)
					break;

				AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());

				// An undecodable frame forces a fresh first-chunk sync on later data; more than
				// five such failures return false.
				if (frame == null)
				{
					firstChunkPending = true;
					syncFailures++;
					if (syncFailures > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches("", 1003) + receiver.getStream().getName() + FileChunk.startsWith(67, ""));
						result = false;
					}
					else if (sendWarningReport(System.currentTimeMillis()))
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.startsWith(17, "") + receiver.getStream().getName() + Base64.regionMatches("", 81));
					break;
				}

				// wait for enough data to send
				if (remaining < frame.getSize())
					break;

				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
					codecConfigPending = false;
				}

				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());

				setReadPosition(getReadPosition() + frame.getSize());
				frameCount++;
			}

			// onTrim is signalled only after at least one frame was delivered in this call.
			if (frameCount > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedBytes - readPosition));
			bufferedBytes -= readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.startsWith(5, "") + offset + Base64.regionMatches("", 4) + count + FileChunk.startsWith(-46, "") + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Like processAac, but it finds frames by sliding a 4-byte window. A header value, if present
	 * and numeric, is passed as the frequency hint for the first-chunk sync, and a negative sync
	 * offset is treated as 0.
	 */
	private final boolean processMp3(byte[] buf, int offset, int count)
	{
		boolean result = true;

		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[count];

			int bufNewLen = (int) (bufferedBytes + count);
			if (audioBuffer.length < bufNewLen)
			{
				byte[] buf2 = new byte[bufNewLen];
				System.arraycopy(audioBuffer, 0, buf2, 0, (int) bufferedBytes);
				audioBuffer = buf2;
			}

			System.arraycopy(buf, offset, audioBuffer, (int) bufferedBytes, count);
			bufferedBytes += count;

			if (firstChunkPending)
			{
				if (bufferedBytes < SYNCBLOCKSIZE)
					return true;

				int frequency = -1;
				String frequencyStr = headers.get(Base64.regionMatches("", 289));
				if (frequencyStr != null)
				{
					try
					{
						frequency = Integer.parseInt(frequencyStr);
					}
					catch (Exception e)
					{
						frequency = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.regionMatches("", 121) + frequencyStr);
					}
				}

				int firstChunkOffset = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedBytes, frequency);
				if (firstChunkOffset < 0)
					firstChunkOffset = 0;
				setReadPosition(firstChunkOffset);

				firstChunkPending = false;
			}

			long remaining = getRemainingBytes();
			int frameCount = 0;

			// The first window is read at the cursor; remaining then counts only the bytes after
			// the window.
			if (remaining >= 4)
			{
				int header;
				copyFromBuffer(syncBytes, 0, 4);
				remaining -= 4;

				while (true)
				{
					header = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, mp3Header);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitrate = mp3Header.bitrate_instant();
						// Any out-of-range field counts as a lost sync rather than a frame.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || samplesPerFrame <= 0)
						{
							firstChunkPending = true;
							syncFailures++;
							if (syncFailures > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.startsWith(45, "") + receiver.getStream().getName() + FileChunk.startsWith(158, ""));
								result = false;
							}
							else if (sendWarningReport(System.currentTimeMillis()))
								WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches("", 97) + receiver.getStream().getName() + Base64.regionMatches("", 4));
							break;
						}

						// wait for all of the data for the frame (-4 to account for already having read the header in syncBytes)
						if (frameSize + 4 > remaining)
						{
							setReadPosition(getReadPosition() - 4);
							break;
						}

						emitMp3Frame(mp3Header, header, frameSize);
						frameCount++;

						// Prefills three window bytes after the frame; the shift below then moves
						// them into place and reads a fourth.
						copyFromBuffer(syncBytes, 1, 3);
						remaining -= frameSize + 3;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.regionMatches("", 83) + receiver.getStream().getName() + FileChunk.startsWith(1247, ""));
					}

					if (remaining == 0)
						break;

					// Slides the window one byte forward, which after a bad header searches byte
					// by byte for the next sync.
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					copyFromBuffer(syncBytes, 3, 1);
					remaining--;
				}
			}

			if (frameCount > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedBytes - readPosition));
			bufferedBytes -= readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.startsWith(127, "") + offset + FileChunk.startsWith(177, "") + count + Base64.regionMatches("", 47) + e.toString());
			e.printStackTrace();
		}

		return result;
	}
}
