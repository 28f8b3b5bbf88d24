package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The encryptor's cipher and key algorithm names are hidden strings, so init() can't make its cipher
 * or AES key: the test sets up the AES cipher and key that the CTR and CBC code drive and starts behind that point.
 */
public class PlayReadyEncryptorTest
{
	private static final byte[] KEY = bytes(16, 3);

	private static byte[] bytes(int len, int seed)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)(seed * 31 + i * 7);
		return b;
	}

	private static PlayReadyEncryptor encryptor(boolean decrypt) throws Exception
	{
		Cipher block = Cipher.getInstance("AES/ECB/NoPadding");
		block.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return encryptor(decrypt, PlayReadyKeyInfo.ALGORITHMID_CTR, KEY, block);
	}

	private static PlayReadyEncryptor encryptor(boolean decrypt, int algorithmId, byte[] key, Cipher cipher) throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(key);
		keyInfo.setAlgorithmId(algorithmId);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		if (decrypt)
			encryptor.initDecrypt(keyInfo);
		else
			encryptor.init(keyInfo);

		Field field = PlayReadyEncryptor.class.getDeclaredField("cipher");
		field.setAccessible(true);
		field.set(encryptor, cipher);
		field = PlayReadyEncryptor.class.getDeclaredField("key");
		field.setAccessible(true);
		field.set(encryptor, new SecretKeySpec(key, "AES"));
		return encryptor;
	}

	private static byte[] aesCtr(byte[] iv8, byte[] data, int offset, int len) throws Exception
	{
		byte[] counter = new byte[16];
		System.arraycopy(iv8, 0, counter, 0, 8);
		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(counter));
		return ctr.doFinal(data, offset, len);
	}

	@Test
	public void sampleMatchesAesCtrReference() throws Exception
	{
		PlayReadyEncryptor encryptor = encryptor(false);
		byte[] sample = bytes(100, 9);
		byte[] iv = bytes(8, 5);

		encryptor.startEncrypt(iv);
		byte[] encrypted = encryptor.encryptChunk(sample, 0, sample.length);
		assertArrayEquals(aesCtr(iv, sample, 0, sample.length), encrypted);

		// each sample starts again at block 0 of its own IV
		byte[] iv2 = bytes(8, 6);
		encryptor.startEncrypt(iv2);
		byte[] inPlace = sample.clone();
		encryptor.encryptChunkInPlace(inPlace, 10, 37);
		assertArrayEquals(aesCtr(iv2, sample, 10, 37), java.util.Arrays.copyOfRange(inPlace, 10, 47));
		assertArrayEquals(java.util.Arrays.copyOfRange(sample, 0, 10), java.util.Arrays.copyOfRange(inPlace, 0, 10));
	}

	@Test
	public void cbcChunkDecryptsToOriginal() throws Exception
	{
		byte[] iv = bytes(16, 7);
		byte[] sample = bytes(40, 8);
		PlayReadyEncryptor encryptor = encryptor(false, PlayReadyKeyInfo.ALGORITHMID_CBC, KEY, Cipher.getInstance("AES/CBC/NoPadding"));
		encryptor.startEncrypt(iv);
		byte[] encrypted = encryptor.encryptChunk(sample, 0, sample.length);

		PlayReadyEncryptor decryptor = encryptor(true, PlayReadyKeyInfo.ALGORITHMID_CBC, KEY, Cipher.getInstance("AES/CBC/NoPadding"));
		decryptor.startDecrypt(iv);
		decryptor.decryptChunk(encrypted, 0, encrypted.length);
		assertArrayEquals(sample, encrypted);
	}

	@Test
	public void failedEncryptionReturnsNoData() throws Exception
	{
		byte[] sample = bytes(40, 8);
		// CBC with a 15-byte content key
		PlayReadyEncryptor cbc = encryptor(false, PlayReadyKeyInfo.ALGORITHMID_CBC, bytes(15, 3), Cipher.getInstance("AES/CBC/NoPadding"));
		cbc.startEncrypt();
		assertNull(cbc.encryptChunk(sample, 0, sample.length));

		// CTR whose block cipher was never initialised
		PlayReadyEncryptor ctr = encryptor(false, PlayReadyKeyInfo.ALGORITHMID_CTR, KEY, Cipher.getInstance("AES/ECB/NoPadding"));
		ctr.startEncrypt();
		assertNull(ctr.encryptChunk(sample, 0, sample.length));
		ctr.startEncrypt();
		assertNull(ctr.encryptChunkCTRChunk(sample, 0, sample.length));
	}

	@Test
	public void encryptorsInitialisedInTheSameMillisecondGetDifferentIvs() throws Exception
	{
		PlayReadyEncryptor first;
		PlayReadyEncryptor second;
		long start;
		do
		{
			start = System.currentTimeMillis();
			first = encryptor(false);
			second = encryptor(false);
		}
		while (start != System.currentTimeMillis());
		assertFalse(java.util.Arrays.equals(first.startEncrypt(), second.startEncrypt()));
	}

	// writes the fragment's sample encryption atom, checks its flags and count, and reads one sample back
	private static PlayReadySampleInfo writeAndReadBack(PlayReadySampleData sampleData, int flags, int count, long sampleNum) throws Exception
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = sampleData;
		byte[] atom = new byte[MP4FragmentWriter.getPlayReadySize(sampleData)];
		int end = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(atom, 0, new MP4FragmentWriterContext(), media);
		int entriesStart = 8 + MP4FragmentWriter.PLAYREADY_GUID_BYTES.length + 4 + 4;
		assertEquals(flags, atom[entriesStart - 5]);
		assertEquals(count, atom[entriesStart - 1]);

		File file = File.createTempFile("playready", ".bin");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(atom, 0, end);
		out.close();

		PlayReadySampleIndex index = new PlayReadySampleIndex();
		index.setFlags(flags);
		index.setAlgorithmID(PlayReadyKeyInfo.ALGORITHMID_CTR);
		index.setIvSize(8);
		index.setFilePos(entriesStart);
		index.setSize(end - entriesStart);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 0);
		trak.addPlayReadyIndex(0, index);

		FileRandomAccessReader reader = new FileRandomAccessReader(file.getPath());
		reader.open();
		PlayReadySampleInfo info = trak.getPlayReadySampleInfo(reader, sampleNum);
		reader.close();
		return info;
	}

	@Test
	public void audioSamplesCarryOnlyTheirIv() throws Exception
	{
		PlayReadyEncryptor encryptor = encryptor(false);
		byte[] audio = bytes(50, 4);
		PlayReadyEncryptionResult first = PlayReadyUtils.encryptAudio(encryptor, audio, 0, audio.length);
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptAudio(encryptor, audio, 0, audio.length);
		assertArrayEquals(aesCtr(second.getIv(), audio, 0, audio.length), second.getFragments().toByteArray());

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(first);
		sampleData.add(second);
		assertEquals(false, sampleData.isSubSamples());
		assertEquals(16, sampleData.getSize());

		PlayReadySampleInfo info = writeAndReadBack(sampleData, 0, 2, 1);
		assertArrayEquals(second.getIv(), info.iv);
		assertEquals(null, info.subSample);
	}

	@Test
	public void videoSubSamplesSurviveFragmentWriterAndReader() throws Exception
	{
		// two length-prefixed NAL units: 40 and 20 payload bytes
		byte[] video = new byte[4 + 40 + 4 + 20];
		System.arraycopy(bytes(video.length, 2), 0, video, 0, video.length);
		video[0] = 0; video[1] = 0; video[2] = 0; video[3] = 40;
		video[44] = 0; video[45] = 0; video[46] = 0; video[47] = 20;

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor(false), video, 0, video.length, 5);
		// clear part rounded up so that each encrypted part is whole AES blocks
		assertEquals(2, result.getSegments().size());
		assertEquals(12, result.getSegments().get(0).bytesClear);
		assertEquals(32, result.getSegments().get(0).bytesEncrypted);
		assertEquals(8, result.getSegments().get(1).bytesClear);
		assertEquals(16, result.getSegments().get(1).bytesEncrypted);
		byte[] protectedSample = result.getFragments().toByteArray();
		assertEquals(video.length, protectedSample.length);
		assertArrayEquals(aesCtr(result.getIv(), video, 12, 32), java.util.Arrays.copyOfRange(protectedSample, 12, 44));

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		sampleData.flush();
		assertTrue(sampleData.isSubSamples());

		PlayReadySampleInfo info = writeAndReadBack(sampleData, 2, 1, 0);
		assertArrayEquals(result.getIv(), info.iv);
		assertEquals(2, info.subSample.length);
		PlayReadyEncryptor decryptor = encryptor(true);
		decryptor.startDecrypt(info.iv);
		decryptor.decryptChunk(protectedSample, 0, protectedSample.length, info.subSample);
		assertArrayEquals(video, protectedSample);
	}
}
