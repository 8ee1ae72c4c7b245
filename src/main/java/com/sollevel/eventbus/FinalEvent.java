package com.sollevel.eventbus;

/**
 * A final event which dispatches itself to the listener.
 */
public final class FinalEvent extends BaseEvent {

    /**
     * Dispatches to the listener.
     * @param listener the listener to notify
     */
    @Override
    protected void dispatchSelf(ListenerBase listener) {
        ((EventListener<FinalEvent>)listener).onEvent(this);
    }

}
