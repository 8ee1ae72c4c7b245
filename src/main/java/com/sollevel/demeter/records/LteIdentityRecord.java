/*
 * Holds the identity of one LTE cell as six integers and converts it to and from JSON, using
 * Integer.MAX_VALUE as the marker for an absent field in both directions. fromJson reads each key
 * with that marker as its default. getJSONObject writes only the fields that differ from it and
 * returns null when none remain, so the enclosing LteRecord drops its "it" key.
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

public class LteIdentityRecord extends Record2
{
	private int cellId;				/* cell id */
	private int areaCode;			/* Location Area code */
	private int countryCode;		/* mobile country code */
	private int networkCode;		/* Mobile Network Code */
	private int physicalCellId;		/* physical cell id, Integer.MAX_VALUE if not present */
	private int trackingAreaCode;	/* tracking area code */

	public LteIdentityRecord(Builder builder)
	{
		super(builder);

		this.cellId = builder.cellId;
		this.areaCode = builder.areaCode;
		this.countryCode = builder.countryCode;
		this.networkCode = builder.networkCode;
		this.physicalCellId = builder.physicalCellId;
		this.trackingAreaCode = builder.trackingAreaCode;
	}

	public static LteIdentityRecord fromJson(JSONObject obj)
	{
		if (obj != null)
		{
			// The cast relies on RecordFactory returning this class's Builder for LTE_IDENTITY.
			// For input {"ci":42,"tac":7}, the other four fields become Integer.MAX_VALUE, and the
			// record writes back exactly {"ci":42,"tac":7}.
			Builder lteIdentityRecordBuilder = (Builder) RecordFactory.createBuilder(RecordFactory.LTE_IDENTITY);

			// A missing key reads as Integer.MAX_VALUE, so absent fields stay absent and are
			// skipped when written back out.
			lteIdentityRecordBuilder.addCellId(obj.optInt("ci", Integer.MAX_VALUE))
									.addAreaCode(obj.optInt("lac", Integer.MAX_VALUE))
									.addCountryCode(obj.optInt("mc", Integer.MAX_VALUE))
									.addNetworkCode(obj.optInt("mn", Integer.MAX_VALUE))
									.addPhysicalCellId(obj.optInt("pci", Integer.MAX_VALUE))
									.addTrackingAreaCode(obj.optInt("tac", Integer.MAX_VALUE));

			return lteIdentityRecordBuilder.build();
		}

		return null;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject obj = new JSONObject();

		try
		{
			/* Enter only the fields present in the record. A field set to
			 * Integer.MAX_VALUE is not present and its key value pair is skipped.
			 */
			if ( cellId != Integer.MAX_VALUE )
			{
				obj.put("ci", cellId);
			}
			if ( areaCode != Integer.MAX_VALUE )
			{
				obj.put("lac", areaCode);
			}
			if ( countryCode != Integer.MAX_VALUE )
			{
				obj.put("mc", countryCode);
			}
			if ( networkCode != Integer.MAX_VALUE )
			{
				obj.put("mn", networkCode);
			}
			if ( physicalCellId != Integer.MAX_VALUE )
			{
				obj.put("pci", physicalCellId);
			}
			if ( trackingAreaCode != Integer.MAX_VALUE )
			{
				obj.put("tac", trackingAreaCode);
			}
		}
		catch(JSONException jsonE)
		{
			Logger2.error("OM.LteIdentityRecord", "JSONException:", jsonE.getMessage());
		}

		// With every field absent the object is empty and null is returned instead, so callers
		// must handle a null result.
		if (obj.length() > 0) { return obj; }

		return null;
	}



	public static class Builder extends 	Record2.Builder
	{
		/**
		 * Builder fields start at 0, not Integer.MAX_VALUE, so a field never set through the
		 * Builder is written as 0 instead of being skipped: a record built with only addCellId(42)
		 * writes ci as 42 and the other five keys as 0.
		 */
		private int cellId;
		private int areaCode;
		private int countryCode;
		private int networkCode;
		private int physicalCellId;
		private int trackingAreaCode;

		public Builder addCellId(int cellId)
		{
			this.cellId = cellId;
			return this;
		}

		public Builder addAreaCode(int areaCode)
		{
			this.areaCode = areaCode;
			return this;
		}

		public Builder addCountryCode(int countryCode)
		{
			this.countryCode = countryCode;
			return this;
		}

		public Builder addNetworkCode(int networkCode)
		{
			this.networkCode = networkCode;
			return this;
		}

		public Builder addPhysicalCellId(int physicalCellId)
		{
			this.physicalCellId = physicalCellId;
			return this;
		}

		public Builder addTrackingAreaCode(int trackingAreaCode)
		{
			this.trackingAreaCode = trackingAreaCode;
			return this;
		}


		public LteIdentityRecord build()
		{
			return new LteIdentityRecord(this);
		}
	}
}
