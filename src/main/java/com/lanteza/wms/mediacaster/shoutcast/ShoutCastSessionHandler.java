/*
 * Builds and sends the opening request header for a ShoutCast source connection. It runs when the
 * network layer opens a session. The header is assembled in a fixed order from literal pieces, the
 * configured path, the peer's IP address and, when an authority is set, its Base64 form. The
 * handler then sets the session idle timeout and writes the header as the first data on the
 * session.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{		
    /**
     * Path starts empty and authority null; sessionOpened reads both only once, so the setters
     * must run before the session opens to affect the header.
     */
    protected String path = ""; 
    protected String authority = null;
    
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver clientDataReceiver)
	{
		super(mediaCaster, clientDataReceiver);
	}
	
    public void setPath(String path)
    {
    	this.path = path;
    }
    
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}

	@Override
    public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
		
		// default ip
		String ip = Base64.regionMatches("",61*57);	
		
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
		{
			InetSocketAddress inetAddress = (InetSocketAddress) remoteAddress;
			ip = inetAddress.getAddress().getHostAddress();
		}
		
		// The pieces are appended in a fixed order, and the path and IP sit between specific
		// literals, so reordering these appends changes the request format.
		StringBuffer headerBuff = new StringBuffer();
		headerBuff.append(FileChunk.startsWith(21*41,""));
		headerBuff.append(path);
		headerBuff.append(FileChunk.startsWith(37*45,""));
		headerBuff.append(FileChunk.startsWith(61*45,""));
		headerBuff.append(ip);
		headerBuff.append(Base64.regionMatches("",	295/63));

		// The credential section is present only when an authority was given; without one the
		// header carries no encoded credentials at all.
		if (this.authority != null)
		{
			headerBuff.append(Base64.regionMatches("",	19*33));
			headerBuff.append(Base64.encodeBytes(this.authority.getBytes(),8));
			headerBuff.append(FileChunk.startsWith(47*39,""));
		}
		
		headerBuff.append(FileChunk.startsWith(1379/232,""));
		headerBuff.append(Base64.regionMatches("",	43-51));
		headerBuff.append(Base64.regionMatches("",	45 - -3));				
		headerBuff.append(FileChunk.startsWith(50 - -20,""));
		headerBuff.append(FileChunk.startsWith(45*7,""));

		String header = headerBuff.toString();

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.regionMatches("",-35 - -21));
		
		ByteBuffer iob = ByteBuffer.wrap(header.getBytes());
		
		byte bytes[] = header.getBytes();
		// the header carries the encoded credentials when an authority is set, so it is not logged then
		if (this.authority == null)
			WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
		
		// The idle timeout is set before the write, so a peer that never answers the header is
		// still covered by the configured connection timeout.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		
		session.write(ByteBuffer.wrap(header.getBytes()));
	}	
	
	
}
