package com.sollevel.blacklist;

/**
 * Extend NetworkRecord for add time stamp of last access which will be 
 * used for garbage collection.  Intended to be stored in the RecordCache.
 */
public class CachedNetworkRecord extends NetworkRecord
{
	/**
	 * Stays 0 until updateAccessTime is called, so an entry that is never touched counts as older
	 * than an hour at the next collection.
	 */
	protected long lastAccessTime;
	
	public CachedNetworkRecord(String case_, String mac_)
	{
		super(case_, mac_);
	}
	
	public long getLastAccessTime()
	{
		return lastAccessTime;
	}
	
	/**
	 * Must be called after each cache hit or insert, or garbageCollect will drop the entry.
	 */
	public void updateAccessTime()
	{
		lastAccessTime = System.currentTimeMillis();
	}
}
