/*
 * Holds the key EventManager files a listener under; EventListener sets it from the event class.
 */
package com.sollevel.eventbus;

/**
 * Common base of the event listeners. It holds the listener key under which
 * EventManager files the listener.
 */
public abstract class ListenerBase {
    protected String key = "";
    /**
     * This method can be called to get the key for the listener
     * @return String key
     */
    String getKey() {
        return key;
    }
}
