/*
 * Snapshot of one location fix for broadcast. It holds latitude and longitude as strings, plus the
 * provider name, fix time, accuracy, age, altitude, bearing and speed.
 */
package com.sollevel.events;

public class OMLocationEvent extends OMEvent {
	private String lat;
	private String longitude;
	private String provider;
	private long time;
	private float accuracy;
	private long age;
	private double altitude;
	private float bearing;
	private float speed;

	/**
	 * Arguments are positional and several share a type. A caller can swap lat and longitude, or
	 * bearing and speed, without any compile error.
	 */
	public OMLocationEvent(String lat, String longitude, String provider, 
	        long time, float accuracy, long age, double altitude, float bearing, float speed)
	{
		this.lat = lat;
		this.longitude = longitude;
		this.provider = provider;
		this.time = time;
		this.accuracy = accuracy;
		this.age = age;
		this.altitude = altitude;
		this.bearing = bearing;
		this.speed = speed;
	}

	public String getLat() {
		return lat;
	}
	
	public String getLong() {
		return longitude;
	}

	public long getAge() {
		return age;
	}

	public String getProvider() {
		return provider;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getBearing() {
		return bearing;
	}

	public float getSpeed() {
		return speed;
	}
}
