/*
 * Carries one captcha outcome and can be written to a Parcel and rebuilt from one. The Parcel
 * constructor and writeToParcel must stay in step: exactly one int is written, the enum ordinal,
 * or -1 for a null outcome.
 */
package com.sollevel.conn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

/**
 * Broadcast by the captcha callback with the outcome of the captcha; HumanVerifyState maps it to
 * the next connection event.
 */
public class HumanVerifyEvent extends OMEvent
{
    /**
     * May be null, both when built with null and when read back from a parcelled -1.
     */
    private OnCaptchaResultCallback.CaptchaOutcome result;

    public HumanVerifyEvent( OnCaptchaResultCallback.CaptchaOutcome result )
    {
        this.result = result;
    }

    public OnCaptchaResultCallback.CaptchaOutcome getResult()
    {
        return result;
    }

    /**
     * Reads the outcome's ordinal written by writeToParcel; -1 stands for no outcome.
     */
    public HumanVerifyEvent( Parcel in )
    {
        int ordinal = in.readInt();
        // Ordinals follow CaptchaOutcome's declaration order, so reordering that enum maps already
        // written values to different outcomes; an ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        this.result = ordinal < 0 ? null : OnCaptchaResultCallback.CaptchaOutcome.values()[ ordinal ];
    }

    public static final Parcelable.Creator<HumanVerifyEvent> CREATOR;
    /**
     * Android finds the rebuilding Creator through the public static field named CREATOR, so that
     * name must not change.
     */
    static
    {
        CREATOR = new Parcelable.Creator<HumanVerifyEvent>()
        {
            public HumanVerifyEvent createFromParcel( Parcel in )
            {
                return new HumanVerifyEvent( in );
            }

            public HumanVerifyEvent[] newArray( int size )
            {
                return new HumanVerifyEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Example: an outcome whose ordinal is 2 writes 2 and is read back as values()[2]; a null
        // outcome writes -1.
        dest.writeInt( result == null ? -1 : result.ordinal() );
    }
}
