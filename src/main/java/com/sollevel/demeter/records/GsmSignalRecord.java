/*
 * Holds three GSM signal readings as integers and converts them to and from a flat JSON object
 * under the keys "ss", "ll" and "asu". fromJson builds the record through a Builder from
 * RecordFactory, and getJSONObject writes the same keys back. Unlike the identity record, every
 * field is written, with no marker for an absent value.
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

public class GsmSignalRecord extends Record2
{
	private int signalStrength;		/* signal strength of GSM signal */
	private int signalLevel;		/* signal level */
	private int asuSignalLevel;		/* Arbitrary Strength Unit */

	public GsmSignalRecord(Builder builder)
	{
		super(builder);

		this.signalStrength = builder.signalStrength;
		this.signalLevel = builder.signalLevel;
		this.asuSignalLevel = builder.asuSignalLevel;
	}

	public static GsmSignalRecord fromJson(JSONObject obj)
	{
		if (obj != null)
		{
			// The cast relies on RecordFactory returning this class's Builder for GSM_SIGNAL.
			Builder gsmSignalRecordBuilder = (Builder) RecordFactory.createBuilder(RecordFactory.GSM_SIGNAL);

			// A missing key reads as 0, so after a round trip an absent reading and a real 0 look
			// the same.
			gsmSignalRecordBuilder.addSignalLevel(obj.optInt("ll"))
									.addAsuSignalLevel(obj.optInt("asu"))
									.addSignalStrength(obj.optInt("ss"));

			return gsmSignalRecordBuilder.build();
		}
		return null;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject obj = new JSONObject();

		try
		{
			obj.put("ss", signalStrength);
			obj.put("ll", signalLevel);
			obj.put("asu", asuSignalLevel);
		}
		catch(JSONException jsonE)
		{
			Logger2.error("OM.GSMSignalRecord", "Exception:", jsonE.getMessage());
		}

		return obj;
	}

	public static class Builder extends 	Record2.Builder
	{
		private int signalStrength;
		private int signalLevel;
		private int asuSignalLevel;

		public Builder addSignalStrength(int signalStrength)
		{
			this.signalStrength = signalStrength;
			return this;
		}

		public Builder addSignalLevel(int signalLevel)
		{
			this.signalLevel = signalLevel;
			return this;
		}

		public Builder addAsuSignalLevel(int asuSignalLevel)
		{
			this.asuSignalLevel = asuSignalLevel;
			return this;
		}

		public GsmSignalRecord build()
		{
			return new GsmSignalRecord(this);
		}
	}
}
