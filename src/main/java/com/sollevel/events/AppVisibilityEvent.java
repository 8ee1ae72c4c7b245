/*
 * A Parcelable event that carries one foreground flag. writeToParcel stores the flag as an int 1
 * or 0, and CREATOR rebuilds the event through the Parcel constructor.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app UI has moved to the foreground or to the background.
 */
public class AppVisibilityEvent extends OMEvent
{
    private boolean inForeground;

    public AppVisibilityEvent( boolean inForeground )
    {
        this.inForeground = inForeground;
    }

    public boolean isInForeground()
    {
        return inForeground;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public AppVisibilityEvent( Parcel in )
    {
        // Any value other than 1 reads as false.
        this.inForeground = in.readInt() == 1;
    }

    /**
     * Android finds the unparceling factory through this public static field named CREATOR; the
     * static block sets it when the class loads.
     */
    public static final Parcelable.Creator<AppVisibilityEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<AppVisibilityEvent>()
        {
            public AppVisibilityEvent createFromParcel( Parcel in )
            {
                return new AppVisibilityEvent( in );
            }

            public AppVisibilityEvent[] newArray( int size )
            {
                return new AppVisibilityEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeInt( inForeground ? 1 : 0 );
    }
}
