/*
 * Holds a detected-activity code and its confidence as two ints. The record is built through the
 * nested Builder and round-tripped through JSON under the keys "da" and "cf".
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.ticket.activation.ActivationLogger;

public class ActivityRecord extends Record2 
{
	private static String TAG = "OM.ActivityRecord";
	
	private int detectedActivity;
	private int confidence;
	
	public ActivityRecord(Builder builder) 
	{
		super(builder);
		this.detectedActivity = builder.detectedActivity;
		this.confidence = builder.confidence;
	}
	
	public static class Builder extends Record2.Builder
	{
		private int detectedActivity;
		private int confidence;
		
		public Builder addDetectedActivity(int activity)
		{
			this.detectedActivity = activity;
			return this;
		}
		
		public Builder addConfidence(int conf)
		{
			this.confidence = conf;
			return this;
		}
		
		public ActivityRecord build() 
		{			
			return new ActivityRecord(this);
		}
		
	}
	
	/**
	 * Returns null for a null object. optInt yields 0 for a missing or non-numeric key, so {}
	 * becomes a record with activity 0 and confidence 0.
	 */
	public static ActivityRecord fromJson(JSONObject object) 
	{
		if (object == null)
			return null;
	
		ActivityRecord.Builder builder = new ActivityRecord.Builder();
		builder.addDetectedActivity(object.optInt("da"))
		.addConfidence(object.optInt("cf"));
		return builder.build();
	}
	
	@Override
	public JSONObject getJSONObject() 
	{
		JSONObject onebox = new JSONObject();
		try 
		{
			onebox.put("da", detectedActivity);
			onebox.put("cf", confidence);
		} 
		catch (JSONException e) 
		{
			// The object is returned even if a put fails, so the caller gets whatever keys were
			// written before the exception.
			ActivationLogger.error(TAG, "JSONException:", e.getMessage());
		}
		return onebox;
	}

}
