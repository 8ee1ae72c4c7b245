/*
 * Event asking for active WiFi scans at a given interval. It can be sent through a Parcel:
 * writeToParcel writes the interval as one long, and the Parcel constructor reads that long back,
 * which CREATOR uses to rebuild the event. The two sides must keep the same single field in step.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

/**
 * Event requesting active WiFi scans at the interval specified in mInterval
 *
 */
public class OMActiveWiFiScanRequestEvent extends OMEvent
{
    private long mInterval;

    public OMActiveWiFiScanRequestEvent(long interval)
    {
        mInterval = interval;
    }

    public OMActiveWiFiScanRequestEvent(Parcel parcel)
    {
        mInterval = parcel.readLong();
    }

    public long getInterval()
    {
        return mInterval;
    }

    public static final Parcelable.Creator<OMActiveWiFiScanRequestEvent> CREATOR = new Parcelable.Creator<OMActiveWiFiScanRequestEvent>()
    {
        public OMActiveWiFiScanRequestEvent createFromParcel(Parcel source)
        {
            return new OMActiveWiFiScanRequestEvent(source);
        }

        public OMActiveWiFiScanRequestEvent[] newArray(int size)
        {
            return new OMActiveWiFiScanRequestEvent[size];
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(mInterval);
    }
}
