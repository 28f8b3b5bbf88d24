/*
 * Dispatches completed requests by message type. Data messages go to the media stream named by
 * their source id. For command messages the first AMF item names the command, and two particular
 * names are routed to the connection's call-result handler; other commands go to the stream for a
 * positive source or else to the connection itself. Any other type is only logged.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	@SuppressWarnings("unchecked")
	public static void processFunctions(INetConnection conn, List partialFunctions)
    {
		MediaStreamMap streams = conn.getStreams();

		int netConnectionId = conn.getNetConnectionId();
		int clientId = conn.getClientId();

		int totalCmds =	0;
		for(Iterator<?> it1 = partialFunctions.iterator(); it1.hasNext();totalCmds++)
		{
			RequestFunction request = (RequestFunction)it1.next();
			// Requests whose data is incomplete are skipped.
			if (request.isPartial())
				continue;
			
			{
				// handle commands
				if (request.getType() == 0x12 || request.getType() == 0x0f)
				{
					int src = request.getSrc();
					// Data messages without a positive source, or whose stream is not found, are
					// dropped.
					if (src > 0)
					{
						IMediaStream stream = streams.getStream(conn, src);
						if (stream != null)
							stream.handleCallback(request);
					}
				}
				else if ((request.getType() == 0x14 || request.getType() == 0x11))
				{
					AMFDataList requestData = request.getMessage();
					if (requestData != null)
					{
						// Only a string first item is treated as a command name; other messages of
						// these types are ignored.
						AMFData cmdData = requestData.get(0);
						if (cmdData.getType() == AMFData.DATA_TYPE_STRING)
						{
							String cmd = (String)cmdData.getValue();
							if (cmd.equals(Base64.regionMatches("", 48)) || cmd.equals(Base64.regionMatches("", 15)))
								conn.getCallResults().handleResult(conn, request, requestData);
							else
							{
								int src = request.getSrc();
								if (src > 0)
								{
									IMediaStream stream = streams.getStream(conn, src);
									if (stream != null)
										stream.handleCallback(request);
								}
								else
									conn.handleCallback(request);
							}
						}
					}
				}
				else
				{
					// Unhandled types are logged with the connection and client ids and the
					// formatted payload bytes.
					WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.regionMatches("", 66) + netConnectionId + "" + clientId + FileChunk.startsWith(51, "") + DebugUtils.formatBytes(request.getData()) + "\n");
				}
			}
		}
    }
}
