/*
 * Carries one boolean transition and can cross a process boundary: writeToParcel writes it as 1 or
 * 0, and the Parcel constructor, reached through CREATOR, reads it back.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The connection manager has entered (true) or left (false) a state in which Themis probing may
 * run.
 */
public class OMProbeEligibleEvent extends OMEvent
{
    private boolean entered;

    /**
     * The flag is fixed here, because there is no setter.
     */
    public OMProbeEligibleEvent( boolean entered )
    {
        this.entered = entered;
    }

    public boolean isEntered()
    {
        return entered;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMProbeEligibleEvent( Parcel in )
    {
        // Only 1 reads as entered; 0, or any other int, reads as left, so an event built with
        // false arrives as false.
        this.entered = in.readInt() == 1;
    }

    public static final Parcelable.Creator<OMProbeEligibleEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMProbeEligibleEvent>()
        {
            public OMProbeEligibleEvent createFromParcel( Parcel in )
            {
                return new OMProbeEligibleEvent( in );
            }

            public OMProbeEligibleEvent[] newArray( int size )
            {
                return new OMProbeEligibleEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeInt( entered ? 1 : 0 );
    }
}
