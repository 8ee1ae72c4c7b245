/*
 * Carries the whole list of manual network names and can cross a process boundary: writeToParcel
 * writes the list with writeStringList, and the Parcel constructor rebuilds it with
 * createStringArrayList.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Analytics of the list of manually managed networks.
 */
public class OMManualNetworkChangeEvent extends OMConnectionAnalyticsBaseEvent
{
    private List<String> manualNetworks;

    /**
     * Keeps the caller's list object itself, so later changes to that list show through
     * getManualNetworks until the event is parcelled.
     */
    public OMManualNetworkChangeEvent( List<String> manualNetworks )
    {
        this.manualNetworks = manualNetworks;
    }

    public List<String> getManualNetworks()
    {
        return manualNetworks;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMManualNetworkChangeEvent( Parcel in )
    {
        // Yields a new ArrayList on the receiving side, and a null list written by writeStringList
        // reads back as null.
        this.manualNetworks = in.createStringArrayList();
    }

    public static final Parcelable.Creator<OMManualNetworkChangeEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMManualNetworkChangeEvent>()
        {
            public OMManualNetworkChangeEvent createFromParcel( Parcel in )
            {
                return new OMManualNetworkChangeEvent( in );
            }

            public OMManualNetworkChangeEvent[] newArray( int size )
            {
                return new OMManualNetworkChangeEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeStringList( manualNetworks );
    }
}
