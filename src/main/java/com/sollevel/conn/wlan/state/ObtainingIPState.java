/*
 * A named state that adds nothing to State beyond its label, ObtainingIPState.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class ObtainingIPState extends State
{
    public ObtainingIPState(StateMachine stateMachine)
    {
        super("ObtainingIPState", stateMachine);
    }
}
