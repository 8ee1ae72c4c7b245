/*
 * Requests an online check, carrying an ErrorCodePayload built either from a given error code or
 * with that payload's own default.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.ErrorCodePayload;
import com.sollevel.statemachine.StateMachineEvent;

public class TestAmIOnReqEvt extends StateMachineEvent {
    public TestAmIOnReqEvt() {
        super("TestAmIOnReqEvt");
        payload = new ErrorCodePayload();
    }

    public TestAmIOnReqEvt(int errorCode) {
        super("TestAmIOnReqEvt");
        payload = new ErrorCodePayload(errorCode);
    }
}
