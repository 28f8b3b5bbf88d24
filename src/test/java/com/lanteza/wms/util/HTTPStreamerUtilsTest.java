package com.lanteza.wms.util;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.answers;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestSupport.stub;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.vhost.IVHost;

public class HTTPStreamerUtilsTest
{
	@Test
	public void entryWithoutNameIsSkippedWithoutFailure() throws Exception
	{
		String xml = "<Root><HTTPStreamers><HTTPStreamer><Description>no name</Description></HTTPStreamer><HTTPStreamer><Description>next</Description></HTTPStreamer></HTTPStreamers></Root>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		IVHost vhost = stub(IVHost.class, answers("getHTTPStreamerList", new HTTPStreamerList()));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		System.setErr(new PrintStream(err, true));
		try
		{
			HTTPStreamerUtils.loadHTTPStreamerList(doc.getDocumentElement(), "/Root/HTTPStreamers/HTTPStreamer", vhost);
		}
		finally
		{
			System.setErr(oldErr);
		}
		assertFalse(err.toString(), err.toString().contains("NullPointerException"));
	}
}
