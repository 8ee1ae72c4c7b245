/*
 * Carries the retrieved client id as one string and can cross a process boundary: writeToParcel
 * writes it, and CREATOR rebuilds the event through the Parcel constructor.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The client (dialer) id has been retrieved.
 */
public class OMClientIDReceivedEvent extends OMEvent
{
    private String clientID;

    /**
     * Keeps the id as given; it is not checked for null or empty.
     */
    public OMClientIDReceivedEvent( String clientID )
    {
        this.clientID = clientID;
    }

    public String getClientID()
    {
        return clientID;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMClientIDReceivedEvent( Parcel in )
    {
        // A null id survives the trip, because writeString stores null and readString returns
        // null.
        this.clientID = in.readString();
    }

    public static final Parcelable.Creator<OMClientIDReceivedEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMClientIDReceivedEvent>()
        {
            public OMClientIDReceivedEvent createFromParcel( Parcel in )
            {
                return new OMClientIDReceivedEvent( in );
            }

            public OMClientIDReceivedEvent[] newArray( int size )
            {
                return new OMClientIDReceivedEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( clientID );
    }
}
