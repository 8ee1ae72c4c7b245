/*
 * Keeps one Wi-Fi and one cellular usage counter for the object's lifetime, both built from the
 * same Context. An update adds the traffic since the previous reading, and a reset reads first and
 * then clears. The package-private getters let other Demeter code read the totals.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.usage2.CellUsageCounter;
import com.sollevel.usage2.WifiUsageCounter;

/**
 * Wi-Fi and cellular byte counters for Demeter usage records. Each counter measures from its last
 * reset; an update reads the system counters and adds the traffic since the previous reading.
 */
public class TrafficCounter
{
	private final WifiUsageCounter wifiCounter;
	private final CellUsageCounter cellCounter;

	public TrafficCounter(Context context)
	{
		wifiCounter = new WifiUsageCounter(context);
		cellCounter = new CellUsageCounter(context);
	}

	/**
	 * Calling this often keeps the Wi-Fi total current up to the time of the call.
	 */
	public void updateWifiTrafficCounter()
	{
		wifiCounter.updateIncremental();
	}

	/**
	 * Reads the counters first, so traffic before the reset is not counted in the next period.
	 */
	public void resetWiFiCounter()
	{
		wifiCounter.updateIncremental();
		wifiCounter.reset();
	}

	public void updateCellTrafficCounter()
	{
		cellCounter.updateIncremental();
	}

	/**
	 * Reads the counters first, so traffic before the reset is not counted in the next period.
	 */
	public void resetCellCounter()
	{
		cellCounter.updateIncremental();
		cellCounter.reset();
	}

	/**
	 * Gives the live counter, not a copy, so a caller's changes affect later readings.
	 */
	WifiUsageCounter getWifiCounter()
	{
		return wifiCounter;
	}

	CellUsageCounter getCellCounter()
	{
		return cellCounter;
	}
}
