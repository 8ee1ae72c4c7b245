/*
 * Carries the credentials used for a login together with its outcome, and can cross a process
 * boundary: writeToParcel writes the two strings and then the flag as an int, and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a login with iSEEL credentials: the NAI string, its password and whether the login
 * succeeded.
 */
public class OMISEELAuthEvent extends OMEvent
{
    private String naiString;
    private String password;
    private boolean success;

    /**
     * The outcome is set once here and has no setter, so an event's result never changes after it
     * is built.
     */
    public OMISEELAuthEvent( String naiString, String password, boolean success )
    {
        this.naiString = naiString;
        this.password = password;
        this.success = success;
    }

    public String getNaiString()
    {
        return naiString;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean isSuccess()
    {
        return success;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMISEELAuthEvent( Parcel in )
    {
        this.naiString = in.readString();
        this.password = in.readString();
        // The flag is read last, after both strings; only 1 reads as success, and any other int
        // reads as failure.
        this.success = in.readInt() == 1;
    }

    public static final Parcelable.Creator<OMISEELAuthEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMISEELAuthEvent>()
        {
            public OMISEELAuthEvent createFromParcel( Parcel in )
            {
                return new OMISEELAuthEvent( in );
            }

            public OMISEELAuthEvent[] newArray( int size )
            {
                return new OMISEELAuthEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( naiString );
        dest.writeString( password );
        dest.writeInt( success ? 1 : 0 );
    }
}
