/*
 * Aggregates one session. It covers the start and end times, the connected network, a base session
 * id, scans, speed tests, a rating, cell and Wi-Fi usage, VPN records, a disconnect reason, device
 * and location records, and access points. fromJson builds it from a JSONObject, but the caller
 * may pass cell-usage and VPN lists that take precedence over the JSON. getJSONObject writes the
 * parts back and regroups usage into one UsageRecord under "usg". The constructor stores the
 * builder's list references as they are, so the record holds the same lists the builder was given.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.ticket.activation.ActivationLogger;

public class SessionRecord extends Record2 
{
	private NetworkRecord networkRecord;
	private String baseSessionId;
	private List<ScanRecord> scanRecords;
	private List<SpeedRecord> speedRecords;
	/**
	 * -1 marks that no rating was given. getJSONObject omits "ra" for it, and fromJson keeps -1
	 * when "ra" is missing.
	 */
	private int rating = -1;
	private List<CellUsageRecord> cellUsageRecord;
	private WifiUsageRecord wifiUsageRecord;
	private List<VpnRecord> vpnRecords;
	private int disconnectReason;
	private DeviceRecord deviceRecord;
	private GeoRecord geoRecord;
	private List<AccessPointRecord> apRecords;
	
	/**
	 * Private, so a SessionRecord can only be created through Builder.build.
	 */
	private SessionRecord(Builder builder) 
	{
		super(builder);
		this.networkRecord = builder.networkRecord;
		this.baseSessionId = builder.baseSessionId;
		this.scanRecords = builder.scanRecords;
		this.speedRecords = builder.speedRecords;
		this.rating = builder.rating;
		this.cellUsageRecord = builder.cellUsageRecord;
		this.wifiUsageRecord = builder.wifiUsageRecord;
		this.vpnRecords = builder.vpnRecords;
		this.disconnectReason = builder.disconnectReason;
		this.deviceRecord = builder.deviceRecord;
		this.geoRecord = builder.geoRecord;
		this.apRecords = builder.apRecords;
	}

	public static class Builder extends Record2.Builder
	{
		private NetworkRecord networkRecord;
		private String baseSessionId;
		private List<ScanRecord> scanRecords;
		private List<SpeedRecord> speedRecords;
		private int rating = -1;
		private List<CellUsageRecord> cellUsageRecord;
		private WifiUsageRecord wifiUsageRecord;
		private List<VpnRecord> vpnRecords;
		private int disconnectReason;
		private DeviceRecord deviceRecord;
		private GeoRecord geoRecord;
		private List<AccessPointRecord> apRecords;
	
		public Builder addNetworkRecord(NetworkRecord networkRecord)
		{
			this.networkRecord = networkRecord;
			return this;
		}
				
		public Builder addBaseSessionId(String baseSessionId)
		{
			this.baseSessionId = baseSessionId;
			return this;
		}
				
		public Builder addScanRecords(List<ScanRecord> scanRecords)
		{
			this.scanRecords = scanRecords;
			return this;
		}
		public Builder addSpeedRecords(List<SpeedRecord> speedRecords)
		{
			this.speedRecords = speedRecords;
			return this;
		}
		public Builder addRating(int rating)
		{
			this.rating = rating;
			return this;
		}
		public Builder addCellUsageRecord(List<CellUsageRecord> usageRecords)
		{
			cellUsageRecord = usageRecords;
			return this;
		}
		public Builder addWiFiUsageRecord(WifiUsageRecord usageRecord)
		{
			wifiUsageRecord = usageRecord;
			return this;
		}
		public Builder addVpnRecord(List<VpnRecord> vpnRecords)
		{
			this.vpnRecords = vpnRecords;
			return this;
		}
		public Builder addWiFiDisconnectReason(int reason)
		{
			disconnectReason = reason;
			return this;
		}
		
		public Builder addDeviceRecord(DeviceRecord deviceRecord)
		{
			this.deviceRecord = deviceRecord;
			return this;
		}
		
		public Builder addGeoRecord(GeoRecord geoRecord)
		{
			this.geoRecord = geoRecord;
			return this;
		}
		
		public Builder addAPRecords(List<AccessPointRecord> apRecords)
		{
			this.apRecords = apRecords;
			return this;
		}
		public SessionRecord build() 
		{			
			return new SessionRecord(this);
		}
	}
	
	/**
	 * Each parse helper returns null for both a null and an empty array, so an empty array and a
	 * missing key end the same way. Otherwise the helper keeps one entry per element, in order.
	 * Each element goes through optJSONObject, which yields null for a non-object, and that value
	 * is passed on to the parser unchanged.
	 */
	private static List<SpeedRecord> parseSpeedRecords(JSONArray array)
	{
		if (array == null || array.length() <= 0)
			return null;
		List<SpeedRecord> records = new ArrayList<SpeedRecord>();
		for (int i = 0; i < array.length(); i++)
		{
			records.add(SpeedRecord.fromJson(array.optJSONObject(i)));
		}			
		
		return records;
	}
	
	private static List<ScanRecord> parseScanRecords(JSONArray array)
	{
		if (array == null || array.length() <= 0)
			return null;
		List<ScanRecord> records = new ArrayList<ScanRecord>();
		for (int i = 0; i < array.length(); i++)
		{
			records.add(ScanRecord.fromJson(array.optJSONObject(i)));
		}			
		
		return records;
	}
	
	private static List<AccessPointRecord> parseApRecords(JSONArray array)
	{
		if (array == null || array.length() <= 0)
			return null;
		List<AccessPointRecord> records = new ArrayList<AccessPointRecord>();
		for (int i = 0; i < array.length(); i++)
		{
			records.add(AccessPointRecord.fromJson(array.optJSONObject(i)));
		}			
		
		return records;
	}
	
	/**
	 * list and vpnRecords override the JSON only under different conditions. The cell-usage list
	 * is used whenever it is non-null, but only if "usg" exists. The VPN list is used only if it
	 * has at least one entry.
	 */
	public static SessionRecord fromJson(JSONObject object, List<CellUsageRecord> list,
			List<VpnRecord> vpnRecords)
	{
		Builder builder = (Builder) RecordFactory.createBuilder(RecordFactory.SESSION);
		builder.addStartTimeStamp(object.optLong("st"))
		.addEndTimeStamp(object.optLong("et"));
		builder.addBaseSessionId(object.optString("bsid"));
		// getInt throws when "ra" is missing or not a number, so the builder keeps -1 in that
		// case. optInt would instead give 0, and getJSONObject would then write "ra".
		try
		{
			builder.addRating(object.getInt("ra"));
		}
		catch(JSONException e)
		{
			//do nothing
		}
		builder.addNetworkRecord(NetworkRecord.fromJson(object.optJSONObject("net")));
		builder.addScanRecords(parseScanRecords(object.optJSONArray("scans")));
		builder.addSpeedRecords(parseSpeedRecords(object.optJSONArray("spds")));
		builder.addAPRecords(parseApRecords(object.optJSONArray("aps")));
		// Usage is read only when "usg" exists. In that case Wi-Fi usage comes from "wifiusg", and
		// cell usage comes from the caller's list if it is non-null, otherwise from "cellusg".
		// Without "usg", a cell-usage list passed by the caller is ignored.
		JSONObject o = object.optJSONObject("usg");
		if (o != null)
		{
			builder.addWiFiUsageRecord(WifiUsageRecord.fromJson(o.optJSONObject("wifiusg")));
			if (list != null)
				builder.addCellUsageRecord(list);
			else
				builder.addCellUsageRecord(CellUsageRecord.fromJson(o.optJSONArray("cellusg")));	
		}
		
		// A caller list with one or more entries wins. A null or empty list falls back to "vpns",
		// where non-object elements are skipped instead of being kept as null entries.
		if (vpnRecords != null && vpnRecords.size() != 0)
			builder.addVpnRecord(vpnRecords);
		else
		{
			JSONArray arr = object.optJSONArray("vpns");
			if (arr != null && arr.length() > 0)
			{
				vpnRecords = new ArrayList<VpnRecord>();
				for (int i = 0; i < arr.length(); i++)
				{
					JSONObject obj = arr.optJSONObject(i);
					if (obj != null)
					{
						VpnRecord rec = VpnRecord.fromJson(obj);
						vpnRecords.add(rec);
					}
				}
				builder.addVpnRecord(vpnRecords);
			}
		}

		builder.addDeviceRecord(DeviceRecord.fromJson(object.optJSONObject("dv")));
		builder.addGeoRecord(GeoRecord.fromJson(object.optJSONObject("gp")));
		
		return builder.build();
	}

	@Override
	public JSONObject getJSONObject() 
	{
		JSONObject record = new JSONObject();
		try 
		{
			// "st", "dr" and "et" are always written. The other parts are written only when
			// present, and a null baseSessionId drops "bsid" because put with null removes the
			// key.
			record.put("st", startTimeStamp);
			if (networkRecord != null)
				record.put("net", networkRecord.getJSONObject());
			record.put("bsid", baseSessionId);
			if (scanRecords != null)
			{
				JSONArray arr = new JSONArray();
				for (int i = 0; i < scanRecords.size(); i++)
				{
					arr.put(scanRecords.get(i).getJSONObject());
				}
				// An empty scan or speed list produces no key. This matches fromJson, which maps
				// an empty array to null.
				if (arr.length() > 0)
					record.put("scans", arr);
			}
			if (speedRecords != null)
			{
				JSONArray arr = new JSONArray();
				for (int i = 0; i < speedRecords.size(); i++)
				{
					arr.put(speedRecords.get(i).getJSONObject());
				}
				if (arr.length() > 0)
					record.put("spds", arr);
			}
			if (rating != -1)
				record.put("ra", rating);
			// Usage is regrouped on every call through a fresh UsageRecord builder from
			// RecordFactory. Only the parts that are non-null are set on it.
			if (wifiUsageRecord != null || cellUsageRecord != null)
			{
				UsageRecord.UsageRecordBuilder builder = (UsageRecord.UsageRecordBuilder) RecordFactory.createBuilder(RecordFactory.USAGE);
				if (wifiUsageRecord != null)
					builder.setWifiUsageRecord(wifiUsageRecord);
				if (cellUsageRecord != null)
					builder.setCellUsageRecord(cellUsageRecord);
				record.put("usg", builder.build().getJSONObject());
			}
			// VPN and access-point arrays are checked for size before they are built, which
			// likewise leaves out the key when the list is empty.
			if (vpnRecords != null && vpnRecords.size() > 0)
			{
				JSONArray arr = new JSONArray();
				for (VpnRecord rec : vpnRecords)
				{
					arr.put(rec.getJSONObject());
				}
				record.put("vpns", arr);
			}
			if (deviceRecord != null)
				record.put("dv", deviceRecord.getJSONObject());
			if (geoRecord != null)
				record.put("gp", geoRecord.getJSONObject());
			if (apRecords != null && apRecords.size() > 0)
			{
				JSONArray arr = new JSONArray();
				for (AccessPointRecord rec : apRecords)
				{
					arr.put(rec.getJSONObject());
				}
				record.put("aps", arr);				
			}
			// fromJson never reads "dr", so a record parsed from JSON writes 0 here.
			record.put("dr", disconnectReason);
			record.put("et", endTimeStamp);
		} 
		catch (JSONException e) 
		{
			ActivationLogger.error("SessionRecord", "JSONException", e.getMessage());
		}
		return record;
	}
}
