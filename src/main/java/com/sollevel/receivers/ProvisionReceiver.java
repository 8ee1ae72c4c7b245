/*
 * Forwards provision events from the event center to one registered callback: register stores the
 * callback and subscribes this receiver, unregister clears it and unsubscribes, and onEvent
 * forwards only non-null events while a callback is set.
 */
package com.sollevel.receivers;

import com.sollevel.events.OMProvisionEvent;
import com.sollevel.eventbus.EventCenter;

public class ProvisionReceiver extends EventReceiver<OMProvisionEvent> {

    private ProvisionCallback callback;

    @Override
    public void onEvent(OMProvisionEvent event) {
        if (event != null && callback != null)
            callback.onProvisionCallback(event);
    }

    public void register(ProvisionCallback provisionCallback) {
        // A null callback is ignored and any earlier registration stays in place.
        if (provisionCallback != null) {
            this.callback = provisionCallback;
            EventCenter.getInstance().subscribe(OMProvisionEvent.class, this);
        }
    }

    public void unregister() {
        this.callback = null;            //remove callback
        EventCenter.getInstance().unsubscribe(this);
    }

    public interface ProvisionCallback {
        public void onProvisionCallback(OMProvisionEvent event);
    }
}
