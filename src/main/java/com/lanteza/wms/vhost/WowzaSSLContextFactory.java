/*
 * Builds a server-side TLS SSLContext from a keystore file and can log the cipher suites and
 * protocols that the resulting engine supports and enables. The default key manager algorithm is
 * read once from the JVM security properties when the class loads, with a fixed fallback when that
 * property is unset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	
	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	
	static {
		// Security.getProperty returns null for an unset property, which triggers the fallback.
		String algorithm = Security.getProperty(FileChunk.startsWith(-55 - 40, ""));
		if (algorithm == null)
			algorithm = Base64.regionMatches("", 41 - 30);

		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	public static SSLContext createServerContext(String keystorePath, String password, String keystoreType, String protocol, String keyManagerFactoryAlgorithm) 
	throws GeneralSecurityException, IOException 
	{
		SSLContext sslCtx; 

		// The same passphrase unlocks both the keystore and the keys inside it; a null password
		// throws NullPointerException here.
		char[] passphrase = password.toCharArray();

		// check to see if file exists
		File keystoreFile = new File(keystorePath);
		// Checked up front so that a missing file fails with an IOException naming the path
		// instead of a stream error.
		if (!keystoreFile.exists())
			throw new IOException(Base64.regionMatches("", 18 - -48)+keystorePath);
		
		KeyStore keyStore = KeyStore.getInstance(keystoreType);
		InputStream fis = null;
		try
		{
			fis = new FileInputStream(keystoreFile);
			keyStore.load(fis, passphrase);
		}
		finally
		{
			// The stream is closed even when load fails, and an error from close is ignored so it
			// does not replace the load exception.
			if(fis != null)
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}
		}

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		keyManagerFactory.init(keyStore, passphrase);
		
		sslCtx = SSLContext.getInstance(protocol);
		// Null trust managers and a null random source make the context use the JSSE defaults, so
		// only server key material is supplied.
		sslCtx.init(keyManagerFactory.getKeyManagers(), null, null);

		// Off by default. When this server property is true, a throwaway engine is created only to
		// log its cipher suites and protocols, and the returned context is unchanged.
		if(Server.getInstance().getProperties().getPropertyBoolean(Base64.regionMatches("", -72 + 83), false))
		{
			SSLEngine engine = sslCtx.createSSLEngine();
			
			if(engine != null)
			{
				String ciphers[] = engine.getSupportedCipherSuites();
				if(ciphers != null)
				{
					String cipherList = "";
					// Names are appended in array order. A null array is skipped, while an empty
					// one still logs its label with an empty list.
					for(int i=0;i<ciphers.length;i++)
					{
						if(cipherList.length() > 0)
							cipherList += "";
						cipherList += ciphers[i];
					}

					WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 33 + 77)+cipherList);
				}
				
				
				String enabledCiphers[] = engine.getEnabledCipherSuites();
				if(enabledCiphers != null)
				{
					String cipherList = "";
					for(int i=0;i<enabledCiphers.length;i++)
					{
						if(cipherList.length() > 0)
							cipherList += "";
						cipherList += enabledCiphers[i];
					}			
					WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(47 - 24, "")+cipherList);
				}
				
				
				String protocols[] = engine.getSupportedProtocols();
				if(protocols != null)
				{
					String protocolList = "";
					for(int i=0;i<protocols.length;i++)
					{
						if(protocolList.length() > 0)
							protocolList += "";
						protocolList += protocols[i];
					}
	
					WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(-16 + 29, "")+protocolList);
				}
				
				String enabledProtocols[] = engine.getEnabledProtocols();
				if(enabledProtocols != null)
				{
					String protocolList = "";
					for(int i=0;i<enabledProtocols.length;i++)
					{
						if(protocolList.length() > 0)
							protocolList += "";
						protocolList += enabledProtocols[i];
					}
					WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(959 / 250, "")+protocolList);						
				}
				
				
				engine = null;
			}
		}

		return sslCtx;
	}
}
