/*
 * Reads five localized data unit labels from the app resources when constructed.
 */
package com.sollevel.usage;

import android.content.Context;

import com.sollevel.ResourceIds;

// Loads the localized data unit labels.

public class DataUnitLabels
{
	private Context context;
	/**
	 * The labels are static, so each construction overwrites them for every instance with strings
	 * from the latest context.
	 */
	private static String bite;
	private static String kilobyte;
	private static String megabyte;
	private static String gigabyte;
	private static String terabyte;
	
	public DataUnitLabels(Context context)
	{
		this.context = context;
		bite = this.context.getResources().getString(ResourceIds.StringIds.bite);
		kilobyte = this.context.getResources().getString(ResourceIds.StringIds.kilobyte);
		megabyte = this.context.getResources().getString(ResourceIds.StringIds.megabyte);
		gigabyte = this.context.getResources().getString(ResourceIds.StringIds.gigabyte);
		terabyte = this.context.getResources().getString(ResourceIds.StringIds.terabyte);
	}
}
