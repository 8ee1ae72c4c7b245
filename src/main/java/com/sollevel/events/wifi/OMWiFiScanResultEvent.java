/*
 * Event carrying a list of WiFi scan results, which can be sent through a Parcel. The list starts
 * out empty and is never null from the shown constructors. writeList serialises the list, and the
 * Parcel constructor, used by CREATOR, reads it back with readList.
 */
package com.sollevel.events.wifi;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

import java.util.ArrayList;
import java.util.List;

public class OMWiFiScanResultEvent extends OMEvent
{
	private List<ScanResult> scanList = new ArrayList<>();

	public OMWiFiScanResultEvent(List<ScanResult> scanList)
	{
		// A null argument leaves the default empty list, so getNetworkScanList still returns an
		// empty list.
		if (scanList != null)
			this.scanList = scanList;
	}

    public OMWiFiScanResultEvent(Parcel parcel)
    {
        // readList appends into the field's initial empty list. The null class loader is passed
        // through to Parcel.
        parcel.readList(scanList, null);
    }

	public List<ScanResult> getNetworkScanList()
	{
		return scanList;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        if (scanList != null)
            dest.writeList(scanList);
    }

    public final static Parcelable.Creator<OMWiFiScanResultEvent> CREATOR = new Parcelable.Creator<OMWiFiScanResultEvent>()
    {
        @Override
        public OMWiFiScanResultEvent createFromParcel(Parcel source)
        {
            return new OMWiFiScanResultEvent(source);
        }

        @Override
        public OMWiFiScanResultEvent[] newArray(int size)
        {
            return new OMWiFiScanResultEvent[size];
        }
    };
}
