/*
 * Carries one integer response code through an Android Parcel. writeToParcel writes the code, and
 * the Parcel constructor, reached through CREATOR, reads it back.
 */
package com.sollevel.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthNotification implements Parcelable
{
	protected int responseCode;
	
	public AuthNotification(int responseCode)
	{
		this.responseCode = responseCode;
	}
    
	@Override
	public int describeContents()
	{
		return 0;
	}

    public static final Parcelable.Creator<AuthNotification> CREATOR = new Parcelable.Creator<AuthNotification>()
    {
        @Override
        public AuthNotification createFromParcel(Parcel in)
        {
        	return new AuthNotification(in);
        }

        @Override
        public AuthNotification[] newArray(int size)
        {
            return new AuthNotification[size];
        }
    };
    
    /**
     * Called by CREATOR.createFromParcel. It must read fields in the same order writeToParcel
     * writes them, or added fields will be read wrongly.
     */
    public AuthNotification(Parcel in)
    {
    	responseCode = in.readInt();
    }
    
    public int getResponseCode()
    {
    	return responseCode;
    }
    
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(responseCode);
	}
}
