/*
 * Combines a registration flag and timestamp from RegistrationRecord with an optional LTE signal
 * record and an optional identity record, and converts the whole to and from nested JSON under
 * "t", "reg", "sig" and "it". Parsing and writing both hand the children to the child classes, so
 * the output uses the same keys as the input.
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration, signal and identity information of an LTE cell
 */
public class LteRecord extends RegistrationRecord
{
	private LteSignalRecord signalRecord;
	private LteIdentityRecord identityRecord;

	public LteRecord(Builder builder)
	{
		super(builder);

		this.signalRecord = builder.signalRecord;
		this.identityRecord = builder.identityRecord;
	}

	public static LteRecord fromJson(JSONObject obj)
	{
		if (obj != null)
		{
			Builder lteRecordBuilder = (Builder) RecordFactory.createBuilder(RecordFactory.LTE);

			/* Construct the signal and identity records from child elements */
			lteRecordBuilder.addTimeStamp(obj.optLong("t"));
			// Only 1 counts as registered; any other value or a missing "reg" gives false.
			lteRecordBuilder.addRegValue(obj.optInt("reg") == 1 ? true : false);
			// A missing or non-object child gives null from optJSONObject and then from the child
			// fromJson, so that child stays unset.
			lteRecordBuilder.addSignalRecord(LteSignalRecord.fromJson(obj.optJSONObject("sig")));
			lteRecordBuilder.addIdentityRecord(LteIdentityRecord.fromJson(obj.optJSONObject("it")));

			return lteRecordBuilder.build();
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

			if ( identityRecord != null)
			{
				// LteIdentityRecord may return null here, and a null value removes the key, so
				// "it" is omitted when no identity field is present.
				obj.put("it", identityRecord.getJSONObject());
			}

			if ( signalRecord != null)
			{
				obj.put("sig",signalRecord.getJSONObject());
			}
		}
		catch(JSONException jsonE)
		{
			Logger2.error("OM.GSMRecord", "Exception:", jsonE.getMessage());
		}

		return obj;
	}


	public static class Builder extends 	RegistrationRecord.RegistrationRecordBuilder
	{
		private LteSignalRecord signalRecord;
		private LteIdentityRecord identityRecord;

		public Builder addSignalRecord(LteSignalRecord signalRecord)
		{
			this.signalRecord = signalRecord;
			return this;
		}
		public Builder addIdentityRecord(LteIdentityRecord identityRecord)
		{
			this.identityRecord = identityRecord;
			return this;
		}


		public LteRecord build()
		{
			return new LteRecord(this);
		}
	}
}
