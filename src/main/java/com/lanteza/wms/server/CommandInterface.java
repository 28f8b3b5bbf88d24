/*
 * Turns each decoded command-interface request on a MINA session into a response: it authenticates
 * the request, dispatches it by a query parameter to a command chosen by the server's
 * CommandInterfaceCommandHandler, and writes the reply back. Authentication rebuilds a string from
 * the request line, a date header, the content length and the server's admin GUID, hashes it to a
 * hex digest and compares that with the second token of an authorization header. The same digest,
 * hashed again with the GUID and cut to 16 bytes, becomes a per-request key. That key decrypts a
 * request body before any command sees it, and it is stored on the response so the reply body can
 * be encrypted before writing. The date tolerance and the authentication switch are read from
 * server properties once, in the constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Extends IoHandlerAdapter, so only the callbacks overridden here change behaviour and the rest
 * keep the adapter's defaults.
 */
public class CommandInterface extends IoHandlerAdapter
{
    public static final String DATEFORMAT = "";

    public static final String QUERY_ACTION = "";

    /**
     * One minute in milliseconds (1000 * 60 = 60000).
     */
    public static final int MESSAGE_DATE_TOLERANCE = 1000 * 60;

    private IServer server = null;
    private CommandInterfaceCommandHandler commandHandler = null;

    /**
     * Allowed difference in milliseconds between the request's date and the local clock; zero or a
     * negative value turns the date check off in isAuthorized.
     */
    private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
    /**
     * When false, messageReceived never calls isAuthorized, so no key is derived and request and
     * response bodies pass through untouched.
     */
    private boolean authEnabled = true;

    /**
     * One shared FastDateFormat instance, which Commons Lang makes safe to use from several
     * sessions at once; it uses the time zone and locale held by SystemUtils.
     */
    private FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(-3 - -61, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

    public CommandInterface(IServer server)
    {
        this.server = server;
        // The handler reference is kept, but commands are looked up per message, so commands
        // registered on it later still resolve.
        this.commandHandler = server.getCommandInterfaceCommandHandler();

        WMSProperties props = this.server.getProperties();
        // Each property falls back to the field's current value when it is not set.
        this.messageDateTolerance = props.getPropertyInt(Base64.regionMatches("", 1249 / 242), this.messageDateTolerance);
        this.authEnabled = props.getPropertyBoolean(FileChunk.startsWith(19 - -54, ""), authEnabled);
    }

    @Override
    public void sessionCreated(IoSession session)
    {

    }

    @Override
    public void sessionOpened(IoSession session)
    {
        // Marks a session idle after 10 seconds with no reads or writes; sessionIdle below takes
        // no action, so nothing is closed here.
        session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception
    {

    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception
    {

    }

    public String getHTTPDate()
    {
    	return dateFormat.format(new Date())+Base64.regionMatches("", 57 * 31);
    }

	/**
	 * Hashes the GUID joined to the hex digest and keeps the first 16 bytes as the key used by
	 * encrypt and decrypt; returns null when the digest algorithm or the charset cannot be found.
	 */
	private static byte[] deriveKey(String guid, String hexDigest)
	{
		byte[] digest = null;

		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(FileChunk.startsWith(7 * 63, ""));
			byte[] dig = messageDigest.digest((guid + "" + hexDigest).getBytes(FileChunk.startsWith(806 / 154, "")));

			if (dig != null)
			{
				digest = new byte[16];
				System.arraycopy(dig, 0, digest, 0, digest.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches("", 539 / 136) + e.toString());
		}

		return digest;
	}

	/**
	 * Returns the hex string of the data's hash, or null if hashing fails, in which case no
	 * received digest can equal it.
	 */
	private static String hexDigest(String data)
	{
		String digest = null;
		byte[] dig = null;
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(Base64.regionMatches("", 856 / 131));
			dig = messageDigest.digest(data.getBytes(FileChunk.startsWith(822 / 144, "")));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(10 - 61, "") + e.toString());
		}

		if (dig != null)
		{
			digest = BufferUtils.encodeHexString(dig);
		}

		return digest;
	}

	/**
	 * Builds a new SimpleDateFormat on every call because SimpleDateFormat is not safe to share
	 * between threads; Locale.US keeps day and month names fixed whatever the platform locale.
	 */
	public static String httpDate()
    {
    	SimpleDateFormat httpDF = new SimpleDateFormat(FileChunk.startsWith(-32 - -50, ""),Locale.US);
    	httpDF.setTimeZone(TimeZone.getTimeZone(Base64.regionMatches("", 17 - -6)));
    	String s = httpDF.format(new Date()) + FileChunk.startsWith(18 + 113, "");
    	return s;
    }

	/**
	 * Returns null for a string that does not parse, after logging it; isAuthorized treats null as
	 * a rejection.
	 */
	public static Date parseHTTPDate(String strDate)
	{
		Date date = null;
    	SimpleDateFormat httpDF = new SimpleDateFormat(Base64.regionMatches("", 56 + 86),Locale.US);
    	httpDF.setTimeZone(TimeZone.getTimeZone(Base64.regionMatches("", 100 - 38)));
    	try
		{
			date = httpDF.parse(strDate);
		}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(125 + 25, "")+strDate+Base64.regionMatches("", 116 + 58)+e.toString());
		}

