/*
 * Combines a registration flag and timestamp from RegistrationRecord with an optional GSM signal
 * record and an optional identity record, and converts the whole to and from nested JSON. fromJson
 * hands the "sig" and "it" children to the child classes' fromJson, and getJSONObject calls their
 * getJSONObject in turn.
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

public class GsmRecord extends RegistrationRecord
{
	private GsmSignalRecord signalRecord;
	private GsmIdentityRecord identityRecord;

	public GsmRecord(Builder builder)
	{
		super(builder);

		this.signalRecord = builder.signalRecord;
		this.identityRecord = builder.identityRecord;
	}

	public static GsmRecord fromJson(JSONObject obj)
	{
		if (obj != null)
		{
			Builder gsmRecordBuilder = (Builder) RecordFactory.createBuilder(RecordFactory.GSM);

			/* Construct the signal and identity records from child elements */
			gsmRecordBuilder.addTimeStamp(obj.optLong("t"));
			// Only the integer 1 means registered; 0, any other number or a missing key reads as
			// false, which matches the 1 or 0 that getJSONObject writes.
			gsmRecordBuilder.addRegValue(obj.optInt("reg") == 1 ? true : false);
			// optJSONObject yields null for a missing or non-object child, and the child fromJson
			// then returns null, so that child stays unset.
			gsmRecordBuilder.addSignalRecord(GsmSignalRecord.fromJson(obj.optJSONObject("sig")));
			gsmRecordBuilder.addIdentityRecord(GsmIdentityRecord.fromJson(obj.optJSONObject("it")));
			return gsmRecordBuilder.build();
		}

		return null;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject obj = new JSONObject();

		try
		{
			obj.put("t", timeStamp);
			obj.put("reg", registered ? 1 : 0);

			/* insert child elements if not null */
			if ( identityRecord != null)
			{
				// GsmIdentityRecord returns null when all its fields are absent, and putting null
				// removes the key, so "it" is then left out.
				obj.put("it", identityRecord.getJSONObject());
			}

			if ( signalRecord != null)
			{
				obj.put("sig", signalRecord.getJSONObject());
			}
		}
		catch(JSONException jsonE)
		{
			Logger2.error("OM.GSMRecord", "Exception:", jsonE.getMessage());
		}

		return obj;
	}

	public static class Builder extends RegistrationRecord.RegistrationRecordBuilder
	{
		private GsmSignalRecord signalRecord;
		private GsmIdentityRecord identityRecord;

		public Builder addSignalRecord(GsmSignalRecord signalRecord)
		{
			this.signalRecord = signalRecord;
			return this;
		}
		public Builder addIdentityRecord(GsmIdentityRecord identityRecord)
		{
			this.identityRecord = identityRecord;
			return this;
		}

		public GsmRecord build()
		{
			return new GsmRecord(this);
		}
	}
}
