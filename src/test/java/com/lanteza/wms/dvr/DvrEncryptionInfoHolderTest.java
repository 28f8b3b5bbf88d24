/*
 * Puts two encryption descriptions, a CupertinoEncInfo and a PlayReadyKeyInfo, into the header of
 * a chunk built by DvrChunkCreator.createChunkBytes, parses the header back with
 * DvrChunkToAMFPacketParser.extractHeaderInfo, and checks that every field comes back. The holder
 * keeps insertion order, and getEncryption counts from 1, so the first description added is read
 * with index 1.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The encryptions of a chunk are stored with it and read back into the same kinds of keys.
 */
public class DvrEncryptionInfoHolderTest
{
	@Test
	public void encryptionsReadBackFromTheirSerializedForm()
	{
		byte[] key = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		byte[] iv = {16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
		// The key and the IV are both 16 bytes, and the IV is set after the constructor, apart
		// from the other values.
		CupertinoEncInfo cupertino = new CupertinoEncInfo(CupertinoEncInfo.METHOD_SAMPLE_AES, "keyname", key, "https://keys.invalid/k", "identity", "1", false);
		cupertino.setEncIVBytes(iv);

		PlayReadyKeyInfo playReady = new PlayReadyKeyInfo();
		playReady.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		playReady.setKeyId(new byte[]{9, 8, 7});
		// No seed is set, and after the round trip getSeed must still be null.
		playReady.setContentKey(key);
		playReady.setLicenseURL("https://license.invalid/");

		DvrEncryptionInfoHolder holder = new DvrEncryptionInfoHolder();
		holder.addEncryption(cupertino);
		holder.addEncryption(playReady);

		// stored in a chunk's header and read back from the chunk
		DvrChunk chunk = new DvrChunk();
		// The sample list is empty, so the header is the only part of the chunk under test; of the
		// numbers passed, the test relies on 4000 coming back as dvrStart and 14000 as
		// packetStart.
		chunk.setBytes(DvrChunkCreator.createChunkBytes(9, 3, 4000, -1, 14000, 14000 * 90, 2000, 0, holder, null, new ArrayList<DvrChunkCreator.Sample>()));
		UUIDDvrHeaderData header = new DvrChunkToAMFPacketParser().extractHeaderInfo(chunk);
		assertEquals(4000, header.dvrStart);
		assertEquals(14000, header.packetStart);
		DvrEncryptionInfoHolder readBack = header.encrypts;

		assertEquals(2, readBack.size());
		CupertinoEncInfo c = (CupertinoEncInfo)readBack.getEncryption(1);
		assertEquals(CupertinoEncInfo.METHOD_SAMPLE_AES, c.getEncMethod());
		assertEquals("keyname", c.getEncKey());
		assertEquals("https://keys.invalid/k", c.getEncUrl());
		assertEquals("identity", c.getEncKeyFormat());
		assertEquals("1", c.getEncKeyFormatVersion());
		assertArrayEquals(key, c.getEncKeyBytes());
		assertArrayEquals(iv, c.getEncIVBytes());
		// The CupertinoEncInfo comes back with no PlayReadyKeyInfo attached, so the two
		// descriptions stay separate entries.
		assertNull(c.getPlayReadyKeyInfo());

		PlayReadyKeyInfo p = (PlayReadyKeyInfo)readBack.getEncryption(2);
		assertEquals(PlayReadyKeyInfo.ALGORITHMID_CTR, p.getAlgorithmId());
		assertArrayEquals(new byte[]{9, 8, 7}, p.getKeyId());
		assertArrayEquals(key, p.getContentKey());
		assertNull(p.getSeed());
		assertEquals("https://license.invalid/", p.getLicenseURL());
	}
}
