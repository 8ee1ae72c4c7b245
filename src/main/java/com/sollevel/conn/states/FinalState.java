/*
 * Named state bound to the ConnectionManager, with all handling inherited from
 * BaseConnectionState.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;

/**
 * Terminal state of the connection state machine; it adds no behaviour beyond its name.
 */
public class FinalState extends BaseConnectionState
{
    public FinalState(ConnectionManager stateMachine)
    {
        super("FinalState", stateMachine);
    }
}
