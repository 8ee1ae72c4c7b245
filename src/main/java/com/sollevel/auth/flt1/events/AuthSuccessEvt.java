/*
 * Event posted when an authentication attempt succeeds, carrying the numeric connect code, which
 * AuthenticateState sets to 26050.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthSuccessEvt extends StateMachineEvent
{
    int connectCode = 0;
    public AuthSuccessEvt(int connectCode) {
        super("AuthSuccessEvt");
        this.connectCode = connectCode;
    }
    public int getConnectCode() {
        return connectCode;
    }
}
