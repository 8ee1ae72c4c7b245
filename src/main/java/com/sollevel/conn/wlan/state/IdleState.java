/*
 * A named state that adds nothing to State beyond its label, IdleState.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class IdleState extends State
{
    public IdleState(StateMachine stateMachine)
    {
        super("IdleState", stateMachine);
    }

}
