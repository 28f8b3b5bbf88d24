package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientHandshake);
	public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] clientHandshake, int offset, int schema);
}
