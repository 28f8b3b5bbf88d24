package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A seek on a file stream: the seeker asks the reader for the position, then hands the
 * result to the playlist cursor, which the player reads on its next pass.
 */
public class PlaylistSeekerTest
{
	static final List<String> calls = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> iface, final Object result)
	{
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.add(method.getName() + (args != null && args.length == 2 ? "(" + args[0] + "," + args[1] + ")" : ""));
				if (method.getName().equals("seek"))
					return result;
				if (method.getReturnType() == boolean.class)
					return Boolean.FALSE;
				return null;
			}
		});
	}

	@Test
	public void seekMovesCursorToReaderResult()
	{
		calls.clear();
		PlaylistSeekResult result = new PlaylistSeekResult(5000);
		result.setResults(null, 4800, 8, 1);
		IMediaReader reader = stub(IMediaReader.class, result);
		IMediaStream stream = stub(IMediaStream.class, null);
		PlaylistCursor cursor = new PlaylistCursor();

		PlaylistSeeker seeker = new PlaylistSeeker(stream, reader, cursor);
		seeker.seek(5000, 2);
		assertTrue(cursor.isBreakLoop());
		seeker.run();

		assertTrue(calls.contains("seek(5000,1)"));
		assertFalse(cursor.isBreakLoop());
		assertEquals(5000, cursor.getSeekReqLocation());
		assertEquals(4800, cursor.getSeekResLocation());
		assertEquals(2, cursor.getSeekType());
		assertEquals(1, cursor.getSeekTypes().size());
		assertTrue(cursor.isStartPlaying());
		assertTrue(cursor.isFillBuffer());
		assertTrue(cursor.isSendAbsVideoTC());
	}

	@Test
	public void seekPastEndRewindsToStart()
	{
		calls.clear();
		IMediaReader reader = stub(IMediaReader.class, null);
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(stub(IMediaStream.class, null), reader, cursor);
		seeker.seek(90000, 0);
		seeker.run();

		assertTrue(calls.contains("seek(90000,3)"));
		assertTrue(calls.contains("rewind"));
		assertEquals(0, cursor.getSeekResLocation());
	}
}
