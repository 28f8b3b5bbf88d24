// The read/write lock type this server's code expects in backport-util-concurrent (not in the library): the library's ReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
