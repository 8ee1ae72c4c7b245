/*
 * Carries one ssid and its preferred flag, and can cross a process boundary: writeToParcel writes
 * the ssid and then the flag as an int, and the Parcel constructor, reached through CREATOR, reads
 * them back in that order.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A network has been marked as preferred or not preferred.
 */
public class OMPreferredNetworkEvent extends OMEvent
{
    private String ssid;
    private boolean preferred;

    /**
     * The ssid is not checked, so a null or empty ssid is stored and parcelled as given.
     */
    public OMPreferredNetworkEvent( String ssid, boolean preferred )
    {
        this.ssid = ssid;
        this.preferred = preferred;
    }

    public String getSsid()
    {
        return ssid;
    }

    public boolean isPreferred()
    {
        return preferred;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMPreferredNetworkEvent( Parcel in )
    {
        this.ssid = in.readString();
        // Only 1 reads as preferred, so a false flag, written as 0, reads back as not preferred.
        this.preferred = in.readInt() == 1;
    }

    public static final Parcelable.Creator<OMPreferredNetworkEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMPreferredNetworkEvent>()
        {
            public OMPreferredNetworkEvent createFromParcel( Parcel in )
            {
                return new OMPreferredNetworkEvent( in );
            }

            public OMPreferredNetworkEvent[] newArray( int size )
            {
                return new OMPreferredNetworkEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( ssid );
        dest.writeInt( preferred ? 1 : 0 );
    }
}
