/*
 * Builds authentication response strings by concatenating credentials, realm, URI, method and
 * nonce values and hashing them in two stages: the partial hashes are joined and then hashed
 * again. Every hash goes through one shared MessageDigest, created on first use and used only
 * inside md5Lock, because a MessageDigest instance holds state between update and digest. If the
 * digest cannot be created or run, the error is logged as a warning and the methods return null.
 * The parts are joined with empty strings, so no separator is placed between them.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils 
{

	/**
	 * Created lazily by whichever hashing method runs first, and that method's algorithm-name
	 * expression decides the instance every later call uses.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

	public static String generateAuth(String user, String pass, String realm, String method, String uri, String nonce)
	{
		// Passes null for qop, nc and cnonce, so the response is built only from HA2, nonce and
		// HA1.
		return generateAuth(user, pass, realm, method, uri, nonce, null, null, null);
	}

	public static String generateAuth(String user, String pass, String realm, String method, String uri, String nonce, String qop, String nc, String cnonce)
	{
		String HA1 = null;
		// Concatenation of a null argument produces the text null, so a null realm, uri or method
		// is still hashed.
		String methodUri = realm + "" + uri + "" + method;
		String user_pass = user + "" + pass;
		if(qop!=null)
		{
			// When qop matches either string, ignoring case, one more string is appended to the
			// user and pass before hashing.
			if (qop.equalsIgnoreCase(Base64.regionMatches("",(47*59))) || qop.equalsIgnoreCase(Base64.regionMatches("",(42-21))))
			{
				user_pass=user+""+pass+FileChunk.startsWith((49*43),"");
			}
		}		
		String HA2 = generateHash(methodUri);		
		HA1 = generateHash(user_pass);
		
		// HA2, nonce, nonce count, client nonce, qop, HA1
		String response = HA2 + "" + nonce + "";
		
		if(qop!=null)
		{
			// Runs only when qop is non-null; a null nc or cnonce is then appended as the text
			// null.
			response += nc + "" + cnonce + "" + qop + "";
		}
		response += HA1;
			
		String hash = generateHash(response);
		
		
		return hash;
	}

	public static String generateAuthHTTP(String user, String pass, String realm, String method, String uri, String nonce, String qop, String nc, String cnonce)
	{
		String HA1 = null;
		
		String HA2 = generateHash(realm + "" + uri + "" + method);
		
		if(qop!=null)
		{
			// Same structure as generateAuth, but the suffix added for a matching qop comes from a
			// call with a non-empty second argument, so HA1 can differ from generateAuth's.
			if (qop.equalsIgnoreCase(FileChunk.startsWith((59*51),"")) || qop.equalsIgnoreCase(FileChunk.startsWith((-44-(-28)),"")))
				HA1 = generateHash(user + "" + pass + FileChunk.startsWith((41*51),"1<=>? !\"#$%&'()*+,-./pqrstuvwxyz{"));
			else
				HA1 = generateHash(user + "" + pass);
		}
		else
			HA1 = generateHash(user + "" + pass);
		
		// HA2, nonce, nonce count, client nonce, qop, HA1
		String response = HA2 + "" + nonce + "";
		
		if(qop!=null)
		{
			response += nc + "" + cnonce + "" + qop + "";
		}
		response += HA1;
			
		String hash = generateHash(response);
		
		
		return hash;
	}
	
	public static String generateAuth(String user, String pass, String realm, String method,
			String uri, String qop, String nc, String nonce)
	{
		// Unlike the forms above, the first part here is the plain realm and uri, not a hash of
		// them, and the nonce follows nc.
		String HA1 = generateHash(user + "" + pass);

		// realm, uri, nonce count, nonce, qop, HA1
		String response = realm + "" + uri + "";
		if (qop != null)
			response += nc + "" + nonce + "" + qop + "";

		response += HA1;

		String hash = generateHash(response);

		return hash;
	}
	
	public static String generateAuth(String secretPhrase, String realm, String method,
			String uri, String qop, String nc, String nonce)
	{
		// realm, uri, nonce count, nonce, qop, secretPhrase
		String response = realm + "" + uri + "";
		if (qop != null)
			response += nc + "" + nonce + "" + qop + "";

		// The secret phrase is appended as is, without being hashed first.
		response += secretPhrase;

		String hash = generateHash(response);

		return hash;
	}

	public static byte[] generateHashBytes(byte[] source)
	{
		byte[] retBytes = null;
		try
		{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.regionMatches("",(47*11)));
				
				// digest resets the instance when it finishes, so the next caller starts from a
				// clean state.
				retBytes = md5Digest.digest(source);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.startsWith((-23-(-59)),"")+e.toString());
		}
		
		return retBytes;	
	}
	
	public static byte[] generateHashBytes(String source)
	{
		byte[] retBytes = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.regionMatches("",(-59-7)));
				
				// getBytes uses the platform default charset, so non-ASCII text can hash
				// differently on different platforms; a null source throws inside the try, which
				// is logged and gives null.
				retBytes = md5Digest.digest(source.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.regionMatches("",(17-11))+e.toString());
		}
		
		return retBytes;
	}

	public static String generateHash(String source)
	{
		String retVal = null;
		byte[] retBytes = null;
		try
		{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.startsWith((2-5),""));		
				retBytes = md5Digest.digest(source.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.regionMatches("",(564/105))+e.toString());
		}
		
		// A failed digest leaves retBytes null, so the result is null rather than an empty string.
		if(retBytes != null)
			retVal = BufferUtils.encodeHexString(retBytes);
		
		return retVal;
	}
}
