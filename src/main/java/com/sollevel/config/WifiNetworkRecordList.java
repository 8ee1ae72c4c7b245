/*
 * A list of Wi-Fi network records with a last-access timestamp and an exclusive flag. clone copies
 * the timestamp and replaces each non-null record with that record's own clone, so the copy's
 * records can be changed without touching the originals.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 *  Represents a list of wifi network entries.
 */
public class WifiNetworkRecordList extends ArrayList<WifiNetworkRecord> {
	
	long lastAccessTime;
	boolean exclusive = false;
	
	public WifiNetworkRecordList () {}
	
	@Override
	public WifiNetworkRecordList  clone() {
		WifiNetworkRecordList clone = new WifiNetworkRecordList ();
		clone.lastAccessTime = lastAccessTime;
		// Null entries are dropped, so the clone can be shorter than the source.
		ListIterator<WifiNetworkRecord> iter = listIterator();
		if (iter != null) {
			WifiNetworkRecord record = null;
			while (iter.hasNext()) {
				record = iter.next();
				if (record != null) 
					clone.add(record.clone());
			}
		}
		return clone;
	}
	
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	
	public boolean isExclusive() {
		return exclusive;
	}
	
	public void updateAccessTime() {
		this.lastAccessTime = System.currentTimeMillis();
	}
	
	public void setExclusive(boolean value) {
		this.exclusive = value;
	}
}
