/*
 * Carries one ssid and its exclusive flag and can cross a process boundary: writeToParcel writes
 * the ssid and then the flag as 1 or 0, and the Parcel constructor, reached through CREATOR, reads
 * them back in that order.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Exclusive mode has been switched on or off for a network.
 */
public class OMWiFiNetworkExclusiveChangeEvent extends OMEvent
{
    private String ssid;
    private boolean exclusiveOn;

    /**
     * Both values are fixed here, with no setters, and the ssid is stored unchecked, null
     * included.
     */
    public OMWiFiNetworkExclusiveChangeEvent( String ssid, boolean exclusiveOn )
    {
        this.ssid = ssid;
        this.exclusiveOn = exclusiveOn;
    }

    public String getSsid()
    {
        return ssid;
    }

    public boolean isExclusiveOn()
    {
        return exclusiveOn;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMWiFiNetworkExclusiveChangeEvent( Parcel in )
    {
        this.ssid = in.readString();
        // Only 1 reads as on; an event built with exclusiveOn false is written as 0 and arrives as
        // off.
        this.exclusiveOn = in.readInt() == 1;
    }

    public static final Parcelable.Creator<OMWiFiNetworkExclusiveChangeEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMWiFiNetworkExclusiveChangeEvent>()
        {
            public OMWiFiNetworkExclusiveChangeEvent createFromParcel( Parcel in )
            {
                return new OMWiFiNetworkExclusiveChangeEvent( in );
            }

            public OMWiFiNetworkExclusiveChangeEvent[] newArray( int size )
            {
                return new OMWiFiNetworkExclusiveChangeEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( ssid );
        dest.writeInt( exclusiveOn ? 1 : 0 );
    }
}
