/*
 * Base class for the record types. It holds three timestamps that are filled through the shared
 * abstract Builder. Each subclass must produce its own JSONObject. toEncoded wraps that JSON under
 * a key chosen by the caller, compresses it and Base64-encodes it into one string.
 */
package com.sollevel.demeter.records;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;
import com.sollevel.device.ZipUtil;

public abstract class Record2 
{
	private static String TAG = "OM.Record";
	protected long timeStamp;
	protected long startTimeStamp;
	protected long endTimeStamp;
	
	public Record2(Builder builder)
	{
		this.timeStamp = builder.timeStamp;
		this.startTimeStamp = builder.startTimeStamp;
		this.endTimeStamp = builder.endTimeStamp;
	}
	
	public static abstract class Builder
	{
		/**
		 * All three timestamps default to 0, so a record built without the matching add calls
		 * carries 0 for each.
		 */
		private long timeStamp = 0;
		private long startTimeStamp = 0;
		private long endTimeStamp = 0;

		public Builder addTimeStamp(long timeStamp)
		{
			this.timeStamp = timeStamp;
			return this;
		}
		
		public Builder addStartTimeStamp(long timeStamp)
		{
			this.startTimeStamp = timeStamp;
			return this;
		}
		
		public Builder addEndTimeStamp(long timeStamp)
		{
			this.endTimeStamp = timeStamp;
			return this;
		}
	}
		
	public abstract JSONObject getJSONObject();
	
	/**
	 * Returns an empty string when the key is null or getJSONObject returns null, as
	 * ScanListRecord does. Otherwise the JSON {key: record} is compressed with ZipUtil and
	 * Base64-encoded.
	 */
	public String toEncoded(String string)
	{
		String encodedString = "";
		if (string != null)
		{
			JSONObject encodedObject = new JSONObject();
			JSONObject object = getJSONObject();
			if (object != null)
			{
				try
				{
					encodedObject.put(string, object);
				} 
				catch (JSONException e)
				{
					Logger2.error(TAG, "JSONException:", e.getMessage());
				}
				Logger2.verbose(TAG, encodedObject);
				// NO_WRAP keeps the Base64 output on a single line with no line breaks.
				encodedString = Base64.encodeToString(ZipUtil.compress(encodedObject.toString()), Base64.NO_WRAP);
			}
		}
		return encodedString;
	}

}
