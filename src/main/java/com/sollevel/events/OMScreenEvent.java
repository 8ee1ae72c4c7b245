/*
 * Reports whether the screen is on and can be parcelled. writeToParcel writes the flag as the int
 * 1 or 0, and the Parcel constructor used by CREATOR reads it back.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Event indicating that the device screen has been turned on/off.
 */
public class OMScreenEvent extends OMEvent
{
    private boolean screenOn;

    public OMScreenEvent( boolean screenOn )
    {
        this.screenOn = screenOn;
    }

    public boolean isScreenOn()
    {
        return screenOn;
    }

    public OMScreenEvent( Parcel in )
    {
        // Only exactly 1 decodes as on; any other int, such as 0, decodes as off.
        this.screenOn = in.readInt() == 1;
    }

    public static final Parcelable.Creator<OMScreenEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMScreenEvent>()
        {
            public OMScreenEvent createFromParcel( Parcel in )
            {
                return new OMScreenEvent( in );
            }

            public OMScreenEvent[] newArray( int size )
            {
                return new OMScreenEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeInt( this.screenOn ? 1 : 0 );
    }
}
