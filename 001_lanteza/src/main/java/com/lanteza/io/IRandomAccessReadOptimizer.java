package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void addRequest(long offset, int length, byte[] buffer, int bufferOffset);

	public void flushReads();

	public IRandomAccessReader getReader();

	public void setReader(IRandomAccessReader reader);
}
