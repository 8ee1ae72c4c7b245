/*
 * Carries the connection result code of an online check, read back through getCode.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class TestAmIOnResultEvt extends StateMachineEvent {

    final int code;

    public TestAmIOnResultEvt(int code) {
        super("TestAmIOnResultEvt");
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
