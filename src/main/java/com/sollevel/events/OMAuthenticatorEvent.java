/*
 * Wraps an AuthNotification so the event can travel as a Parcelable. writeToParcel writes the
 * notification as a single parcelable value. CREATOR rebuilds the event through the Parcel
 * constructor, which reads that one value back using the AuthNotification class loader.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.AuthNotification;

/**
 * Authenticator Event wrapper
 */
public class OMAuthenticatorEvent extends OMEvent
{
    private AuthNotification authNotification = null;

    public static final Parcelable.Creator<OMAuthenticatorEvent> CREATOR = new Parcelable.Creator<OMAuthenticatorEvent>()
    {
        public OMAuthenticatorEvent createFromParcel( Parcel in )
        {
            return new OMAuthenticatorEvent( in );
        }

        public OMAuthenticatorEvent[] newArray( int size )
        {
            return new OMAuthenticatorEvent[size];
        }
    };

    public OMAuthenticatorEvent( AuthNotification authNotification )
    {
        this.authNotification = authNotification;
    }

    public OMAuthenticatorEvent( Parcel in )
    {
        // This must read exactly what writeToParcel wrote: one parcelable value, which may be
        // null. The class loader lets the platform resolve the AuthNotification type during
        // unmarshalling.
        this.authNotification = in.readParcelable( AuthNotification.class.getClassLoader() );
    }

    /**
     * Get Authentication Notification 
     * @return AuthNotification
     */
    public AuthNotification getAuthNotification()
    {
        return authNotification;
    }


    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // A null notification is written as a null parcelable, which the reading side reads back as null.
        if ( authNotification != null )
        {
            dest.writeParcelable( authNotification, flags );
        }
        else
        {
            dest.writeParcelable( null, flags );
        }
    }
}
