/*
 * Event carrying a WiFi signal strength value. It parcels that single int: writeToParcel writes
 * it, and the Parcel constructor, used by CREATOR, reads it back in the same position.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

/**
 * WiFi signal strength change event
 */
public class OMWiFiRssiEvent extends OMEvent implements Parcelable
{
	private final int rssi;

    public OMWiFiRssiEvent(int rssi)
    {
        this.rssi = rssi;
    }

    public OMWiFiRssiEvent(Parcel parcel)
    {
        rssi = parcel.readInt();
    }

    public int getRssi() {
		return rssi;
	}

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // This int is the only thing written, matching the single readInt in the Parcel
        // constructor.
        parcel.writeInt(rssi);
    }

    public final static Parcelable.Creator<OMWiFiRssiEvent> CREATOR = new Parcelable.Creator<OMWiFiRssiEvent>()
    {
        @Override
        public OMWiFiRssiEvent createFromParcel(Parcel parcel)
        {
            return new OMWiFiRssiEvent(parcel);
        }

        @Override
        public OMWiFiRssiEvent[] newArray(int i)
        {
            return new OMWiFiRssiEvent[i];
        }
    };
}
