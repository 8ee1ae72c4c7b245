/*
 * Plain State bound to any StateMachine rather than to ConnectionManager; it holds only the name
 * passed to State.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * State of a Wi-Fi link that is connected; it adds no behaviour beyond its name.
 */
public class ConnectedState extends State
{
    public ConnectedState(StateMachine stateMachine)
    {
        super("ConnectedState", stateMachine);
    }
}
