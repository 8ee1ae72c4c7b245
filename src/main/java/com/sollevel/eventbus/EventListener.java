/*
 * Typed listener whose key is the event class name, so EventManager hands it only events of
 * exactly that runtime class.
 */
package com.sollevel.eventbus;

/**
 * Base class for listeners attached to EventManager. The listener is registered
 * under the class name of the event it handles.
 */
public abstract class EventListener<T extends BaseEvent> extends ListenerBase {

    /**
     * Need to provide this key so it can be uniquely categorized in EventManager
     *
     * @param clazz Class
     */
    public EventListener(Class<T> clazz) {
        // For example, passing PlainEvent.class gives the key com.sollevel.eventbus.PlainEvent.
        key = clazz.getName();
    }

    /**
     * Called when the event is dispatched
     *
     * @param event the dispatched event
     */
    public abstract void onEvent(T event);
}
