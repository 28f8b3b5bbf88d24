/*
 * Round-trips AMF data lists through serialize and the byte-array constructor. The first test uses
 * a mix of AMF0 values: nested objects, an array, a date and an empty item. The second pins the
 * exact bytes of a small list. The third writes a mixed array and an object through the switch to
 * AMF3 and checks that they read back with their types and values.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	@Test
	public void roundTripAMF0()
	{
		AMFDataObj inner = new AMFDataObj();
		inner.put("codec", "H264");
		inner.put("level", 31);
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("fpad", false);
		obj.put("bytes", new AMFDataItem(new byte[] {9, 8}));
		obj.put("inner", inner);
		AMFDataArray array = new AMFDataArray();
		array.add("a");
		array.add(2.5);
		array.add(inner);

		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(3575.0);
		list.add(true);
		list.add(obj);
		list.add(array);
		list.add(new Date(1234567890123L));
		list.add(new AMFDataItem());

		// The byte-array constructor parses what serialize wrote, so each assertion below checks
		// one value surviving both directions.
		AMFDataList read = new AMFDataList(list.serialize());
		assertEquals(7, read.size());
		assertEquals("connect", read.getString(0));
		assertEquals(3575.0, read.getDouble(1), 0.0);
		assertTrue(read.getBoolean(2));
		AMFDataObj readObj = read.getObject(3);
		assertEquals("live", readObj.getString("app"));
		assertEquals(false, readObj.getBoolean("fpad"));
		// A byte array stored in an AMFDataItem comes back with a byte[] value.
		assertArrayEquals(new byte[] {9, 8}, (byte[])readObj.get("bytes").getValue());
		assertEquals(31, readObj.getObject("inner").getInt("level"));
		// The array is stored as an AMFDataArray, so the read value is cast back to that type.
		AMFDataArray readArray = (AMFDataArray)read.get(4);
		assertEquals(3, readArray.size());
		assertEquals("a", readArray.getString(0));
		// Array elements come back as AMFData, so the number needs a cast before doubleValue.
		assertEquals(2.5, ((AMFDataItem)readArray.get(1)).doubleValue(), 0.0);
		assertEquals("H264", readArray.getObject(2).getString("codec"));
		// Dates are compared by their millisecond value, so the exact instant must survive.
		assertEquals(new Date(1234567890123L), read.getDate(5));
		// The valueless item must still hold its place and come back with type code 5.
		assertEquals(5, read.getType(6));
	}

	@Test
	public void amf0WireFormat()
	{
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", true);
		list.add(obj);
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", new AMFDataItem(false));
		list.add(mixed);
		// The expected array pins the serialized form of the four values byte for byte, key order
		// included, so any change in how one of them is written fails here.
		byte[] expected = new byte[] {
			0x02, 0x00, 0x07, 'c', 'o', 'n', 'n', 'e', 'c', 't',
			0x00, 0x3F, (byte)0xF0, 0, 0, 0, 0, 0, 0,
			0x03, 0x00, 0x01, 'a', 0x01, 0x01, 0x00, 0x00, 0x09,
			0x08, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, '0', 0x01, 0x00, 0x00, 0x00, 0x09 };
		assertArrayEquals(expected, list.serialize());
	}

	@Test
	public void mixedArrayAndByteArrayThroughAMF3Switch()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", new AMFDataItem("zero"));
		mixed.put("1", new AMFDataItem(1.5));
		mixed.put("name", new AMFDataItem("name"));
		mixed.put("data", new AMFDataByteArray(new byte[] {1, 2, 3}));
		AMFDataObj obj = new AMFDataObj();
		obj.put("name", "zero");
		obj.put("count", 7);
		obj.put("when", new Date(1000L));
		obj.put("flag", true);
		obj.put("bytes", new AMFDataItem(new byte[] {9}));
		obj.put("after", "plain");

		AMFDataList list = new AMFDataList();
		list.add("onData");
		list.add(mixed);
		list.add(obj);
		// The context starts from encoding 0 with target encoding 3, which is what puts the AMF3
		// switch into the output.
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] bytes = list.serialize(context);
		// "onData" takes bytes 0 to 8 (marker, 2-byte length, 6 characters), so byte 9 starts the
		// second value: 17, the AMF0 marker that switches to AMF3, then at byte 10 the AMF3 array
		// marker for the mixed array.
		assertEquals(17, bytes[9]);
		assertEquals(AMFData.AMF3_TYPE_ARRAY, bytes[10]);

		// Reading needs no context, because the switch marker in the bytes is enough, and the
		// values come back as AMFDataMixedArray and AMFDataObj.
		AMFDataList read = new AMFDataList(bytes);
		assertEquals(3, read.size());
		assertEquals("onData", read.getString(0));
		AMFDataMixedArray readMixed = (AMFDataMixedArray)read.get(1);
		assertEquals("zero", readMixed.getString("0"));
		assertEquals(1.5, readMixed.getDouble("1"), 0.0);
		assertEquals("name", readMixed.getString("name"));
		// Both an AMFDataByteArray and a byte[] item read back with a byte[] value.
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])readMixed.get("data").getValue());
		AMFDataObj readObj = read.getObject(2);
		assertEquals("zero", readObj.getString("name"));
		assertEquals(7, readObj.getInt("count"));
		// Date, integer, boolean and string fields of the object must all keep their types through
		// AMF3.
		assertEquals(new Date(1000L), readObj.getDate("when"));
		assertTrue(readObj.getBoolean("flag"));
		assertArrayEquals(new byte[] {9}, (byte[])readObj.get("bytes").getValue());
		assertEquals("plain", readObj.getString("after"));
	}
}
