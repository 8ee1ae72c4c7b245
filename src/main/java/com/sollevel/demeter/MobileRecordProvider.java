package com.sollevel.demeter;

import com.sollevel.demeter.records.MobileRecord;

/**
 * Supplies the mobile record attached to scan and speed records. This base is used on releases
 * before JELLY_BEAN_MR2, where the cell details are not read, so it has no record to give.
 */
public class MobileRecordProvider
{
	public MobileRecordProvider()
	{
	}

	/**
	 * Returns null; ScanRecord and SpeedRecord then leave out their "mb" key.
	 */
	public MobileRecord getMobileRecord()
	{
		return null;
	}
}
