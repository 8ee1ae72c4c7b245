package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.credentials.SupplicantState2;
import com.sollevel.events.OMEvent;

/**
 * WiFi supplicant state change event
 *
 */
public final class OMWiFiSupplicantStateEvent extends OMEvent implements Parcelable
{
	private SupplicantState2 supplicantState;
    private int errorCode;

	/**
	 * Error code comes first here, but the parcel stores the supplicant state first.
	 */
	public OMWiFiSupplicantStateEvent(int errorCode, SupplicantState2 supplicantState)
	{
		this.supplicantState = supplicantState;
        this.errorCode = errorCode;
	}

    public OMWiFiSupplicantStateEvent(Parcel parcel)
    {
        // The state travels as its SupplicantState2 ordinal, so reordering the constants changes
        // how parcels decode. -1 stands for no state; other out-of-range values throw.
        int state = parcel.readInt();
        supplicantState = state == -1 ? null : SupplicantState2.values()[state];
        errorCode = parcel.readInt();
    }

	/**
	 * @return the supplicant state
	 */
	public SupplicantState2 getSupplicantState()
	{
		return supplicantState;
	}

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    // Same order as the parcel constructor reads
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The state is written as its ordinal, or -1 when null; the error code is always written.
        dest.writeInt(supplicantState != null ? supplicantState.ordinal() : -1);
        dest.writeInt(errorCode);

    }

    public static final Creator<OMWiFiSupplicantStateEvent> CREATOR = new Creator<OMWiFiSupplicantStateEvent>()
    {
        @Override
        public OMWiFiSupplicantStateEvent createFromParcel(Parcel source)
        {
            return new OMWiFiSupplicantStateEvent(source);
        }

        @Override
        public OMWiFiSupplicantStateEvent[] newArray(int size)
        {
            return new OMWiFiSupplicantStateEvent[size];
        }
    };
}
