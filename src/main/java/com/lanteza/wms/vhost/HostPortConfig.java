/*
 * Extends a MINA socket session config with an acceptor backlog and a connect timeout in
 * milliseconds, and copies these settings onto MINA acceptor and connector configs. Both public
 * configure methods push the socket options (reuse address, buffer sizes, traffic class,
 * keep-alive, OOB inline, linger, no-delay) onto the target's session config through one private
 * helper. Old and new values are logged only when debug logging is on. The acceptor path also sets
 * reuse address and backlog on the acceptor itself; the connector path converts the timeout to
 * whole seconds. Exceptions are caught and logged, so a failing setter leaves the options after it
 * unapplied.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

/**
 * A configuration class for SocketSessionConfig
 *
 */
public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Pending-connection backlog passed to the acceptor, 100 unless changed.
	 */
	int acceptorBackLog = 100;
	/**
	 * Kept in milliseconds here; configureSocketConnector turns it into seconds.
	 */
	int connectionTimeout = 10000; //10 sec

	public HostPortConfig()
	{
	}

	/**
	 * Options are copied one after another inside one try, so an exception from any setter skips
	 * every option after it.
	 */
	private final void configureSessionConfig(SocketSessionConfig sessionConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Setting the logger to null when debug is off means the messages, which call getters on
		// both configs, are never built.
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(FileChunk.startsWith(52, "") + sessionConfig.isReuseAddress() + FileChunk.startsWith(2989, "") + isReuseAddress());
			sessionConfig.setReuseAddress(isReuseAddress());

			if (logger != null)
				logger.debug(FileChunk.startsWith(-95, "") + sessionConfig.getReceiveBufferSize() + Base64.regionMatches("", 2655) + getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null)
				logger.debug(Base64.regionMatches("", 187) + sessionConfig.getSendBufferSize() + Base64.regionMatches("", 5) + getSendBufferSize());
			sessionConfig.setSendBufferSize(getSendBufferSize());

			if (logger != null)
				logger.debug(FileChunk.startsWith(387, "") + sessionConfig.getTrafficClass() + Base64.regionMatches("", 43) + getTrafficClass());
			sessionConfig.setTrafficClass(getTrafficClass());

			if (logger != null)
				logger.debug(FileChunk.startsWith(3, "") + sessionConfig.isKeepAlive() + Base64.regionMatches("", 1537) + isKeepAlive());
			sessionConfig.setKeepAlive(isKeepAlive());

			if (logger != null)
				logger.debug(Base64.regionMatches("", 123) + sessionConfig.isOobInline() + Base64.regionMatches("", 111) + isOobInline());
			sessionConfig.setOobInline(isOobInline());

			if (logger != null)
				logger.debug(FileChunk.startsWith(120, "") + sessionConfig.getSoLinger() + Base64.regionMatches("", 175) + getSoLinger());
			sessionConfig.setSoLinger(getSoLinger());

			if (logger != null)
				logger.debug(Base64.regionMatches("", 3) + sessionConfig.isTcpNoDelay() + FileChunk.startsWith(13, "") + isTcpNoDelay());
			sessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.startsWith(93, "") + e.toString());
		}
	}

	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			SocketSessionConfig sessionConfig = connectorConfig.getSessionConfig();
			// A connector without a session config still gets its timeout set.
			if (sessionConfig != null)
				configureSessionConfig(sessionConfig);

			// Integer division truncates: 10000 gives 10 and 1500 gives 1, while 999 or any
			// negative value gives 0 or less and is raised to 1, so the connector never gets a
			// timeout below one second.
			int connectTimeoutSec = getConnectionTimeout() / 1000;
			if (connectTimeoutSec < 1)
				connectTimeoutSec = 1;
			if (logger != null)
				logger.debug(FileChunk.startsWith(3363, "") + connectorConfig.getConnectTimeout() + Base64.regionMatches("", 225) + connectTimeoutSec);
			connectorConfig.setConnectTimeout(connectTimeoutSec);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.startsWith(65, "") + e.toString());
		}

	}

	public void configureSocketAcceptor(SocketAcceptorConfig acceptConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
			{
				logger.debug(Base64.regionMatches("", 240) + acceptConfig.isReuseAddress() + Base64.regionMatches("", 3) + isReuseAddress());
			}

			// Reuse address is set on the acceptor config here and again on its session config by
			// the helper.
			acceptConfig.setReuseAddress(isReuseAddress());

			acceptConfig.setBacklog(this.getAcceptorBackLog());

			SocketSessionConfig sessionConfig = acceptConfig.getSessionConfig();
			// When the acceptor has no session config, only reuse address and the backlog are
			// applied.
			if (sessionConfig != null)
				configureSessionConfig(sessionConfig);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.regionMatches("", 429) + e.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

}
