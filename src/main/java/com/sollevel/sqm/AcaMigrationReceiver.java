/*
 * Turns each non-null migration recording event into a new thread that creates an ACA diagnostic
 * record from the event's payload, so the record is built off the receiving thread.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.OMAcaMigrationRecordingEvent;
import com.sollevel.receivers.EventReceiver;

public class AcaMigrationReceiver extends EventReceiver<OMAcaMigrationRecordingEvent> {

    private final Context context;

    public AcaMigrationReceiver(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onEvent(OMAcaMigrationRecordingEvent event) {
        if (event != null)
            new AcaMigrationRecordCreator(SqmHelper.RecordAction.CREATE, event.getPayload(), context).start();
    }
}
