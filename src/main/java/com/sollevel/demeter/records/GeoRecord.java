/*
 * Holds one location fix (latitude, longitude, accuracy, source, age, altitude, bearing, speed)
 * together with the timestamp kept by Record2, and converts it to and from a JSON object with
 * short keys. fromJson gets a Builder from RecordFactory, fills every field from the object and
 * builds the record. getJSONObject writes the same nine keys back, so values survive a round trip
 * as long as they are finite numbers.
 */
package com.sollevel.demeter.records;

import com.sollevel.device.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoRecord extends Record2
{
	private double latitude;
	private double longitude;
	private float accuracy;
	private String source;
	private long age;
	private double altitude;
	private float bearing;
	private float speed;

	public GeoRecord(Builder builder)
	{
		super(builder);

		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.accuracy = builder.accuracy;
		this.source = builder.source;
		this.age = builder.age;
		this.altitude = builder.altitude;
		this.bearing = builder.bearing;
		this.speed = builder.speed;
	}

	public static GeoRecord fromJson(JSONObject obj)
	{
		if (obj != null)
		{
			// The cast relies on RecordFactory handing back this class's Builder for GEO.
			Builder geoRecordBuilder = (Builder) RecordFactory.createBuilder(RecordFactory.GEO);

			// Missing keys fall back to org.json defaults: NaN for the double reads and for the
			// floats cast from them, and 0 for age and timestamp.
			geoRecordBuilder	.addLatitude(obj.optDouble("lt"))
								.addLongitude(obj.optDouble("lg"))
								.addSource(obj.optString("s"))
								.addAccuracy((float)obj.optDouble("a"))
								.addAge(obj.optLong("ag"))
								.addAltitude(obj.optDouble("alt"))
								.addBearing((float)obj.optDouble("br"))
								.addSpeed((float)obj.optDouble("sp"))
								.addTimeStamp(obj.optLong("t"));

			return geoRecordBuilder.build();
		}

		return null;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject obj = new JSONObject();

		// JSONObject.put rejects NaN and infinite numbers, so for input lacking "lt" the puts stop
		// at that key, the exception is caught and logged, and the result holds only "t".
		try
		{
			obj.put("t", this.timeStamp);
			obj.put("lt", this.latitude);
			obj.put("lg", this.longitude);
			obj.put("a", this.accuracy);
			// A null source removes the key rather than writing it.
			obj.put("s", this.source);
			obj.put("ag", this.age);
			obj.put("alt", this.altitude);
			obj.put("br", this.bearing);
			obj.put("sp", this.speed);
		}
		catch(JSONException jsonE)
		{
			Logger2.error("OM.GeoRecord", "JSONException:", jsonE.getMessage());
		}

		return obj;
	}

	public static class Builder extends 	Record2.Builder
	{
		private double latitude;
		private double longitude;
		private float accuracy;
		private String source;
		private long age;
		private double altitude;
		private float bearing;
		private float speed;

		/**
		 * A null argument throws NullPointerException when it is unboxed into the double field.
		 */
		public Builder addLatitude(Double latitude)
		{
			this.latitude = latitude;
			return this;
		}

		public Builder addLongitude(Double longitude)
		{
			this.longitude = longitude;
			return this;
		}

		public Builder addAccuracy(float accuracy)
		{
			this.accuracy = accuracy;
			return this;
		}

		public Builder addSource(String source)
		{
			this.source = source;
			return this;
		}

		public Builder addAge(long age)
		{
			this.age = age;
			return this;
		}

		public Builder addAltitude(double altitude)
		{
			this.altitude = altitude;
			return this;
		}

		public Builder addBearing(float bearing)
		{
			this.bearing = bearing;
			return this;
		}

		public Builder addSpeed(float speed)
		{
			this.speed = speed;
			return this;
		}

		public GeoRecord build()
		{
			return new GeoRecord(this);
		}
	}
}
