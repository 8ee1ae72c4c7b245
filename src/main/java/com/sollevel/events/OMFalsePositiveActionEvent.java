/*
 * Records one false-positive mark or unmark together with the network's ssid, MAC address, profile
 * id, mLat and mLon, all kept as strings. It can cross a process boundary: writeToParcel writes
 * the action as an int followed by the five strings, and the Parcel constructor reads them back in
 * that order.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Analytics of a network being marked (ADD) or unmarked (REMOVE) as a false positive, with where it
 * happened.
 */
public class OMFalsePositiveActionEvent extends OMConnectionAnalyticsBaseEvent
{
    public enum Action
    {
        ADD, REMOVE
    }

    private Action action;
    private String ssid;
    private String macAddress;
    private String profileId;
    private String mLat;
    private String mLon;

    public OMFalsePositiveActionEvent( Action action, String ssid, String macAddress, String profileId, String mLat, String mLon )
    {
        this.action = action;
        this.ssid = ssid;
        this.macAddress = macAddress;
        this.profileId = profileId;
        this.mLat = mLat;
        this.mLon = mLon;
    }

    public Action getAction()
    {
        return action;
    }

    public String getSsid()
    {
        return ssid;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getProfileId()
    {
        return profileId;
    }

    public String getmLat()
    {
        return mLat;
    }

    public String getmLon()
    {
        return mLon;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMFalsePositiveActionEvent( Parcel in )
    {
        // A negative ordinal stands for a null action, so an event built with a null action
        // survives the trip; REMOVE, for example, is written as 1 and read back as REMOVE.
        int actionOrdinal = in.readInt();
        this.action = actionOrdinal < 0 ? null : Action.values()[ actionOrdinal ];
        this.ssid = in.readString();
        this.macAddress = in.readString();
        this.profileId = in.readString();
        this.mLat = in.readString();
        this.mLon = in.readString();
    }

    public static final Parcelable.Creator<OMFalsePositiveActionEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMFalsePositiveActionEvent>()
        {
            public OMFalsePositiveActionEvent createFromParcel( Parcel in )
            {
                return new OMFalsePositiveActionEvent( in );
            }

            public OMFalsePositiveActionEvent[] newArray( int size )
            {
                return new OMFalsePositiveActionEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Encodes null as -1 because ordinal() would throw on null; ADD is 0 and REMOVE is 1, so
        // both sides must declare the Action constants in the same order.
        dest.writeInt( action == null ? -1 : action.ordinal() );
        dest.writeString( ssid );
        dest.writeString( macAddress );
        dest.writeString( profileId );
        dest.writeString( mLat );
        dest.writeString( mLon );
    }
}
