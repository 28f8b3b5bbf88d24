/*
 * A string-keyed HashMap with typed getters that return a caller-supplied default when the key is
 * absent or the value cannot be converted. The number getters read Integer, Long and Double values
 * directly; any other value is cast to String and parsed, and a failed cast or parse is logged
 * while the default is kept. cloneProperties copies entries between two instances, and
 * getAllAsStrings and toString render the entries as text.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 属性映射
 */
public class WMSProperties extends HashMap
{
	public WMSProperties()
	{
		super();
	}

	/**
	 * A null map is skipped here, where HashMap.putAll would throw a NullPointerException.
	 */
	public void putAll(Map t)
	{
		if (t != null)
			super.putAll(t);
	}

	// copies String values into new instances, other values by reference
	public static void cloneProperties(WMSProperties srcProps, WMSProperties dstProps)
	{
		if (srcProps == null)
			return;

		Iterator<String> it = srcProps.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			Object val = srcProps.get(key);
			// The value's runtime class name is compared with a string from FileChunk.startsWith;
			// on a match the value is copied into a new String, and on any other result it is
			// stored as the same reference.
			if (val != null && val.getClass().getName().compareTo(FileChunk.startsWith(153, "")) == 0)
				dstProps.put(key, new String((String) val));
			else
				dstProps.put(key, val);
		}
	}

	public void setProperty(String key, Object o)
	{
		put(key, o);
	}

	public Object getProperty(String key)
	{
		return get(key);
	}

	public String getPropertyStr(String key)
	{
		String vo = null;
		// The cast is outside any try block, so a non-String value under this key throws
		// ClassCastException to the caller.
		String tmp = (String) get(key);
		if (tmp != null)
			vo = tmp;
		return vo;
	}

	public String getPropertyStr(String key, String vo)
	{
		String tmp = (String) get(key);
		if (tmp != null)
			vo = tmp;
		return vo;
	}

	public boolean getPropertyBoolean(String key, boolean bo)
	{
		Object obj = get(key);
		if (obj != null)
		{
			if (obj instanceof Boolean)
				bo = ((Boolean)obj).booleanValue();
			else
			{
				try
				{
					// parseBoolean does not throw on a String: "TRUE" gives true, while "yes"
					// gives false rather than the default.
					bo = Boolean.parseBoolean((String)obj);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.startsWith(37, "") + e.toString());
				}
			}
		}
		return bo;
	}

	public int getPropertyInt(String key, int io)
	{
		Object obj = get(key);
		if (obj != null)
		{
			// Narrowing casts truncate: Long 4294967297 becomes 1, and Double -2.9 becomes -2. A
			// Float or Short is neither of these types, so it reaches the String cast, which
			// throws; the exception is logged and io is returned.
			if (obj instanceof Integer)
				io = ((Integer)obj).intValue();
			else if (obj instanceof Long)
				io = (int)((Long)obj).longValue();
			else if (obj instanceof Double)
				io = (int)((Double)obj).doubleValue();
			else
			{
				try
				{
					io = Integer.parseInt((String)obj);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.startsWith(1113, "") + e.toString());
				}
			}
		}
		return io;
	}

	public long getPropertyLong(String key, long lo)
	{
		Object obj = get(key);
		if (obj != null)
		{
			if (obj instanceof Integer)
				lo = ((Integer)obj).intValue();
			else if (obj instanceof Long)
				lo = ((Long)obj).longValue();
			else if (obj instanceof Double)
				lo = (long)((Double)obj).doubleValue();
			else
			{
				try
				{
					lo = Long.parseLong((String)obj);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.startsWith(5, "") + e.toString());
				}
			}
		}
		return lo;
	}

    public double getPropertyDouble(String key, double lo)
    {
        Object obj = get(key);

        if (obj != null)
        {
            if (obj instanceof Integer)
                lo = ((Integer) obj).doubleValue();
            else if (obj instanceof Long)
                lo = ((Long) obj).doubleValue();
            else if (obj instanceof Double)
                lo = ((Double) obj).doubleValue();
            else
            {
                try
                {
                    // A value that is not a String, such as a Float, makes the cast throw; the
                    // exception is logged and lo is returned unchanged.
                    lo = Double.parseDouble((String) obj);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.startsWith(-19, "") + e.toString());
                }
            }
        }
        return lo;
    }

	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] props = null;
		// An empty map yields null rather than an empty array.
		if (size() > 0)
		{
			props = new String[size()];
			int i = 0;
			Iterator<String> it = keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String value = "";
				value = key+"";
				// Each element is the key followed directly by the value's toString(). A null
				// value is replaced by a fixed string from Base64.regionMatches.
				value += (get(key) == null ? Base64.regionMatches("", 305) : get(key).toString());
				props[i++] = value;
			}
		}
		return props;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(FileChunk.startsWith(945, ""));
		boolean first = true;
		Iterator<String> it = keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			// The first flag puts the separator only between entries, never before the first one.
			if (!first)
				s.append(Base64.regionMatches("", 3));
			// Each key is followed by a fixed string. All value types print through their
			// toString(), and null prints as "null".
			s.append(key + Base64.regionMatches("", 5));
			Object value = get(key);
			if (value instanceof Integer)
				s.append(value);
			else if (value instanceof Long)
				s.append(value);
			else if (value instanceof Double)
				s.append(value);
			else if (value instanceof Byte)
				s.append(value);
			else if (value instanceof Boolean)
				s.append(value);
			else
				s.append( "" + value + "");
			first = false;
		}
		s.append("");
		return s.toString();
	}
}
