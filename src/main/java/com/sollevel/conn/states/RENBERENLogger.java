/*
 * Captcha library Logger that sends each info message to ConnectionLogger under one fixed tag. It
 * has no fields, so every instance behaves the same, and a parcelled copy is just a new instance.
 */
package com.sollevel.conn.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.l.logging.ConnectionLogger;
import com.renberen.log.Logger;

/**
 * Parcelable logger handed to the captcha activity; its messages go to the connection log.
 */
public class RENBERENLogger implements Logger
{
    private static final String LOG_TAG = "OM.CaptchaActivity";

    @Override
    public void info(String message)
    {
        ConnectionLogger.i(LOG_TAG, message);
    }

    //Parcelable
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The logger carries no state, so nothing is written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
    }

    /**
     * Typed as Creator<Logger>, the interface, rather than this class; createFromParcel ignores
     * the Parcel because writeToParcel wrote nothing into it.
     */
    public static final Parcelable.Creator<Logger> CREATOR
            = new Parcelable.Creator<Logger>()
    {
        @Override
        public Logger createFromParcel(Parcel parcel)
        {
            return new RENBERENLogger();
        }

        @Override
        public Logger[] newArray(int length)
        {
            return new Logger[length];
        }
    };
}
