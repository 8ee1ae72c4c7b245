/*
 * Minimal event that hands itself to each listener's onEvent, keyed by its own class name.
 */
package com.sollevel.eventbus;

/**
 * An event class which just dispatches itself to the listeners
 */
public class PlainEvent extends BaseEvent {

    @Override
    protected void dispatchSelf(ListenerBase listener) {
        ((EventListener<PlainEvent>)listener).onEvent(this);
    }
}
