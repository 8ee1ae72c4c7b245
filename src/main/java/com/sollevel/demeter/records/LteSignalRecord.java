/*
 * Holds three LTE signal readings as integers and converts them to and from a flat JSON object
 * with the keys "ss", "ll" and "asu". fromJson builds the record through a Builder from
 * RecordFactory. getJSONObject writes all three back with no marker for an absent value, unlike
 * LteIdentityRecord.
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

public class LteSignalRecord extends Record2
{
	private int signalStrength;		/* signal strength of LTE signal */
	private int signalLevel;		/* signal level */
	private int asuSignalLevel;		/* Arbitrary Strength Unit */

	public LteSignalRecord(Builder builder)
	{
		super(builder);

		this.signalStrength = builder.signalStrength;
		this.signalLevel = builder.signalLevel;
		this.asuSignalLevel = builder.asuSignalLevel;
	}

	public static LteSignalRecord fromJson(JSONObject obj)
	{
		if (obj != null)
		{
			// The cast relies on RecordFactory returning this class's Builder for LTE_SIGNAL.
			Builder lteSignalRecordBuilder = (Builder) RecordFactory.createBuilder(RecordFactory.LTE_SIGNAL);

			// A missing key reads as 0, so an absent reading cannot be told apart from a real 0
			// once it is written back.
			lteSignalRecordBuilder.addSignalLevel(obj.optInt("ll"))
								  .addAsuSignalLevel(obj.optInt("asu"))
								  .addSignalStrength(obj.optInt("ss"));

			return lteSignalRecordBuilder.build();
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
			Logger2.error("OM.LteSignalRecord", "Exception:", jsonE.getMessage());
		}

		// The result is never null, so LteRecord always writes "sig" when a signal record is set.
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

		public LteSignalRecord	build()
		{
			return new LteSignalRecord(this);
		}
	}
}
