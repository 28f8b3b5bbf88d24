/*
 * Decodes requests for a MINA demultiplexing codec, using per-connection state stored as an
 * RtmpSessionInfo session attribute. On a connection's first bytes, decodable() matches the first
 * four bytes against a set of known signatures, records a numeric protocol code in the session,
 * and for some codes parses an HTTP-style header through parseHeader() into that session object.
 * It then answers NEED_DATA or OK, or NOT_OK for unhandled codes and errors. Once decodable()
 * answers OK, decode() copies the session's parsed fields and the whole input buffer into an
 * RtmpRequestMessage, lets the message refine the protocol code, marks the buffer consumed and
 * clears the session's header state for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte)'$';
	
	/**
	 * Each entry holds four signature bytes packed big-endian into one int, so a connection's
	 * first four bytes can be checked with a single contains() lookup.
	 */
	List<Integer> knownSignatures = new ArrayList<Integer>();
	
	public RtmpRequestDecoder() {
		super();
		
		String[] signature = 
		{
			FileChunk.startsWith(111 / 37, ""),
			Base64.regionMatches("", -61 - -64),
			Base64.regionMatches("", 17 + 76),
			Base64.regionMatches("", -6 - 33),
			Base64.regionMatches("", 7 * 41),
			FileChunk.startsWith(755 / 249, ""),
			Base64.regionMatches("", 1466 / 251),
			FileChunk.startsWith(9 - 61, ""),
			Base64.regionMatches("", -20 - -45),
			Base64.regionMatches("", 101 - 36),
			FileChunk.startsWith(25 * 33, ""),
			FileChunk.startsWith(1133 / 212, ""),
			FileChunk.startsWith(148 / 47, ""),
			Base64.regionMatches("", 59 - 52),
			Base64.regionMatches("", 1347 / 218),
			Base64.regionMatches("", 390 / 118),
			FileChunk.startsWith(72 + 87, ""),
			FileChunk.startsWith(-34 - -36, ""),
			FileChunk.startsWith(-12 - -17, ""),
			FileChunk.startsWith(8 + 123, ""),
			FileChunk.startsWith(-1 - 2, ""),
			FileChunk.startsWith(275 / 74, ""),
			Base64.regionMatches("", -2 - -1),
			FileChunk.startsWith(612 / 93, ""),
			FileChunk.startsWith(-20 - 57, ""),
			FileChunk.startsWith(28 + 115, ""),
			FileChunk.startsWith(123 - 111, ""),
			Base64.regionMatches("", -2 - 27),
			Base64.regionMatches("", 687 / 206)
		};
		
		// convert each signature to an int
		for(int i=0;i<signature.length;i++)
		{
			// Every signature is forced to exactly four characters so its packed form lines up
			// with the four bytes read in decodable(); "ABC" becomes "ABC " and "ABCDE" becomes
			// "ABCD".
			String aSignature = signature[i];
			if (aSignature.length() > 4)
			{
				aSignature = aSignature.substring(0,4);
			}
			while(aSignature.length()<4)
			{
				aSignature += " ";
			}
			byte[] signatureBytes = aSignature.getBytes();
			int asInt = 0;
			for(int b=0;b<signatureBytes.length;b++)
			{
				// Shift the earlier bytes left and OR in the next one, so the bytes 0x41 0x42 0x43
				// 0x20 become 0x41424320.
				asInt = asInt << 8;
				asInt = asInt | (byte)(signatureBytes[b] & 0xFF);
			}			
			Integer signatureKey = new Integer(asInt);
			// Signatures that pack to the same int are stored only once.
			if(!knownSignatures.contains(signatureKey))
				knownSignatures.add(signatureKey);				
		}		
	}	
	
	/**
	 * Only logs a message; nothing left in the buffer is emitted when the session ends.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput output) 
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(FileChunk.startsWith(1172 / 171, ""));		
	}

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
	{
		try
		{
			// Throws if the attribute is missing or has another type; the catch below turns that
			// into NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches("", 13 * 21));
			
			int protocol = sessionInfo.getProtocol();
			// A code of 0 means the connection has not been classified yet, so only its first
			// decodable() call sniffs the signature.
			if (protocol == 0)
			{
				// Four bytes are needed to build the signature key; with fewer, ask MINA to call
				// again once more data arrives.
				if (in.limit()<4)
				{
					return MessageDecoderResult.NEED_DATA;
				}				

				int signatureAsInt = 0;
				for(int i=0;i<4;i++)
				{
					// Reads by absolute index, so the buffer position is untouched, and packs the
					// bytes exactly as the constructor does so that the keys can be compared.
					signatureAsInt = (signatureAsInt<<8) | (byte)(in.get(i) & 0xFF);							
				}				
				Integer signatureKey = new Integer(signatureAsInt);
								
				if(knownSignatures.contains(signatureKey))
				{
					protocol = 32;
				}
				else
				{
					protocol = 1;
				}	
				
				// Storing the code in the session makes later calls skip the signature check and
				// go straight to the switch.
				sessionInfo.setProtocol(protocol);
			}
			
			switch(protocol)
			{
				// For these codes the whole buffered input is taken as the content, with no header
				// parsing.
				case 1:
				{						
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case 34:
				case 38:
				case 39:
				case 40:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 3:
				case 32:
				case 33:
				case 37:
				{
					// Continuation of a chunked body that is already in progress: the chunk parser
					// scans from offset 0, because no header precedes these bytes.
					if (sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						int chunkStatus = chunkedInfo.processBytes(in, 0);
						if (chunkStatus == RtmpChunkedInfo.CHUNK_NEEDDATA)
						{
							return MessageDecoderResult.NEED_DATA;							
						}
						else if (chunkStatus == RtmpChunkedInfo.CHUNK_DONE || chunkStatus == RtmpChunkedInfo.CHUNK_LAST)
						{
							// Both the done and last statuses end the chunked message; any other
							// status still returns OK with the current bytes.
							sessionInfo.setChunkedMsgDone(true);
						}
						sessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;							
					}

					if (!sessionInfo.gotHeader())
					{
						// Reads the header at the buffer's current position and fills the session
						// fields; if no full blank-line terminator is present yet, nothing is
						// recorded.
						parseHeader(session, in);
					}
					
					// If we have a header and are processing a chunked message
					if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						// The chunked body starts right after the header, so scanning begins at
						// the header length.
						int chunkStatus = chunkedInfo.processBytes(in, sessionInfo.getHeaderLength());
						if (chunkStatus == RtmpChunkedInfo.CHUNK_NEEDDATA)
						{
							return MessageDecoderResult.NEED_DATA;							
						}
						else if (chunkStatus == RtmpChunkedInfo.CHUNK_DONE || chunkStatus == RtmpChunkedInfo.CHUNK_LAST)
						{
							sessionInfo.setChunkedMsgDone(true);
						}
					}
					
					// See if our cached buffer has enough bytes for what we want (if request)
					
					protocol = sessionInfo.getProtocol();
					
					// The protocol is read again because parseHeader() may have switched it to 38
					// or 39; for those two codes a parsed header alone is enough, otherwise the
					// buffer must reach the request size.
					if (sessionInfo.gotHeader() && (in.limit() >= sessionInfo.getReqSize() 
													|| (protocol == 38 || protocol == 39)))
					{
						return MessageDecoderResult.OK;
					}
					
					return MessageDecoderResult.NEED_DATA;
				}
			}
			
			// Any protocol code not listed above cannot be decoded here.
			return MessageDecoderResult.NOT_OK;
		}
		catch(Exception ex)
		{
			// Any failure, such as a non-numeric length header, is printed and reported as NOT_OK.
			ex.printStackTrace();
		}
		
		return MessageDecoderResult.NOT_OK;
	}

    /**
     * Finds the first CR LF CR LF in the buffer and parses the bytes up to and including it as a
     * request line plus header lines, storing the results in the session.
     */
    private final void parseHeader(IoSession session, ByteBuffer in)
	{
    	int bufferLimit = in.limit();
    	for(int i=0;i<bufferLimit;i++)
    	{
    		if (in.get(i) == '\r')
    		{
    			// Bytes i..i+3 must all lie inside the buffer; with a 10-byte buffer and '\r' at
    			// index 6, 6+3=9 is less than 10, so the check passes and headerLength is 10.
    			if (i + 3 < bufferLimit) // last four bytes should be \r\n\r\n  
    			{
    				if (in.get(i) == '\r' && in.get(i+1) == '\n' && in.get(i+2) == '\r')
    				{
    					if (in.get(i+3) == '\n')
    					{		
    						// we got an request header	
    			    		
    			    		int headerLength = i + 4; // header ends right after the \r\n\r\n
    			    		
    			    		byte buffer[] = new byte[headerLength];
    			    		// A relative get: it copies headerLength bytes from the current
    			    		// position and advances that position.
    			    		in.get(buffer);
    			    		
    			    		String request = new String(buffer);

    			            // Drops leading CR and LF characters so that the first remaining line
    			            // is the request line.
    			            while(request.length() > 0)
    			            {
    			            	String firstChar = request.substring(0,1);
    			            	if (!firstChar.equals("\n") && !firstChar.equals("\r"))
    			            	{
    			            		break;
    			            	}
    			            	request = request.substring(1);
    			            	if (request.length() == 0)
    			            	{
    			            		break;
    			            	}
    			            }

    			            // Line endings are normalised to "\n" before splitting, so empty lines
    			            // from CR LF pairs are skipped by the length check below.
    			            request = request.replace(FileChunk.startsWith(446 / 77, ""), "\n").replace("\r", "\n");

    			            String path = "";
    			            String protocol = Base64.regionMatches("", 44 - 34);

    			            String userAgent = null;
    			    	    	
    			            String contentType = "";
    			            int contentLength = 0;
    			            String method = "";
    			            String accept="";

    			            String lines[] = request.split("\n");
    			            boolean isMultipart = false;

    			            for(int i2=0;i2<lines.length;i2++)
    			            {
    			            	String line = lines[i2];
    			            	if (line.length() == 0)
    			            		continue;
    			            	if (i2 == 0)
    			            	{
    			            		// The request line is split on spaces into method, path and
    			            		// protocol string; any missing part keeps its default.
    			            		String parts[] = lines[i2].split(" ");
    			            		if (parts.length > 0)
    			            		{
    			            			method = parts[0];
    			            		}
    			            		if (parts.length > 1)
    			            		{
    			            			path = parts[1];
    			            			if (path.length() >= 1 && path.startsWith(""))
    			            			{
    			            				path = path.substring(1);
    			            			}
    			            		}
    			            		if (parts.length > 2)
    			            		{
    			            			protocol = parts[2];
    			            		}    			    	    				
    			            	}
    			            	else
    			            	{
    			            		// A header line is used only when it splits into exactly two
    			            		// parts; names are matched without regard to case, and
    			            		// repeated headers overwrite earlier ones.
    			            		String parts[] = line.split(Base64.regionMatches("", 31 * 23));
    			            		if (parts.length == 2)
    			            		{
    			            			if (parts[0].equalsIgnoreCase(Base64.regionMatches("", 27 * 43)))
    			            			{
    			            				// A non-numeric value throws here and propagates to
    			            				// decodable(), which returns NOT_OK.
    			            				contentLength = Integer.parseInt(parts[1]);
    			            			}
    			            			else if(parts[0].equalsIgnoreCase(Base64.regionMatches("", 1179 / 176)))
    			            			{
    			            				userAgent = parts[1];
    			            			}
    			            			else if(parts[0].equalsIgnoreCase(Base64.regionMatches("", 253 / 44)))
    			            			{
    			            				contentType = parts[1];
    			            			}
    			            			else if(parts[0].equalsIgnoreCase(Base64.regionMatches("", 4 + 4)))
    			            			{
    			            				accept = parts[1];
    			            			}
    			            			else if(parts[0].equalsIgnoreCase(FileChunk.startsWith(-3 - 25, "")))
    			            			{
    			            				if (parts[1].toLowerCase().indexOf(Base64.regionMatches("", 937 / 168)) >= 0)
    			            				{
    			            					isMultipart = true;	
    			            				}
    			            			}
    			            		}    			            			
    			            	}
    			            }
    			            	
    			            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches("", -22 - 13));

    			            // All parsed values are stored before the special cases below, which
    			            // override only the protocol, header length and content length.
    			            sessionInfo.setHeaderLength(headerLength);
    			            sessionInfo.setContentLength(contentLength);
    			            sessionInfo.setPath(path);
    			            sessionInfo.setUserAgent(userAgent);
    			            sessionInfo.setProtocolStr(protocol);
    			            sessionInfo.setContentType(contentType);
    			            sessionInfo.setAccept(accept);
    			            sessionInfo.setMethod(method);
    			            	
    			            if(method.equalsIgnoreCase(FileChunk.startsWith(-25 + 48, "")) && isMultipart)
    			            {
    			            	// A new chunk tracker is attached only for this method combined
    			            	// with a multipart content-type value.
    			            	sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
    			            }
    			            	
    			            if (contentType.equals(Base64.regionMatches("", 1464 / 232)) && method.equals(FileChunk.startsWith(39 * 61, "")))
    			            {
    			            	// For these two cases the header length is reset to 0 and the
    			            	// content length set to the whole buffer, so the entire input,
    			            	// header included, becomes the body.
    			            	sessionInfo.setProtocol(39);
    			            	sessionInfo.setHeaderLength(0);
    			            	sessionInfo.setContentLength(bufferLimit);
    			            	return;
    			            }

    			            if (accept.equals(Base64.regionMatches("", 122 + 32)) && method.equals(FileChunk.startsWith(37 * 27, "")))
    			            {
    			            	sessionInfo.setProtocol(38);
    			            	sessionInfo.setHeaderLength(0);
    			            	sessionInfo.setContentLength(bufferLimit);
    			            	return;
    			            }
    			            return;
    					}
    				}
    			}
    		}
    		
    	}
    	
	}

    /**
     * Emits one message per call; if filling the message fails, NEED_DATA is returned and nothing
     * is written.
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
    {
    	MessageDecoderResult result = MessageDecoderResult.OK;
    	
    	RtmpRequestMessage msg = decodeMessage(session, in);
    	if (msg == null)
    	{
    		result = MessageDecoderResult.NEED_DATA;
    	}
    	else
    	{
    		out.write(msg);
    	}
    	
    	return result;
    }

    /**
     * Returns null instead of a partly filled message when fillMessage() fails.
     */
    private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in)
    {
    	
    	RtmpRequestMessage msg = new RtmpRequestMessage();
		
    	if (!fillMessage(session, in, msg))
    	{
    		msg = null;
    	}
		
		return msg;
    }

    /**
     * Copies the session's header fields onto the message, attaches the input buffer as its body
     * and decodes the request line; returns false on any exception.
     */
    private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage msg)
    {	
    	boolean res = true;
    	try
    	{
			// Stuff the data into the message

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches("", 5 * 57));

			int protocol = sessionInfo.getProtocol();
			
			msg.setProtocol(protocol);
			msg.setSSL(sessionInfo.isSSL());			
			msg.setSessionInfo(sessionInfo);

			msg.setHeaderLength(sessionInfo.getHeaderLength());
			msg.setContentLength(sessionInfo.getContentLength());
			msg.setUserAgent(sessionInfo.getUserAgent());
			msg.setProtocolStr(sessionInfo.getProtocolStr());
			msg.setContentType(sessionInfo.getContentType());
			msg.setAccept(sessionInfo.getAccept());
			msg.setMethod(sessionInfo.getMethod());
			msg.setPath(sessionInfo.getPath());
			
			// The body keeps a reference to MINA's pooled buffer after decode returns, so
			// acquire() raises its reference count and the buffer stays valid until it is
			// released.
			in.acquire();
			msg.setBody(in);

	    	switch(protocol)
	    	{
	    		case 3:
	    		case 32:
	    		case 33:
	    		case 37:
	    			// has request chunk?
	    			boolean isLastChunk = sessionInfo.inChunkedMessage();
	    			// Holds whether the session is inside a chunked message.
	    			msg.setChunkedMsg(isLastChunk);	    			

	    			// A chunk continuation with no header has no request line to decode, so the
	    			// header step is skipped.
	    			if (isLastChunk && sessionInfo.getHeaderLength() <= 0)
					{
						break;
					}
	    			
	    			// decodeHeader() may narrow the protocol code and pick a streamer adapter;
	    			// both are written back so later buffers on this connection follow the same
	    			// path.
	    			msg.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(),sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents():null, sessionInfo.getHostPort(), sessionInfo.getPath());
	    			sessionInfo.setProtocol(msg.getProtocol());
	    			sessionInfo.setHTTPStreamerAdapter(msg.getHTTPStreamerAdapter());
	    			if (msg.getProtocol() == 3)
	    			{
	    				int clientId = msg.getClientId();
	    				// The message default is -1, and a failed path parse leaves it there, so
	    				// only a positive id replaces the session's client id.
	    				if(clientId > 0)
	    					sessionInfo.setClientId(clientId);
	    			}
	    			break;
	    		case 34:
	    		case 38:
	    		case 39:
	    			msg.setType(RtmpRequestMessage.REQTYPE_SEND);
	    			break;
	    		case 40:
	    			msg.setType(RtmpRequestMessage.REQTYPE_SEND);
	    			break;
	    		default:
	    			break;
	    	}

			// Moving the position to the limit marks the whole buffer as consumed, and
			// resetHeader() makes the next request parse its own header.
			in.position(in.limit());
			sessionInfo.resetHeader();
    	}
    	catch(Exception ex)
    	{
    		res = false;
    	}      	

		return res;
    }
}
