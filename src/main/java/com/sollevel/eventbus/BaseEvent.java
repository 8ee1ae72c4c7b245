/*
 * Root of the in-process events: an event is keyed by its runtime class name, and dispatchSelf
 * casts each listener to the event's own typed callback.
 */
package com.sollevel.eventbus;

/**
 * Base class for all events dispatched by EventManager. Subclasses implement dispatchSelf(),
 * so EventManager can deliver any event without knowing its type.
 */
public abstract class BaseEvent {

    /**
     * Unique key for event, so EventManager can deliver the event only to listeners registered
     * for that event
     *
     * @return String
     */
    String getEventKey() {
        // Uses the runtime class, so each subclass gets its own key.
        return this.getClass().getName();
    }

    /**
     * Key method so that event dispatches itself to the listeners.
     * @param listener  ListenerBase
     */
    protected abstract void dispatchSelf(ListenerBase listener);
}
