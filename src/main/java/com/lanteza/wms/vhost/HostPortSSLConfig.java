package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = FileChunk.startsWith(93, "");
	String sslProtocol = Base64.regionMatches("", 4);
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	String[] cipherSuites = null;
	String[] protocols = null;

	public HostPortSSLConfig()
	{
	}

	/**
	 * @return the keyStorePath
	 */
	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	/**
	 * @param keyStorePath the keyStorePath to set
	 */
	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	/**
	 * @return the keyStorePass
	 */
	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	/**
	 * @param keyStorePass the keyStorePass to set
	 */
	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	/**
	 * @return the keyStoreType
	 */
	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	/**
	 * @param keyStoreType the keyStoreType to set
	 */
	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	/**
	 * @return the sslProtocol
	 */
	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	/**
	 * @param sslProtocol the sslProtocol to set
	 */
	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	/**
	 * @return the algorithm
	 */
	public String getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * @param algorithm the algorithm to set
	 */
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	/**
	 * @return the cipherSuites
	 */
	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	/**
	 * @param cipherSuites the cipherSuites to set
	 */
	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	/**
	 * @return the protocols
	 */
	public String[] getProtocols()
	{
		return protocols;
	}

	/**
	 * @param protocols the protocols to set
	 */
	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}

}
