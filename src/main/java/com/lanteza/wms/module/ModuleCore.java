/*
 * Handles client commands that create, publish, play, control and query media streams. Each public
 * handler takes the calling client, the request function and its AMF parameter list. Many handlers
 * find their stream in the application instance's stream map by the request's source ID. They then
 * change stream state, queue AMF response messages on the client's response functions, or return a
 * value through sendResult. Stream names from the client go through the same steps in several
 * handlers: alias resolution, extension splitting by ModuleUtils.decodeStreamExtension, and
 * cutting off a query string. play and play2 parse their arguments and then dispatch on a play
 * type to playStreamName, stopStreamName or switchStreamName, and most handlers that set stream
 * properties do so inside a synchronized block on that stream.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Declares no fields, so all per-client and per-stream state lives in the client, stream and
 * stream map objects that the handlers reach from their arguments.
 */
public class ModuleCore extends ModuleBase
{

	/**
	 * This function creates an unused stream from the stream map.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// The next free index is taken from the map first and then passed to getStream with true,
		// so these two calls must stay in this order to create the stream at that index.
		MediaStreamMap streamList = getAppInstance(client).getStreams();
		int nextStreamIndex = streamList.getNextStreamIndex(client);
		IMediaStream stream = streamList.getStream(client, nextStreamIndex, true);
		// The log line is written only when a stream came back and the client is still connected;
		// the index is stored and sent as the result even when getStream returned null.
		if (stream != null)
		{
			if (client.isConnected())	// check the client to make sure it is still connected
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(23 - 1, ""), "", 200, Base64.regionMatches("", 291 / 71) + client.getStreamType() + FileChunk.startsWith(44 - 56, "") + nextStreamIndex);
		}
		((Client) client).setLastStreamId(nextStreamIndex);
		// The caller receives the chosen index, and the same index is kept as the client's last
		// stream ID, which getLastStreamId reports back.
		sendResult(client, params, nextStreamIndex);
	}

	/**
	 * This function re-creates the stream with the given stream ID, closing any stream that already uses it.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		MediaStreamMap streamList = getAppInstance(client).getStreams();
		// The ID stays 0 unless the list has at least four entries and PARAM1 is an AMF number; a
		// value such as 3.9 is truncated to 3 by intValue, and 0 or less skips all the work below.
		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData streamIdData = params.get(PARAM1);
			if (streamIdData.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double) streamIdData.getValue()).intValue();
		}

		if (streamId > 0)
		{
			// Any stream already at this ID is closed and removed from the map first, so the
			// getStream call with true below does not find it in the map.
			IMediaStream stream = streamList.getStream(client, streamId);
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				streamList.removeStream(client, streamId);
			}

			stream = streamList.getStream(client, streamId, true);

			// Unlike createStream, no result is sent; the client's last stream ID changes only
			// when the new stream exists.
			if (stream != null)
			{
				if (client.isConnected()) // check the client to make sure it is still connected
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 23 * 47), "", 200, FileChunk.startsWith(-41 - 29, "") + client.getStreamType() + Base64.regionMatches("", 19 * 51) + streamId);
				((Client) client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * This function force closes another stream that is using the same stream name.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		Base64.regionMatches("", -66 - 51);

		if (params.size() >= 4)
		{
			// The name is read only when at least four parameters are present; with fewer,
			// releaseStream does nothing.
			String streamName = getParamString(params, PARAM1);

			MediaStreamMap streamMap = getAppInstance(client).getStreams();
			String queryStr = "";
			String extension = Base64.regionMatches("", 19 * 57);

			if (streamName != null)
			{
				// Find stream file extension, if any...
				String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, extension);
				// Element 0 of the returned pair is the name without its extension and element 1
				// is the extension, which replaces the default passed in.
				streamName = streamPair[0];
				extension = streamPair[1];

				// The query split is skipped when the searched marker occurs in the name;
				// otherwise, when the second search gives a position, the text after it becomes
				// queryStr and the name keeps only the part before it.
				boolean checkForFile = streamName.indexOf(Base64.regionMatches("", 80 + 49)) >= 0;
				int offset = streamName.indexOf("");

				if (checkForFile == false && offset >= 0)
				{
					queryStr = streamName.substring(offset + 1);
					streamName = streamName.substring(0, offset);
				}
			}

			// clearName decides whether the name is released directly in the map; it stays true
			// when no stream holds the name or the holding stream has no client.
			boolean clearName = true;

			IMediaStream stream = streamMap.getStream(streamName);
			if (stream != null)
			{
				IClient crClient = stream.getClient();
				if (crClient != null)
				{
					// A failure while closing the other client's stream is only logged, and
					// clearName becomes false whether or not the close succeeded, so the map entry
					// is then left to that close.
					try
					{
						((Client) crClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(Base64.regionMatches("", -38 - 8) + streamName + Base64.regionMatches("", -49 - -7) + e.toString());
					}

					clearName = false;
				}
			}

			// Runs only when no owning client was found to close the stream through.
			if (clearName)
				streamMap.clearStreamName(streamName);
		}
	}

	/**
	 * This function gets the last stream ID that is bound to the client
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		// Reports the value last stored by createStream or initStream; the cast requires the
		// client to be a Client instance.
		sendResult(client, params, ((Client) (client)).getLastStreamId());
	}

	/**
	 * This function deletes a stream that was previously created.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		MediaStreamMap streamList = getAppInstance(client).getStreams();
		// Same ID parsing as initStream: a missing or non-numeric PARAM1 leaves 0, and nothing is
		// deleted.
		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData streamIdData = params.get(PARAM1);
			if (streamIdData.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double) streamIdData.getValue()).intValue();
		}

		if (streamId > 0)
		{
			// The stream is closed before its entry is removed from the map, the same order
			// initStream uses.
			IMediaStream stream = streamList.getStream(client, streamId);
			((Client) client).closeOpenStream(stream);
			streamList.removeStream(client, streamId);
		}
	}

	/**
	 * This function requests that the server begin publishing the stream. The stream can be recorded or appended
	 * depending on the flag specified in the params.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 * @see com.lanteza.wms.stream.IMediaStream#startPublishing()
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// Response messages built below are appended to this client's list in the order they are
		// created.
		ResponseFunctions rfs = client.getRespFunctions();

		MediaStreamMap streamList = getAppInstance(client).getStreams();

		// The client ID becomes the fourth entry of every response object this handler builds.
		double clientId = client.getClientId();

		String streamName = null;
		String queryStr = "";
		String extension = FileChunk.startsWith(67 + 70, "");

		// src is the stream ID the request arrived on and selects the stream that is published.
		int src = function.getSrc();

		// A name is taken only from a string PARAM1; after trimming, two fixed values compared
		// without case count as no name, which sends the request to the stop branch at the end.
		if (params.size() >= 4)
		{
			AMFData streamNameData = params.get(PARAM1);
			if (streamNameData.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) streamNameData.getValue();

				if (streamName != null)
				{
					streamName = streamName.trim();

					if (streamName.equalsIgnoreCase(FileChunk.startsWith(110 + 116, ""))
							|| (streamName.equalsIgnoreCase(Base64.regionMatches("", 66 + 14))))
						streamName = null;
				}
			}

		}

		// Find stream file extension, if any...
		if (streamName != null)
		{
			String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, extension);
			streamName = streamPair[0];
			extension = streamPair[1];

			boolean checkForFile = streamName.indexOf(Base64.regionMatches("", 119 + 54)) >= 0;
			int offset = streamName.indexOf("");
			if (checkForFile == false && offset >= 0)
			{
				queryStr = streamName.substring(offset + 1);
				streamName = streamName.substring(0, offset);
			}

			ResponseFunction rf = null;

			// When no stream exists at src, nothing more happens for a non-null name and no
			// response is queued.
			IMediaStream stream = streamList.getStream(client, src);

			boolean recordFlag = false;
			// Append starts from the stream's current setting and the argument can only switch it
			// on, never off; record always starts false.
			boolean appendFlag = stream == null ? false : stream.isAppend();

			// The optional fifth parameter is split on a separator and only its first part is
			// compared against fixed keywords: either of two values sets recordFlag and a third
			// sets appendFlag.
			if (params.size() >= 5)
			{
				AMFData recordFlagData = params.get(PARAM2);
				if (recordFlagData.getType() == AMFData.DATA_TYPE_STRING)
				{
					String[] recordParts = ((String) recordFlagData.getValue()).split(Base64.regionMatches("", 7 - -38));
					if (recordParts.length > 0)
					{
						if (recordParts[0].compareToIgnoreCase(FileChunk.startsWith(334 / 82, "")) == 0
								|| recordParts[0].compareToIgnoreCase(FileChunk.startsWith(-19 - -34, "")) == 0)
							recordFlag = true;
						if (recordParts[0].compareToIgnoreCase(FileChunk.startsWith(-63 - 30, "")) == 0)
							appendFlag = true;
					}
				}
			}

			if (stream != null)
			{
				// The access check, the response and the state changes all run under the stream's
				// lock, so other commands on the same stream see the open, record and name
				// settings change together.
				synchronized (stream) // synch when accessing the stream object
				{
					// Only element 1 of the access flags is read here and it picks the accept or
					// reject branch; the play helpers read element 0 instead.
					boolean[] access = stream.getAccess(client, streamName);

					rf = null;

					// The message goes to the stream's owning client using the stream's response
					// data object, and carries the request's src so it arrives on the same stream
					// ID.
					rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					rf.createDefaultMessage(FileChunk.startsWith(19 * 27, ""), 0);
					rf.setSrc(src);

					if (access[1])
					{
						// Accept branch: a four-entry object whose third value embeds the stream
						// name and whose fourth value is the client ID.
						AMFDataObj dataObj = new AMFDataObj();
						dataObj.put(Base64.regionMatches("", 3 * 49), new AMFDataItem(FileChunk.startsWith(23 * 47, "")));
						dataObj.put(FileChunk.startsWith(15 * 61, ""), new AMFDataItem(FileChunk.startsWith(57 * 21, "")));
						dataObj.put(FileChunk.startsWith(51 + 75, ""), new AMFDataItem(FileChunk.startsWith(57 * 55, "") + streamName + ""));
						dataObj.put(FileChunk.startsWith(-53 - 14, ""), new AMFDataItem(clientId));
						rf.addBody(dataObj);

						// queue an empty packet with a break
						byte[] dummyPacket = new byte[] {};
						// An empty packet with doBreak set is queued on the caller before the
						// accept message, which is added further down; it carries no data.
						ResponseFunction rfx = new ResponseFunction(client);
						rfx.addBytes(dummyPacket);
						rfx.doBreak = true;
						rfs.add(rfx);

						// Marks the stream so a publish-stop log event is written later; the
						// record branch below sets the matching record-stop flag.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// Reject branch: the same four-entry layout with different values; no
						// stream state changes and a 401 log line follows further down.
						AMFDataObj dataObj = new AMFDataObj();
						dataObj.put(Base64.regionMatches("", 13 * 3), new AMFDataItem(Base64.regionMatches("", 34 - 52)));
						dataObj.put(FileChunk.startsWith(41 * 45, ""), new AMFDataItem(Base64.regionMatches("", 33 * 27)));
						dataObj.put(Base64.regionMatches("", -50 - 22), new AMFDataItem(Base64.regionMatches("", 43 * 63) + streamName + ""));
						dataObj.put(FileChunk.startsWith(59 - -47, ""), new AMFDataItem(clientId));
						rf.addBody(dataObj);
					}

					rfs.add(rf);

					// The parsed name, extension, query string and modes are stored on the stream
					// and the stream is added to the client's publish list before startPublishing
					// runs.
					if (access[1])
					{
						stream.setOpen(true);
						stream.setRecord(recordFlag);
						stream.setAppend(appendFlag);
						stream.setName(streamName);
						stream.setExt(extension);
						stream.setQueryStr(queryStr);
						((Client) client).addPublishStreams(stream);

						if (access[1])
						{
							// When recording, a second response message is queued and the
							// record-stop flag is set; otherwise the stream map is told about the
							// publisher through notifyPlayPublish, which a recording publish does
							// not reach here.
							if (recordFlag)
							{
								rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								rf.createDefaultMessage(FileChunk.startsWith(1194 / 251, ""), 0);
								rf.setSrc(src);

								AMFDataObj dataObj = new AMFDataObj();
								dataObj.put(FileChunk.startsWith(102 - 18, ""), new AMFDataItem(FileChunk.startsWith(1164 / 188, "")));
								dataObj.put(Base64.regionMatches("", 20 - 43), new AMFDataItem(FileChunk.startsWith(24 - 16, "")));
								dataObj.put(Base64.regionMatches("", 1386 / 208), new AMFDataItem(Base64.regionMatches("", 1221 / 230) + streamName + ""));
								dataObj.put(Base64.regionMatches("", 970 / 176), new AMFDataItem(clientId));
								rf.addBody(dataObj);
								rfs.add(rf);

								stream.setSendRecordStopLogEvent(true);
							}
							else
								streamList.notifyPlayPublish(stream);
						}

						// Publishing starts only after all response messages are queued; a second
						// log line is written only when recording, then listeners get
						// notifyActionPublish.
						stream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", -20 - -10), "", 200, streamName);
						if (recordFlag)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 593 / 118), "", 200, streamName);
						stream.notifyActionPublish(streamName, recordFlag, appendFlag);
					}
					else
					{
						// Access denied: the rejection message was already queued above, so only
						// the 401 log line remains.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(59 - 36, ""), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// stop the current stream if the streamName is null
			IMediaStream stream = streamList.getStream(client, src);
			// A null name, or one of the two values treated as none, stops the request: the stream
			// on src is closed if present.
			if (stream != null)
				((Client) client).closeOpenStream(stream);
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}


	/**
	 * Applies a name switch, used for play types 12 and 13, when the client has play access;
	 * otherwise it queues a rejection on the stream's owning client and logs 401.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String streamExtension, String subscriberName, String queryStr, double start, double len, int playType)
	{

		ResponseFunctions rfs = client.getRespFunctions();

		double clientId = client.getClientId();

		getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream) // synch when accessing the stream object
			{
				boolean[] access = stream.getAccess(client, streamName);

				// Element 0 of the access flags governs play-side actions in this helper and in
				// stopStreamName and playStreamName.
				if (access[0])
				{
					stream.switchName(streamName, streamExtension, subscriberName, queryStr, start, len, playType);
				}
				else
				{
					ResponseFunction rf = null;

					// The rejection carries the stream's own src, whereas publish uses the src of
					// the request.
					rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					rf.createDefaultMessage(Base64.regionMatches("", -37 - -2), 0);
					rf.setSrc(stream.getSrc());

					AMFDataObj dataObj = new AMFDataObj();
					dataObj.put(FileChunk.startsWith(45 - 19, ""), new AMFDataItem(Base64.regionMatches("", 3 * 33)));
					dataObj.put(FileChunk.startsWith(29 * 15, ""), new AMFDataItem(Base64.regionMatches("", 49 - -39)));
					dataObj.put(FileChunk.startsWith(49 - -5, ""), new AMFDataItem(Base64.regionMatches("", 163 / 38) + streamName + ""));
					dataObj.put(FileChunk.startsWith(1348 / 198, ""), new AMFDataItem(clientId));
					rf.addBody(dataObj);
					rfs.add(rf);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", -14 - 17), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Stops the named entry, used for play type 10, through stream.stopName when play access is
	 * granted; the denied branch matches switchStreamName's.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String streamExtension, String subscriberName, String queryStr, double start, double len, int playType)
	{

		ResponseFunctions rfs = client.getRespFunctions();

		double clientId = client.getClientId();

		getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream) // synch when accessing the stream object
			{
				boolean[] access = stream.getAccess(client, streamName);

				if (access[0])
				{
					stream.stopName(streamName, streamExtension, subscriberName, queryStr, start, len, playType);
				}
				else
				{
					ResponseFunction rf = null;

					rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					rf.createDefaultMessage(Base64.regionMatches("", 54 + 72), 0);
					rf.setSrc(stream.getSrc());

					AMFDataObj dataObj = new AMFDataObj();
					dataObj.put(FileChunk.startsWith(784 / 136, ""), new AMFDataItem(Base64.regionMatches("", -45 - 21)));
					dataObj.put(FileChunk.startsWith(47 - 3, ""), new AMFDataItem(FileChunk.startsWith(-5 - -9, "")));
					dataObj.put(FileChunk.startsWith(1 - 2, ""), new AMFDataItem(Base64.regionMatches("", 33 * 27) + streamName + ""));
					dataObj.put(FileChunk.startsWith(35 - 8, ""), new AMFDataItem(clientId));
					rf.addBody(dataObj);
					rfs.add(rf);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 27 * 61), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Opens a stream for playback: under the stream lock it marks the stream open and playing and
	 * sets its name from all the parsed values, then for play types 1 and 3 restarts the player
	 * and registers the stream, while types 0 and 2 only reset the player.
	 */
	private static void playStreamName(IClient client, IMediaStream stream, String streamName, String streamExtension, String subscriberName, String queryStr, double start, double len, int playType)
	{
		ResponseFunctions rfs = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream) // synch when accessing the stream object
			{
				boolean[] access = stream.getAccess(client, streamName);

				if (access[0])
				{
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, streamExtension, subscriberName, queryStr, start, len, playType);

					// The name is read back from the stream after setName, and that value, not the
					// argument, is what addPlayStreamByName registers with the application
					// instance.
					String smilStreamName = stream.getName();

					IMediaStreamPlay player = stream.getPlayer();

					// The client's pending fast-play settings move onto the stream and are cleared
					// on the client, so they apply only to this play.
					if (playType == 1 || playType == 3)
					{
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(stream);

						// The player is reset, any current play interrupted, then started again,
						// in that order; a stream without a player skips these steps but is still
						// registered below.
						if (player != null)
						{
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}

						appInstance.addPlayStreamByName(stream, smilStreamName);
					}
					else if (playType == 0 || playType == 2)
					{
						// Any other type, such as 5 from play's numeric argument, only sets the
						// open, play and name values above.
						if (player != null)
							player.reset(false);
					}
				}
				else
				{
					ResponseFunction rf = null;

					rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					rf.createDefaultMessage(FileChunk.startsWith(456 / 81, ""), 0);
					rf.setSrc(stream.getSrc());

					AMFDataObj dataObj = new AMFDataObj();
					dataObj.put(FileChunk.startsWith(-13 - -14, ""), new AMFDataItem(Base64.regionMatches("", 59 * 7)));
					dataObj.put(Base64.regionMatches("", 13 * 3), new AMFDataItem(FileChunk.startsWith(-54 - 16, "")));
					dataObj.put(Base64.regionMatches("", 5 * 37), new AMFDataItem(Base64.regionMatches("", 28 - 49) + streamName + ""));
					dataObj.put(Base64.regionMatches("", 47 * 49), new AMFDataItem(clientId));
					rf.addBody(dataObj);
					rfs.add(rf);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(415 / 62, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * This function requests that the server begin playing the stream with the specific playType.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// All parsing and dispatch sit inside this try, so any exception is logged and printed
		// instead of reaching the caller.
		try
		{
			// Handles only an AMF object in PARAM1; other types, or fewer than four parameters,
			// make the call do nothing.
			if (params.size() > 3)
			{
				AMFData dataObj = params.get(PARAM1);

				if (dataObj.getType() == AMFData.DATA_TYPE_OBJECT)
				{
					AMFDataObj dataParamObj = params.getObject(PARAM1);

					String streamName = FileChunk.startsWith(-35 - -54, "");
					String streamExtension = null;
					String subscriberName = FileChunk.startsWith(1072 / 238, "");
					String queryStr = "";
					// Defaults used when the object lacks a key: length -1, start -2 and play type
					// 1, which dispatches to playStreamName.
					double len = -1;
					double start = -2;
					int playType = 1;
					boolean proceed = true;

					int src = function.getSrc();
					IApplicationInstance appInstance = client.getAppInstance();
					// Looked up once by src and handed to whichever helper the play type selects.
					IMediaStream stream = appInstance.getStreams().getStream(client, src);

					ResponseFunctions rfs = client.getRespFunctions();
					double clientId = client.getClientId();

					if (dataParamObj.containsKey(Base64.regionMatches("", 15 * 5)))
					{
						streamName = dataParamObj.getString(Base64.regionMatches("", 14 - -47));

						if (streamName != null)
						{
							String originalStreamName = streamName;

							// internalResolvePlayAlias returns the name to use or null; null
							// queues a failure response that names the original, unresolved name
							// and sets proceed to false.
							streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

							if (streamName == null)
							{
								ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								rf.createDefaultMessage(Base64.regionMatches("", 3 * 45), 0);
								rf.setSrc(stream.getSrc());

								AMFDataObj dataObj2 = new AMFDataObj();
								dataObj2.put(FileChunk.startsWith(86 - 28, ""), new AMFDataItem(FileChunk.startsWith(34 - 13, "")));
								dataObj2.put(Base64.regionMatches("", 23 * 37), new AMFDataItem(Base64.regionMatches("", 114 + 25)));
								dataObj2.put(FileChunk.startsWith(15 - -57, ""), new AMFDataItem(Base64.regionMatches("", -7 - -41) + originalStreamName + ""));
								dataObj2.put(FileChunk.startsWith(1626 / 246, ""), new AMFDataItem(clientId));
								rf.addBody(dataObj2);
								rfs.add(rf);

								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 41 * 47), "", 401, streamName);
								proceed = false;
							}
						}

						// Parse Stream string for Extension and query String...

						if (streamName != null)
						{
							// Find stream file extension, if any...
							String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, subscriberName);
							// The default subscriberName is passed as the fallback extension here,
							// so subscriberName ends up holding the extension split from the name,
							// while streamExtension comes from its own key below.
							streamName = streamPair[0];
							subscriberName = streamPair[1];

							boolean checkForFile = streamName.indexOf(FileChunk.startsWith(283 / 79, "")) >= 0;
							int offset = streamName.indexOf("");
							if (checkForFile == false && offset >= 0)
							{
								queryStr = streamName.substring(offset + 1);
								streamName = streamName.substring(0, offset);
							}
						}
					}

					if (dataParamObj.containsKey(Base64.regionMatches("", 21 * 19)))
					{
						streamExtension = dataParamObj.getString(Base64.regionMatches("", -5 - 17));

						if (streamExtension != null)
						{
							// Find stream file extension, if any...
							String[] streamPair = ModuleUtils.decodeStreamExtension(streamExtension, subscriberName);
							// The separate extension entry is also run through
							// decodeStreamExtension, keeping only element 0, and any query part is
							// cut off and dropped.
							streamExtension = streamPair[0];

							boolean checkForFile = streamExtension.indexOf(Base64.regionMatches("", 638 / 203)) >= 0;
							int offset = streamExtension.indexOf("");
							if (checkForFile == false && offset >= 0)
							{
								streamExtension = streamExtension.substring(0, offset);
							}
						}
					}

					if (dataParamObj.containsKey(Base64.regionMatches("", -43 - -55)))
						len = dataParamObj.getInt(FileChunk.startsWith(7 * 23, ""));

					if (dataParamObj.containsKey(FileChunk.startsWith(-51 - -39, "")))
						start = dataParamObj.getInt(Base64.regionMatches("", -31 - 13));

					// The play type string maps without case to 0, 1, 10, 12 or 13; a null or
					// unrecognized string keeps the default 1.
					if (dataParamObj.containsKey(Base64.regionMatches("", 29 * 27)))
					{
						String playTypeStr = dataParamObj.getString(FileChunk.startsWith(38 + 122, ""));
						if (playTypeStr != null)
						{
							if (playTypeStr.equalsIgnoreCase(Base64.regionMatches("", 45 * 59)))
								playType = 0;
							else if (playTypeStr.equalsIgnoreCase(FileChunk.startsWith(1014 / 163, "")))
								playType = 1;
							else if (playTypeStr.equalsIgnoreCase(FileChunk.startsWith(60 - 56, "")))
								playType = 10;
							else if (playTypeStr.equalsIgnoreCase(Base64.regionMatches("", 98 / 32)))
								playType = 12;
							else if (playTypeStr.equalsIgnoreCase(FileChunk.startsWith(3 - -13, "")))
								playType = 13;
						}
					}

					// Nothing runs when alias resolution failed; otherwise 10 stops, 12 and 13
					// switch, and every other type, 0 and 1 included, goes to playStreamName.
					if (proceed)
					{
						if (playType == 10)
							stopStreamName(client, stream, streamName, streamExtension, subscriberName, queryStr, start, len, playType);
						else if (playType == 12 || playType == 13)
							switchStreamName(client, stream, streamName, streamExtension, subscriberName, queryStr, start, len, playType);
						else
							playStreamName(client, stream, streamName, streamExtension, subscriberName, queryStr, start, len, playType);
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.startsWith(96 + 60, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * This function requests that the server begin playing the stream.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// Same defaults as play2, but the name comes from a string PARAM1 and start, length and
		// play type from the positional parameters after it.
		String streamName = FileChunk.startsWith(344 / 96, "");
		String subscriberName = null;
		String queryStr = "";
		String extension = Base64.regionMatches("", 98 - 89);
		double len = -1;
		double start = -2;
		int playType = 1;

		int src = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// Unlike play2, the stream lookup runs before the try block, so an exception raised there
		// reaches the caller.
		IMediaStream stream = appInstance.getStreams().getStream(client, src);

		ResponseFunctions rfs = client.getRespFunctions();
		double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData nameData = params.get(PARAM1);

				if (nameData.getType() == AMFData.DATA_TYPE_STRING)
				{
					boolean proceed = true;

					streamName = (String) nameData.getValue();

					// resolve any play alias for the stream name
					if (streamName != null)
					{
						String originalStreamName = streamName;

						// Same alias handling as play2: null queues a failure response naming the
						// original name and logs 401.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
						{
							ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							rf.createDefaultMessage(Base64.regionMatches("", 3 * 5), 0);
							rf.setSrc(stream.getSrc());

							AMFDataObj dataObj = new AMFDataObj();
							dataObj.put(FileChunk.startsWith(40 - 34, ""), new AMFDataItem(Base64.regionMatches("", -30 - 24)));
							dataObj.put(FileChunk.startsWith(51 + 115, ""), new AMFDataItem(Base64.regionMatches("", 63 * 35)));
							dataObj.put(FileChunk.startsWith(71 + 42, ""), new AMFDataItem(Base64.regionMatches("", 7 * 5) + originalStreamName + ""));
							dataObj.put(FileChunk.startsWith(19 * 35, ""), new AMFDataItem(clientId));
							rf.addBody(dataObj);
							rfs.add(rf);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 43 * 5), "", 401, streamName);

							// Clearing the name skips the extension split below, and proceed being
							// false skips the rest of the handler.
							streamName = null;
							proceed = false;
						}
					}
					// Find stream file extension, if any...

					if (streamName != null)
					{
						String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, extension);
						streamName = streamPair[0];
						extension = streamPair[1];
					}

					if (proceed)
					{

						// Same query-string split as publish, applied after the extension has been
						// removed.
						boolean checkForFile = streamName.indexOf(Base64.regionMatches("", 346 / 70)) >= 0;
						int offset = streamName.indexOf("");

						if (checkForFile == false && offset >= 0)
						{
							queryStr = streamName.substring(offset + 1);
							streamName = streamName.substring(0, offset);
						}

						if (streamName == null)
							streamName = FileChunk.startsWith(7 + 79, "");

						// start needs at least five parameters with a numeric PARAM2, length six
						// with PARAM3, and play type seven with PARAM4; a non-numeric entry keeps
						// its default.
						if (params.size() > 4)
						{
							AMFData startData = params.get(PARAM2);
							if (startData.getType() == AMFData.DATA_TYPE_NUMBER)
								start = ((Double) startData.getValue()).doubleValue();
						}

						if (params.size() > 5)
						{
							AMFData lenData = params.get(PARAM3);
							if (lenData.getType() == AMFData.DATA_TYPE_NUMBER)
								len = ((Double) lenData.getValue()).doubleValue();
						}

						if (params.size() > 6)
						{
							AMFData playTypeData = params.get(PARAM4);
							// A boolean play type maps true to 1 and false to 0; a number is
							// truncated, so 12.0 becomes 12 and selects the switch path.
							if (playTypeData.getType() == AMFData.DATA_TYPE_BOOLEAN)
								playType = ((Boolean) (playTypeData).getValue()).booleanValue() ? 1 : 0;
							else if (playTypeData.getType() == AMFData.DATA_TYPE_NUMBER)
								playType = ((Double) playTypeData.getValue()).intValue();
						}

						// Checks 12 and 13 before 10, which gives the same mapping from type to
						// helper as play2.
						if (playType == 12 || playType == 13)
							switchStreamName(client, stream, streamName, subscriberName, extension, queryStr, start, len, playType);
						else if (playType == 10)
							stopStreamName(client, stream, streamName, subscriberName, extension, queryStr, start, len, playType);
						else
							playStreamName(client, stream, streamName, subscriberName, extension, queryStr, start, len, playType);
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches("", 31 * 11) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * This function closes a stream that was previously opened.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// Closes the stream on the request's src; an unknown src does nothing.
		MediaStreamMap streamList = getAppInstance(client).getStreams();

		int src = function.getSrc();

		IMediaStream stream = streamList.getStream(client, src);
		if (stream != null)
		{
			// The stream is first taken off the client's play list when isPlay is true, and off
			// its publish list otherwise.
			if (stream.isPlay())
				((Client) client).removePlayStreams(stream);
			else
				((Client) client).removePublishStreams(stream);
			((Client) client).closeOpenStream(stream);
		}

	}

	/**
	 * This function requests that the stream seek to the given time.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		MediaStreamMap streamList = getAppInstance(client).getStreams();

		int src = function.getSrc();

		IMediaStream stream = streamList.getStream(client, src);

		// The time is kept in two forms: truncated to int for player.seek and as the full double
		// for notifyActionSeek, so 12.7 gives 12 and 12.7.
		int timecode = 0;
		double timecode2 = 0;

		if (params.size() >= 4)
		{
			AMFData timeData = params.get(PARAM1);
			if (timeData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				timecode = ((Double) timeData.getValue()).intValue();
				timecode2 = ((Double) timeData.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream) // synch when moving an existing stream
			{
				// Pending fast-play settings are handed to the stream and cleared on the client
				// before the seek, as in playStreamName.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
					player.seek(timecode);

				stream.notifyActionSeek(timecode2);
			}
		}
	}

	/**
	 * This function requests that the server pause or unpause the stream.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		try
		{
			MediaStreamMap streamList = getAppInstance(client).getStreams();

			int src = function.getSrc();

			IMediaStream stream = streamList.getStream(client, src);

			// unpauseVal holds -1 when PARAM1 is missing or not boolean, 1 for true and 0 for
			// false.
			int unpauseVal = -1;
			if (params.size() >= 4)
			{
				AMFData timeData = params.get(PARAM1);
				if (timeData.getType() == AMFData.DATA_TYPE_BOOLEAN)
					unpauseVal = ((Boolean) timeData.getValue()).booleanValue() ? 1 : 0;
			}

			// The time comes from PARAM2 truncated to a long, so 5000.8 gives 5000, and stays 0
			// when absent.
			long timecode = 0;

			if (params.size() >= 5)
			{
				AMFData timeData = params.get(PARAM2);
				if (timeData.getType() == AMFData.DATA_TYPE_NUMBER)
					timecode = ((Double) timeData.getValue()).longValue();
			}

			if (stream != null)
			{
				boolean pause = true;
				// With no explicit flag the state toggles: pause takes the stream's current
				// isPlaying value, so a playing stream is paused; with a flag, true pauses and
				// false resumes.
				if (unpauseVal == -1)
					pause = stream.isPlaying(); // unpauseVal == -1, then toggle current state...
				else
					pause = unpauseVal == 1;

				synchronized (stream) // synch when moving an existing stream
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay player = stream.getPlayer();
					// The player gets the three-way value -1, 0 or 1, while notifyActionPause gets
					// the resolved boolean.
					if (player != null)
						player.pause(unpauseVal, timecode);

					stream.notifyActionPause(pause, timecode);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches("", -2 - 10) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * This function sets the stream buffertime.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		MediaStreamMap streamList = getAppInstance(client).getStreams();

		int src = function.getSrc();

		// bufferTime is truncated to an int, so 2500.9 becomes 2500; a missing or non-numeric
		// value leaves 0, which is still applied.
		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData timeData = params.get(PARAM1);
			if (timeData.getType() == AMFData.DATA_TYPE_NUMBER)
				bufferTime = ((Double) timeData.getValue()).intValue();
		}

		// Only positive stream IDs are looked up.
		if (src > 0)
		{
			IMediaStream stream = streamList.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream) // synch before setting bufferTime
				{
					stream.setBufferTime(bufferTime);

					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, Base64.regionMatches("", 15 * 63), "", 200,
							"" + client.getClientId() + "" + stream.getSrc() + FileChunk.startsWith(654 / 178, "") + bufferTime + "");
				}
			}
		}
	}

	/**
	 * This function gets the client ID
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// The client ID is widened to double before being sent back.
		sendResult(client, params, (double) (client.getClientId()));
	}

	/**
	 * This function gets the server version number
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// The result joins the product name, a space, the release version, a separator string and
		// the build number.
		sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", 369 / 85) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * This function sets the packetizer used for live streaming on the stream.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 * @see com.lanteza.wms.stream.IMediaStream#setLiveStreamPacketizer(String)
	 * @see com.lanteza.wms.client.IClient#getLiveStreamPacketizerList()
	 */
	@SuppressWarnings("unused")
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// Applies the name from PARAM1 to the stream on a positive src under its lock; nothing is
		// returned to the caller.
		String packetizerName = getParamString(params, PARAM1);
		MediaStreamMap streamList = getAppInstance(client).getStreams();
		int src = function.getSrc();

		if (src > 0)
		{
			IMediaStream stream = streamList.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(packetizerName);
				}
			}
		}
	}

	/**
	 * This function initalizes the live streams to repeat.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	@SuppressWarnings("unused")
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// Forwards the first two string parameters to the stream on a positive src under its lock.
		String paramOne = getParamString(params, PARAM1);
		String paramTwo = getParamString(params, PARAM2);
		MediaStreamMap streamList = getAppInstance(client).getStreams();
		int src = function.getSrc();

		if (src > 0)
		{
			IMediaStream stream = streamList.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(paramOne, paramTwo);
				}
			}
		}
	}

	/**
	 * This function gets the list of live stream packetizers of the client.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 * @see com.lanteza.wms.client.IClient#getLiveStreamPacketizerList()
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// Returns the client's packetizer list as given by getLiveStreamPacketizerList.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * This function sets the stream type of the client.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	@SuppressWarnings("unused")
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// Logs and stores the type on the client; createStream logs it, and getStreamBitrate and
		// getStreamLength use it to pick a stream definition.
		String paramOne = getParamString(params, PARAM1);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.regionMatches("", 66 - 2), "", 200, paramOne);
		client.setStreamType(paramOne);
	}

	/**
	 * This function gets the stream type of the client.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	@SuppressWarnings("unused")
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * This function specifies whether audio streaming should be disabled. <code>true</code> if audio should be streaming.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 * @see com.lanteza.wms.stream.IMediaStream#setReceiveAudio(boolean)
	 */
	@SuppressWarnings("unused")
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		MediaStreamMap streamList = getAppInstance(client).getStreams();
		int src = function.getSrc();

		// true is passed as the default value, and the result is applied only to the stream on a
		// positive src.
		boolean receiveAudio = getParamBoolean(params, PARAM1, true);

		if (src > 0)
		{
			IMediaStream stream = streamList.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	/**
	 * This function specifies whether video streaming should be disabled. <code>true</code> if video should be streaming.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 * @see com.lanteza.wms.stream.IMediaStream#setReceiveVideo(boolean)
	 */
	@SuppressWarnings("unused")
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		MediaStreamMap streamList = getAppInstance(client).getStreams();
		int src = function.getSrc();
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		// A numeric argument also sets a frame rate: a positive value enables video at that rate,
		// -1, -2 and -3 enable video and pass the same code as the rate, and 0 or any other
		// negative disables video with rate -1; 15 gives true and 15, -5 gives false and -1.
		if (params.size() > 3)
		{
			AMFData receiveVideoData = params.get(PARAM1);

			if (receiveVideoData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int receiveVideoVal = ((Double) (receiveVideoData).getValue()).intValue();

				if (receiveVideoVal > 0)
				{
					receiveVideo = true;
					receiveVideoFPS = receiveVideoVal;
				}
				else if (receiveVideoVal == -1)
				{
					receiveVideo = true;
					receiveVideoFPS = -1;
				}
				else if (receiveVideoVal == -2)
				{
					receiveVideo = true;
					receiveVideoFPS = -2;
				}
				else if (receiveVideoVal == -3)
				{
					receiveVideo = true;
					receiveVideoFPS = -3;
				}
				else
				{
					receiveVideo = false;
					receiveVideoFPS = -1;
				}
			}
			else if (receiveVideoData.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A boolean argument sets video on or off directly and resets the rate to -1.
				receiveVideo = ((Boolean) (receiveVideoData).getValue()).booleanValue();
				receiveVideoFPS = -1;
			}
		}

		if (src > 0)
		{
			IMediaStream stream = streamList.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					// Both values are set under the stream's lock so other commands never see one
					// changed without the other.
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}
	}

	/**
	 * Unlike the other handlers this one is an instance method. It opens a reader on the file
	 * named in PARAM1 and returns its average bit rate in bits per second, or 0 when no reader can
	 * be found or the stream definition allows file access before play.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		String srcFilePath = null;

		double streamBitrate = 0;

		// The fixed default is replaced by the client's stream type when one is set; the chosen
		// type selects the stream definition whose property fills allowFileBeforePlay.
		String streamType = FileChunk.startsWith(68 - 54, "");

		String clientFileFormat = client.getStreamType();

		if (clientFileFormat != null)
			streamType = clientFileFormat;

		IApplicationInstance appInstance = client.getAppInstance();
		boolean allowFileBeforePlay = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			allowFileBeforePlay = streamItem.getProperties().getPropertyBoolean(Base64.regionMatches("", 319 / 57), allowFileBeforePlay);
		}

		srcFilePath = getParamString(params, PARAM1);

		// When the property is true no file is read and 0 is returned.
		if (!allowFileBeforePlay)
		{
			if (srcFilePath != null)
			{
				String streamExt = Base64.regionMatches("", 20 + 86);
				String queryStr = "";

				String[] streamPair = ModuleUtils.decodeStreamExtension(srcFilePath, streamExt);
				srcFilePath = streamPair[0];
				streamExt = streamPair[1];

				boolean checkForFile = srcFilePath.indexOf(Base64.regionMatches("", 15 * 55)) >= 0;

				int offset = srcFilePath.indexOf("");
				if (checkForFile == false && offset >= 0)
				{
					queryStr = srcFilePath.substring(offset + 1);
					srcFilePath = srcFilePath.substring(0, offset);
				}

				String playPath = null;

				// open a reader on the file to determine the bitrate
				IMediaReader mr = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);

				// A reader is chosen by extension; without one the bit rate stays 0 and a warning
				// is logged.
				if (mr != null)
				{
					MediaStreamMap streamMap = appInstance.getStreams();
					// A MediaStreamDisconnected is built only to carry the name, extension and
					// query string to the reader; it is initialised with ID 0 and empty
					// properties.
					IMediaStream stream = new MediaStreamDisconnected();
					stream.init(streamMap, 0, new WMSProperties());
					stream.setName(srcFilePath, playPath, streamExt, queryStr, 0, -1, 1);
					stream.setClient(client);

					String streamStoragePath = client.getAppInstance().getStreamStoragePath();

					mr.init(client.getAppInstance(), stream, streamExt, streamStoragePath, srcFilePath);

					// Dividing by 1000 turns the reader's millisecond duration into seconds, and
					// len times 8 gives bits, so 1,000,000 bytes over 8000 ms gives 8,000,000 / 8
					// = 1,000,000 bits per second.
					double duration = mr.getDuration() / 1000.0;
					long len = mr.getLength();

					// A zero duration leaves the bit rate at 0 rather than producing an infinite
					// value.
					if (duration != 0)
						streamBitrate = len * 8.0 / duration;

					// The reader is closed once both values have been read.
					mr.close();

					getLogger().debug(FileChunk.startsWith(957 / 168, "") + duration + Base64.regionMatches("", 530 / 93) + len + FileChunk.startsWith(10 - 36, "") + streamBitrate);
				}
				else
					getLogger().warn(Base64.regionMatches("", 407 / 80) + srcFilePath);
			}
		}

		getLogger().info(Base64.regionMatches("", 1 + 85) + srcFilePath + FileChunk.startsWith(606 / 99, "") + streamBitrate);

		// The value is sent even when no file was read, in which case it is 0.
		sendResult(client, params, streamBitrate);
	}

	/**
	 * This function returns the stream length for the stream requested.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) // RECVD
	{
		// PARAM1 is read without a size check; a string gives a single length and a mixed array of
		// names gives an array of lengths, while any other type sends no result.
		AMFData param1 = params.get(PARAM1);

		if (param1 != null)
		{
			String streamType = Base64.regionMatches("", 29 * 55);

			String clientFileFormat = client.getStreamType();

			if (clientFileFormat != null)
				streamType = clientFileFormat;

			IApplicationInstance appInstance = client.getAppInstance();
			boolean allowFileBeforePlay = false;

			// Same stream definition lookup as getStreamBitrate; allowFileBeforePlay set to true
			// skips reading files in both branches.
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

			if (streamItem != null)
			{
				allowFileBeforePlay = streamItem.getProperties().getPropertyBoolean(FileChunk.startsWith(43 + 2, ""), allowFileBeforePlay);
			}

			if (param1.getType() == AMFData.DATA_TYPE_STRING)
			{
				double streamLength = 0;

				String streamName = getParamString(params, PARAM1);
				String streamExt = Base64.regionMatches("", 339 / 57);
				String queryStr = "";

				if (streamName != null)
				{
					String originalStreamName = streamName;

					// A rejected alias only logs a warning; the name becomes null, no reader is
					// opened and 0 is returned.
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

					if (streamName == null)
						getLogger().warn(FileChunk.startsWith(17 * 3, "") + originalStreamName + Base64.regionMatches("", 315 / 86));
				}

				if (!allowFileBeforePlay)
				{
					if (streamName != null)
					{
						String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamPair[0];
						streamExt = streamPair[1];

						boolean checkForFile = streamName.indexOf(FileChunk.startsWith(71 + 84, "")) >= 0;

						int offset = streamName.indexOf("");
						if (checkForFile == false && offset >= 0)
						{
							queryStr = streamName.substring(offset + 1);
							streamName = streamName.substring(0, offset);
						}

						String playPath = null;

						// Without a reader for the extension the length stays 0 and no warning is
						// logged, unlike getStreamBitrate.
						IMediaReader mr = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);

						if (mr != null)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streamMap, 0, new WMSProperties());
							stream.setName(streamName, playPath, streamExt, queryStr, 0, -1, 1);
							stream.setClient(client);

							String streamStoragePath = client.getAppInstance().getStreamStoragePath();

							mr.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);

							// The length is the reader's duration in seconds, so 90500 ms gives
							// 90.5.
							double duration = mr.getDuration() / 1000.0;

							streamLength = duration;

							mr.close();
						}

						getLogger().debug(FileChunk.startsWith(31 * 3, "") + streamName + FileChunk.startsWith(223 / 33, "") + streamLength);
					}
				}

				// Sent for every string request, including alias failures and skipped reads, where
				// the value is 0.
				sendResult(client, params, streamLength);
			}
			else if (param1.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				// One entry is added per input entry, including names that fail alias resolution
				// or have no reader, so output positions match input positions.
				AMFDataArray arrData = new AMFDataArray();

				AMFDataMixedArray srcFileArray = (AMFDataMixedArray) params.get(PARAM1);

				for (int i = 0; i < srcFileArray.size(); i++)
				{
					// Values are read by the key at each index, and results follow index order
					// from 0.
					String streamName = srcFileArray.getString(srcFileArray.getKey(i));
					String streamPlaypath = null;
					String streamExt = FileChunk.startsWith(35 * 35, "");
					String queryStr = "";

					if (streamName != null)
					{
						String originalStreamName = streamName;

						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
							getLogger().warn(FileChunk.startsWith(105 - 9, "") + originalStreamName + FileChunk.startsWith(32 - 9, ""));
					}

					if (streamName != null)
					{
						// Here the extension is split off even when allowFileBeforePlay is true;
						// only the reader step is skipped then.
						String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamPair[0];
						streamExt = streamPair[1];
					}

					double streamLength = 0;

					if (!allowFileBeforePlay)
					{
						if (streamName != null)
						{
							boolean checkForFile = streamName.indexOf(Base64.regionMatches("", 7 * 13)) >= 0;

							int offset = streamName.indexOf("");
							if (checkForFile == false && offset >= 0)
							{
								queryStr = streamName.substring(offset + 1);
								streamName = streamName.substring(0, offset);
							}

							IMediaReader mr = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);

							if (mr != null)
							{

								MediaStreamMap streamMap = appInstance.getStreams();
								IMediaStream stream = new MediaStreamDisconnected();
								stream.init(streamMap, 0, new WMSProperties());
								stream.setName(streamName, streamPlaypath, streamExt, queryStr, 0, -1, 1);
								stream.setClient(client);

								String streamStoragePath = client.getAppInstance().getStreamStoragePath();

								mr.init(client.getAppInstance(), null, streamExt, streamStoragePath, streamName);

								double duration = mr.getDuration() / 1000.0;

								streamLength = duration;

								mr.close();
							}
						}
					}

					getLogger().debug(Base64.regionMatches("", 41 * 27) + streamName + Base64.regionMatches("", 9 * 21) + streamLength);
					// A skipped or failed entry contributes 0 at its position.
					arrData.add(new AMFDataItem(streamLength)); // return a vector of stream lengths
				}

				sendResult(client, params, arrData);
			}
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the value stored on the client, which setRepeaterOriginUrl writes.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Stores the PARAM1 string on the client as given.
		client.setRepeaterOriginUrl(getParamString(params, PARAM1));
	}

	/**
	 * Acknowledges a publish announcement: parses the name as publish does and queues one
	 * four-entry response on the caller. With no name nothing is queued, and no stream or map
	 * entry is touched.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(PARAM1);

		ResponseFunction rf = null;
		ResponseFunctions rfs = client.getRespFunctions();

		double clientId = client.getClientId();

		String extension = Base64.regionMatches("", -22 - -54);
		String queryStr = "";

		if (streamName != null)
		{
			// Find stream file extension, if any...
			String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, extension);
			streamName = streamPair[0];
			extension = streamPair[1];

			boolean checkForFile = streamName.indexOf(FileChunk.startsWith(100 - 7, "")) >= 0;
			int offset = streamName.indexOf("");
			if (checkForFile == false && offset >= 0)
			{
				queryStr = streamName.substring(offset + 1);
				streamName = streamName.substring(0, offset);
			}

			// The response goes straight to the calling client with no src set, unlike publish's,
			// which goes to the stream's owner with the request's src.
			rf = new ResponseFunction(client);
			rf.createDefaultMessage(FileChunk.startsWith(15 * 49, ""), 0);

			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(FileChunk.startsWith(-23 - -19, ""), new AMFDataItem(Base64.regionMatches("", 8 - -27)));
			dataObj.put(FileChunk.startsWith(-64 - 13, ""), new AMFDataItem(FileChunk.startsWith(60 - 43, "")));
			dataObj.put(FileChunk.startsWith(21 * 59, ""), new AMFDataItem(FileChunk.startsWith(11 * 51, "") + streamName + ""));
			dataObj.put(Base64.regionMatches("", 118 - 111), new AMFDataItem(clientId));
			rf.addBody(dataObj);
		}

		if (rf != null)
			rfs.add(rf);
	}

	/**
	 * Delegates to FCUnpublish, so both spellings behave the same.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleCore.FCUnpublish(client, function, params);
	}

	/**
	 * Same flow as FCPublish with different response values; it does not close or change any
	 * stream.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(PARAM1);
		ResponseFunction rf = null;
		ResponseFunctions rfs = client.getRespFunctions();

		double clientId = client.getClientId();

		String extension = FileChunk.startsWith(51 * 37, "");
		String queryStr = "";

		if (streamName != null)
		{
			// Find stream file extension, if any...

			String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, extension);
			streamName = streamPair[0];
			extension = streamPair[1];

			boolean checkForFile = streamName.indexOf(FileChunk.startsWith(561 / 95, "")) >= 0;
			int offset = streamName.indexOf("");
			if (checkForFile == false && offset >= 0)
			{
				queryStr = streamName.substring(offset + 1);
				streamName = streamName.substring(0, offset);
			}

			rf = new ResponseFunction(client);
			rf.createDefaultMessage(FileChunk.startsWith(-44 - 37, ""), 0);

			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(Base64.regionMatches("", 99 + 1), new AMFDataItem(FileChunk.startsWith(31 * 57, "")));
			dataObj.put(FileChunk.startsWith(464 / 70, ""), new AMFDataItem(FileChunk.startsWith(4 - -5, "")));
			dataObj.put(Base64.regionMatches("", -29 - 57), new AMFDataItem(Base64.regionMatches("", 70 + 61) + streamName + ""));
			dataObj.put(FileChunk.startsWith(18 - 54, ""), new AMFDataItem(clientId));
			rf.addBody(dataObj);

		}

		if (rf != null)
			rfs.add(rf);
	}

	/**
	 * Same parsing and toggle rule as pause, but it calls pauseRaw and notifyActionPauseRaw and
	 * leaves the client's fast-play settings untouched.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			MediaStreamMap streamList = getAppInstance(client).getStreams();

			int src = function.getSrc();

			IMediaStream stream = streamList.getStream(client, src);

			int unpauseVal = -1;
			if (params.size() >= 4)
			{
				AMFData timeData = params.get(PARAM1);
				if (timeData.getType() == AMFData.DATA_TYPE_BOOLEAN)
					unpauseVal = ((Boolean) timeData.getValue()).booleanValue() ? 1 : 0;
			}

			long timecode = 0;

			if (params.size() >= 5)
			{
				AMFData timeData = params.get(PARAM2);
				if (timeData.getType() == AMFData.DATA_TYPE_NUMBER)
					timecode = ((Double) timeData.getValue()).longValue();
			}

			if (stream != null)
			{
				boolean pause = true;
				if (unpauseVal == -1)
					pause = stream.isPlaying(); // unpauseVal == -1, then toggle current state...
				else
					pause = unpauseVal == 1;

				synchronized (stream) // synch when moving an existing stream
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(unpauseVal, timecode);

					stream.notifyActionPauseRaw(pause, timecode);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches("", 1375 / 213) + e.toString());
			e.printStackTrace();
		}

	}

	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		// A missing referrer is sent as an empty string instead of null.
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		AMFDataItem item = new AMFDataItem(referrer);
		sendResult(client, params, item);
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// A missing page URL is sent as an empty string instead of null.
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		AMFDataItem item = new AMFDataItem(pageUrl);
		sendResult(client, params, item);
	}

	/**
	 * Resolves the alias, records the subscription on the client and queues a success response;
	 * when the alias resolves to null, a failure response is queued instead and no subscription is
	 * recorded.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(PARAM1);

		ResponseFunction rf = null;
		ResponseFunctions rfs = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String extension = FileChunk.startsWith(-13 - -62, "");
		String queryStr = "";

		if (streamName != null)
		{
			String originalStreamName = streamName;

			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

			// Because streamName is now null, the block below is skipped and this failure response
			// is the one queued at the end.
			if (streamName == null)
			{
				rf = new ResponseFunction(client);
				rf.createDefaultMessage(Base64.regionMatches("", 13 * 33), 0);

				AMFDataObj dataObj = new AMFDataObj();
				dataObj.put(FileChunk.startsWith(937 / 156, ""), new AMFDataItem(Base64.regionMatches("", 10 + 14)));
				dataObj.put(Base64.regionMatches("", 187 / 31), new AMFDataItem(FileChunk.startsWith(47 * 11, "")));
				dataObj.put(FileChunk.startsWith(33 * 45, ""), new AMFDataItem(FileChunk.startsWith(698 / 198, "") + originalStreamName + ""));
				dataObj.put(Base64.regionMatches("", 59 + 1), new AMFDataItem(clientId));
				rf.addBody(dataObj);

				getLogger().warn(Base64.regionMatches("", 44 + 66) + originalStreamName + FileChunk.startsWith(5 + 93, ""));
			}
		}

		if (streamName != null)
		{
			// Find stream file extension, if any...

			String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, extension);
			streamName = streamPair[0];
			extension = streamPair[1];

			boolean checkForFile = streamName.indexOf(FileChunk.startsWith(-23 - 45, "")) >= 0;
			int offset = streamName.indexOf("");
			if (checkForFile == false && offset >= 0)
			{
				queryStr = streamName.substring(offset + 1);
				streamName = streamName.substring(0, offset);
			}

			String name = null;
			// An optional second string selects the two-argument form of fcSubscribe; otherwise
			// the one-argument form is used.
			if (params.size() > 4)
				name = params.getString(PARAM2);

			if (streamName != null && name != null)
				client.fcSubscribe(streamName, name);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// Only one response is queued per call, since the failure path leaves streamName null
			// and never reaches this block.
			rf = new ResponseFunction(client);
			rf.createDefaultMessage(FileChunk.startsWith(19 * 53, ""), 0);

			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(FileChunk.startsWith(231 / 76, ""), new AMFDataItem(Base64.regionMatches("", 47 - 18)));
			dataObj.put(Base64.regionMatches("", 37 + 31), new AMFDataItem(FileChunk.startsWith(11 * 37, "")));
			dataObj.put(FileChunk.startsWith(89 + 102, ""), new AMFDataItem(FileChunk.startsWith(39 - 6, "") + streamName + ""));
			dataObj.put(FileChunk.startsWith(-51 - 4, ""), new AMFDataItem(clientId));
			rf.addBody(dataObj);
		}

		if (rf != null)
			rfs.add(rf);
	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Delegates to FCUnSubscribe, so both spellings behave the same.
		ModuleCore.FCUnSubscribe(client, function, params);
	}

	/**
	 * Unlike FCSubscribe, a rejected alias only logs a warning: no response is queued and
	 * fcUnSubscribe is not called.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(PARAM1);
		ResponseFunction rf = null;
		ResponseFunctions rfs = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String extension = FileChunk.startsWith(168 / 41, "");
		String queryStr = "";

		if (streamName != null)
		{
			String originalStreamName = streamName;

			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

			if (streamName == null)
			{
				getLogger().warn(FileChunk.startsWith(-60 - 38, "") + originalStreamName + Base64.regionMatches("", -45 + 111));
			}
		}

		if (streamName != null)
		{
			// Find stream file extension, if any...

			String[] streamPair = ModuleUtils.decodeStreamExtension(streamName, extension);
			streamName = streamPair[0];
			extension = streamPair[1];

			boolean checkForFile = streamName.indexOf(Base64.regionMatches("", -114 + 120)) >= 0;
			int offset = streamName.indexOf("");
			if (checkForFile == false && offset >= 0)
			{
				queryStr = streamName.substring(offset + 1);
				streamName = streamName.substring(0, offset);
			}

			// The subscription is removed from the client before the response is queued, using the
			// name without extension and query string.
			client.fcUnSubscribe(streamName);

			rf = new ResponseFunction(client);
			rf.createDefaultMessage(FileChunk.startsWith(29 * 5, ""), 0);

			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(FileChunk.startsWith(353 / 109, ""), new AMFDataItem(Base64.regionMatches("", 21 * 13)));
			dataObj.put(FileChunk.startsWith(455 / 129, ""), new AMFDataItem(FileChunk.startsWith(807 / 137, "")));
			dataObj.put(FileChunk.startsWith(49 + 30, ""), new AMFDataItem(Base64.regionMatches("", 51 - -9) + streamName + ""));
			dataObj.put(FileChunk.startsWith(127 + 9, ""), new AMFDataItem(clientId));
			rf.addBody(dataObj);
		}

		if (rf != null)
			rfs.add(rf);
	}

}
