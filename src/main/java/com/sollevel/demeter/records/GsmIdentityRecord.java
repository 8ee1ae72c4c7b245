package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cell identity of a GSM cell. A field holding Integer.MAX_VALUE counts as absent and is left out
 * of the JSON.
 */
public class GsmIdentityRecord extends Record2
{
	private int cellId;				/* cell id */
	private int areaCode;			/* Location Area code */
	private int countryCode;		/* mobile country code */
	private int networkCode;		/* Mobile Network Code */

	public GsmIdentityRecord(Builder builder)
	{
		super(builder);

		this.cellId = builder.cellId;
		this.areaCode = builder.areaCode;
		this.countryCode = builder.countryCode;
		this.networkCode = builder.networkCode;
	}

	public static GsmIdentityRecord fromJson(JSONObject obj)
	{
		if (obj != null)
		{
			// The factory is keyed by record type; the cast holds only while type 15 maps to this
			// Builder, otherwise a ClassCastException is thrown here.
			Builder gsmIdentityRecordBuilder = (Builder) RecordFactory.createBuilder(RecordFactory.GSM_IDENTITY);

			// A missing key comes back as Integer.MAX_VALUE, so an absent field stays absent and
			// is left out again after a round trip.
			gsmIdentityRecordBuilder.addCellId(obj.optInt("ci", Integer.MAX_VALUE))
									.addAreaCode(obj.optInt("lac", Integer.MAX_VALUE))
									.addCountryCode(obj.optInt("mc", Integer.MAX_VALUE))
									.addNetworkCode(obj.optInt("mn", Integer.MAX_VALUE));

			return gsmIdentityRecordBuilder.build();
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
		}
		catch(JSONException jsonE)
		{
			Logger2.error("OM.GSMIdentityRecord", "JSONException:",jsonE.getMessage());
		}

		// Null rather than an empty object when every field is absent; callers such as GsmRecord
		// then put a null value under "it".
		if ( obj.length() > 0) { return obj; }

		return null;
	}



	public static class Builder extends Record2.Builder
	{
		private int cellId;
		private int areaCode;
		private int countryCode;
		private int networkCode;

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

		public GsmIdentityRecord build()
		{
			return new GsmIdentityRecord(this);
		}
	}
}
