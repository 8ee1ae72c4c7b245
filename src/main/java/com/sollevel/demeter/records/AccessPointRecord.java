/*
 * Holds one access point's SSID, BSSID, link speed, frequency and signal strength. Values are set
 * through the nested Builder and converted to and from a JSONObject with short keys. fromJson
 * reads "s", "b", "fc", "ss" and "ls", and getJSONObject writes the same five keys, so the two
 * methods must change together.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

public class AccessPointRecord extends Record2
{
	private String ssid;
	private String bssid;
	private String linkSpeed;
	private String frequency;
	private long signalStrength;
	
	public AccessPointRecord(Builder builder)
	{
		super(builder);
		this.ssid = builder.ssid;
		this.bssid = builder.bssid;
		this.linkSpeed = builder.linkSpeed;
		this.frequency = builder.frequency;
		this.signalStrength = builder.signalStrength;
		
	}

	public static class Builder extends Record2.Builder
	{
		private String ssid;
		private String bssid;
		private String linkSpeed;
		private String frequency;
		private long signalStrength;
		
		public Builder addSSID(String ssid)
		{
			this.ssid = ssid;
			return this;
		}
		
		public Builder addBSSID(String bssid)
		{
			this.bssid = bssid;
			return this;
		}
		
		public Builder addLinkSpeed(String linkSpeed)
		{
			this.linkSpeed = linkSpeed;
			return this;
		}
		
		public Builder addFrequency(String frequency)
		{
			this.frequency = frequency;
			return this;
		}
		
		public Builder addSignalStrength(long signalStrength)
		{
			this.signalStrength = signalStrength;
			return this;
		}
		
		public AccessPointRecord build()
		{
			return new AccessPointRecord(this);
		}
		
	}
	
	/**
	 * Returns null for a null object. Missing keys do not fail: optString gives an empty string
	 * and optLong gives 0, so a record parsed from {} has empty identifiers and signal strength 0.
	 */
	public static AccessPointRecord fromJson(JSONObject object)
	{
		if (object == null)
			return null;
		AccessPointRecord.Builder builder = new AccessPointRecord.Builder();
		builder.addSSID(object.optString("s"))
		.addBSSID(object.optString("b"))
		.addFrequency(object.optString("fc"))
		.addSignalStrength(object.optLong("ss"));
		// Link speed is set only when non-empty. An absent "ls" therefore leaves the field null,
		// not an empty string.
		final String linkSpeed = object.optString("ls");
   	    if (!StringUtils.isNullOrEmpty(linkSpeed))
   		{
   	        	builder.addLinkSpeed(linkSpeed);
   		}
	
		return builder.build();
	}
	
	public JSONObject getJSONObject() 
	{
		JSONObject object = new JSONObject();
		try 
		{
			object.put("s", ssid);
			object.put("b", bssid);
			// A null linkSpeed leaves "ls" out of the output, because JSONObject.put with a null
			// value removes the key.
			object.put("ls", linkSpeed);
			object.put("fc", frequency);
			object.put("ss", signalStrength);
		}
		catch (JSONException e) 
		{
			// Even on failure the partly filled object is returned, so callers never receive null
			// from this method.
			Logger2.error("AccessPointRecord", "JSONException: " + e.getMessage());
		}
		return object;
	}
	
}
