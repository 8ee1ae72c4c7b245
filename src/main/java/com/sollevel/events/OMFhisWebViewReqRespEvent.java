/*
 * Carries one request or response, kept as a single string, and can cross a process boundary:
 * writeToParcel writes that string, and CREATOR rebuilds the event through the Parcel constructor.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request or response seen by the FHIS web view, recorded by FhisLookupState.
 */
public class OMFhisWebViewReqRespEvent extends OMEvent
{
    private String reqResp;

    /**
     * The text is stored as given, with no null check or length limit, so whatever length the
     * caller passes travels whole inside the Parcel.
     */
    public OMFhisWebViewReqRespEvent( String reqResp )
    {
        this.reqResp = reqResp;
    }

    public String getReqResp()
    {
        return reqResp;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public OMFhisWebViewReqRespEvent( Parcel in )
    {
        this.reqResp = in.readString();
    }

    public static final Parcelable.Creator<OMFhisWebViewReqRespEvent> CREATOR;
    static
    {
        CREATOR = new Parcelable.Creator<OMFhisWebViewReqRespEvent>()
        {
            public OMFhisWebViewReqRespEvent createFromParcel( Parcel in )
            {
                return new OMFhisWebViewReqRespEvent( in );
            }

            public OMFhisWebViewReqRespEvent[] newArray( int size )
            {
                return new OMFhisWebViewReqRespEvent[size];
            }
        };
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( reqResp );
    }
}
