/*
 * A named state that adds nothing to State beyond its label, ExitState.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class ExitState extends State
{
    public ExitState(StateMachine stateMachine)
    {
        super("ExitState", stateMachine);
    }
}
