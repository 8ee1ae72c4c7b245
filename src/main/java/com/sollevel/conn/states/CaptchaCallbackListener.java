/*
 * Receives a captcha outcome and rebroadcasts it on the EventCenter as a HumanVerifyEvent, so
 * subscribers get the result without holding this callback. The class has no fields, so
 * writeToParcel writes nothing and CREATOR builds a new instance that behaves the same.
 */
package com.sollevel.conn.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.eventbus.EventCenter;
import com.renberen.captcha.OnCaptchaResultCallback;

/**
 * Parcelable callback that broadcasts the captcha result as a HumanVerifyEvent.
 */
class CaptchaCallbackListener  implements OnCaptchaResultCallback
{
 
    @Override
    public void onCaptchaResult(OnCaptchaResultCallback.CaptchaOutcome response)
    {
        EventCenter eventCenter = EventCenter.getInstance();
        HumanVerifyEvent cbEvent = new HumanVerifyEvent(response);
        eventCenter.broadcast(cbEvent);
    }
 
    //Parcelable
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
    }

    public static final Parcelable.Creator<OnCaptchaResultCallback> CREATOR
            = new Parcelable.Creator<OnCaptchaResultCallback>()
    {
        @Override
        public OnCaptchaResultCallback createFromParcel(Parcel parcel)
        {
            return new CaptchaCallbackListener();
        }

        @Override
        public OnCaptchaResultCallback[] newArray(int length)
        {
            return new OnCaptchaResultCallback[length];
    }
  };
  
}
