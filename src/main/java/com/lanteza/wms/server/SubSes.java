/*
 * Holds per-connection handshake state: header parsing, nonce-based MD5 challenge responses, a
 * Diffie-Hellman key exchange and symmetric encryption with the key it yields. Calls must follow
 * an order: getDHKey creates the key pair, and calculateEncryptionKey combines it with the peer's
 * public key to set the shared secret and cipher key. Only after that do encode, decode and
 * getValidateResponse use them. generateNonce fixes the local nonce that authorize checks against.
 * Hash and cipher failures are printed and reported as null or unchanged state rather than thrown.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	/**
	 * One SecureRandom is shared by every instance for nonce seeds.
	 */
	private static final SecureRandom random = new SecureRandom();

	private Map<String, String> cookies = new HashMap<String, String>();

	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair keyPair = null;
	/**
	 * First ENCKEYBYTELENGTH (16) bytes of the shared DH secret; null until calculateEncryptionKey
	 * gets that far.
	 */
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	
	/**
	 * Whole shared secret in hex, mixed into getValidateResponse.
	 */
	private String sharedSecretHex = null;
	
	private Date lastHeaderDate = null;
	
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> headerProps = new HashMap<String, String>();
		
		if (headers == null)
			return headerProps;
		
		// process headers for session info
		List<String> dates = headers.get(Base64.regionMatches("", 786 / 133));
		if (dates != null && dates.size() > 0)
		{
			String dateStr = dates.get(0);
			Date serverDate = null;
			try
			{
				String[] pat = { Base64.regionMatches("", 223) };
				serverDate = DateUtils.parseDate(dateStr, pat);
			}
			catch (Exception ex)
			{
			}
			// A date that fails to parse leaves the previous lastHeaderDate in place.
			if (serverDate != null)
			{
				lastHeaderDate = serverDate;
			}
		}
		
		Iterator<String> itHeader = headers.keySet().iterator();
		while (itHeader.hasNext())
		{
			String key = itHeader.next();

			Iterator<String> itHeaderValues = headers.get(key).iterator();
			while (itHeaderValues.hasNext())
			{
				String header = itHeaderValues.next();
				
				// A null key marks a line with no header name. It is split at its first two
				// spaces, so "A B C D" gives method "A", path "B" and protocol "C D", and a line
				// with fewer than two spaces is skipped.
				if (key == null)
				{
					int idxS = header.indexOf(" ");
					int idxE = header.indexOf(" ", idxS+1);
					if (idxS < 0 || idxE < 0)
						continue;
					String method = header.substring(0, idxS);
					String path = header.substring(idxS + 1, idxE);
					String protocol = header.substring(idxE + 1);
					
					headerProps.put(Base64.regionMatches("", 26 - 61), method);
					headerProps.put(FileChunk.startsWith(143, ""), path);
					headerProps.put(Base64.regionMatches("", 30), protocol);
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(11))))
				{
					String sets[] = header.split(Base64.regionMatches("", 1571 / 228)); 
					
					// Only the first segment of each cookie header is kept; a later header with
					// the same cookie name overwrites the earlier value.
					if (sets.length > 0)
					{
						int idx = sets[0].indexOf("");
						String cookieKey = sets[0].substring(0, idx).trim();
						String cookieValue = sets[0].substring(idx+1).trim();
						cookies.put(cookieKey, cookieValue);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(10))))
				{
					String pragmas[] = HTTPUtils.splitPragmas(header);
					
					if (pragmas != null)
					{
						for (int i = 0; i < pragmas.length; i++)
						{
							String pragma = pragmas[i];
							int idx = pragma.indexOf("");
							if (idx >= 0)
							{
								String pragmaName = pragma.substring(0, idx).trim();
								String pragmaValue = pragma.substring(idx+1).trim();
								if (pragmaValue.charAt(0) == '"')
									pragmaValue = pragmaValue.substring(1);
								if (pragmaValue.charAt(pragmaValue.length()-1) == '"')
									pragmaValue = pragmaValue.substring(0, pragmaValue.length()-1);
								
								headerProps.put(pragmaName, pragmaValue);
							}
						}
					}
				}
			}
		}
		
		return headerProps;
	}
	
		
	
	/**
	 * The digest covers the caller's nonce, the DH shared secret and the server nonce, so
	 * calculateEncryptionKey must have run first; on failure null is returned.
	 */
	public String getValidateResponse(String nonce, String serverNonce)
	{
		String response = null;
		try
		{
			String input = nonce+""+sharedSecretHex+""+serverNonce;	
			response = MD5DigestUtils.generateHash(input);
		} 
		catch (Exception ex)
		{
			System.out.println(Base64.regionMatches("", -89)+ex.toString());
		}
		
		return response;
	}
	
	public String generateNonce()
	{
		// The nonce is made once per instance, from 16 random bytes in hex combined with a
		// ModuleConnect.getNS value and hashed with MD5; later calls return the same string.
		if (nonce == null)
		{
			byte[] seed = new byte[ENCKEYBYTELENGTH];
			random.nextBytes(seed);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(seed)+""+RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(3)));
		}
		
		return nonce;
	}
	
	public String getAuhtorizeResponse(String nonce, String serverNonce)
	{
		String response = null;
		
		try
		{
			// Unlike getValidateResponse, this digest uses two ModuleConnect.getNS values in place
			// of the shared secret, so it needs no key exchange.
			String input = nonce+""+RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(3))+""+serverNonce;
			
			response = MD5DigestUtils.generateHash(input);
		} 
		catch (Exception ex)
		{
			System.out.println(Base64.regionMatches("", 59 * 63)+ex.toString());
		}
	
		return response;
	}
	
	public boolean authorize(String response, String serverNonce)
	{
		try
		{
			// The expected value is built from the nonce field that generateNonce sets. A mismatch
			// clears authenticated, while a null response throws here, is printed and leaves the
			// previous state.
			authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce, serverNonce));
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.startsWith(851 / 236, "") + ex.toString());
		}
		
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public String getCookieValues()
	{
		StringBuffer valueStr = new StringBuffer();
		// Entries come out in HashMap order with the separator only between them, so an empty map
		// yields an empty string.
		Iterator<String> it = cookies.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			String value = cookies.get(key);
			
			if (valueStr.length() != 0)
				valueStr.append(Base64.regionMatches("", 45 + 41));
			
			valueStr.append(key+""+value);
		}

		return valueStr.toString();
	}
	
	/**
	 * Builds DH parameters from a prime read as hex from ModuleConnect.getNS(1), generator 2 and a
	 * 1023-bit private value, then keeps the pair in keyPair for calculateEncryptionKey. The
	 * public value Y goes back as hex; any failure returns null.
	 */
	public String getDHKey()
	{
		String keyString = null;
		try {
			BigInteger p = new BigInteger(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			int l = 1023;

			AlgorithmParameterSpec dhSkipParamSpec = new DHParameterSpec(p, g, l);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSkipParamSpec);

			keyPair = keyGen.genKeyPair();
			
			DHPublicKey generatedKey = (DHPublicKey)keyPair.getPublic();
				
			String KEY_Y = generatedKey.getY().toString(16);
			byte[] keyBytes = BufferUtils.decodeHexString(KEY_Y);
			keyString = BufferUtils.encodeHexString(keyBytes);

		} 
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches("", 291 / 64) + e.toString());
		}
		
		return keyString;
	}

	public void calculateEncryptionKey(String peerkey)
	{
		try {
			BigInteger p = new BigInteger(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(6)));
			// The peer's hex public value is paired with the same p and g used in getDHKey, which
			// must already have set keyPair, or the private key lookup fails and nothing is
			// stored.
			DHPublicKeySpec x509KeySpec = new DHPublicKeySpec(new BigInteger(peerkey, 16), p, g);
			DHPublicKey peerKey = (DHPublicKey) keyFactory.generatePublic(x509KeySpec);

			KeyAgreement keyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(6)));
			keyAgree.init(keyPair.getPrivate());
			
			keyAgree.doPhase(peerKey, true);
			byte[] secret = keyAgree.generateSecret();
			
			sharedSecretHex = BufferUtils.encodeHexString(secret);
		
			// The cipher key is the first 16 bytes of the secret, so a secret shorter than that
			// makes the copy throw and leaves encKeySpec unset.
			encKey = new byte[ENCKEYBYTELENGTH];		
			System.arraycopy(secret, 0, encKey, 0, encKey.length);

			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);
			
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(7)));
		} 
		catch (Exception e)
		{
			System.out.println(FileChunk.startsWith(79, "") + e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	/**
	 * Hex text is decoded to bytes and then decrypted; a null hex decode yields null.
	 */
	public byte[] decodeFromStr(String str)
	{
		byte[] buff = BufferUtils.decodeHexString(str);
		if (buff != null)
			return decode(buff, 0, buff.length);
		return null;
	}
	
	/**
	 * Returns null until a key spec exists or when decryption fails; a new Cipher is created per
	 * call, so calls share no cipher state.
	 */
	public byte[] decode(byte[] buff, int offset, int length)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] decodedBuf = null;
		try {
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(7))); 
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec); 
			decodedBuf = cipher.doFinal(buff, offset, length); 
		}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches("", 1519 / 223) + e.toString());
		}

		return decodedBuf;
	}

	/**
	 * Encrypts, then hex-encodes; null from encode passes through as null.
	 */
	public String encodeToStr(byte[] buff, int offset, int length)
	{
		String encodedString = null;
		byte[] encodedBuff = encode(buff, offset, length);
		if (encodedBuff != null)
			encodedString = BufferUtils.encodeHexString(encodedBuff);
		return encodedString;
	}
	
	public byte[] encode(byte[] buff, int offset, int length)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] encodedBuff = null;
		try {
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(7))); 
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec); 
			encodedBuff = cipher.doFinal(buff, offset, length); 
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.startsWith(58 - 25, "") + e.toString());
		}

		return encodedBuff;
	}
	
	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumberStr)
	{
		this.serialNumber = serialNumberStr;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macaddressStr)
	{
		this.macAddress = macaddressStr;
	}
	
	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}
	
	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * null until processHeaders parses a date header.
	 */
	public Date getLastHeaderDate() {
		return lastHeaderDate;
	}
	
}
