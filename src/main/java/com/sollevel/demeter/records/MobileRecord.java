/*
 * Holds a roaming value, a carrier number, a radio technology string and lists of GSM, LTE, WCDMA
 * and CDMA registration records, and converts them to and from one JSON object. fromJson reads the
 * scalar keys, then parses each of the four arrays element by element through the matching record
 * class's fromJson. getJSONObject reverses this: it serialises every list into an array and
 * attaches only the arrays that are not empty.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.device.Logger2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileRecord	extends Record2
{
	private int roamingValue;
	private int mobileCarrierNumber;
	private String radioTechnology;
	private List<GsmRecord> gsmRecords;
	private List<LteRecord> lteRecords;
	private List<WcdmaRecord> wcdmaRecords;
	private List<CdmaRecord> cdmaRecords;

	public MobileRecord(Builder builder)
	{
		super(builder);

		this.roamingValue = builder.roamingValue;
		this.mobileCarrierNumber = builder.mobileCarrierNumber;
		this.radioTechnology = builder.radioTechnology;
		this.gsmRecords = builder.gsmRecords;
		this.lteRecords = builder.lteRecords;
		this.wcdmaRecords = builder.wcdmaRecords;
		this.cdmaRecords = builder.cdmaRecords;
	}

	public static MobileRecord fromJson(JSONObject obj)
	{
		if (obj != null)
		{
			// The cast relies on RecordFactory returning this class's Builder for MOBILE.
			Builder mobileRecordBuilder = (Builder) RecordFactory.createBuilder(RecordFactory.MOBILE);

			// A missing "rm" or "mcn" reads as 0, and a missing "rt" takes optString's default.
			mobileRecordBuilder.addRoamingValue(obj.optInt("rm"))
								.addMobileCarrierNumber(obj.optInt("mcn"))
								.addRadioTechnology(obj.optString("rt"));

			/* Instantiate lists and populate them */
			final List<GsmRecord> g = new ArrayList<GsmRecord>();
			final List<LteRecord> l = new ArrayList<LteRecord>();
			final List<WcdmaRecord> w = new ArrayList<WcdmaRecord>();
			final List<CdmaRecord> c = new ArrayList<CdmaRecord>();

			// A missing "gsm" key or a non-array value gives null here and the list stays empty,
			// so the four lists are never null after parsing.
			JSONArray jArr = obj.optJSONArray("gsm");
			if ( jArr != null )
			{
				for ( int i = 0;i < jArr.length();i++)
				{
					// optJSONObject returns null for elements that are not objects, so those are
					// skipped: [{"t":5,"reg":1}, 7] yields one GsmRecord and ignores the 7.
					JSONObject gsmObj = jArr.optJSONObject(i);
					if ( gsmObj != null )
					{
						// gsmObj is non-null here, so GsmRecord.fromJson always returns a record
						// and the list holds no nulls.
						g.add(GsmRecord.fromJson(gsmObj));
					}
				}
			}

			/* Same for LTE */
			jArr = obj.optJSONArray("lte");
			if ( jArr != null )
			{
				for ( int i = 0;i < jArr.length();i++)
				{
					JSONObject lteObj = jArr.optJSONObject(i);
					if ( lteObj != null )
					{
						l.add(LteRecord.fromJson(lteObj));
					}
				}
			}

			/* and WCDMA */
			jArr = obj.optJSONArray("wcdma");
			if ( jArr != null )
			{
				for ( int i = 0;i < jArr.length();i++)
				{
					JSONObject wcdmaObj = jArr.optJSONObject(i);
					if ( wcdmaObj != null )
					{
						w.add(WcdmaRecord.fromJson(wcdmaObj));
					}
				}
			}

			/* and CDMA */
			jArr = obj.optJSONArray("cdma");
			if ( jArr != null )
			{
				for ( int i = 0;i < jArr.length();i++)
				{
					JSONObject cdmaObj = jArr.optJSONObject(i);
					if ( cdmaObj != null )
					{
						c.add(CdmaRecord.fromJson(cdmaObj));
					}
				}
			}

			// All four lists are set even when empty, and getJSONObject then leaves their keys
			// out, so input without any of the four arrays writes back only rm, mcn and rt.
			mobileRecordBuilder.addGsmRecords(g)
								.addLteRecords(l)
								.addWcdmaRecords(w)
								.addCdmaRecords(c);

			return mobileRecordBuilder.build();

		}

		return null;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject obj = new JSONObject();

		try
		{
			obj.put("rm", roamingValue);
			obj.put("mcn", mobileCarrierNumber);
			// A null radioTechnology removes the "rt" key, because putting null does that in
			// org.json.
			obj.put("rt", radioTechnology);

			/* Now construct JSON Arrays out of the registration records in each list */
			JSONArray gsmArray = new JSONArray();
			JSONArray lteArray = new JSONArray();
			JSONArray wcdmaArray = new JSONArray();
			JSONArray cdmaArray = new JSONArray();

			// The arrays are filled first and attached afterwards, so a list that is null or empty
			// produces no key rather than an empty array.
			if ( gsmRecords != null && gsmRecords.size() > 0 )
			{
				for ( int i = 0;i< gsmRecords.size();i++)
				{
					// Each list element is dereferenced, so a list supplied through the Builder
					// must not contain null.
					gsmArray.put(gsmRecords.get(i).getJSONObject());
				}
			}

			/* LTE Records */
			if ( lteRecords != null && lteRecords.size() > 0 )
			{
				for ( int i = 0;i< lteRecords.size();i++)
				{
					lteArray.put(lteRecords.get(i).getJSONObject());
				}
			}

			/* And the WCDMA records */
			if ( wcdmaRecords != null && wcdmaRecords.size() > 0 )
			{
				for ( int i = 0;i< wcdmaRecords.size();i++)
				{
					wcdmaArray.put(wcdmaRecords.get(i).getJSONObject());
				}
			}

			/* Finally, CDMA Records */
			if ( cdmaRecords != null && cdmaRecords.size() > 0 )
			{
				for ( int i = 0;i< cdmaRecords.size();i++)
				{
					cdmaArray.put(cdmaRecords.get(i).getJSONObject());
				}
			}

			/* Now put each of these into the big JSON object */
			if (gsmArray.length() > 0) { obj.put("gsm", gsmArray); }
			if (lteArray.length() > 0) { obj.put("lte", lteArray); }
			if (wcdmaArray.length() > 0) { obj.put("wcdma", wcdmaArray); }
			if (cdmaArray.length() > 0) { obj.put("cdma", cdmaArray); }

		}
		catch(JSONException jsonE)
		{
			Logger2.error("OM.MobileRecord", "JSONException:", jsonE.getMessage());
		}

		return obj;
	}


	public static class Builder extends 	Record2.Builder
	{
		private int roamingValue;
		private int mobileCarrierNumber;
		private String radioTechnology;
		/**
		 * The Builder keeps whatever list objects it is given, null included, and getJSONObject
		 * treats null and empty alike.
		 */
		private List<GsmRecord> gsmRecords;
		private List<LteRecord> lteRecords;
		private List<WcdmaRecord> wcdmaRecords;
		private List<CdmaRecord> cdmaRecords;

		public Builder addRoamingValue(int roamingValue)
		{
			this.roamingValue = roamingValue;
			return this;
		}

		public Builder addMobileCarrierNumber(int mobileCarrierNumber)
		{
			this.mobileCarrierNumber = mobileCarrierNumber;
			return this;
		}

		public Builder addRadioTechnology(String radioTechnology)
		{
			this.radioTechnology = radioTechnology;
			return this;
		}

		public Builder addGsmRecords(List<GsmRecord> gsmRecords)
		{
			this.gsmRecords = gsmRecords;
			return this;
		}

		public Builder addLteRecords(List<LteRecord> lteRecords)
		{
			this.lteRecords = lteRecords;
			return this;
		}

		public Builder addWcdmaRecords(List<WcdmaRecord> wcdmaRecords)
		{
			this.wcdmaRecords = wcdmaRecords;
			return this;
		}

		public Builder addCdmaRecords(List<CdmaRecord> cdmaRecords)
		{
			this.cdmaRecords = cdmaRecords;
			return this;
		}

		public MobileRecord	build()
		{
			return new MobileRecord(this);
		}
	}
}
