/*
 * Carries the complete preferred list as strings and can cross a process boundary: writeToParcel
 * writes it with writeStringList, and the Parcel constructor rebuilds it with
 * createStringArrayList.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The list of preferred (favorite) networks has changed; the list replaces the previous one.
 */
public class OMPreferredNetworksEvent extends OMEvent
{
    private List<String> preferredList;

    /**
     * Stores the caller's list object, not a copy, so changes the caller makes afterwards are
     * visible through getPreferredList.
     */
    public OMPreferredNetworksEvent( List<String> preferredList )
    {
        this.preferredList = preferredList;
    }

    public List<String> getPreferredList()
    {
        return preferredList;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMPreferredNetworksEvent( Parcel in )
    {
        // The receiving side gets a fresh ArrayList; an empty list stays empty, and a null list
        // reads back as null.
        this.preferredList = in.createStringArrayList();
    }

    public static final Parcelable.Creator<OMPreferredNetworksEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMPreferredNetworksEvent>()
        {
            public OMPreferredNetworksEvent createFromParcel( Parcel in )
            {
                return new OMPreferredNetworksEvent( in );
            }

            public OMPreferredNetworksEvent[] newArray( int size )
            {
                return new OMPreferredNetworksEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeStringList( preferredList );
    }
}
