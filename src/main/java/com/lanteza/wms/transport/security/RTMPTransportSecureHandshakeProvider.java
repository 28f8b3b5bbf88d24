/*
 * Builds the server side of an encrypted RTMP handshake. It creates a Diffie-Hellman key pair on
 * the prime and generator held by RequestConnectHandshake and writes the 128-byte public key into
 * the server handshake. It then reads the client's 128-byte public key from an offset derived from
 * the client handshake bytes and computes the shared secret. That secret keys two MACs, whose
 * first 16 bytes seed the incoming and outgoing RC4 handlers installed on the Client. Failures are
 * logged and stop the work without throwing.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
    /**
     * Echoes the client's handshake type unchanged.
     */
    public byte getServerHandshakeType(byte clientHandshake)
    {
        return clientHandshake;
    }

    /**
     * Fills serverHandshake in place. The client data starts at offset, and schema picks which
     * offset rule locates the client's public key.
     */
    public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] clientHandshake, int offset, int schema)
    {
        try
        {
            // server 
            int serverDigestOffset = getDigestOffset(serverHandshake, 0);

            // client
            int clientDigestOffset = 0;
            if (schema > 0)
            	clientDigestOffset = getDigestOffset(clientHandshake, offset);
            else
            	clientDigestOffset = getKeyOffset(clientHandshake, offset);
                            
            byte[] mySecretKey = null;
            byte[] pubKey = null;
            byte[] clientPubKey = null;
            byte[] clientSecretKey = null;
            
            DHPublicKey dhPublicKey;                    
            KeyPairGenerator KPG = KeyPairGenerator.getInstance(FileChunk.startsWith(107, ""));
            // The last argument is the private value length in bits.
            DHParameterSpec dhParams = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
            KPG.initialize(dhParams);
            
            KeyPair KP = KPG.genKeyPair();

            dhPublicKey = (DHPublicKey) KP.getPublic();
            // Y as hex bytes can be shorter than 128 bytes when it has leading zero bytes.
            pubKey = BufferUtils.decodeHexString(dhPublicKey.getY().toString(16));
            if (pubKey != null)
            {
                byte[] myPublicKey = new byte[128];
                // Left-pads to 128 bytes. For example, a 127-byte Y is copied starting at index 1.
                if (pubKey.length < myPublicKey.length)
                    System.arraycopy(pubKey, 0, myPublicKey, myPublicKey.length - pubKey.length, pubKey.length);
                else
                    myPublicKey = pubKey;                            
                System.arraycopy(myPublicKey, 0, serverHandshake, serverDigestOffset, myPublicKey.length);
                
                /* compute DH shared key*/
                int srcPos = offset + clientDigestOffset;
                int srcEnd = srcPos;
                // Skips leading zero bytes of the client key. With two such bytes, srcData gets
                // the 126 bytes starting at srcPos+2.
                while(clientHandshake[srcEnd] == 0)
                {
                    srcEnd++;
                }
                byte[] srcData = new byte[128 - (srcEnd - srcPos)];
                System.arraycopy(clientHandshake, srcPos + (srcEnd - srcPos), srcData, 0, srcData.length);
                
                KeyFactory KF = KeyFactory.getInstance(FileChunk.startsWith(4, ""));
                
                // Radix-16 parsing always yields a non-negative value, whatever the top bit of the
                // first byte.
                BigInteger clientDHPublicKey = new BigInteger(BufferUtils.encodeHexString(srcData),16);                                    
                DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(clientDHPublicKey, RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);            
                dhPublicKey = (DHPublicKey)KF.generatePublic(dhPublicKeySpec);

                KeyAgreement keyAgreement = KeyAgreement.getInstance(FileChunk.startsWith(3, ""));
                keyAgreement.init(KP.getPrivate());
                // Combines our private key with the client's public key; true marks this as the
                // final phase.
                keyAgreement.doPhase(dhPublicKey,true);
                
                // create DH shared key
                mySecretKey = keyAgreement.generateSecret();
                
                // Restores the full 128 bytes, leading zeros included, so clientPubKey has the
                // same fixed width as myPublicKey for the MAC.
                if (srcData.length != 128)
                {
                	srcData = new byte[128];
                	System.arraycopy(clientHandshake, offset + clientDigestOffset, srcData, 0, srcData.length);
                }
                clientPubKey = srcData;
                initRtmpEncryption(client, clientPubKey,myPublicKey,mySecretKey);                
            }
        }
        catch (Exception ex)
        {
            // On any failure, no encryption handlers are installed, and serverHandshake may lack
            // the public key.
            WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.startsWith(21, "") + ex.toString());
        }
    }
    
    /**
     * Sums the four bytes at 1532..1535, reduces mod 632 and adds 772, giving 772..1403. Bytes 1,
     * 2, 3, 4 give 10 % 632 + 772 = 782.
     */
    private static int getDigestOffset(byte[] bytes, int offset)
    {    	
        int res = 0;
        for (int i = 1532; i <= 1532+3; i++)
        	res += ((int) bytes[offset + i] & 0xff);
        
        res %= 632;
        res += 768 + 4;
        return res;
    }
    
    /**
     * Sums the four bytes at 768..771, reduces mod 632 and adds 8, giving 8..639. A sum of 700
     * gives 68 + 8 = 76.
     */
    private static int getKeyOffset(byte[] bytes, int offset)
    {
        int res = 0;
        for (int i = 768; i <= 768+3; i++)
        	res += ((int) bytes[offset + i] & 0xff);
        
        res %= 632;
        res += 8; 
        return res;
    }    
    
    /**
     * Returns null when the MAC cannot be set up or computed, after logging the error.
     */
    private static byte[] computeMac(byte[] message,byte[] key)
    {
        byte[] digest = null;
        try
        {
            Mac mac = Mac.getInstance(FileChunk.startsWith(315, ""));               	                                
            mac.init(new SecretKeySpec(key,Base64.regionMatches("", 84)));
            mac.update(message);
            digest = mac.doFinal();                
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.regionMatches("", -26) + ex.toString());
        }
        
        return digest;
    }    
    
    /**
     * The incoming handler is keyed from the MAC of the server's public key, and the outgoing
     * handler from the MAC of the client's. Each uses only the first 16 bytes of its MAC.
     */
    private static void initRtmpEncryption(Client client, byte[] clientPubKey, byte[] pubKey, byte[] mySecretKey)
    {
        try
        {
            byte[] mac = null;
            IRTMPEncrypt encrypt = null;
    
            mac = computeMac(pubKey,mySecretKey);
            encrypt = new RC4();
            encrypt.setKey(mac, 0, 16);
            client.setRTMPEncryptHandlerIn(encrypt);
            
            mac = computeMac(clientPubKey,mySecretKey);
            encrypt = new RC4();
            encrypt.setKey(mac,0,16);
            
            // RC4 drop first 1536 bytes
            byte[] data = new byte[1536];
            // The encrypted scratch buffer is never read. Encrypting it only advances the outgoing
            // cipher state before the handler goes live.
            encrypt.encrypt(data,0,data.length);
            client.setRTMPEncryptHandlerOut(encrypt);
        }
        catch (Exception ex)
        {
            // A handler installed before the exception stays set on the client.
            WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.regionMatches("", 81+108) + ex.toString());
        }
    }	
}
