package com.lanteza.wms.performance;

import java.util.LinkedHashMap;
import java.util.Map;

public class PerformanceTestList
{
	private Map<String, PerformanceTest> tests = new LinkedHashMap<String, PerformanceTest>();

	public synchronized void put(String name, PerformanceTest test)
	{
		tests.put(name, test);
	}
}
