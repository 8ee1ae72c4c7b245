package com.sollevel.usage;

import com.sollevel.device.Logger2;

/*
 * Processes DataUsage counters and adds the deltas into the running totals. 
 */

public class TrafficCounter extends DataUsage
{
	/**
	 * A value of -1 marks that no baseline exists yet, so the first update only records the raw
	 * counters.
	 */
	private long lastTx = -1;
	private long lastRx = -1;
	public static String mdsName = "MDS";
	public static String wifiName = "WiFi";
	public static String mobileDataName = "Mobile Data";
	public static String logTag = "OM.TrafficCounter";
	private int lowestRssi = -200;
	private int unknownRssi = 99;
	private int resetCount = 0;
	private String description = "";
	private String source = "";

	public TrafficCounter(String source, String description)
	{
		this.source = source;
		this.description = description;
	}
	
	public void setLastCounters(DataUsage rawCounter)
	{
		lastTx = rawCounter.getBytesTx();
		lastRx = rawCounter.getBytesRx();
		
		Logger2.v(logTag, String.format("setLastCounters: tx/rx %d/%d", lastTx, lastRx));
	}

	// merge deltas from the current raw counters into running totals and save the raw
	// counters so we can compute the next delta
	
	public void updateCounters(DataUsage rawCounter)
	{
		long newTx = rawCounter.getBytesTx();
		long newRx = rawCounter.getBytesRx();
		
		// On the initial pass, just establish a baseline
		
		if (lastTx == -1)
		{
			Logger2.v(logTag, String.format("%s:%s INITIAL counters tx/rx %d/%d", source, description, newTx, newRx));
		}
		else
		{
			// Example: last 1000, new 1500, so 500 is added to the running total.
			long txDelta = newTx - lastTx;
			long rxDelta = newRx - lastRx;

			if ((txDelta == 0) && (rxDelta == 0))
			{
				Logger2.v(logTag, "No bytes changed");
			}					
			else if ((txDelta >= 0) && (rxDelta >= 0))
			{
				addBytesTx(txDelta);
				addBytesRx(rxDelta);

				Logger2.v(logTag, String.format("%s:%s counters tx/rx %d/%d delta tx/rx %d/%d interval tx/rx %d/%d", 
						source, description,
						newTx, newRx, 
						txDelta, rxDelta, 
						getBytesTx(), getBytesRx()));
			}
			else
			{
				// The counters went down: ignore the change and reset our baseline.
				Logger2.v(logTag, String.format("%s:%s counter DECREASED tx/rx %d/%d", source, description, newTx, newRx));
			}
		}
		
		// save raw counters as the baseline for the next delta
		
		lastTx = newTx;
		// The baseline is always replaced, including after a decrease, so counting resumes from
		// the lower value.
		lastRx = newRx;
	}
}
