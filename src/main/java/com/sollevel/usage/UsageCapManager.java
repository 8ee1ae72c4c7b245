/*
 * Watches data usage against a configured cap and broadcasts an alert intent when usage crosses
 * 50, 75, 90 or 100 percent. process feeds raw counters to a TrafficCounter whose total holds the
 * running usage. setParameters seeds that total, and setLastCounters sets the baseline for the
 * next delta. Each threshold's warned flag lives in client settings, so each alert is sent once
 * until resetWarnings clears the flags.
 */
package com.sollevel.usage;

import android.content.Context;
import android.content.Intent;

import com.sollevel.config.ClientSettings;
import com.sollevel.device.Logger2;

public class UsageCapManager
{

	private long cap;
	private int startDate;
	private boolean warn;
	private TrafficCounter usageCounter = new TrafficCounter("MDS", "usage cap");
	private Context context;
	/**
	 * The thresholds run from highest to lowest percent, and process relies on this order.
	 */
	private WarningThreshold[] thresholds;

	/*
	 * Tracks whether a warning was sent for a usage threshold; the flag is
	 * persisted in the client settings. 
	 */
	private class WarningThreshold
	{
		public int percent;
		public boolean warned;
		
		public WarningThreshold(int percent)
		{
			this.percent = percent;
			this.warned = ClientSettings.getInstance(context).getWarned(percent);
		}
		
		public void setWarned(boolean warned)
		{
			this.warned = warned;
			ClientSettings.getInstance(context).setWarned(percent, warned);
		}
	};

	public UsageCapManager(Context context)
	{
		this.context = context;
		this.thresholds = new WarningThreshold[]
		{
				new WarningThreshold(100),
				new WarningThreshold(90),
				new WarningThreshold(75),
				new WarningThreshold(50)
		};
	}

	public long getCap()
	{
		return cap;
	}
	
	public int getStartDate()
	{
		return startDate;
	}
	
	public boolean getWarn()
	{
		return warn;
	}
	
	public void process(DataUsage usage)
	{
		usageCounter.updateCounters(usage);
		
		long runningTotal = usageCounter.getTotalBytes();
		
		Logger2.v("OM.UsageCap", "running total " + Long.toString(runningTotal));

		if (warn && (cap > 0))
		{
			// Integer percent, e.g. 800 bytes used of a 1000 byte cap gives 80.
			int percentUsed = (int) ((runningTotal * 100) / cap);
			
			for (int threshold = 0; threshold < thresholds.length; threshold++)
			{
				// With 80 percent and nothing warned, 100 and 90 are skipped, and 75 fires and
				// marks both 75 and 50. The 50 entry is then skipped, so one alert goes out, for
				// 75.
				if ((thresholds[threshold].warned == false) && percentUsed >= thresholds[threshold].percent)
				{
					// if a threshold is crossed, consider the lower thresholds to be crossed
					
					thresholds[threshold].setWarned(true);
					for (int i = threshold; i < thresholds.length; i++)
					{
						thresholds[i].setWarned(true);
					}
					
					// broadcast the alert
					
					Intent intent = new Intent();
					intent.setAction("com.iPass.OpenMobile.Usage.Alert");
					intent.putExtra("threshold", thresholds[threshold].percent);
					context.sendBroadcast(intent);
					
					Logger2.i("OM.UsageCap", String.format("sending intent %s %d%%", "com.iPass.OpenMobile.Usage.Alert", percentUsed));
				}
			}
		}
	}
	
	public void resetWarnings()
	{
		for (int i = 0; i < thresholds.length; i++)
		{
			thresholds[i].setWarned(false);
		}
	}

	/**
	 * Without this baseline, the counter's first update only records the raw values and adds
	 * nothing.
	 */
	public void setLastCounters(DataUsage rawCounters)
	{
		usageCounter.setLastCounters(rawCounters);
	}

	public void setParameters(boolean warn, long cap, long runningTotal, int startDate)
	{
		Logger2.i("OM.UsageCap", String.format("warn=%s cap=%d runnningTotal=%d startDate=%d", Boolean.toString(warn), cap, runningTotal, startDate));
		
		this.warn = warn;
		this.cap = cap;
		
		// Putting the whole running total in the tx count and zeroing rx makes getTotalBytes equal
		// the given total. Later deltas are added on top of it.
		usageCounter.setBytesTx(runningTotal);
		usageCounter.setBytesRx(0);
		
		this.startDate = startDate;
	}

}
