/*
 * Shared parent of the connection manager's events, adding only a constructor that forwards the
 * name to StateMachineEvent, whose payload field subclasses fill.
 */
package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base of the connection manager's state machine events; each subclass passes its own simple
 * name and sets the payload the target state reads.
 */
public abstract class ConnectivityEvent extends StateMachineEvent {
    public ConnectivityEvent(String name) {
        super(name);
    }
}
