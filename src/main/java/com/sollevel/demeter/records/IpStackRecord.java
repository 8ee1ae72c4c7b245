/*
 * Holds an IP address, two DNS servers and a gateway as strings and writes them to a JSON object;
 * it has no fromJson, so it only serialises.
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpStackRecord extends Record2
{
	private String ipAddress;
	private String dns1;
	private String dns2;
	private String gateway;

	public IpStackRecord(Builder builder)
	{
		super(builder);

		this.ipAddress = builder.ipAddress;
		this.dns1 = builder.dns1;
		this.dns2 = builder.dns2;
		this.gateway = builder.gateway;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject obj = new JSONObject();

		try
		{
			// Putting a null string removes the key, so a null address or gateway is left out of
			// the object.
			obj.put("ip", ipAddress);

			/* DNS addresses are sent as a JSON array */
			JSONArray jArr = new JSONArray();

			// The entries are appended in order, so dns1 comes before dns2 in the array.
			jArr.put(dns1);
			jArr.put(dns2);

			obj.put("dns", jArr);
			obj.put("gw", gateway);
		}
		catch(JSONException jsonE)
		{
			Logger2.error("OM.IPStackRecord", "Exception:" , jsonE.getMessage());
		}

		return obj;
	}

	public static class Builder extends 	Record2.Builder
	{
		private String ipAddress;
		private String dns1;
		private String dns2;
		private String gateway;

		/**
		 * Each setter returns this Builder for chaining, and build copies the four strings into a
		 * new record.
		 */
		public Builder addIPAddress(String ip)				{	this.ipAddress = ip;   return this;}
		public Builder addDNS1(String dns)					{	this.dns1 = dns; return this;}
		public Builder addDNS2(String dns)					{	this.dns2 = dns; return this;}
		public Builder addGateway(String gateway)			{	this.gateway = gateway; return this;}
		public IpStackRecord build()						{	return new IpStackRecord(this); }
	}
}
