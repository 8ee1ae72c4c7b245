/*
 * Carries one email string from the screen that collects it to whoever handles OMEvent instances,
 * and can be put in a Parcel. The parcel holds only that string: writeToParcel writes it, and
 * CREATOR reads it back through the Parcel constructor.
 */
package com.sollevel.aca;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

/**
 * The user has provided the e-mail address for the ACA e-mail request.
 */
public class OMAcaEmailAddressProvidedEvent extends OMEvent
{
    private String emailAddress;

    public OMAcaEmailAddressProvidedEvent( String emailAddress )
    {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMAcaEmailAddressProvidedEvent( Parcel in )
    {
        this.emailAddress = in.readString();
    }

    public static final Parcelable.Creator<OMAcaEmailAddressProvidedEvent> CREATOR;
    static
    {
        // Android looks up this static field by name when unparcelling; without it the event could
        // not be read back.
        CREATOR = new Parcelable.Creator<OMAcaEmailAddressProvidedEvent>()
        {
            public OMAcaEmailAddressProvidedEvent createFromParcel( Parcel in )
            {
                return new OMAcaEmailAddressProvidedEvent( in );
            }

            public OMAcaEmailAddressProvidedEvent[] newArray( int size )
            {
                return new OMAcaEmailAddressProvidedEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // No superclass write is called, so the parcel holds only the email string. A new field
        // must be written here and read in the same order in the Parcel constructor.
        dest.writeString( emailAddress );
    }
}
