/*
 * Event recording a WiFi state change as two ints, the previous and the current state. It parcels
 * both: writeToParcel writes previous then current, and the Parcel constructor, used by CREATOR,
 * reads them back in that order.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

/**
 * Event for a change of the Wifi state, eg turning on/off
 */
public class OMWiFiStateChangeEvent extends OMEvent
{
	private int previousWiFiState;
	private int currentWiFiState;

	/**
	 * Takes the current state first and the previous state second, which is the reverse of the
	 * order used in the Parcel.
	 */
	public OMWiFiStateChangeEvent(int wifiState, int previousWiFiState)
	{
		this.currentWiFiState = wifiState;
		this.previousWiFiState = previousWiFiState;
	}

    /**
     * Reads previous then current, matching writeToParcel. Swapping either side would exchange the
     * two states after a round trip.
     */
    public OMWiFiStateChangeEvent(Parcel parcel)
    {
        previousWiFiState = parcel.readInt();
        currentWiFiState = parcel.readInt();
    }

	public int getCurrentWiFiState()
	{
		return currentWiFiState;
	}

    public int getPreviousWiFiState()
    {
        return previousWiFiState;
    }

    // Same order as the parcel constructor reads
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(previousWiFiState);
        dest.writeInt(currentWiFiState);
    }

    public final static Parcelable.Creator<OMWiFiStateChangeEvent> CREATOR = new Parcelable.Creator<OMWiFiStateChangeEvent>()
    {
        @Override
        public OMWiFiStateChangeEvent createFromParcel(Parcel parcel)
        {
            return new OMWiFiStateChangeEvent(parcel);
        }

        @Override
        public OMWiFiStateChangeEvent[] newArray(int size)
        {
            return new OMWiFiStateChangeEvent[size];
        }
    };


}
