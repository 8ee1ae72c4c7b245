/*
 * Records the bytes sent and received by one app process on a given date, adding the app name,
 * package name and process ID to the base counters. The copy constructor duplicates all six
 * values.
 */
package com.sollevel.usage;

import java.io.Serializable;

public class AppDataUsage extends DataUsage implements Serializable
{

	private String appName;
	private String packageName;
	private int pid;
	
	public AppDataUsage(AppDataUsage du) {
		super(du.getDate(), du.getBytesTx(), du.getBytesRx());
		this.appName = du.appName;
		this.packageName = du.packageName;
		this.pid = du.pid;
	}
	
	public AppDataUsage(String date, String appName, String packageName, int pid, long bytesTx, long bytesRx)
	{
		super(date, bytesTx, bytesRx);
		this.appName = appName;
		this.packageName = packageName;
		this.pid = pid;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public String getKey()
	{
		// Identifies a process by name and pid, e.g. name "Browser" with pid 1234 gives
		// "Browser:1234".
		return (appName + ":" + Integer.toString(pid));
	}
	
	public String getPackageName()
	{
		return packageName; 
	}
	
	public int getPid()
	{
		return pid;
	}
	
	@Override
	public String toString()
	{
		return String.format("%s:%s:%d tx=%d rx=%d", appName, packageName, pid, getBytesTx(), getBytesRx());
	}
}
