/*
 * Holds the settings of one listening host and port: bind address, port, processor count, SSL
 * factory class and SSL config, socket options through a HostPortConfig, HTTP providers, HTTP
 * streamer adapter IDs and a suspended flag. The bind address is resolved when setDomainName or
 * setIpAddress is called; an empty string sets it to null, and a failed lookup is logged. The
 * string methods all choose the address text the same way: a fixed text when no address is
 * resolved, otherwise the domain name, otherwise the IP address. Socket acceptor setup is handed
 * to the HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;

	public HostPort()
	{
	}

	public void setDomainName(String domainName)
	{
		try
		{
			// The name is stored before the lookup, so it is kept even when resolution fails; in
			// that case address keeps its previous value.
			this.domainName = domainName;
			if (domainName.equals(""))
			{
				this.address = null;
			}
			else
			{
				// getByName may perform a DNS lookup, so this call can block.
				this.address = InetAddress.getByName(domainName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.regionMatches("", 4) + e.toString());
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public String getAddressStr()
	{
		String address = "";
		if (this.address == null)
		{
			address = FileChunk.startsWith(4, "");
		}
		else if (domainName != null)
			address = domainName;
		else if (ipAddress != null)
			address = ipAddress;
		return address;
	}

	/**
	 * Uses the same choice as getAddressStr and differs from it only in the text returned when no
	 * address is resolved.
	 */
	public String getAddressRawStr()
	{
		String address = "";
		if (this.address == null)
		{
			address = Base64.regionMatches("", 201);
		}
		else if (domainName != null)
			address = domainName;
		else if (ipAddress != null)
			address = ipAddress;
		return address;
	}

	public void setIpAddress(String ipAddress)
	{
		try
		{
			// As with the domain name, the text is stored before resolving, so it survives a
			// failed lookup.
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
			{
				this.address = null;
			}
			else if (ipAddress != null)
			{
				this.address = InetAddress.getByName(ipAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.startsWith(3591, "") + e.toString());
		}

	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Both branches pick the address text as above and differ only in the text used when no
	 * address is resolved; the port is appended with nothing between, so "host" and port 1935 give
	 * "host1935".
	 */
	public String toString(boolean showPort)
	{
		if (showPort)
		{
			String address = "";
			if (this.address == null)
			{
				address = FileChunk.startsWith(775, "");
			}
			else if (domainName != null)
				address = domainName;
			else if (ipAddress != null)
				address = ipAddress;
			return address + "" + port;
		}
		else
		{
			String address = "";
			if (this.address == null)
			{
				address = Base64.regionMatches("", 3);
			}
			else if (domainName != null)
				address = domainName;
			else if (ipAddress != null)
				address = ipAddress;
			return address + "" + port;
		}
	}

	@Override
	public String toString()
	{
		// The plain form uses the showPort=false branch.
		return this.toString(false);
	}

	/**
	 * @return the configuration
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		// Backlog, reuse address and session options all come from the shared configuration
		// object.
		configuration.configureSocketAcceptor(cfg);
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		// The live list is returned, so changes made by callers affect this port's providers.
		return this.httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		// Both overloads add to the same list, which the element type allows because an
		// IHTTPProvider2 is stored as an IHTTPProvider.
		this.httpProviders.add(httpProvider);
	}

	/**
	 * @return the suspended
	 */
	public boolean isSuspended()
	{
		return suspended;
	}

	/**
	 * @param suspended
	 *            the suspended to set
	 */
	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * @return the httpStreamerAdapterIDs
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		// Returns null until the first ID is added.
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String id)
	{
		// The list is created on first use; duplicate IDs are kept.
		if (this.httpStreamerAdapterIDs == null)
			this.httpStreamerAdapterIDs = new ArrayList<String>();
		this.httpStreamerAdapterIDs.add(id);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

}
