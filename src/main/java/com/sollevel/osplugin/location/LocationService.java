package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.TimeUnit;

/**
 * Shared state and helpers for a location backend; subclasses fill the fields from each received
 * Location and publish them as an OMLocationEvent.
 */
abstract class LocationService
{
    protected enum UpdateType
    {
        /** Default state: no update type is set yet.
         * If the client connects while the state is NONE, a MONO update type is set. */
        NONE,

        /** Stop location updates after the first one arrives. */
        MONO,

        /** get and maintain location updates */
        ALWAYS,
    }

    /**  Represents mobile network location's accuracy, in meters. */
    protected float accuracy = -1;

    /**
     * Represents mobile network location's latitude value.
     *
     * @see Location#getLatitude()
     */
    protected String latitude;

    /**
     * Represents mobile network location's longitude value.
     *
     * @see Location#getLongitude()
     */
    protected String longitude;

    /**
     * Represent the provider of the location, or "unknown".
     */
    protected String provider;

    protected LocationManager locationManager;

    /* Constants to determine the request interval for LocationUpdates */
    private final int minInterval = 60 * 1000; // minimum interval between location updates in miliseconds. (60,000 msec =  60 sec = 1min)
    /**
     * Used as the fallback for setInterval; 30 * 60 * 1000 = 1,800,000 ms.
     */
    private final int maxInterval = 30*60*1000; // maximum interval between location updates in miliseconds. (1,800,000 msec = 1,800 sec = 30min)
    /**
     * Used only when setSmallDisplacement is given 0 or less; the field itself starts at 0, which
     * means no displacement filter.
     */
    private final int defaultDisplacement = 100;

    /*
     * Use to set the fastest rate for active location updates.
     * Updates will never be more frequent than this value.
     */
    protected long fastestInterval = minInterval;

    /*
     * Use to set the interval for Location updates
     */
    protected long interval = maxInterval;

    /*
     Set the minimum displacement between location updates in meters
     */
    protected float smallestDisplacement = 0;

    /**
     * Stored as a Google Play LocationRequest constant, even when the legacy backend ignores it.
     */
    protected int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    /*
    Location information retrieval timestamp (ms) (local device time).
    */
    protected long locationRetrievalTime = 0;

    /**
     * Location timestamp in nanoseconds: elapsed realtime, or wall-clock time on older releases.
     */
    protected long locationAge;

    /** Represents mobile network location's altitude, in meters above sea level. */
    protected double altitude;

    /** Represents the direction in which the device is traveling */
    protected float bearing;

    /** Represents mobile network location's speed. */
    protected float speed;

    /**
     * Starts as NONE; setUpdateType only ever moves it to MONO or ALWAYS, so it never goes back to
     * NONE.
     */
    protected UpdateType updateType = UpdateType.NONE;

    public LocationService(Context context)
    {
        // The system service is fetched here for every subclass; the legacy backend depends on it.
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

    }

    /**
     * Returns 0 until the first update arrives, so callers see a very large age before then.
     */
    public long getLocationRetrievalTime()
    {
        return locationRetrievalTime;
    }

    /** The desired interval for active location updates, in milliseconds.
     * @param fastestInterval: milliseconds unit
     */
    public void setFastestInterval(long fastestInterval)
    {
        // Zero or negative input falls back to 60,000 ms instead of being rejected.
        this.fastestInterval = fastestInterval > 0 ? fastestInterval : minInterval;
    }

    /**
     * Set the desired interval for active location updates, in milliseconds.
     *
     * @param interval: milliseconds unit
     */
    public void setInterval(long interval)
    {
        // Zero or negative input falls back to 1,800,000 ms.
        this.interval = interval > 0 ? interval : maxInterval;
    }

    public void setSmallDisplacement(float displacement)
    {
        // a value of 0 or below falls back to the default displacement
        this.smallestDisplacement = displacement <= 0 ? defaultDisplacement : displacement;
    }

    public void setPriority(int priority)
    {
        // map onto google static fields
        this.priority = priority;
    }

    public void setUpdateType(boolean isMonoUpdate)
    {
        updateType = isMonoUpdate? UpdateType.MONO : UpdateType.ALWAYS;
    }

    protected void getLocationAge(Location location)
    {

        if (location != null)
        {
            // Above API 17 this is elapsed-realtime nanoseconds; below, wall-clock milliseconds
            // converted, e.g. 1,500 ms becomes 1,500,000,000 ns, so values from the two sources
            // are not comparable.
            locationAge = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    location.getElapsedRealtimeNanos() :
                    TimeUnit.MILLISECONDS.toNanos(location.getTime());
        }
    }

    protected void getLatitude(Location location)
    {
        // Rounds to five decimals, e.g. 12.3456789 * 100000 = 1234567.89, rounded to 1234568,
        // giving "12.34568"; a null location yields "0".
        if (location != null)
            latitude = String.valueOf(Math.round(location.getLatitude() * 100000) / 100000.0);
        else
            latitude = String.valueOf(0);
    }

    protected void getLongitude(Location location)
    {
        if (location != null)
            longitude = String.valueOf(Math.round(location.getLongitude() * 100000) / 100000.0);
        else
            longitude = String.valueOf(0);
    }

    /**
     * On null the previous accuracy is kept, unlike latitude and longitude, which reset to "0".
     */
    protected void setLocationAccuracy(Location location)
    {
        if (location != null)
            accuracy = location.getAccuracy();
    }

    protected void getLocationProvider(Location location)
    {
        if (location != null)
            provider = location.getProvider();
        else
            provider = "unknown";
    }
    /**
     * Altitude, bearing and speed keep their previous values when the location lacks them, so a
     * published event can mix old and new readings.
     */
    protected void getAltitude(Location location)
    {

        if (location != null && location.hasAltitude())
            altitude = location.getAltitude();
    }

    protected void getBearing(Location location)
    {
        if (location != null && location.hasBearing())
            bearing = location.getBearing();
    }

    protected void getSpeed(Location location)
    {
        if (location != null && location.hasSpeed())
            speed = location.getSpeed();
    }

    /**
     * Connects to the location client.
     * Subclasses that use a client override this method.
     */
    protected void connect()
    {
        // Default for backends without a client; isConnected stays false for them.
        return;
    }

    protected boolean isConnected()
    {
        return false;
    }

    public abstract Location getLastLocation();

    public abstract void registerUpdates(boolean isMonoUpdate);

    public abstract void unregisterUpdates();
}
