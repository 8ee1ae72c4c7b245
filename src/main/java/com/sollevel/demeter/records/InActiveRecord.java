/*
 * Serialises a device record, optional lists of scan, speed, usage and VPN records, and an
 * optional rating into one JSON object, with each list becoming an array under its own key. There
 * is no fromJson, and the constructor is private, so instances come only from Builder.build. The
 * lists are kept as the builder held them and are read each time getJSONObject runs.
 */
package com.sollevel.demeter.records;

import java.util.List;

import com.sollevel.device.Logger2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds device, scan, speed, usage and VPN records and writes them
 * out as a single JSON object.
 */
public class InActiveRecord extends Record2
{
	/* To indicate that rating is not present */
	private int rating = -1;

	private List<ScanRecord> scanRecords;
	private DeviceRecord deviceRecord;
	private List<CellUsageRecord> usageRecords;
	private List<VpnRecord> vpnRecords;
	private List<SpeedRecord> speedRecords;



	private InActiveRecord(Builder builder)
	{
		super(builder);

		this.scanRecords = builder.scanRecords;
		this.deviceRecord = builder.deviceRecord;
		this.usageRecords = builder.usageRecords;
		this.vpnRecords = builder.vpnRecords;
		this.speedRecords = builder.speedRecords;
		this.rating = builder.rating;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject obj = new JSONObject();

		try
		{
			// deviceRecord must be set before this is called, because it is dereferenced
			// unconditionally and a NullPointerException is not caught by the JSONException
			// handler below.
			obj.put("dv", deviceRecord.getJSONObject());

			/* Insert scan records only if they are not null */
			if ( scanRecords != null)
			{
				/* construct JSON array */
				JSONArray jArr = new JSONArray();

				for ( int i = 0;i < scanRecords.size();i++)
				{
					jArr.put(scanRecords.get(i).getJSONObject());
				}

				// An empty list leaves "scans" out; only a null list is logged.
				if (jArr.length() > 0)
				{
					obj.put("scans",jArr);
				}

			}
			else
			{
				Logger2.error("OM.InActiveRecord" , "scan records null");
			}

			// -1 marks "no rating". Builder.rating also defaults to -1, so an unset rating
			// is left out.
			if ( rating != -1 )
			{
				obj.put("ra", rating);
			}

			/* Construct JSON array out of SpeedRecords */
			if ( speedRecords != null)
			{
				/* construct JSON array */
				JSONArray jArr = new JSONArray();

				// Speed records follow the same rule as scans, except that a null list is skipped
				// without logging.
				for ( int i = 0;i < speedRecords.size();i++)
				{
					jArr.put(speedRecords.get(i).getJSONObject());
				}

				if (jArr.length() > 0)
				{
					obj.put("spds",jArr);
				}
			}

			/* Insert usage records */
			if ( usageRecords != null )
			{
				JSONArray jArr = new JSONArray();

				// Usage records that serialise to null are dropped, so a list whose entries all
				// yield null leaves "usg" out entirely.
				for (CellUsageRecord currentRecord: usageRecords )
				{
					JSONObject tmpObject = currentRecord.getJSONObject();
					if (tmpObject != null )
					{
						jArr.put(tmpObject);
					}
				}

				if ( jArr.length() > 0)
				{
					// Usage entries are nested one level deeper than the other lists, as {"usg":
					// {"cellusg": [...]}}.
					JSONObject usageObject = new JSONObject();

					usageObject.put("cellusg", jArr);
					obj.put("usg", usageObject);
				}
			}

			/* Insert Vpn Records, if they are present */
			if ( vpnRecords != null && vpnRecords.size() > 0)
			{
				JSONArray jArr = new JSONArray();

				for ( VpnRecord currentRecord: vpnRecords)
				{
					jArr.put(currentRecord.getJSONObject());
				}

				obj.put("vpns", jArr);
			}

		}
		catch (JSONException jsonE)
		{
			// A JSONException stops the remaining puts, so every key after the failing one is
			// missing from the returned object.
			Logger2.error("OM.InActiveRecord", "JSONException:",jsonE.getMessage());
		}

		return obj;
	}

	public static class Builder extends 	Record2.Builder
	{
		private List<ScanRecord> scanRecords;
		private DeviceRecord deviceRecord;
		private List<CellUsageRecord> usageRecords;
		private List<VpnRecord> vpnRecords;
		private List<SpeedRecord> speedRecords;
		private int rating = -1;

		public Builder addScanRecords(List<ScanRecord> scanRecords)
		{
			this.scanRecords = scanRecords;
			return this;
		}

		public Builder addUsageRecords(List<CellUsageRecord> usageRecords)
		{
			this.usageRecords = usageRecords;
			return this;
		}

		public Builder addVpnRecords(List<VpnRecord> vpnRecords)
		{
			this.vpnRecords = vpnRecords;
			return this;
		}

		public Builder addSpeedRecords(List<SpeedRecord> speedRecords)
		{
			this.speedRecords = speedRecords;
			return this;
		}

		public Builder	addDeviceRecord(DeviceRecord deviceRecord)
		{
			this.deviceRecord = deviceRecord;
			return this;
		}

		public Builder addRating(int rating)
		{
			this.rating = rating;
			return this;
		}


		/**
		 * Every setter is optional here, but getJSONObject needs addDeviceRecord to have been
		 * called.
		 */
		public InActiveRecord build()
		{
			return new InActiveRecord(this);
		}
	}
}
