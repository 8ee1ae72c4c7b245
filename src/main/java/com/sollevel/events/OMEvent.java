package com.sollevel.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Broadcast events wrapper
 */
public abstract class OMEvent implements Parcelable, AppEvent
{
    /**
     * Return the intent for this OM event so that it can be broadcast.
     * The intent's action and its "class-name" extra carry the event's class
     * name, and the event itself is stored under that name.
     * 
     * @return intent
     */
    @Override
    public Intent getIntent()
    {
        // The fully qualified class name is both the action and the extra key, so receivers filter
        // and read by class.
        String className = this.getClass().getName();
        Intent intent = new Intent( className );
        intent.putExtra( "class-name", className );
        // Only fields the subclass writes in writeToParcel survive when this is parcelled.
        intent.putExtra( className, this );
        return intent;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes nothing by default; subclasses with a creator override it to add their fields.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {

    }
}
