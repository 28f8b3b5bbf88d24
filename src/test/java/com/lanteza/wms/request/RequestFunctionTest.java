/*
 * Feeds an AMF command to RequestFunction in two chunks. It checks that the function stays partial
 * until the declared size has arrived, and that for type 17 the leading byte is skipped when
 * decoding while getData keeps it.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;

import org.junit.Test;

public class RequestFunctionTest
{
	@Test
	public void commandArrivingInChunksIsPartialUntilCompleteAndAmf3PrefixIsSkipped()
	{
		AMFDataList call = new AMFDataList();
		call.add("echo");
		call.add(2.0);
		call.add("hello");
		byte[] amf0 = call.serialize();
		// Copying from index 1 leaves the first byte 0 as the prefix in front of the AMF0 body,
		// making the data one byte longer.
		byte[] amf3 = new byte[amf0.length + 1];
		System.arraycopy(amf0, 0, amf3, 1, amf0.length);

		RequestFunction function = new RequestFunction();
		function.setType(17);
		function.setSize(amf3.length);
		function.addData(amf3, 0, 10);
		assertTrue(function.isPartial());
		function.addData(amf3, 10, amf3.length - 10);
		assertFalse(function.isPartial());

		AMFDataList message = function.getMessage();
		assertEquals("echo", message.getString(0));
		assertEquals(2.0, message.getDouble(1), 0.0);
		assertEquals("hello", message.getString(2));
		assertEquals(amf3.length, function.getData().length);
	}
}
