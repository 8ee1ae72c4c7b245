/*
 * Broadcast receiver base that pulls a parcelable event out of an intent and passes it to the
 * subclass's onEvent.
 */
package com.sollevel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMEvent;

abstract public class EventReceiver<T extends OMEvent> extends BroadcastReceiver {

    public abstract void onEvent(T event);

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // setup the event
        OMEvent parcel = intent.getParcelableExtra(intent.getStringExtra("class-name"));
        T event = (T) parcel;

        // perform the callback
        onEvent(event);
    }
}
