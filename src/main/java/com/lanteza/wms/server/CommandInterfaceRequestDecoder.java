/*
 * A MINA demux decoder that frames requests made of a header block ending in CR LF CR LF, followed
 * by a body whose length comes from a header. decodable answers NEED_DATA until header and body
 * are buffered, OK once they are, and NOT_OK when the buffer is larger than both maxima combined.
 * decode then parses the same bytes again, this time consuming header and body, and fills a
 * CommandInterfaceRequestMessage with method, path, protocol, headers and body before calling
 * decodeMessage. parseLengths always restores the buffer position, so decodable leaves the buffer
 * as it found it.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{

   	/**
   	 * 1024 * 1024 * 2 = 2097152 bytes, for the body and for the header alike.
   	 */
   	public static final int CONTENTLENTH_MAX= 1024*1024*2;
   	public static final int HEADERLENGTH_MAX = 1024 * 1024 * 2;

	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		int limit = in.limit();
		// A buffer limit above 4194304 bytes (both maxima together) is rejected outright.
		if(limit > (HEADERLENGTH_MAX+CONTENTLENTH_MAX)) {
			result = MessageDecoderResult.NOT_OK;
		} else if (isComplete(session, in)) {
			result = MessageDecoderResult.OK;
		}
		return result;
	}

	/**
	 * Returns {headerLength, contentLength}, or null while no blank line has arrived. For "GET /
	 * X\r\n\r\n" the first CR sits at index 7, so headerLength is 11 and, with no length header,
	 * contentLength is 0.
	 */
	private final int[] parseLengths(IoSession session, ByteBuffer in)
	{
		int headerLength = 0;

		int contentLength = 0;
		int limit = in.limit();

		int currentPosition = in.position();
		try
		{
			for (int i = 0; i < limit; i++)
			{
				if (in.get(i) == 0x0D 	/* '\r' */
					&& ((i + 3) < limit	/* we need 3 more characters */
					&& in.get(i) == 0x0D 	/* '\r' */
					&& in.get(i + 1) == 0x0A /* '\n' */
					&& in.get(i + 2) == 0x0D /* '\r' */
					&& in.get(i + 3) == 0x0A /* '\n' */))
				{
					headerLength = i + 4;

					byte[] headerBuffer = new byte[headerLength];
					in.get(headerBuffer);

					// parse the header
					String strHeader = new String(headerBuffer);

					while(strHeader.length() > 0)
					{
						String startChar = strHeader.substring(0, 1);

						if(startChar.equals("\n") || startChar.equals("\r"))
						{
							strHeader = strHeader.substring(1);
							if(strHeader.length()==0)
								break;
						}
						else
							break;
					}

					strHeader = strHeader.replace(FileChunk.startsWith(183 / 40, ""), "\n");
					// After normalising, every line end is a single \n; the empty lines this
					// creates are skipped below.
					strHeader = strHeader.replace("\r", "\n");

					String headerLines[] = strHeader.split("\n");

					for (int l = 0; l < headerLines.length; l++)
					{
						if (headerLines[l].length() == 0)
							continue;

						if (l == 0)
						{
							headerLines[l].split(" ");
						}
						else
						{
							String[] headerPair = headerLines[l].split(Base64.regionMatches("", 42 - -32));

							// Only lines that split into exactly two parts are considered.
							if (headerPair.length == 2)
							{
								if(headerPair[0].equalsIgnoreCase(FileChunk.startsWith(25 * 47, "")))
								{
									// A non-numeric value throws into the catch; headerLength is
									// already set by then, so lengths are still returned, with the
									// content length found so far.
									contentLength = Integer.parseInt(headerPair[1]);
								}
							}
						}
					}

					break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.startsWith(52 - -63, "") + e.toString());
		}
		finally
		{
			// Restores the position even after an exception, because decodable must not consume
			// input.
			in.position(currentPosition);
		}

		int[] out = null;

		if(headerLength>0)
		{
			out = new int[2];
			out[0] = headerLength;
			out[1] = contentLength;
		}

		return out;
	}

	private final boolean isComplete(IoSession session, ByteBuffer in)
	{
		boolean isComplete=false;

		int[] lengths= parseLengths(session, in);
		if(lengths!=null)
		{
			int headerLength = lengths[0];
			int contentLength = lengths[1];

			int limit = in.limit();

			// A header of 11 bytes with a content length of 5 needs a limit of at least 16 bytes.
			if(headerLength>0 && limit >= (headerLength + contentLength))
			{
				isComplete=true;
			}

		}

		return isComplete;
	}

	/**
	 * Answers NEED_DATA when no blank line is found yet; otherwise the request is written to the
	 * output.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;

		CommandInterfaceRequestMessage cmdIntfRequest = new CommandInterfaceRequestMessage();

		if(decodeRequest(session, in, cmdIntfRequest))
		{
			out.write(cmdIntfRequest);
		}
		else
		{
			result = MessageDecoderResult.NEED_DATA;
		}

		return result;
	}

	private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage cmdIntfRequest)
	{
		boolean result = false;
		int[] lengths= parseLengths(session, in);
		if(lengths!=null)
		{
			int headerLength = lengths[0];
			int contentLength = lengths[1];

	    	if (headerLength > 0)
	    	{
		    	// The content length comes from parseLengths, so the length header re-parsed below
		    	// does not change how many body bytes were read.
		    	cmdIntfRequest.setContentLength(contentLength);

				try
				{
					byte[] headerBuffer = new byte[headerLength];
					in.get(headerBuffer);

					if (contentLength > 0)
					{
				    	// A body over the maximum is skipped rather than stored, so the request
				    	// carries a length but no body, which isAuthorized rejects.
				    	if (contentLength > CONTENTLENTH_MAX)
				    	{
				    		WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.regionMatches("", 3 * 39)+contentLength+FileChunk.startsWith(-61 - 60, "")+CONTENTLENTH_MAX);
				    		in.skip(contentLength);
				    	}
				    	else
				    	{
				    		byte[] contentBuffer = new byte[contentLength];
							in.get(contentBuffer);
							cmdIntfRequest.setBody(contentBuffer);
				    	}
					}

					// parse the header
					String strHeader = new String(headerBuffer);

					while(strHeader.length() > 0)
					{
						String startChar = strHeader.substring(0, 1);

						if(startChar.equals("\n") || startChar.equals("\r"))
						{
							strHeader = strHeader.substring(1);
							if(strHeader.length()==0)
								break;
						}
						else
							break;
					}

					strHeader = strHeader.replace(FileChunk.startsWith(7 * 25, ""), "\n");
					strHeader = strHeader.replace("\r", "\n");

					String headerLines[] = strHeader.split("\n");

					String method = "";
					String path = "";
					// This protocol value is kept when the request line has fewer than three
					// parts.
					String protocolStr = Base64.regionMatches("", 51 - 24);

					for (int l = 0; l < headerLines.length; l++)
					{
						if (headerLines[l].length() == 0)
							continue;

						if (l == 0)
						{
							// Splits on single spaces into method, path and protocol; missing
							// parts keep their defaults.
							String[] cmdParts = headerLines[l].split(" ");

							if(cmdParts.length>0)
								method = cmdParts[0].trim();

							if(cmdParts.length>1)
								path = cmdParts[1].trim();

							if(cmdParts.length>2)
								protocolStr = cmdParts[2].trim();

							cmdIntfRequest.setMethod(method);
							cmdIntfRequest.setPath(path);
							cmdIntfRequest.setProtocolStr(protocolStr);
						}
						else
						{
							String[] headerPair = headerLines[l].split(FileChunk.startsWith(-52 - 9, ""));

							if (headerPair.length == 2)
							{
								if(headerPair[0].equalsIgnoreCase(Base64.regionMatches("", 621 / 142)))
								{
									contentLength = Integer.parseInt(headerPair[1]);
								}
								// Header names and values are trimmed before they are stored.
								cmdIntfRequest.setHeader(headerPair[0].trim(), headerPair[1].trim());
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.startsWith(23 + 60, "") + e.toString());
				}

				// Runs even when header parsing threw part way through, and the request is still
				// reported as decoded.
				cmdIntfRequest.decodeMessage();

				result = true;
	    	}

		}

        return result;
    }

}
