/*
 * Bridges MINA network events to the server's protocol adapters for one virtual host.
 * sessionCreated attaches an RtmpSessionInfo to each session and registers it with the vhost.
 * messageReceived and sessionIdle funnel each incoming message or idle tick through processMessage
 * or handleIdle, and both end in dispatchRequest, which routes by the session's protocol number
 * and writes the response back. Only one thread at a time works a session: a per-session counter
 * and queue, guarded by the session's monitor, hold events that arrive while another thread is
 * inside the handler. The two static helpers turn radix-encoded strings into numbers, sDecode2
 * also running the bytes through a stream cipher.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";

	/**
	 * Virtual-host name used to look up the VHost through VHostSingleton on nearly every event,
	 * and passed into every request and response message.
	 */
	private String vhostName = FileChunk.startsWith(207, "");
	private boolean isEdge = false;
	private IServer server = null;
	/**
	 * Counts messages and bytes in (processMessage) and out (dispatchRequest) for every session
	 * this handler serves.
	 */
	private IOPerformanceCounter performanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by sessionCreated and shared by all sessions of this handler; dispatchRequest copies it
	 * into each request and uses it for the RTSP tunnel lookup.
	 */
	private IVHost vhost = null;
	/**
	 * These three flags stay false unless the vhost properties read in the constructor turn them
	 * on.
	 */
	private boolean logRejections = false;
	private boolean suppressResetErrors = false;
	private boolean logVerbose = false;

	/**
	 * Parses decString in radix decKey into a big-endian byte array, decrypts the bytes after the
	 * first nonzero byte with a cipher keyed from ModuleConnect values, drops the last byte and
	 * returns the rest as a signed BigInteger.
	 */
	public static BigInteger sDecode2(String decString, int decKey)
	{
		String returnVal = decString;
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");

		while (returnVal.startsWith(""))
			returnVal = returnVal.substring(1);

		// decode the values
		byte[] decBA = new BigInteger(returnVal, decKey).toByteArray();

		// Right-aligns the parsed bytes in a 15-byte buffer so leading zeros pad the front; a
		// value needing more than 15 bytes gives a negative destination offset and arraycopy
		// throws. Example: 12 bytes land at offsets 3 to 14.
		byte[] decBA2 = new byte[15];
		System.arraycopy(decBA, 0, decBA2, decBA2.length - decBA.length, decBA.length);
		decBA = decBA2;

		// skip the leading zero bytes to find the start of the encrypted payload
		int decPayLoadStartIndex = 0;
		while (decPayLoadStartIndex < decBA.length && decBA[decPayLoadStartIndex] == 0)
			decPayLoadStartIndex++;

		// Steps past the first nonzero byte as well, so it stays unencrypted; with the 12-byte
		// example the payload starts at offset 4 and is 11 bytes long.
		decPayLoadStartIndex++;

		// DECRYPTS BUFFER
		class Enc
		{
			/**
			 * Permutation of the 256 byte values, built by initKeyState and reshuffled by every
			 * xorCrypt step in the manner of RC4.
			 */
			private byte sbox[] = new byte[256];
			/**
			 * Keystream position; it persists across xorCrypt calls, so a second call continues
			 * the stream where the first stopped.
			 */
			private int i = 0;
			private int j = 0;

			/**
			 * Fills sbox with 0 to 255, then swaps entries driven by the key bytes, cycling
			 * through the key by k % len; len must be at least 1.
			 */
			public void initKeyState(byte key[], int offset, int len)
			{
				for (int i = 0; i < 256; i++)
					sbox[i] = (byte) i;

				int j = 0;
				for (int k = 0; k < 256; k++)
				{
					// Addition binds tighter than &, so the whole sum is taken modulo 256, and
					// signed key bytes still give the right index.
					j = j + (sbox[k] & 0xFF) + key[offset + (k % len)] & 0xFF;
					byte t = sbox[j];
					sbox[j] = sbox[k];
					sbox[k] = t;
				}

			}

			/**
			 * XORs len bytes of buf from off with successive keystream bytes; the do-while runs
			 * its body once even when len is 0, so callers need len of at least 1 and off inside
			 * buf.
			 */
			public void xorCrypt(byte buf[], int off, int len)
			{
				int xlen = off + len;
				do
				{
					// Each step advances i, mixes j, swaps the two entries and takes the output
					// byte from their sum modulo 256.
					i = ++i & 0xFF;
					j = j + sbox[i] & 0xFF;
					byte t = sbox[j];
					sbox[j] = sbox[i];
					sbox[i] = t;
					buf[off] = (byte) (buf[off] ^ sbox[(sbox[i] + sbox[j]) & 0xFF]);
				}
				while (++off < xlen);
			}

		}

		Enc enc = new Enc();

		// set up the cipher state from the stored keys
		String v1 = ModuleConnect.getN(123);
		String v2 = ModuleConnect.getN(124);
		// Both key strings pass through RTMPRequestAdapter.fN and are then read as hex into raw
		// key bytes.
		byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(v1));
		v1 = RTMPRequestAdapter.fN(v2);
		byte key2[] = BufferUtils.decodeHexString(v1);
		// Only key2 sets up the cipher state.
		enc.initKeyState(key2, 0, key2.length);
		// Encrypting key in place advances the keystream by key.length bytes, so the payload below
		// is XORed with the stream from that offset onward.
		enc.xorCrypt(key, 0, key.length);

		// decrypt the payload
		enc.xorCrypt(decBA, decPayLoadStartIndex, (decBA.length - decPayLoadStartIndex));

		// drop the last byte
		byte[] decBA3 = new byte[decBA.length - 1];
		// The zero padding and the unencrypted byte before the payload stay in front; in the
		// 12-byte example 14 bytes remain.
		System.arraycopy(decBA, 0, decBA3, 0, decBA3.length);
		decBA = decBA3;

		// BigInteger reads the bytes as two's complement; leading zeros do not change the value,
		// and the kept byte's top bit sets the sign.
		return new BigInteger(decBA);

	}

	/**
	 * Parses the string as an int in radix decKey; a malformed or out-of-range string throws
	 * NumberFormatException.
	 */
	public static int dDecode(String decString, int decKey)
	{
		String returnVal = decString;
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");
		returnVal = returnVal.replace("", "");

		// decode the values
		return Integer.parseInt(returnVal, decKey);

	}

	/**
	 * Copies the settings, then reads three boolean flags from the vhost properties, using the
	 * current false values as defaults.
	 */
	public ServerHandler(String vhostName, boolean isEdge, HostPort hostPort, IServer server)
	{
		this.vhostName = vhostName;
		this.isEdge = isEdge;
		this.server = server;
		this.hostPort = hostPort;

		// When the vhost is missing, all three flags stay false and nothing is logged.
		VHost vhost = (VHost) VHostSingleton.getInstance(this.vhostName);
		if (vhost != null)
		{
			logRejections = vhost.getProperties().getPropertyBoolean(Base64.regionMatches("", 39), logRejections);
			suppressResetErrors = vhost.getProperties().getPropertyBoolean(FileChunk.startsWith(855, ""),
					suppressResetErrors);
			logVerbose = vhost.getProperties().getPropertyBoolean(FileChunk.startsWith(2, ""), logVerbose);

			// Debug logging on this class forces verbose logging whatever the property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				logVerbose = true;

			if (logVerbose)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.startsWith(3, "") + vhostName + ""
						+ hostPort.toString() + FileChunk.startsWith(5, "") + logVerbose);
			if (logRejections)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.startsWith(-67, "") + vhostName + ""
						+ hostPort.toString() + FileChunk.startsWith(3, "") + logRejections);
			if (suppressResetErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.startsWith(2891, "") + vhostName + ""
						+ hostPort.toString() + FileChunk.startsWith(87, "") + suppressResetErrors);
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return performanceCounter;
	}

	/**
	 * Expects the session to carry an RtmpSessionInfo; without one, getProtocol throws on null.
	 */
	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 3));
		int protocol = sessionInfo.getProtocol();
		if (sessionInfo.isOpen())
		{
			// An open RTMP session gets a CLOSE request through the normal dispatch path, so the
			// RTMP adapter can release the client before the session leaves the vhost.
			if (protocol == 1)
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, isEdge);
				request.setType(RtmpRequestMessage.REQTYPE_CLOSE);
				request.setClientId(sessionInfo.getClientId());

				WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.startsWith(93, ""));
				dispatchRequest(session, sessionInfo, request, response);
			}
		}

		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);

		vhost.removeSession(session);

		// Protocols 34, 38 and 39 are closed through the RTSP adapter and 40 through the SIP
		// adapter; case 40 falls into default, which only breaks.
		switch (protocol)
		{
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.closeSession(vhost, session);
				break;
			case 40:
				SIPRequestAdapter.closeSession(vhost, session);
			default:
				break;
		}
	}

	/**
	 * Records the remote and local IP addresses on the session info; non-IP socket addresses keep
	 * the default strings.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(2021, ""));

			String remoteAddress = FileChunk.startsWith(1593, "");
			String localAddress = FileChunk.startsWith(4, "");

			SocketAddress socketAddr = session.getRemoteAddress();
			if (socketAddr instanceof InetSocketAddress)
			{
				remoteAddress = ((InetSocketAddress) socketAddr).getAddress().toString().replace("", "");
			}

			socketAddr = session.getLocalAddress();
			if (socketAddr instanceof InetSocketAddress)
			{
				localAddress = ((InetSocketAddress) socketAddr).getAddress().toString()
						.replace("", "");
			}

			sessionInfo.setIpAddress(remoteAddress);
			sessionInfo.setLocalIpAddress(localAddress);
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so the session stays open without address
			// info.
			WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.startsWith(3, "") + e.toString());
		}
	}

	/**
	 * Builds the per-session state every other callback reads and ties it to this handler's
	 * server, port and vhost.
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(isEdge, FileChunk.startsWith(3, ""));

		session.setAttribute(Base64.regionMatches("", 194), sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);

		// Registers the session with the vhost; sessionClosed removes it again.
		vhost.addSession(session);

		this.vhost = vhost;
	}

	/**
	 * Runs one incoming message: on a session's first message it performs the startup checks and
	 * opens the session, then forwards the message through dispatchRequest.
	 */
	private final void processMessage(RtmpSessionInfo sessionInfo, IoSession session, Object messageObj)
	{
		int protocol = sessionInfo.getProtocol();

		if (!sessionInfo.isIdleRunning())
		{
			// The idle timer is set once per session: 500 ms for protocol 1 and 10 s for all
			// others, counting both read and write idleness.
			if (protocol == 1)
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
			else
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
			sessionInfo.setIdleRunning(true);
		}

		// first message of a session that was neither opened nor closed yet
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			// Decodes a pass string from MediaStreamBase.sinfo; when it contains the marker, the
			// key=value segments give a numeric min and max that the formatted current date must
			// fall between.
			String userCodeStr = (String) MediaStreamBase.sinfo.get("");
			String decPassKey = RTMPRequestAdapter.fS(
					((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), userCodeStr);

			// check to see if the decoded pass string contains the text segments
			// below
			if (decPassKey.indexOf(FileChunk.startsWith(-21, "")) >= 0)
			{
				String[] temp1 = decPassKey.split(FileChunk.startsWith(795, ""));
				int minPassKey = 0;
				int maxPassKey = 0;
				// parse the key obj array to read the minPassKey and maxPassKey
				// values
				for (int i = 0; i < temp1.length; i++)
				{
					String[] temp2 = temp1[i].split(Base64.regionMatches("", 3));
					if (temp2.length == 2)
					{

						if (temp2[0].equals(""))
						{
							String[] temp3 = temp2[1].split(FileChunk.startsWith(1419, ""));
							if (temp3.length == 2)
							{
								minPassKey = Integer.parseInt(FileChunk.startsWith(60, "") + temp3[0]);
								maxPassKey = Integer.parseInt(FileChunk.startsWith(323, "") + temp3[1]);
							}
						}
					}
				}

				// get the current date as a numeric string
				FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(39, ""),
						SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dateString = dateFormat.format(new Date());
				// The formatted date must be all digits, or parseInt throws and the message is not
				// processed.
				int numericDate = Integer.parseInt(dateString);

				// quit if the current date is outside the min/max range of the passKey
				if (numericDate < minPassKey || numericDate > maxPassKey)
				{
					// If no segment yields a range, both bounds stay 0, so any positive date is
					// outside it; either failing check logs and ends the JVM through System.exit.
					String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(118));
					WMSLoggerFactory.getLogger(ServerHandler.class).error(msg);
					System.exit(0);
				}

				if (!ApplicationUtils.isGood())
				{
					String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(119));
					WMSLoggerFactory.getLogger(ServerHandler.class).error(msg);
					System.exit(0);
				}
			}

			Client client = null;
			// For RTMP, an OPEN request with client id -1 asks the adapter to create a client; the
			// id it returns goes on the session and on the message being processed.
			if (protocol == 1)
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, isEdge);

				request.setType(RtmpRequestMessage.REQTYPE_OPEN);
				request.setClientId(-1);

				dispatchRequest(session, sessionInfo, request, response);

				RtmpRequestMessage rrequest = (RtmpRequestMessage) messageObj;
				int cliendId = response.getClientId();
				sessionInfo.setClientId(cliendId);
				rrequest.setClientId(cliendId);

				VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
				client = (Client) vhost.getClient(cliendId);
				// Hooks the client's write listener to the session so the client hears about
				// writes; a missing client is skipped.
				if (client != null)
				{
					client.setIoSession(session);

					ClientWriteListener writeListener = client.getWriteListener();
					session.addWriteListener(writeListener);
				}
			}

			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
			vhost.notifySessionOpen(session, protocol, client);

			// Marking open after notifySessionOpen keeps this block from running again; a session
			// closed by dispatchRequest is never reopened here.
			sessionInfo.setOpen(true);
		}

		RtmpRequestMessage requestMessage = (RtmpRequestMessage) messageObj;
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);

		requestMessage.setVHostName(vhostName);
		// Only RTMP messages carry the session's client id; other protocols keep whatever the
		// decoder set.
		if (protocol == 1)
			requestMessage.setClientId(sessionInfo.getClientId());
		responseMessage.setProtocolStr(requestMessage.getProtocolStr());

		// Counts bytes in by the declared content length.
		performanceCounter.incrementMessagesIn(requestMessage.getContentLength());

		dispatchRequest(session, sessionInfo, requestMessage, responseMessage);
	}

	/**
	 * Turns an idle tick into an IDLE request carrying the milliseconds since the last read, for
	 * open sessions of protocols 1, 34, 38, 40 and 37.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{

		int protocol = sessionInfo.getProtocol();

		if (protocol == 1)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, isEdge);

				request.setType(RtmpRequestMessage.REQTYPE_IDLE);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				request.setClientId(sessionInfo.getClientId());

				dispatchRequest(session, sessionInfo, request, response);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName,
						34, isEdge);

				// The request is built for 34 and then given the real protocol, so 38 sessions
				// still get their own protocol number.
				request.setProtocol(protocol);
				request.setType(RtmpRequestMessage.REQTYPE_IDLE);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchRequest(session, sessionInfo, request, response);
			}
		}
		else if (protocol == 40)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 40, isEdge);

				request.setProtocol(protocol);
				request.setType(RtmpRequestMessage.REQTYPE_IDLE);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchRequest(session, sessionInfo, request, response);
			}
		}
		else if (protocol == 37)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName,
						37, isEdge);

				request.setType(RtmpRequestMessage.REQTYPE_IDLE);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchRequest(session, sessionInfo, request, response);
			}
		}
		else
		{
			// Any other protocol, 39 included, is closed on its first idle tick whether or not it
			// was opened.
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 5) + protocol);
			session.close();
		}
	}

	/**
	 * Only one thread works a session at a time: if another is inside, the message is queued and
	 * this call returns; otherwise this thread processes it and keeps draining the queue before
	 * leaving.
	 */
	public void messageReceived(IoSession session, Object messageObj)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 1989));
		synchronized (session)
		{
			// The queue also holds null entries, which stand for idle ticks.
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(messageObj);
				return;
			}
			sessionInfo.incInHandler();
		}
		while (true)
		{
			if (messageObj != null)
			{
				processMessage(sessionInfo, session, messageObj);
			}
			else
			{
				handleIdle(sessionInfo, session);
			}
			synchronized (session)
			{
				// After an idle tick, further queued idle markers are skipped. Example: queue
				// [null, null, msgA] after an idle yields msgA; [null] after a message runs
				// handleIdle; [null, null] after an idle empties the queue and returns.
				boolean wasIdle = (messageObj == null);
				if (!sessionInfo.isMessageQueueEmpty())
				{
					messageObj = sessionInfo.getFirstMessageQueue();
					while (messageObj == null && wasIdle && !sessionInfo.isMessageQueueEmpty())
						messageObj = sessionInfo.getFirstMessageQueue();
					if ((messageObj != null) || !wasIdle)
						continue;
					// The counter is lowered under the same lock that enqueuers check, so a new
					// event either sees the counter raised and queues, or runs itself.
					sessionInfo.decInHandler();
					return;
				}
				sessionInfo.decInHandler();
				return;
			}
		}
	}

	/**
	 * Same serialization as messageReceived, starting with an idle tick; a busy session gets a
	 * null marker queued instead.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 4));
		synchronized (session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}
		Object messageObj = null;
		while (true)
		{
			if (messageObj != null)
			{
				processMessage(sessionInfo, session, messageObj);
			}
			else
			{
				this.handleIdle(sessionInfo, session);
			}
			synchronized (session)
			{
				boolean wasIdle = (messageObj == null);
				if (!sessionInfo.isMessageQueueEmpty())
				{
					messageObj = sessionInfo.getFirstMessageQueue();
					while (messageObj == null && wasIdle && !sessionInfo.isMessageQueueEmpty())
						messageObj = sessionInfo.getFirstMessageQueue();
					if ((messageObj != null) || !wasIdle)
						continue;
					sessionInfo.decInHandler();
					return;
				}
				sessionInfo.decInHandler();
				return;
			}
		}
	}

	/**
	 * Logs the failure, and unless it is a suppressed reset, closes the RTMP client and, for
	 * protocol 3, possibly the session.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String causeText = cause.toString();
		// Fallback text keeps isResetError from seeing null.
		if (causeText == null)
			causeText = FileChunk.startsWith(6, "");
		boolean isResetError = isResetError(causeText);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(1161, ""));

		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		if (logVerbose)
			logger.info(FileChunk.startsWith(83, "") + hostPort.toString() + "" + sessionInfo.getIpAddress()
					+ Base64.regionMatches("", 6) + causeText);

		// Suppressed resets return early: no CLOSE request and no session close from this method.
		if (suppressResetErrors && isResetError)
		{
			logger.info(Base64.regionMatches("", 1701) + hostPort.toString() + "" + sessionInfo.getIpAddress()
					+ FileChunk.startsWith(5, "") + causeText);
			return;
		}

		int protocol = sessionInfo.getProtocol();
		// The CLOSE request does not itself mark the session closed; that happens only if the
		// response reports it closed.
		if (sessionInfo.isOpen())
		{
			if (protocol == 1)
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, isEdge);
				request.setType(RtmpRequestMessage.REQTYPE_CLOSE);
				request.setClientId(sessionInfo.getClientId());

				dispatchRequest(session, sessionInfo, request, response);
			}
		}

		// Protocol 3 sessions are closed unless they are reset errors with rejection logging on,
		// which are only logged; other protocols are never closed here.
		if (protocol == 3)
		{
			if (logRejections && isResetError)
				logger.info(FileChunk.startsWith(6, "") + hostPort.toString() + ""
						+ sessionInfo.getIpAddress() + FileChunk.startsWith(20, "") + causeText);
			else
			{
				logger.debug(FileChunk.startsWith(-50, "") + hostPort.toString() + ""
						+ sessionInfo.getIpAddress() + FileChunk.startsWith(-12, "") + causeText);

				session.close();
			}
		}
	}

	/**
	 * A reset error is one whose text contains both marker substrings.
	 */
	private final boolean isResetError(String errString)
	{
		return ((errString.indexOf(Base64.regionMatches("", 5)) >= 0) && (errString
				.indexOf(FileChunk.startsWith(5, "")) >= 0));
	}

	/**
	 * Hands a request to the adapter for the session's protocol, writes any response in that
	 * protocol's form, then applies the close and immediate-idle flags the response carries.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request,
			RtmpResponseMessage response)
	{
		// Every request carries the cached vhost and this handler's host port, whichever adapter
		// serves it.
		request.setVHost(vhost);
		request.setHostPort(hostPort);

		int protocol = sessionInfo.getProtocol();
		// Protocols 32 and 33 go to HTTP, 34, 38 and 39 to RTSP, 37 to the session's streamer
		// adapter if set, 40 to SIP, and all others to RTMP.
		switch (protocol)
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 37:
				IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
				if (httpStreamerAdapter != null)
					httpStreamerAdapter.service(session, request, response);
				break;
			case 40:
				SIPRequestAdapter.service(session, request, response);
				break;
			default:
				RTMPRequestAdapter.service(request, response);
				break;
		}

		// Re-read after the service call, so a protocol set on the session during service decides
		// how the response is written.
		protocol = sessionInfo.getProtocol();
		int responseLength = response.getContentLength();
		// Protocols 32, 33, 37, 38 and 39 go through the write path even with an empty body; the
		// rest need a positive content length.
		if (responseLength > 0 || protocol == 32
				|| protocol == 38 || protocol == 39
				|| protocol == 33 || protocol == 37)
		{
			response.notifyResponseStart();

			// Counters
			performanceCounter.incrementMessagesOut(response.getContentLength());

			switch (protocol)
			{
				case 1:
				case 16:
				case 17:
					if (sessionInfo.isSSL())
						session.write(response.getBody());
					else
					{
						// Outside SSL, the body list rides as the extra of a one-byte buffer, so
						// the transport gets the whole list and its total length in one write.
						ByteBuffer header = ByteBuffer.allocate(1, false);
						header.setExtra(new FastMinaMessage(response.getBodyList(), response.getContentLength()));
						session.write(header);
					}
					break;
				case 3:
				case 32:
				case 33:
					int clientId = request.getClientId();
					// Client ids above zero get their write listener attached before the write, so
					// the client hears of it.
					if (clientId > 0)
					{
						VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
						if (vhost != null)
						{
							Client client = (Client) vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener listner = client.getWriteListener();
								if (listner != null)
									session.addWriteListener(listner);
							}
						}
					}
					response.setClientId(clientId);
					
					IoFuture iof = session.write(response);
					
					// Protocol 3 waits for the write to finish before returning, which blocks this
					// thread and the session's queue drain.
					if (iof != null && protocol == 3)
						iof.join();
					
					break;
				case 34:
				case 38:
					for (ByteBuffer message : response.getBodyList())
						session.write(message);
					break;
				case 40:
					for (ByteBuffer message : response.getBodyList())
						session.write(message);
					break;
				case 39:
					// Tunnelled RTSP answers go to the tunnel's response session; without one, the
					// body is dropped.
					IoSession respSession = RTSPTunnelingSession.getResponseSession(vhost, session);
					if (respSession != null)
					{
						for (ByteBuffer message : response.getBodyList())
							respSession.write(message);
					}
					break;
				case 37:
					// Streamer responses are written only when the response is valid.
					if (response.isResponseValid())
						session.write(response);
					break;
				default:
					break;
			}
			// The body is cleared after every write so the response cannot be sent twice.
			response.notifyResponseStop();
			response.clearBody();
		}

		// A response that closed the session marks it closed with no client, so later messages
		// skip the open block in processMessage.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);

			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(3, ""));
			session.close();

		}

		// Queues an idle marker under the session lock so the thread draining the queue runs
		// handleIdle next.
		if (response.isImmediateIdle())
		{
			synchronized (session)
			{
				sessionInfo.addMessageQueue(null);
			}
		}
	}
}
