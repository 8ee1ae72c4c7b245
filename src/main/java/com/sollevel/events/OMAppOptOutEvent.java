/*
 * Carries one opt-out flag in an event that can cross a process boundary: writeToParcel stores the
 * flag as an int, and the Parcel constructor, reached through CREATOR, reads it back.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether analytics are to be opted out (true while the device is on a mobile data link).
 */
public class OMAppOptOutEvent extends OMEvent
{
    private boolean appOptOut;

    public OMAppOptOutEvent( boolean appOptOut )
    {
        this.appOptOut = appOptOut;
    }

    public boolean getAppOptOut()
    {
        return appOptOut;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMAppOptOutEvent( Parcel in )
    {
        // Only 1 reads as true; 0, or any other int, reads as false.
        this.appOptOut = in.readInt() == 1;
    }

    public static final Parcelable.Creator<OMAppOptOutEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMAppOptOutEvent>()
        {
            public OMAppOptOutEvent createFromParcel( Parcel in )
            {
                return new OMAppOptOutEvent( in );
            }

            public OMAppOptOutEvent[] newArray( int size )
            {
                return new OMAppOptOutEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeInt( appOptOut ? 1 : 0 );
    }
}
