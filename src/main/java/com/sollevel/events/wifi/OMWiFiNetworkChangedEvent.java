package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.credentials.LinkState;
import com.sollevel.credentials.NetworkState;
import com.sollevel.events.OMEvent;

/**
 * Event for a change of the WiFi network info
 */
public class OMWiFiNetworkChangedEvent extends OMEvent
{
	private String bssid; // MAC address of the wifi network
    private LinkState detailedState;
    private NetworkState wifiState;
	
    /**
     * Enums travel as ordinals, so reordering the NetworkState or LinkState constants changes how
     * older parcels decode. An ordinal outside the values() range throws
     * ArrayIndexOutOfBoundsException.
     */
    public OMWiFiNetworkChangedEvent(Parcel parcel)
    {
        bssid = parcel.readString();
        // The read order here (bssid, wifiState, detailedState) must match writeToParcel.
        int wifiOrdinal = parcel.readInt();
        wifiState = wifiOrdinal >= 0 ? NetworkState.values()[wifiOrdinal] : null;
        int detailedOrdinal = parcel.readInt();
        detailedState = detailedOrdinal >= 0 ? LinkState.values()[detailedOrdinal] : null;
    }

	public OMWiFiNetworkChangedEvent(String bssid, NetworkState wifiState, LinkState detailedState)
	{
		this.bssid = bssid;
        this.wifiState = wifiState;
		this.detailedState = detailedState;
	}
	
	public String getBssid()
	{
		return bssid;
	}

    public LinkState getDetailedState()
    {
        return detailedState;
    }

    // Write wifi event object to parcel, in the order the parcel constructor reads it
    @Override
    public void writeToParcel(Parcel dest, int flag)
    {
        // Every field is always written; a null enum is written as -1.
        dest.writeString(bssid);
        dest.writeInt(wifiState != null ? wifiState.ordinal() : -1);
        dest.writeInt(detailedState != null ? detailedState.ordinal() : -1);
    }


    /**
     * Rebuilds events from a parcel through the parcel constructor.
     */
    public final static Parcelable.Creator<OMWiFiNetworkChangedEvent> CREATOR = new Parcelable.Creator<OMWiFiNetworkChangedEvent>()
    {
        @Override
        public OMWiFiNetworkChangedEvent createFromParcel(Parcel parcel)
        {
            return new OMWiFiNetworkChangedEvent(parcel);
        }

        @Override
        public OMWiFiNetworkChangedEvent[] newArray(int size)
        {
            return new OMWiFiNetworkChangedEvent[size];
        }
    };
}
