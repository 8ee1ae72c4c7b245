/*
 * Describes one Wi-Fi network: its identifiers, security, link speed, frequency, signal strength,
 * hidden flag, a no-connect reason and an auth type. Instances come from the nested Builder;
 * fromJson obtains that builder from RecordFactory with the NETWORK code. getJSONObject writes the
 * fields back under short keys. fromJson reads every key except "ncr", so noConnectReason is 0
 * after a JSON round trip.
 */
package com.sollevel.demeter.records;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

public class NetworkRecord extends Record2
{
	private String ssid;
	private String bssid;
	private String security;
	private String linkSpeed;
	private String frequency;
	private long signalStrength;
	private boolean hidden;
	private int noConnectReason;
	private String authType;

	public NetworkRecord(Builder builder)
	{
		super(builder);
		this.ssid = builder.ssid;
		this.bssid = builder.bssid;
		this.linkSpeed = builder.linkSpeed;
		this.frequency = builder.frequency;
		this.security = builder.security;
		this.signalStrength = builder.signalStrength;
		this.hidden = builder.hidden;
		this.noConnectReason = builder.noConnectReason;
		this.authType = builder.authType;
	}

	public static class Builder extends Record2.Builder
	{
		private String ssid;
		private String bssid;
		private String security;
		private String linkSpeed;
		private String frequency;
		private long signalStrength;
		private boolean hidden;
		private int noConnectReason;
		private String authType;
	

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
			
		public Builder addSecurity(String security)
		{
			this.security = security;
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
		
		public Builder addHidden(boolean hidden)
		{
			this.hidden = hidden;
			return this;
		}
		
		public Builder addNoConnectReason(int reason)
		{
			this.noConnectReason = reason;
			return this;
		}
		
		public Builder addAuthType(String type)
		{
			this.authType = type;
			return this;
		}
		
		public NetworkRecord build()
		{
			return new NetworkRecord(this);
		}
	}

	public static NetworkRecord fromJson(JSONObject object)
	{
		if (object == null)
			return null;
		// The cast depends on RecordFactory mapping NETWORK to NetworkRecord.Builder. If that case
		// returned another builder type, this line would throw ClassCastException.
		Builder builder = (Builder) RecordFactory.createBuilder(RecordFactory.NETWORK);
		builder.addSSID(object.optString("s"))
		.addBSSID(object.optString("b"))
		.addSecurity(object.optString("st")) 
		.addFrequency(object.optString("fc"))
		.addSignalStrength(object.optLong("ss"));
				
       // The hidden flag travels as an int and only 1 means true. A value of 0, a missing key
       // (optInt returns 0) or any other number such as 2 all give false.
       int hidden = object.optInt("h");
        if (hidden == 1)
        		builder.addHidden(true);
        else
        		builder.addHidden(false);
		
        // Link speed and auth type are set only when non-empty. Otherwise they stay null, and
        // getJSONObject then drops "ls" and "at", since put with null removes the key.
        final String linkSpeed = object.optString("ls");
        if (!StringUtils.isNullOrEmpty(linkSpeed))
		{
        		builder.addLinkSpeed(linkSpeed);
		}
        
        final String authType = object.optString("at");
        if (!StringUtils.isNullOrEmpty(authType))
        		builder.addAuthType(authType);
		

		return builder.build();
	}
	
	public JSONObject getJSONObject() 
	{
		JSONObject network = new JSONObject();
		try 
		{
			network.put("s", ssid);
			network.put("b", bssid);
			network.put("ls", linkSpeed);
			network.put("fc", frequency);
			network.put("st", StringUtils.null2Empty(security));
			network.put("ss", signalStrength);
			// The boolean is written back as 1 or 0, the form fromJson expects under "h".
			network.put("h", hidden ? 1 : 0);
			// fromJson never reads "ncr", so this is 0 unless the record was built with
			// addNoConnectReason.
			network.put("ncr", noConnectReason);
			network.put("at", authType);
		} 
		catch (JSONException e) 
		{
			Logger2.error("OM.NetworkRecord", "JSONException: " + e.getMessage());
		}
		return network;
	}

	
}
