/*
 * Represents one scan event: a timestamp plus an optional network list, location, mobile record
 * and activity-recognition record. fromJson assembles it from the keys "t", "sl", "gp", "mb" and
 * "actr", using each part's own parser. getJSONObject writes the same keys back and skips any part
 * that is null.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;

public class ScanRecord extends Record2
{
	private ScanListRecord scanList;
	private GeoRecord geoRecord;
	private MobileRecord mobileRecord;
	private ActivityRecognitionRecord activityRecognitionRecord;

	public ScanRecord(Builder builder)
	{
		super(builder);
		this.scanList = builder.scanList;
		this.geoRecord = builder.geoRecord;
		this.mobileRecord = builder.mobileRecord;
		this.activityRecognitionRecord = builder.activityRecognitionRecord;
	}

	public static class Builder extends Record2.Builder {

		private ScanListRecord scanList;
		private GeoRecord geoRecord;
		private MobileRecord mobileRecord;
		private ActivityRecognitionRecord activityRecognitionRecord;

		public Builder addScanListRecord(ScanListRecord scanList) {
			this.scanList = scanList;
			return this;
		}

		public Builder addGeoRecord(GeoRecord geoRecord) {
			this.geoRecord = geoRecord;
			return this;
		}

		public Builder addMobileRecord(MobileRecord mobileRecord) {
			this.mobileRecord = mobileRecord;
			return this;
		}
		public Builder addActivityRecognitionRecord(ActivityRecognitionRecord activityRecognitionRecord)
		{
			this.activityRecognitionRecord = activityRecognitionRecord;
			return this;
		}

		public ScanRecord build()
		{
			 return new ScanRecord(this);
		}
   };
   
   
    /**
     * The object must be non-null, because optLong is called on it directly. Each missing
     * sub-object is passed as null to that part's fromJson.
     */
    public static ScanRecord fromJson(JSONObject object)
	{
   	   	Builder builder = (Builder) RecordFactory.createBuilder(RecordFactory.SCAN);
		builder.addTimeStamp(object.optLong("t"));
		builder.addGeoRecord(GeoRecord.fromJson(object.optJSONObject("gp")));
		builder.addMobileRecord(MobileRecord.fromJson(object.optJSONObject("mb")));
		builder.addActivityRecognitionRecord(ActivityRecognitionRecord.fromJson(object.optJSONObject("actr")));
		// An absent or empty "sl" array leaves scanList null, since ScanListRecord.fromJson
		// returns null for both cases.
		builder.addScanListRecord(ScanListRecord.fromJson(object.optJSONArray("sl")));
		return builder.build();
	}
    
    @Override
	public JSONObject getJSONObject()
	{  	
		JSONObject scan = new JSONObject();
		try
		{
			scan.put("t", timeStamp);
			if (scanList != null)
			{
				// The network list is written with getJSONArray, because
				// ScanListRecord.getJSONObject returns null.
				scan.put("sl", scanList.getJSONArray());
			}
			if (geoRecord != null)
			{
				scan.put("gp", geoRecord.getJSONObject());
			}
			// The mobile part has its own catch for any Exception. A failure there is logged, and
			// "actr" is still written afterwards.
			try
			{
				if (mobileRecord != null)
				{
					scan.put("mb", mobileRecord.getJSONObject());
				}
			}
			catch (Exception e)
			{
				Logger2.error("OM.ScanRecord", "Exception:", e.getMessage());
			}
			if (activityRecognitionRecord != null)
			{
				scan.put("actr", activityRecognitionRecord.getJSONObject());
			}
			
		} 
		catch (JSONException e) 
		{
			Logger2.error("OM.ScanRecord", "JSONException:", e.getMessage());
		}
		return scan;
	}
	
}
