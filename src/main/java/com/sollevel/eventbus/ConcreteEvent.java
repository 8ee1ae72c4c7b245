package com.sollevel.eventbus;

/**
 * An event derived from AbstractEvent which dispatches itself to the listener.
 */
public class ConcreteEvent extends AbstractEvent {

    /**
     * Dispatches to the listener.
     * @param listener the listener to notify
     */
    @Override
    protected void dispatchSelf(ListenerBase listener) {
        ((EventListener<ConcreteEvent>)listener).onEvent(this);
    }

}
