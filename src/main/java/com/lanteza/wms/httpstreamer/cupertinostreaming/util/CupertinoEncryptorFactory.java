/*
 * Chooses an encryptor by the numeric method code in the encryption info, after registering the
 * Bouncy Castle security provider on the first call while the static flag is set. Setup runs under
 * the shared lock, so concurrent first calls register only once; method codes other than 1, 2, 100
 * and 101 return null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
	private static void initBouncyCastleProvider()
	{
		synchronized (initProviderLock)
    	{
			// The flag is cleared even when registration throws, so a failed attempt is logged
			// once and not retried.
			if (initProvider)
			{
		    	try
		    	{
		    		SystemUtils.addBouncyCastleSecurityProvider();
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(61 - 1, "") + e.toString());
		    	}
		    	
				initProvider = false;
			}
    	}
	}
	
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		CupertinoEncryptorBase encryptor = null; 
		
		initBouncyCastleProvider();
		
		switch (encInfo.getEncMethod())
		{
			case 1:
				encryptor = new CupertinoEncryptorAES128();
				break;
			case 2:
				encryptor = new CupertinoEncryptorSampleAES();
				break;
			case 100:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case 101:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
		}

		return encryptor;
	}
	
}
