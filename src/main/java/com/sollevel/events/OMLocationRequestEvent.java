/*
 * Holds one location request that is built in two steps. The constructor sets the intervals and
 * the mono flag, and setForceUpdate, if wanted, must be called before the event is posted or
 * parcelled, because a copy made through the Parcel constructor keeps only the value present at
 * write time. writeToParcel writes the five fields as long, long, int, float, int, and the Parcel
 * constructor reads them back in that order.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks for location updates with the given intervals (0 leaves the choice to the location helper);
 * a mono update asks for a single fix, and a forced update asks for a fresh fix rather than a
 * cached one.
 */
public class OMLocationRequestEvent extends OMEvent
{
    private long interval;
    private long fastestInterval;
    private boolean monoUpdate;
    /**
     * No requester sets a displacement, so it stays 0 and the helper keeps its own.
     */
    private float displacement;
    private boolean forceUpdate;

    /**
     * forceUpdate is not a constructor argument, so it starts false, and displacement starts at
     * 0.0.
     */
    public OMLocationRequestEvent( long interval, long fastestInterval, boolean monoUpdate )
    {
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.monoUpdate = monoUpdate;
    }

    public long getInterval()
    {
        return interval;
    }

    public long getFastestInterval()
    {
        return fastestInterval;
    }

    public boolean isMonoUpate()
    {
        return monoUpdate;
    }

    public float getDisplacement()
    {
        return displacement;
    }

    public boolean isForceUpdate()
    {
        return forceUpdate;
    }

    public void setForceUpdate( boolean forceUpdate )
    {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMLocationRequestEvent( Parcel in )
    {
        this.interval = in.readLong();
        this.fastestInterval = in.readLong();
        // monoUpdate crosses as an int; only 1 reads as true.
        this.monoUpdate = in.readInt() == 1;
        // Must be read with readFloat at exactly this position, between the two booleans, to match
        // writeToParcel.
        this.displacement = in.readFloat();
        this.forceUpdate = in.readInt() == 1;
    }

    public static final Parcelable.Creator<OMLocationRequestEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMLocationRequestEvent>()
        {
            public OMLocationRequestEvent createFromParcel( Parcel in )
            {
                return new OMLocationRequestEvent( in );
            }

            public OMLocationRequestEvent[] newArray( int size )
            {
                return new OMLocationRequestEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeLong( interval );
        dest.writeLong( fastestInterval );
        dest.writeInt( monoUpdate ? 1 : 0 );
        dest.writeFloat( displacement );
        dest.writeInt( forceUpdate ? 1 : 0 );
    }
}
