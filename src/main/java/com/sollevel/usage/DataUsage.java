/*
 * Pairs a transmitted and a received byte count, optionally tagged with a date string. Subclasses
 * build on this for per-app, labeled and delta-tracking counters. The counts can be set, added to,
 * reset to zero or loaded from the OS totals.
 */
package com.sollevel.usage;

import android.net.TrafficStats;
import android.os.Build;

import com.sollevel.device.Logger2;

import java.io.Serializable;

public class DataUsage implements Serializable 
{

	private String date;
	private long bytesTx;
	private long bytesRx;
	private final String tag = "OM.DataUsage";
	
	// DataUsage with zero TX/RX
	public DataUsage()
	{
		this(0,0);
	}
	
	public DataUsage(long bytesTx, long bytesRx)
	{
		this.bytesTx = bytesTx;
		this.bytesRx = bytesRx;
	}
	
	public DataUsage(String date, long bytesTx, long bytesRx)
	{
		this.date = date;
		this.bytesTx = bytesTx;
		this.bytesRx = bytesRx;
	}
	
	public void addBytesRx(long bytes)
	{
		bytesRx += bytes;
	}
	
	public void addBytesTx(long bytes)
	{
		bytesTx += bytes;
	}
	
	public long getBytesRx()
	{
		return bytesRx;
	}
	
	public long getBytesTx()
	{
		return bytesTx;
	}
	
	public String getDate()
	{
		return date;
	}
	
	public long getTotalBytes()
	{
		// The total is sent plus received bytes, e.g. 300 tx and 700 rx gives 1000.
		return bytesTx + bytesRx;
	}
	
	public void reset()
	{
		bytesRx = bytesTx = 0;
	}
	
	public void setBytesRx(long bytesRx)
	{
		this.bytesRx = bytesRx;
	}
	
	public void setBytesTx(long bytesTx)
	{
		this.bytesTx = bytesTx;
	}
	
	public void updateFromOs()
	{
		// Device-wide totals since boot are read only on API level 8 and above. On older levels
		// the counts stay unchanged.
		if (Build.VERSION.SDK_INT >= 8)
		{
			bytesTx = TrafficStats.getTotalTxBytes();
			bytesRx = TrafficStats.getTotalRxBytes();
			Logger2.v(tag, String.format("updateFromOS: tx/rx %d/%d", bytesTx, bytesRx));
		}
	}
};
