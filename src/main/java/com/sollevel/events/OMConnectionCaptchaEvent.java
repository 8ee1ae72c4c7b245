/*
 * Records one captcha measurement as three values and can cross a process boundary: writeToParcel
 * writes the captcha type, the ssid and the elapsed time in that order, and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Analytics of a captcha shown for a network: the captcha type, the network and the time it took in
 * milliseconds.
 */
public class OMConnectionCaptchaEvent extends OMConnectionAnalyticsBaseEvent
{
    private String captchaType;
    private String ssid;
    private long timeElapsed;

    /**
     * timeElapsed is taken as given, because the caller computes it; for example, a captcha that
     * took 4.2 seconds is passed as 4200.
     */
    public OMConnectionCaptchaEvent( String captchaType, String ssid, long timeElapsed )
    {
        this.captchaType = captchaType;
        this.ssid = ssid;
        this.timeElapsed = timeElapsed;
    }

    public String getCaptchaType()
    {
        return captchaType;
    }

    public String getSsid()
    {
        return ssid;
    }

    public long getTimeElapsed()
    {
        return timeElapsed;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMConnectionCaptchaEvent( Parcel in )
    {
        // Both strings must be read before the long, matching writeToParcel; swapping any two
        // reads would shift every later value.
        this.captchaType = in.readString();
        this.ssid = in.readString();
        this.timeElapsed = in.readLong();
    }

    public static final Parcelable.Creator<OMConnectionCaptchaEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMConnectionCaptchaEvent>()
        {
            public OMConnectionCaptchaEvent createFromParcel( Parcel in )
            {
                return new OMConnectionCaptchaEvent( in );
            }

            public OMConnectionCaptchaEvent[] newArray( int size )
            {
                return new OMConnectionCaptchaEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( captchaType );
        dest.writeString( ssid );
        dest.writeLong( timeElapsed );
    }
}
