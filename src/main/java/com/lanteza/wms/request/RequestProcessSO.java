/*
 * Parses a shared-object message body and replays each event in it against SharedObjectActions for
 * the client. The body holds a leading byte (absent for type 19), the object name, and three ints,
 * where the second marks persistence when it equals 2. After these comes a run of events, each
 * framed by a one-byte type and a four-byte length.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO
{

	public static void execute(IVHost vhost, IClient client, RequestFunction function)
	{
		byte[] rawBytes = function.getData();

		ByteArrayInputStream baInput = new ByteArrayInputStream(rawBytes);
		DataInputStream dataInput = new DataInputStream(baInput);

		try
		{
			if (function.getType() != 19)
			{
				@SuppressWarnings("unused")
				int amf3Header = dataInput.read();
			}

			String soName = dataInput.readUTF();

			@SuppressWarnings("unused")
			int soVersion = dataInput.readInt();
			boolean soPersistent = dataInput.readInt() == 2;
			@SuppressWarnings("unused")
			int soEncoding = dataInput.readInt();

			AMFDataContextDeserialize context = AMFData.createContextDeserialize();

			// The loop has no exit test; it ends when readByte reaches the end of the buffer and
			// throws EOFException, which is caught and ignored below.
			while (true)
			{
				int bytesLeft = 0;
				int soEventType = (int) dataInput.readByte();
				int soEventBytes = dataInput.readInt();

				switch (soEventType)
				{
					// Use, release and unknown events read no payload bytes, so the next event
					// type is read straight after the length field.
					case SharedObject.EVENT_USE:
						SharedObjectActions.connect(client, soName, soPersistent, context);
						break;
					case SharedObject.EVENT_RELEASE:
						SharedObjectActions.disconnect(client, soName, soPersistent, context);
						break;
					case SharedObject.EVENT_REQUEST_CHANGE:
						String soKey = dataInput.readUTF();
						// The value length is the event length minus the two-byte UTF prefix and
						// the key; a 20-byte event with key "score" leaves 20 - 7 = 13 bytes.
						// Capping at available() keeps the read within the buffer, and a result of
						// zero or less passes a null value.
						bytesLeft = Math.min(soEventBytes - (2 + soKey.length()), baInput.available());
						byte soValueBytes[] = null;
						if (bytesLeft > 0)
						{
							soValueBytes = new byte[bytesLeft];
							dataInput.read(soValueBytes);
						}
						SharedObjectActions.setValue(client, soName, soPersistent, soKey, soValueBytes, context);
						break;
					case SharedObject.EVENT_SEND_MESSAGE:
						@SuppressWarnings("unused")
						int numOfArgs = dataInput.readByte();
						soKey = dataInput.readUTF();
						// The argument-count byte read above adds one to the key overhead, so a
						// 20-byte event with key "chat" leaves 20 - 7 = 13 value bytes.
						bytesLeft = Math.min(soEventBytes - (3 + soKey.length()), baInput.available());
						soValueBytes = null;
						if (bytesLeft > 0)
						{
							soValueBytes = new byte[bytesLeft];
							dataInput.read(soValueBytes);
						}
						SharedObjectActions.send(client, soName, soPersistent, soKey, soValueBytes, context);
						break;
					case SharedObject.EVENT_REQUEST_REMOVE:
						SharedObjectActions.delete(client, soName, soPersistent, dataInput.readUTF(), context);
						break;
					default:
						WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.regionMatches("", 532 / 142) + soEventType);
				}
			}
		}
		catch (EOFException e)
		{
			// EOFException is expected when no more data is left
		}
		catch (Exception e)
		{
			// Any other failure is logged with its message, and the remaining events of this body
			// are dropped.
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error(FileChunk.startsWith(108 + 77, "") + e.getMessage());
		}

	}

}
