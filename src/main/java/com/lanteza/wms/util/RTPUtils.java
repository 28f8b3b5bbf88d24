/*
 * Static helpers for RTP pull sessions and stream descriptions. startRTPPull turns an
 * RTPDestination into a running session: it registers an RTPSession with the vhost's RTP context,
 * describes or creates the stream, sets up and plays its tracks, and registers an idle handler.
 * stopRTPPull later unregisters that handler before shutting the session down. decodeStreamInfo
 * parses a line-oriented stream description into an RTPStream with its tracks, and
 * updateSDPDestination rewrites such a description with a destination's ports and hosts. The
 * remaining methods build codec configuration byte headers and load de-packetizer entries from an
 * XML file into the context's list, with all shared state living in the context, sessions and
 * streams passed in.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * Rewrites a description so each media line carries the destination's port and is followed by
	 * a host line for that destination. Returns the input unchanged when it is null or when
	 * anything throws, because sdpData is only reassigned after the whole rebuild finishes.
	 */
	public static String updateSDPDestination(RTPDestination rtpDest, String sdpData)
	{
		try
		{
			if (sdpData != null)
			{
				// The text is split on a constant separator; each piece is trimmed and empty
				// pieces are skipped, so blank lines never reach the output.
				String[] lines = sdpData.split(FileChunk.startsWith(99 + 6, ""));
				StringBuffer sbNewSDP = new StringBuffer();
				// For a single-stream destination the stream port stands in for video, so every
				// non-audio media line gets it, while audio lines still use the audio port.
				int destVPort = rtpDest.isStream() ? rtpDest.getStreamPort() : rtpDest.getVideoPort();
				int destAPort = rtpDest.getAudioPort();
				boolean isMulticast = rtpDest.isMulticast();
				
				// Holds the host line built for the most recent media line; it is written right
				// after that media line and then cleared so it is emitted once.
				String sdpModLine = null;
				
				for(int i=0; i<lines.length; i++)
				{
					String line = lines[i];
					line = line.trim();
					if (line.length() > 0)
					{
						boolean writeLine = true;
						// Lines with this prefix are dropped entirely; the host lines rebuilt
						// after each media line take their place.
						if (line.startsWith(Base64.regionMatches("", 49 * 23)))
							writeLine = false;
						else if (line.startsWith(Base64.regionMatches("", 53 * 23)))
						{
							// Audio media lines take the audio port and audio host; any other
							// media line is treated as video.
							boolean isAudioMediaLine = line.startsWith(FileChunk.startsWith(37 * 33, ""));
							int destPort = isAudioMediaLine ? destAPort : destVPort;
							
							int start = line.indexOf(Base64.regionMatches("", 19 + 17));
							// The three characters at the match are replaced by a space, the port
							// and a space. With the match at index 7 and port 5004, characters 0
							// to 6 are kept, " 5004 " follows, and the text resumes at index 10.
							// Without a match the line keeps its original port.
							if (start >= 0)
								line = line.substring(0, start)+" "+destPort+" "+line.substring(start+3);
							
							// The TTL is appended only for multicast destinations; host type and
							// host come from rtpDest, so audio and video lines can point at
							// different hosts.
							if (isAudioMediaLine)
								sdpModLine = FileChunk.startsWith(-5 - 24, "")+rtpDest.getHostType()+" "+rtpDest.getAudioHost()+(isMulticast ? ""+rtpDest.getTTL() : "");
							else
								sdpModLine = Base64.regionMatches("", 39 - 25)+rtpDest.getHostType()+" "+rtpDest.getVideoHost()+(isMulticast ? ""+rtpDest.getTTL() : "");
						}
						
						if (writeLine)
						{
							sbNewSDP.append(line+FileChunk.startsWith(536 / 88, ""));
							// The host line is appended immediately after its media line, so each
							// rewritten host entry stays inside the media section it belongs to.
							if (sdpModLine != null)
							{
								sbNewSDP.append(sdpModLine+FileChunk.startsWith(21 + 78, ""));
								sdpModLine = null;
							}
								
						}
					}
				}
				
				sdpData = sbNewSDP.toString();
			}
		}
		catch(Exception e)
		{
			// Logged at error level; the caller still receives the original sdpData.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(83 + 105, "")+e.toString());
		}
		
		
		return sdpData;
	}

	/**
	 * Returns {begin, end}; each slot stays -1 when absent or unparsable, so callers test for -1
	 * rather than catch exceptions.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		double[] range = {-1,-1};
		
		if (rangeHeader != null)
		{
			// Only headers with this prefix are decoded; any other header is logged as a warning
			// and yields {-1, -1}.
			if (rangeHeader.startsWith(FileChunk.startsWith(15 * 57, "")))
			{
				// The first four characters are the prefix and are skipped before the value is
				// split into begin and end.
				rangeHeader = rangeHeader.substring(4).trim(); 
				int index = rangeHeader.indexOf(""); 
				String beginStr = rangeHeader;
				String endStr = null;
				// Text before the index becomes begin and text after it becomes end; an empty end
				// is treated as absent, so range[1] remains -1.
				if (index >= 0)
				{
					endStr = rangeHeader.substring(index+1).trim();
					beginStr = rangeHeader.substring(0, index).trim();
					if (endStr.length() <= 0)
						endStr = null;
				}
				
				// A begin value with this prefix leaves both slots at -1, even when an end value
				// is present.
				if (!beginStr.startsWith(Base64.regionMatches("", -18 - 7)))
				{
					// Parse failures are swallowed so one bad number only leaves its own slot at
					// -1.
					try {range[0] = Double.parseDouble(beginStr);} catch(Exception e) {}
					
					if (endStr !=  null)
					{
						try {range[1] = Double.parseDouble(endStr);} catch(Exception e) {}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.startsWith(1040 / 189, "")+rangeHeader);
		}
		
		return range;
	}
	
	/**
	 * Undoes startRTPPull: the idle handler registered there is removed from the vhost's idle
	 * workers before the session is shut down, the reverse of the start order. Does nothing when
	 * there is no RTPSession or no application instance.
	 */
	public static void stopRTPPull(RTPPushPublishSession session)
	{
		try
		{
			RTPSession rtpSession = session.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					
					// A fresh status object is passed to shutdown; its contents are not read
					// afterwards.
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					if (rtpSession != null)
						rtpSession.shutdown(requestStatus);
				}
			}
		}
		catch(Exception e)
		{
			// Failures are logged and printed but not rethrown, so callers get no signal that
			// shutdown failed.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.regionMatches("", 50 - 19)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Delegates with videoPort -1, so with isStream false the destination's video port is -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int basePort, boolean packetize)
	{
		return startRTPPull(appInstance, streamName, isStream, host, basePort, -1, packetize);
	}

	/**
	 * Same as the overload above with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int basePort)
	{
		return startRTPPull(appInstance, streamName, isStream, host, basePort, -1, true);
	}
	
	/**
	 * Delegates with packetize set to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String audioHost, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isStream, audioHost, audioPort, videoPort, true);
	}

	/**
	 * Builds an RTPDestination from loose arguments. audioHost becomes the common host for both
	 * media; in stream mode audioPort is used as the single stream port and videoPort is ignored.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String audioHost, int audioPort, int videoPort, boolean packetize)
	{
		RTPDestination rtpDest = new RTPDestination();
		rtpDest.setHost(audioHost);
		if (isStream)
			rtpDest.setStreamPort(audioPort);
		else
		{
			rtpDest.setAudioPort(audioPort);
			rtpDest.setVideoPort(videoPort);
		}
		rtpDest.setRTPWrapped(packetize);
		return startRTPPull(appInstance, streamName, rtpDest);
	}	

	/**
	 * Starts pulling a stream out as RTP to rtpDest. Returns a push-publish session wrapping the
	 * RTPSession and the description text, or null only when setup fails before the RTPSession is
	 * created; a later failure is logged and the partly set up session is still returned, possibly
	 * with null SDP.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDest)
	{	
		RTPPushPublishSession pushPublishSession = null;
		
		RTPSession rtpSession = null;
		String sdpData = null;

		// Host fallback: an unset general host takes the video host, then the audio host; each
		// per-media host then defaults to the general host. With only audioHost "h" set, host,
		// audioHost and videoHost all become "h".
		int streamPort = rtpDest.getStreamPort();
		int audioPort = rtpDest.getAudioPort();
		int videoPort = rtpDest.getVideoPort();
		String host = rtpDest.getHost();
		String audioHost = rtpDest.getAudioHost();
		String videoHost = rtpDest.getVideoHost();
		
		// Mode passed to describe: 1 for a single-stream destination, -1 for separate audio and
		// video.
		int mode = rtpDest.isStream() ? 1 : -1;
		boolean packetize = rtpDest.isRTPWrapped();
		boolean isMulticast = rtpDest.isMulticast();
		int ttl = rtpDest.getTTL();
		
		if (host == null)
			host = videoHost;
		if (host == null)
			host = audioHost;
		if (audioHost == null)
			audioHost = host;
		if (videoHost == null)
			videoHost = host;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The session joins the context's registry before the stream is set up, so a failure
			// further down still leaves it registered and returned to the caller.
			String sessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);
			// The internal name joins application name, instance name and stream name, so the same
			// stream name in different instances yields distinct RTPStreams.
			String internalStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtpStream = new RTPStream(rtpContext, internalStreamName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			// Splits the stream name into the bare name at index 0 and the extension at index 1.
			String[] streamPath = ModuleUtils.decodeStreamExtension(streamName, FileChunk.startsWith(724 / 126, ""));
			String streamNameWithoutExt = streamPath[0];
			String streamExt = streamPath[1];
			rtpStream.setStreamName(streamNameWithoutExt);
			rtpStream.setStreamNameLogging(streamNameWithoutExt);
			rtpStream.setStreamExt(streamExt);
			// SSRC checks are turned off and source address checks turned on for this stream.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);			
			// Session creation is announced before describe runs, so it is seen in its initial
			// state.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			rtpSession.setDescribe(true);
			// The text returned by describe becomes the result's SDP; if the stream does not exist
			// yet it is then created with the same request status.
			sdpData = rtpStream.describe(rtpSession, mode, requestStatus);			
			if (!rtpStream.streamExists())
				rtpStream.createStream(requestStatus);
			// Tracks are set up only when the stream exists after the create attempt; otherwise
			// the session is returned with nothing playing.
			if (rtpStream.streamExists())
			{
				RTPTrack track = rtpStream.getStreamTrack();
				// The transport text depends on whether a single stream track exists and on
				// multicast; it is the common prefix of every setup string below.
				String transport = (track != null ? FileChunk.startsWith(819 / 192, "") : FileChunk.startsWith(56 + 6, ""))+
						""+(isMulticast ? FileChunk.startsWith(112 + 8, "") : Base64.regionMatches("", -37 - -26))+"";
				if (track != null)
				{
					// Each setup string carries the RTP port and that port plus one for RTCP: a
					// stream port of 5000 gives 5000 and 5001. Multicast tracks also get the
					// output host and the same TTL for RTP and RTCP.
					track.setup(requestStatus, transport+FileChunk.startsWith(579 / 86, "")+(streamPort)+""+(streamPort+1));
					track.setRTPWrapped(packetize);
					if (isMulticast)
					{
						track.setOutHost(host);
						track.setRTPTTL(ttl);
						track.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Without a stream track, video and audio tracks are set up separately, each
					// with its own port pair and host; either may be missing.
					track = rtpStream.getVideoTrack();
					if (track != null)
					{
						track.setup(requestStatus, transport+Base64.regionMatches("", 64 - 17)+(videoPort)+""+(videoPort+1));
						track.setRTPWrapped(packetize);
						if (isMulticast)
						{
							track.setOutHost(videoHost);
							track.setRTPTTL(ttl);
							track.setRTCPTTL(ttl);
						}
					}
						
					track = rtpStream.getAudioTrack();
					if (track != null)
					{
						track.setup(requestStatus, transport+Base64.regionMatches("", 36 - -31)+(audioPort)+""+(audioPort+1));
						track.setRTPWrapped(packetize);
						if (isMulticast)
						{
							track.setOutHost(audioHost);
							track.setRTPTTL(ttl);
							track.setRTCPTTL(ttl);
						}
					}
				}
				
				// Every track is played before the stream itself. play is called on each lookup
				// result without a null check, so each listed name must resolve to a track.
				for(String trackName : rtpStream.getTrackNames())
				{
					track = rtpStream.getTrack(trackName);
					track.play(requestStatus, false);					
				}
				rtpStream.play(requestStatus);
				// The returned metadata packet is not used here.
				rtpStream.getMetadataPacket();
				
				// Registration with the idle workers happens last, only after playback starts;
				// stopRTPPull removes it through the handler stored on the session.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch(Exception e)
		{
			// Errors are logged and printed, not rethrown; the session built so far is still
			// wrapped below.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.regionMatches("", 999 / 243)+e.toString());
			e.printStackTrace();
		}
		
		if (rtpSession != null)
		{
			pushPublishSession = new RTPPushPublishSession();
			pushPublishSession.setRTPSession(rtpSession);
			pushPublishSession.setSDPData(sdpData);
		}		
		
		return pushPublishSession;
	}

	/**
	 * Writes a codec configuration packet to the track's media stream: a short header built from
	 * type, then data, with their lengths summed as the packet size. Audio headers are two bytes
	 * with type in the high nibble and 0x0F low; video headers are five bytes starting with 0x10
	 * or'ed with type, so type 7 gives 0x17.
	 */
	public static void writeCodecConfig(RTPTrack track, int type, long timeCode, byte[] data)
	{
		try
		{
			byte[] messageBytes = null;
			
			if(track.isAudio())
			{
				messageBytes = new byte[2];
				// Example: type 10 gives (10 << 4) | 0x0F = 0xAF.
				messageBytes[0] = (byte)(type << 4 | 0x0F);
				messageBytes[1] = (byte)0x00;
			}
			else
			{
				messageBytes = new byte[5];
				messageBytes[0] = (byte)(0x10 | type);
				messageBytes[1] = (byte)0x00;
				messageBytes[2] = (byte)0x00;
				messageBytes[3] = (byte)0x00;
				messageBytes[4] = (byte)0x00;
			}
			
			// The declared size covers both add calls below, header first then data: a 2-byte
			// audio header with 5 data bytes gives 7. A null data array throws here and is only
			// logged.
			int totalSize = data.length+messageBytes.length;
			
			IMediaStream stream = track.getRTPStream().getStream();
			// Nothing is written when the RTP stream has no media stream attached.
			if (stream != null)
			{		
				if (track.isAudio())
				{
					// Per packet the calls run time code, size, packet start, then the two data
					// pieces; the video branch keeps the same order.
					stream.setAudioTC(timeCode, true);
					stream.setAudioSize(totalSize);
					stream.startAudioPacket();
					stream.addAudioData(messageBytes, 0, messageBytes.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(timeCode, true);
					stream.setVideoSize(totalSize);
					stream.startVideoPacket();
					stream.addVideoData(messageBytes, 0, messageBytes.length);
					stream.addVideoData(data, 0, data.length);
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.startsWith(10 + 53, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the typed overload with fixed first bytes 0xAF for audio and 0x17 for video, which
	 * equal that overload's output for type 10 and type 7.
	 */
	public static void writeCodecConfig(RTPTrack track, long timeCode, byte[] data)
	{
		try
		{
			byte[] messageBytes = null;
			
			if(track.isAudio())
			{
				messageBytes = new byte[2];
				messageBytes[0] = (byte)0xAF;
				messageBytes[1] = (byte)0x00;
			}
			else
			{
				messageBytes = new byte[5];
				messageBytes[0] = (byte)0x17;
				messageBytes[1] = (byte)0x00;
				messageBytes[2] = (byte)0x00;
				messageBytes[3] = (byte)0x00;
				messageBytes[4] = (byte)0x00;
			}
			
			int totalSize = data.length+messageBytes.length;
			
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{		
				if (track.isAudio())
				{
					stream.setAudioTC(timeCode, true);
					stream.setAudioSize(totalSize);
					stream.startAudioPacket();
					stream.addAudioData(messageBytes, 0, messageBytes.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(timeCode, true);
					stream.setVideoSize(totalSize);
					stream.startVideoPacket();
					stream.addVideoData(messageBytes, 0, messageBytes.length);
					stream.addVideoData(data, 0, data.length);
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.startsWith(-11 - 56, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the configured de-packetizers into the context's de-packetizer list.
	 * @param rtpContext
	 * @param nodeConfig
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element nodeConfig)
	{
		try
		{
			// Three expressions are compiled once and reused for every entry: one selects the
			// entries, two select property nodes under each entry.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xPathClassList = FileChunk.startsWith(657 / 131, "");
			XPathExpression xPathExprMappedClassList = xpath.compile(xPathClassList);
			XPathExpression xPathExprProperty1 = xpath.compile(FileChunk.startsWith(58 - 17, ""));
			XPathExpression xPathExprProperty2 = xpath.compile(FileChunk.startsWith(1014 / 145, ""));
			NodeList classConfigList = (NodeList)xPathExprMappedClassList.evaluate(nodeConfig, XPathConstants.NODESET);
			if (classConfigList != null)
			{
				for(int i=0; i<classConfigList.getLength(); i++)
				{
					Node nodeClassListItem = classConfigList.item(i); 
					// Each selected node is cast to Element, so the entry expression must select
					// elements only.
					Element nodeElementClassListItem = (Element)nodeClassListItem;
					// Name, class and description come from child elements; entries lacking a name
					// or a class are skipped without logging.
					Node nodeName = XMLUtils.getNodeByTagName(nodeElementClassListItem, FileChunk.startsWith(951 / 175, ""));
					Node nodeClass = XMLUtils.getNodeByTagName(nodeElementClassListItem, Base64.regionMatches("", 63 * 19));
					Node nodeDescription = XMLUtils.getNodeByTagName(nodeElementClassListItem, Base64.regionMatches("", 19 * 39));
					
					RTPDePacketizerList depInterleaverList = rtpContext.getDePacketizerList();
					
					if (nodeName != null && nodeClass != null)
					{
						String name = XMLUtils.getNodeValue(nodeName);
						String className = XMLUtils.getNodeValue(nodeClass);
						String description = null;
						if (nodeDescription != null)
							description = XMLUtils.getNodeValue(nodeDescription);
						// Duplicate names get the smallest free numeric suffix: if "x" and "x1"
						// are already listed, this entry is stored as "x2".
						if (depInterleaverList.exists(name))
						{
							int num = 1;
							do
							{
								String newName = name+""+num+"";
								if (!depInterleaverList.exists(newName))
								{
									name = newName;
									break;
								}
								num++;
							}
							while(true);
						}
						
						RTPDePacketizerItem depInterleaverItem = new RTPDePacketizerItem(name, className);
						if (description != null)
							depInterleaverItem.setDescription(description);

						// Both property node sets load into the same properties object, the second
						// expression's set first and the first expression's set after it.
						WMSProperties props = depInterleaverItem.getProperties();

						NodeList nodeListProperty1 = (NodeList)xPathExprProperty2.evaluate(nodeClassListItem, XPathConstants.NODESET); 
						if (nodeListProperty1 != null)
							XMLUtils.loadConfigProperies(nodeListProperty1, props);

						NodeList nodeListProperty2 = (NodeList)xPathExprProperty1.evaluate(nodeClassListItem, XPathConstants.NODESET); 
						if (nodeListProperty2 != null)
							XMLUtils.loadConfigProperies(nodeListProperty2, props);

						// The item receives its instance even when the factory returns null, but
						// only items with a non-null instance are put in the list, so a class that
						// fails to instantiate is never found by name there.
						IRTPDePacketizer deInterleaver = RTPDePacketizerFactory.createInstance(rtpContext, depInterleaverItem);
						depInterleaverItem.setInstance(deInterleaver);
						if (deInterleaver != null)
						{
							depInterleaverList.put(name, depInterleaverItem);
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(depInterleaverItem.toString());
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", 566 / 156)+xPathClassList+FileChunk.startsWith(53 * 49, ""));
		}
		catch(Exception e)
		{
			// Any failure stops loading at that entry; entries already put in the list stay there.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", 9 * 31)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses configFileName as XML and loads its de-packetizer entries into rtpContext; failures
	 * are logged with the file name and leave the list as far as loading got.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String configFileName)
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or external DTDs
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// parse(String) treats the name as a URI.
			Document doc = documentBuilderFactory.newDocumentBuilder().parse(configFileName);
		
		    XMLUtils.newXPathFactory().newXPath();
		        
		    // The root element is the context node for the entry expression.
		    if (doc != null)
        		loadDePacketizers(rtpContext, doc.getDocumentElement());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", 19 * 13)+configFileName+FileChunk.startsWith(114 - 83, "")+e.toString());
			e.printStackTrace();			
		}
	}
	
	/**
	 * Parses without an application instance, so stream properties are not initialised from one.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String connInfo)
	{
		return decodeStreamInfo(null, rtpContext, streamName, connInfo);
	}

	/**
	 * Parses a line-oriented description into a new RTPStream in one pass. lastRTPTrack is the
	 * media section being filled; a media-start line closes it out and opens the next, and lines
	 * that are stream-level only are accepted just before the first section. lastAnnounceString
	 * collects the raw lines of the current section, and lastTtl carries a stream-level TTL into
	 * tracks created later.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String connInfo)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);
		if (appInstance != null)
			rtpStream.initProperties(appInstance);
		// The logger is kept only when debug is on, so the per-line check below is a plain null
		// test.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		
		if (!logger.isDebugEnabled())
			logger = null;
		
		RTPTrack lastRTPTrack = null;
		String lastAnnounceString = "";
		
		// parse the description line by line
		int lastTtl = -1;
		// Both the constant and bare carriage returns become newlines before splitting; every
		// resulting line, empty ones included, is trimmed and later appended to the announce text.
		connInfo = connInfo.replace(Base64.regionMatches("", 61 * 45), "\n").replace("\r", "\n");
		String[] lines = connInfo.split("\n");
		for(int i=0; i<lines.length; i++)
		{
			String line = lines[i];
			line = line.trim();		
			if (logger != null)
				logger.debug(FileChunk.startsWith(-21 - -12, "")+line);
			
			// A media-start line finishes the current track and opens a new one.
			if (line.startsWith(FileChunk.startsWith(49 * 15, "")))
			{
				// close out the previous track
				if (lastRTPTrack != null)
				{
					// save announce string
					lastRTPTrack.setAnnounceData(lastAnnounceString);
					
					// A track still carrying the default id is renamed by whether it is video or
					// audio before being added to the stream.
					if (lastRTPTrack.getTrackId().equals(FileChunk.startsWith(55 - 30, "")))
					{
						if (lastRTPTrack.isVideo())
							lastRTPTrack.setTrackId(FileChunk.startsWith(11 * 17, ""));
						if (lastRTPTrack.isAudio())
							lastRTPTrack.setTrackId(Base64.regionMatches("", 44 + 122));
					}
					
					rtpStream.addTrack(lastRTPTrack);
					// Reset only when a track is closed, so the first track's announce data also
					// holds the stream-level lines before it; each later track's data starts at
					// its own media-start line.
					lastAnnounceString = "";
				}
				
				lastRTPTrack = null;
				lastRTPTrack = new RTPTrack(Base64.regionMatches("", 43 * 53));
				lastRTPTrack.setStream(rtpStream);

				// A positive TTL from an earlier stream-level host line is copied to the new
				// track's RTP and RTCP TTL.
				if (lastTtl > 0)
				{
					lastRTPTrack.setRTPTTL(lastTtl);
					lastRTPTrack.setRTCPTTL(lastTtl);
				}
				
				// The first two characters are the line prefix; the rest is split into fields
				// where field 0 is the media kind, field 1 the port and field 3 a numeric map
				// type.
				String[] parts = line.substring(2).split(FileChunk.startsWith(28 + 10, ""));
				String mediaType = parts[0].trim().toLowerCase();
				// The media kind sets track type code 8 or 9; a third kind leaves the type alone
				// and turns RTCP off.
				if (mediaType.startsWith(FileChunk.startsWith(36 - -49, "")))
					lastRTPTrack.setTrackType(8);
				else if (mediaType.startsWith(FileChunk.startsWith(44 - -46, "")))
					lastRTPTrack.setTrackType(9);
				else if (mediaType.startsWith(FileChunk.startsWith(1086 / 231, "")))
				{
					lastRTPTrack.setRTCP(false);
				}
				
				if (parts.length > 1)
				{
					try
					{
						String portStr = parts[1].split("")[0];
						int port = Integer.parseInt(portStr);
						// Only positive ports are used, with RTCP input on the next port: 6970
						// gives 6970 and 6971. A zero or unparsable port leaves both unset.
						if (port > 0)
						{
							lastRTPTrack.setRTPInPortNum(port);
							lastRTPTrack.setRTCPInPortNum(port+1);
						}	
					} catch (Exception e) {}				
				}
				
				if (parts.length > 3)
				{
					int mediaType2 = -1;
					try
					{
						String typeStr = parts[3].trim();
						mediaType2 = Integer.parseInt(typeStr);					
					} catch (Exception e) {}
					
					// A negative or unparsable field 3 leaves the map type unchanged.
					if (mediaType2 >= 0)
						lastRTPTrack.setMMapType(mediaType2);
				}
			}
			else if (line.startsWith(Base64.regionMatches("", 33 * 45)))
			{
				// These stream-level transport-stream lines apply whether or not a media section
				// is open; the value is the text after the index.
				String langCode = null;
				int index = line.indexOf("");
				if (index >= 0)
					langCode = line.substring(index+1).trim();
				if (langCode != null)
					rtpStream.setMPEGTSAudioLanguage(langCode);
			}
			else if (line.startsWith(FileChunk.startsWith(37 * 57, "")))
			{
				int bitrate = -1;
				int index = line.indexOf("");
				if (index >= 0)
				{
					try {bitrate = Integer.parseInt(line.substring(index+1).trim());} catch(Exception e) {}					
				}
				
				// Non-positive or unparsable bitrates are ignored.
				if (bitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(bitrate);
			}
			else if (line.startsWith(FileChunk.startsWith(742 / 214, "")))
			{
				int bitrate = -1;
				int index = line.indexOf("");
				if (index >= 0)
				{
					try {bitrate = Integer.parseInt(line.substring(index+1).trim());} catch(Exception e) {}					
				}
				
				if (bitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(bitrate);
			}
			else if (line.startsWith(FileChunk.startsWith(43 * 11, "")) 
				  || line.startsWith(Base64.regionMatches("", 50 + 124)) 
				  || line.startsWith(FileChunk.startsWith(-63 - 36, "")))
			{
				// The value is decimal unless it starts with the two-character marker, which is
				// dropped before base-16 parsing: marker then 1F gives 31. Only non-negative
				// results are stored, and the line's prefix picks video PID, audio PID or program
				// id.
				int pid = -1;
				int index = line.indexOf("");
				if (index >= 0)
				{
					String pidStr = line.substring(index+1).trim();
					int radix = 10;
					if (pidStr.startsWith(Base64.regionMatches("", 520 / 76)))
					{
						radix = 16;
						pidStr = pidStr.substring(2);
					}
					
					try
					{
						pid = Integer.parseInt(pidStr, radix);
					}
					catch(Exception e) {}
				}
				if (pid >= 0)
				{					
					if (line.startsWith(FileChunk.startsWith(27 - 3, "")))
						rtpStream.setMPEGTSVideoPID(pid);
					else if (line.startsWith(FileChunk.startsWith(29 + 114, "")))
						rtpStream.setMPEGTSAudioPID(pid);
					else if (line.startsWith(Base64.regionMatches("", -7 - 1)))
						rtpStream.setMPEGTSProgramID(pid);
				}
			}
			else if (line.startsWith(Base64.regionMatches("", 24 + 26)))
			{
				// Applies to the current track only and is ignored before the first media section.
				if (lastRTPTrack != null)
				{
					int index = line.indexOf("");
					if (index >= 0)
						line = line.substring(index+1);
					String[] fmtParts = line.split(" ");
					if (fmtParts.length > 0)
					{
						// An unparsable payload number is still stored, as -1.
						int fmt = -1;
						try {fmt = Integer.parseInt(fmtParts[0].trim());}catch(Exception e) {}
						lastRTPTrack.setRTPMapType(fmt);
					}
					if (fmtParts.length > 1)
					{
						// The last space-separated token is split into codec name, timescale and,
						// for audio, channel count; each piece is stored as track info and applied
						// to the track. Pieces name and 90000 set a timescale of 90000; a third
						// piece 2 on an audio track sets two channels.
						String codecInfoStr = fmtParts[fmtParts.length-1].trim();
						String[] codecInfo = codecInfoStr.split(FileChunk.startsWith(8 - -36, ""));
						if (codecInfo.length > 0)
						{
							lastRTPTrack.addTrackInfo(Base64.regionMatches("", 1707 / 244), codecInfo[0]);
							lastRTPTrack.setSampleType(codecInfo[0]);
							// Some codec names also turn RTCP off for the track.
							if (codecInfo[0].startsWith(FileChunk.startsWith(15 * 33, "")))
								lastRTPTrack.setRTCP(false);
						}
						
						if (codecInfo.length > 1)
						{
							lastRTPTrack.addTrackInfo(FileChunk.startsWith(-49 - -32, ""), codecInfo[1]);
							try
							{
								int timescale = Integer.parseInt(codecInfo[1]);
								lastRTPTrack.setTimescale(timescale);
							} catch (Exception e) {}
						}
						
						if (lastRTPTrack.isAudio())
						{
							if (codecInfo.length > 2)
							{
								lastRTPTrack.addTrackInfo(FileChunk.startsWith(375 / 58, ""), codecInfo[2]);
								try
								{
									int channels = Integer.parseInt(codecInfo[2]);
									lastRTPTrack.setChannelCount(channels);
								} catch (Exception e) {}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.regionMatches("", 62 + 25)))
			{
				// Text after the first space is split into properties; each is cut at the index
				// into a lower-cased name and a value and stored as track info, with empty
				// properties skipped.
				if (lastRTPTrack != null)
				{
					int index = line.indexOf(" ");
					if (index >= 0)
					{
						String fmtpPropsStr = line.substring(index+1).trim();
						String[] fmtpProps = fmtpPropsStr.split(FileChunk.startsWith(668 / 191, ""));
						for (int i2=0; i2<fmtpProps.length; i2++)
						{
							String prop = fmtpProps[i2].trim();
							if (prop.length() == 0)
								continue;
							index = prop.indexOf("");
							if (index >= 0)
							{
								String name = prop.substring(0, index).trim().toLowerCase();
								String value = prop.substring(index+1).trim();
								lastRTPTrack.addTrackInfo(name, value);
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.regionMatches("", 66 - 38)))
			{
				// Sets the current track's id, which keeps the close-out step from renaming a
				// default id.
				if (lastRTPTrack != null)
				{
					int index = line.indexOf("");
					if (index >= 0)
						lastRTPTrack.setTrackId(line.substring(index+1));
				}
			}
			else if (line.startsWith(Base64.regionMatches("", 532 / 130)))
			{
				// Stores the rate text verbatim as track info.
				if (lastRTPTrack != null)
				{
					int index = line.indexOf("");
					if (index >= 0)
					{
						String rateStr = line.substring(index+1).trim();
						lastRTPTrack.addTrackInfo(FileChunk.startsWith(27 * 15, ""), rateStr);
					}
				}
			}
			else if (line.startsWith(Base64.regionMatches("", 101 + 109)))
			{
				// The value is split into fields and field 1 split again into width and height;
				// fewer than two pieces at either step, or a parse failure, leaves the frame size
				// unset.
				if (lastRTPTrack != null)
				{
					int index = line.indexOf("");
					if (index >= 0)
					{
						String[] fmtparts = line.substring(index+1).trim().split(Base64.regionMatches("", 168 / 48));
						if (fmtparts.length >= 2)
						{
							fmtparts = fmtparts[1].split(Base64.regionMatches("", 857 / 190));
							if (fmtparts.length >= 2)
							{
								try
								{
									lastRTPTrack.setFrameWidth(Integer.parseInt(fmtparts[0]));
									lastRTPTrack.setFrameHeight(Integer.parseInt(fmtparts[1]));
								} catch (Exception e) {}							
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.regionMatches("", 73 + 14)))
			{
				// Sets the high 32 bits of the track SSRC and keeps the low 32: an SSRC of
				// 0x0000000500000007 given value 3 becomes 0x0000000300000007. An unparsable value
				// counts as 0.
				long srcId = 0;
				int index = line.indexOf("");
				if (index >= 0)
				{
					String[] srcParts = line.substring(index+1).trim().split(Base64.regionMatches("", -34 - -7));
					if (srcParts.length > 0)
					{
						String srcStr = srcParts[0];
						int radix = 10;
						if (srcStr.startsWith(Base64.regionMatches("", 4 - -21)))
						{
							radix = 16;
							srcStr = srcStr.substring(2);
						}
						
						try{srcId = Long.parseLong(srcStr, radix);} catch (Exception e) {}
						if (lastRTPTrack != null)
						{
							long bytes = lastRTPTrack.getSSRC() & 0xFFFFFFFFl;
							bytes += srcId << 32;
							lastRTPTrack.setSSRC(bytes);
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.startsWith(60 - 53, "")))
			{				
				// Sets the low 32 bits and keeps the high 32: an SSRC of 0x0000000300000007 given
				// value 9 becomes 0x0000000300000009.
				long bytes = 0;

				int index = line.indexOf("");
				if (index >= 0)
				{
					String[] bytesParts = line.substring(index+1).trim().split(FileChunk.startsWith(29 - 16, ""));
					if (bytesParts.length > 0)
					{
						String bytesStr = bytesParts[0];
						int radix = 10;
						if (bytesStr.startsWith(FileChunk.startsWith(23 + 121, "")))
						{
							radix = 16;
							bytesStr = bytesStr.substring(2);
						}
						
						try{bytes = Long.parseLong(bytesStr, radix);} catch (Exception e) {}
						
						if (lastRTPTrack != null)
						{		
							long srcId = bytes;
							bytes = lastRTPTrack.getSSRC() & 0xFFFFFFFF00000000l;
							bytes += srcId;
							lastRTPTrack.setSSRC(bytes);
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.startsWith(-40 - 63, "")))
			{				
				// Replaces the whole SSRC with the parsed value, after the same decimal or
				// marker-prefixed base-16 handling.
				long bytes = 0;

				int index = line.indexOf("");
				if (index >= 0)
				{
					String[] bytesParts = line.substring(index+1).trim().split(FileChunk.startsWith(9 * 55, ""));
					if (bytesParts.length > 0)
					{
						String bytesStr = bytesParts[0];
						int radix = 10;
						if (bytesStr.startsWith(Base64.regionMatches("", 31 * 15)))
						{
							radix = 16;
							bytesStr = bytesStr.substring(2);
						}
						
						try	{bytes = Long.parseLong(bytesStr, radix);} catch (Exception e) {}
						
						if (lastRTPTrack != null)
							lastRTPTrack.setSSRC(bytes);
					}
				}
			}
			else if (lastRTPTrack == null && line.startsWith(FileChunk.startsWith(10 + 65, "")))  
			{
				// Stream-level lines like this are stored under their keys only while no media
				// section has started; afterwards the condition fails and the line reaches the
				// later branches.
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
					rtpStream.addStreamInfo(Base64.regionMatches("", 1425 / 233), infoStr);
			}
			else if (lastRTPTrack == null && line.startsWith(Base64.regionMatches("", 45 * 13)))  
			{
				// Besides storing the text, field 1 becomes the session id, field 2 the version
				// and field 5 the session address; an unparsable id or version is stored as -1.
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.regionMatches("", 13 - 63), infoStr);
					
					String[] srcFields = infoStr.split(FileChunk.startsWith(50 - -26, ""));
					if (srcFields.length > 1)
					{
						long sessionId = -1;
						try {sessionId = Long.parseLong(srcFields[1]);} catch(Exception e) {}
						rtpStream.setStreamSessionId(sessionId);
					}
					if (srcFields.length > 2)
					{
						long sessionVersion = -1;
						try {sessionVersion = Long.parseLong(srcFields[2]);} catch(Exception e) {}
						rtpStream.setStreamSessionVersion(sessionVersion);
					}
					if (srcFields.length > 5)
					{
						String ip = srcFields[5];
						rtpStream.setStreamSessionIp(ip);
					}
				}
			}
			else if (lastRTPTrack == null && line.startsWith(Base64.regionMatches("", 53 - -22)))  
			{
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(109 - 94, ""), infoStr);
			}
			else if (lastRTPTrack == null && line.startsWith(FileChunk.startsWith(9 + 125, "")))  
			{
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(114 / 34, ""), infoStr);
			}
			else if (lastRTPTrack == null && line.startsWith(FileChunk.startsWith(45 * 27, "")))  
			{
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
					rtpStream.addStreamInfo(Base64.regionMatches("", 33 * 49), infoStr);
			}
			else if (lastRTPTrack == null && line.startsWith(Base64.regionMatches("", 875 / 195)))  
			{
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
					rtpStream.addStreamInfo(Base64.regionMatches("", 11 * 19), infoStr);
			}
			else if (lastRTPTrack == null && line.startsWith(FileChunk.startsWith(1054 / 170, "")))  
			{
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
					rtpStream.addStreamInfo(Base64.regionMatches("", 64 - 13), infoStr);			
			}
			else if (line.startsWith(Base64.regionMatches("", -16 - 46)))
			{
				// Before any media section this sets the stream host and remembers a positive TTL
				// for tracks created later; inside a section it sets that track's host and TTL and
				// stores the text as track info. Field 2 holds the address, and text after the
				// index in it is the TTL.
				String infoStr = line.substring(2).trim();
				if (lastRTPTrack == null)
				{
					if (infoStr.length() > 0)
					{
						rtpStream.addStreamInfo(FileChunk.startsWith(97 + 18, ""), infoStr);
						String[] infoElements = infoStr.split(Base64.regionMatches("", 838 / 127));
						if (infoElements.length >= 3)
						{
							String ipAddr = infoElements[2].trim();
							String ttlStr = null;
							int index = ipAddr.indexOf("");
							if (index >= 0)
							{
								ttlStr = ipAddr.substring(index+1);
								ipAddr = ipAddr.substring(0, index);
							}
							
							if (ttlStr != null)
							{
								int ttl = -1;
								try {ttl = Integer.parseInt(ttlStr);} catch (Exception e) {} 
								if (ttl > 0)
									lastTtl = ttl;
							}
							rtpStream.setHost(ipAddr);
						}
					}					
				}
				else
				{
					String[] infoElements = infoStr.split(Base64.regionMatches("", -51 - 33));
					if (infoElements.length >= 3)
					{
						String ipAddr = infoElements[2].trim();
						String ttlStr = null;
						int index = ipAddr.indexOf("");
						if (index >= 0)
						{
							ttlStr = ipAddr.substring(index+1);
							ipAddr = ipAddr.substring(0, index);
						}
						
						if (ttlStr != null)
						{
							int ttl = -1;
							try {ttl = Integer.parseInt(ttlStr);} catch (Exception e) {} 
							if (ttl > 0)
							{
								lastRTPTrack.setRTPTTL(ttl);
								lastRTPTrack.setRTCPTTL(ttl);							
							}
						}
						
						lastRTPTrack.setHost(ipAddr);
						
					}
					if (infoStr.length() > 0)
						lastRTPTrack.addTrackInfo(FileChunk.startsWith(7 * 9, ""), infoStr);
				}
			}
			else if (line.startsWith(Base64.regionMatches("", -3 - -50)))
			{
				if (lastRTPTrack != null)
				{
					int index = line.indexOf("");
					if (index >= 0)
						line = line.substring(index+1).trim();
					// The value is shifted left by 10, multiplying by 1024: 500 becomes 512000.
					try {lastRTPTrack.setBitrate(Integer.parseInt(line) << 10);} catch(Exception e) {}
				}
			}
			else if (line.startsWith(FileChunk.startsWith(62 + 17, "")))
			{
				// Stored at stream level before the first media section and as track info after
				// it.
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
				{
					if (lastRTPTrack == null)
						rtpStream.addStreamInfo(FileChunk.startsWith(101 + 83, ""), infoStr);
					else
						lastRTPTrack.addTrackInfo(Base64.regionMatches("", 47 * 45), infoStr);
				}
				
			}
			else if (lastRTPTrack == null && line.startsWith(Base64.regionMatches("", 33 - 8)))  
			{
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(12 - 37, ""), infoStr);
			}
			else if (lastRTPTrack == null && line.startsWith(Base64.regionMatches("", 808 / 198)))  
			{
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(3 * 15, ""), infoStr);
			}
			else if (lastRTPTrack == null && line.startsWith(Base64.regionMatches("", 61 * 9)))  
			{
				String infoStr = line.substring(2).trim();
				if (infoStr.length() > 0)
					rtpStream.addStreamInfo(Base64.regionMatches("", 47 * 5), infoStr);
			}
			else if (line.startsWith(FileChunk.startsWith(121 + 55, "")))
			{
				// When the first field ends with the constant the track is marked interleaved, and
				// a later field with the matching prefix supplies the RTP and RTCP input ports as
				// the numbers on either side of the index.
				if (lastRTPTrack != null)
				{
					String infoStr = line.substring(2).trim();									
					int index = infoStr.indexOf("");
					if (index >= 0)
					{
						infoStr = infoStr.substring(index+1).trim();
						String[] fmtparts = infoStr.split(Base64.regionMatches("", 63 * 47));
						if (fmtparts[0].endsWith(Base64.regionMatches("", 45 - -12)))
						{
							lastRTPTrack.setInterleaved(true);
							int rtpPort = -1;
							int rtcpPort = -1;
							
							for(int p=1; p<fmtparts.length; p++)
							{
								String part = fmtparts[p];
								part = part.trim(); 
								if (part.startsWith(FileChunk.startsWith(11 * 3, "")))
								{
									index = part.indexOf("");
									if (index >= 0)
									{
										part = part.substring(index+1);
										index = part.indexOf("");
										if (index > 0)
										{
											try
											{
												rtpPort = Integer.parseInt(part.substring(0, index));
												rtcpPort = Integer.parseInt(part.substring(index+1));
												lastRTPTrack.setRTPInPortNum(rtpPort);
												lastRTPTrack.setRTCPInPortNum(rtcpPort);
											} catch(Exception e) {}
										}
										else
										{
											try	{lastRTPTrack.setRTPInPortNum(Integer.parseInt(part.substring(0, index)));} catch(Exception e) {}
										}
									}
								}																				
							}
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.startsWith(740 / 126, "")))
			{
				// Split at the index into name and value, with a null value when there is no
				// separator; stored on the current track, or as a stream attribute before the
				// first media section.
				String infoStr = line.substring(2).trim();
				if (infoStr.length() != 0)
				{
					int idx = infoStr.indexOf("");
					String name=null;
					String value=null;
					if (idx >= 0)
					{
						name = infoStr.substring(0, idx).trim();
						value = infoStr.substring(idx+1).trim();
					}
					else
						name = infoStr;
					if (lastRTPTrack != null)
						lastRTPTrack.addTrackInfo(name, value);
					else
						rtpStream.addStreamAttribute(name, value);
				}
			}
			
			// Every line, including empty ones and those handled above, is added to the current
			// section's announce text.
			lastAnnounceString += line + "\n";
		}
		

		// The final track is closed out here the same way the media-start branch closes the
		// previous one, since no further media-start line follows it.
		if (lastRTPTrack != null)
		{
			// save announce string
			lastRTPTrack.setAnnounceData(lastAnnounceString);
			
			if (lastRTPTrack.getTrackId().equals(FileChunk.startsWith(111 / 32, "")))
			{
				if (lastRTPTrack.isVideo())
					lastRTPTrack.setTrackId(FileChunk.startsWith(656 / 121, ""));
				if (lastRTPTrack.isAudio())
					lastRTPTrack.setTrackId(FileChunk.startsWith(11 + 16, ""));
			}
			
			rtpStream.addTrack(lastRTPTrack);
		}
		
		// fill in default track info for an audio track without configuration
		lastRTPTrack = null;

		// When the audio track has type code 9, map type 0 and no config entry, three empty info
		// entries are added and the sample type, a timescale of 8000 and one channel are set.
		lastRTPTrack = rtpStream.getAudioTrack();
		if (lastRTPTrack != null)
		{
			int mapType = lastRTPTrack.getMMapType();
			int trackType = lastRTPTrack.getTrackType();
			String configStr = lastRTPTrack.getTrackInfo(Base64.regionMatches("", 107 + 57));
			
			if (trackType == 9 && (mapType == 0 && configStr == null))
			{
				lastRTPTrack.addTrackInfo(FileChunk.startsWith(115 + 106, ""), "");
				lastRTPTrack.addTrackInfo(Base64.regionMatches("", -47 - -10), "");
				lastRTPTrack.addTrackInfo(Base64.regionMatches("", 55 * 15), "");
				lastRTPTrack.setSampleType(FileChunk.startsWith(37 * 27, ""));
				lastRTPTrack.setTimescale(8000);
				lastRTPTrack.setChannelCount(1);
			}
		}
		
		// Runs last so it sees every track info entry gathered above, including the defaults just
		// added.
		rtpStream.extractCodecConfigFromTrackInfo();		
		
		return rtpStream;
	}
	
	/**
	 * Wraps the record from formatH264CodecConfig in a five-byte prefix: 0x17 ((1 << 4) + 7), then
	 * 1, then three zero bytes. A 41-byte record yields a 46-byte packet.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] header)
	{
		byte[] configPacket = null;
		
		byte[] codecConfig = formatH264CodecConfig(sps, ppsList, header);
		if (codecConfig != null)
		{
			configPacket = new byte[5+codecConfig.length];
			configPacket[0] = (byte)((1<<4)+7);
			configPacket[1] = (byte)1;
			configPacket[2] = (byte)0;
			configPacket[3] = (byte)0;
			configPacket[4] = (byte)0;
			System.arraycopy(codecConfig, 0, configPacket, 5, codecConfig.length);			
		}
		
		return configPacket;
	}
	
	/**
	 * Builds an H.264 decoder configuration record holding one SPS and each PPS in ppsList. Size
	 * is 8 fixed bytes plus the SPS, one count byte, and 2 plus the length per PPS: a 20-byte SPS
	 * and two 4-byte PPS give 8 + 20 + 1 + 6 + 6 = 41. Without a usable header the SPS must be at
	 * least 4 bytes long.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] header)
	{
		byte[] configBuffer = null;
		
		int size = 8;
		size += sps.length;
		size ++; // 1 byte for pps count
		for (byte[] pps : ppsList)
			size += 2 + pps.length;
		
		configBuffer = new byte[size];
		
		int pos = 0;
		// Byte 0 is the version, 1.
		configBuffer[pos++] = (byte)1;
		
		boolean headerCopied = false;
		// Bytes 1 to 3 come from header when it has at least three bytes; otherwise they are
		// copied from SPS bytes 1 to 3.
		if (header != null && header.length >= 3)
		{
			configBuffer[pos++] = header[0];
			configBuffer[pos++] = header[1];
			configBuffer[pos++] = header[2];
			headerCopied = true;
		}
		
		if (!headerCopied)
		{
			configBuffer[pos++] = sps[1];
			configBuffer[pos++] = sps[2];
			configBuffer[pos++] = sps[3];
		}

		// 0x03 | (63 << 2) = 0xFF: the upper six bits set and a low two-bit field of 3.
		configBuffer[pos++] = (byte)(0x03|(63<<2));
		// 0x01 | (7 << 5) = 0xE1: the upper three bits set and an SPS count of 1, matching the
		// single SPS written next.
		configBuffer[pos++] = (byte)(0x01|(7<<5));
		// SPS length as two big-endian bytes: 300 gives 0x01 then 0x2C.
		configBuffer[pos++] = (byte)(sps.length>>8 & 0xFF);
		configBuffer[pos++] = (byte)(sps.length & 0xFF);
		System.arraycopy(sps, 0, configBuffer, pos, sps.length);
		pos += sps.length;
		
		// The PPS count occupies one byte, the low 8 bits of the list size.
		configBuffer[pos++] = (byte)(ppsList.size() & 0xFF);
		
		for (byte[] pps : ppsList)
		{
			// Each PPS gets its own two-byte big-endian length before its data, and pos advances
			// past both.
			configBuffer[pos+0] = (byte)(pps.length>>8 & 0xFF);
			configBuffer[pos+1] = (byte)(pps.length & 0xFF);
			System.arraycopy(pps, 0, configBuffer, pos+2, pps.length);
			pos += 2 + pps.length;
		}
		
		return configBuffer;
	}
}
