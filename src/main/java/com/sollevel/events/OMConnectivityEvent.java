/*
 * Reports a connectivity state and a network type string, tagged with whether the OS or the app
 * produced it. writeToParcel stores the state as its ordinal, or -1, followed by the type string.
 * The Parcel constructor, reached through CREATOR, reads the two values back in that order. The
 * source is not written to the parcel, so an event rebuilt from a parcel reports the default APP.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.credentials.ConnectivityState;

/**
 * Event indicating a change of the device's connectivity state.
 */
public class OMConnectivityEvent extends OMEvent
{
    public enum Source
    {
        OS, APP
    }

    private ConnectivityState connectionState;
    private String networkType;
    /**
     * Defaults to APP; only the three-argument constructor sets another value.
     */
    private Source source = Source.APP;

    public OMConnectivityEvent( ConnectivityState connectionState, String networkType )
    {
        this.connectionState = connectionState;
        this.networkType = networkType;
    }

    public OMConnectivityEvent( ConnectivityState connectionState, String networkType, Source source )
    {
        this.connectionState = connectionState;
        this.networkType = networkType;
        this.source = source;
    }

    public ConnectivityState getConnectionState()
    {
        return connectionState;
    }

    public String getNetworkType()
    {
        return networkType;
    }

    public com.sollevel.events.OMConnectivityEvent.Source getSource()
    {
        return source;
    }

    public OMConnectivityEvent( Parcel in )
    {
        int stateOrdinal = in.readInt();
        // Decodes the ordinal written by writeToParcel: -1 becomes null, and any other value
        // indexes ConnectivityState.values(). Reordering that enum therefore changes how parcelled
        // events decode.
        this.connectionState = stateOrdinal < 0 ? null : ConnectivityState.values()[ stateOrdinal ];
        this.networkType = in.readString();
    }

    public static final Parcelable.Creator<OMConnectivityEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMConnectivityEvent>()
        {
            public OMConnectivityEvent createFromParcel( Parcel in )
            {
                return new OMConnectivityEvent( in );
            }

            public OMConnectivityEvent[] newArray( int size )
            {
                return new OMConnectivityEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // A null state is written as -1 and the network type is always written, so the parcel
        // always holds both fields the reader expects.
        if ( connectionState != null )
        {
            dest.writeInt( connectionState.ordinal() );
        }
        else
        {
            dest.writeInt( -1 );
        }
        dest.writeString( networkType );
    }
}
