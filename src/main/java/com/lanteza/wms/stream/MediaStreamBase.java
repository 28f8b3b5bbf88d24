/*
 * Holds static values shared by the stream code; sinfo is a single process-wide map with
 * synchronized access.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static final String productName = "";
	public static final String p = productName;

	public static final Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}