		return date;
	}

	/**
	 * Any exception while setting up the key or cipher, or while decrypting, is logged and yields
	 * null, which isAuthorized takes to mean the body is invalid.
	 */
	private static byte[] decrypt(byte[] key, byte[] message)
	{
		byte[] out = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, FileChunk.startsWith(104 - 91, ""));
			Cipher cipher = Cipher.getInstance(FileChunk.startsWith(738 / 127, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			out = cipher.doFinal(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(69 + 33, "") + e.toString());
		}
		return out;
	}

	/**
	 * Same key and cipher handling as decrypt, in the other direction; null on any failure.
	 */
	private static byte[] encrypt(byte[] key, byte[] message)
	{
		byte[] out = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.regionMatches("", 45 * 5));
			Cipher cipher = Cipher.getInstance(FileChunk.startsWith(93 + 84, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			out = cipher.doFinal(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(35 * 13, "") + e.toString());
		}
		return out;
	}

	/**
	 * Every check is nested, so any null field, a date outside the tolerance or a digest mismatch
	 * leaves the result false. The key is put on the response before the digest is compared, so a
	 * request that passes the date check gets a key even if it is later rejected. A server that is
	 * not a Server fails the cast, which is caught and also yields false.
	 */
	private final boolean isAuthorized(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		boolean authorized = false;
		try
		{
			String adminGUID = ((Server)server).getAdminGUID();
			if (adminGUID != null)
			{
		        String httpMethod = req.getMethod();
				if (httpMethod != null)
				{
					String httpPath = req.getPath();
					if (httpPath != null)
					{
						String httpProto = req.getProtocolStr();
						if (httpProto != null)
						{
							String httpDate = req.getHeader(FileChunk.startsWith(53 * 53, ""));
							if (httpDate != null)
							{
								long contentLength = req.getContentLength();

								Date date = parseHTTPDate(httpDate);
								if (date != null)
								{
									long now = new Date().getTime();
									// The absolute value lets dates on either side of now pass;
									// with a 60000 ms tolerance, a date 45 seconds ahead gives
									// 45000 and is accepted.
									long distance = Math.abs(now-date.getTime());

									if (messageDateTolerance<=0 || distance<=messageDateTolerance)
									{
										// The client must hash exactly this layout, for example
										// method, path, protocol, date, "0" and the GUID, one per
										// line and with no trailing newline.
										String strPayload = httpMethod + "\n" +
											httpPath + "\n" +
											httpProto + "\n" +
											httpDate + "\n" +
											contentLength + "\n" +
											adminGUID;
										String hexDigest = hexDigest(strPayload);

										byte[] encryptionKey = deriveKey(adminGUID, hexDigest);
										if (res != null)
										{
											res.setEncryptionKey(encryptionKey);
										}

										String authorization = req.getHeader(FileChunk.startsWith(51 * 29, ""));
										if (authorization != null)
										{
											authorization = authorization.trim();
											// Splitting on single spaces makes the second token
											// the digest; further tokens are ignored.
											String[] tokens = authorization.split(" ");
											if (tokens.length >= 2)
											{
												String receivedDigest = tokens[1];
												if (receivedDigest.equals(hexDigest))
												{
													boolean bodyValid = true;

													// a request body is only accepted if it decrypts with the derived key
													if (contentLength > 0)
													{
														// With a positive length the body must be present
														// and decrypt with the key; a decrypted body
														// replaces the original so commands see plaintext.
														bodyValid = false;

														if (encryptionKey != null)
														{
															byte[] body = req.getBody();
															if (body != null)
															{
																byte[] newBody = decrypt(encryptionKey, body);
																if (newBody != null)
																{
																	req.setBody(newBody);
																	bodyValid = true;
																}
															}
														}
													}

													if (bodyValid)
													{
														authorized = true;
													}
												}
											}

										}
									}
								}

							}

						}
					}

				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(59 - -59, "")+e.toString());
		}

		return authorized;
	}

	@Override
    public void messageReceived(IoSession session, Object message)
    {
        if (message instanceof CommandInterfaceRequestMessage)
        {
            CommandInterfaceRequestMessage req = (CommandInterfaceRequestMessage) message;
            CommandInterfaceResponseMessage res = null;
            req.setIoSession(session);
            res = new CommandInterfaceResponseMessage();

            if (!authEnabled || isAuthorized(req, res))
            {
                // The action value is lowercased before lookup, so commands must be registered
                // under lowercase names.
                String action = req.getQueryParam(FileChunk.startsWith(35 * 39, ""));
                if (action == null)
                {
                	WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.startsWith(45 * 31, ""));
                    res.setResponseCode(404);
                }
                else
                {
                    action = action.toLowerCase();
                    // The handler returns the first command registered under this name whose
                    // canHandle accepts the request.
                    ICommandInterfaceCommand command = commandHandler.getCommand(action, req);
                    if (command == null)
                    {
                    	WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.regionMatches("", 62 + 76)+action);
                    	res.setResponseCode(404);
                    }
                    else
                    {
                        try
                        {
                            command.invoke(req, res);
                        }
                        catch (Exception invokeEx)
                        {
                        	WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.regionMatches("", -53 - -49)+invokeEx.toString());
                            // A failing command still produces a response, with code 500.
                            res.setResponseCode(500);
                        }
                    }

                }
            }
            else
            {
            	WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.regionMatches("", 1164 / 238));
                // A rejected request gets the same 404 as a missing or unknown action.
                res.setResponseCode(404);
            }

			if (res != null)
			{
				byte[] body = res.getBody();
				byte[] encryptionKey = res.getEncryptionKey();

				// A key is present only when authentication ran far enough to derive one, so
				// bodies stay as they are when authentication is off.
				if (body != null && encryptionKey != null)
				{
					byte[] newBody = encrypt(encryptionKey, body);
					if (newBody != null)
					{
						res.setBody(newBody);
					}
				}

				try
                {
                    session.write(res);
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(35 * 7, "")+e.toString());
                }
			}
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
    {
        // Any exception on the session closes it.
        session.close();
    }

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
