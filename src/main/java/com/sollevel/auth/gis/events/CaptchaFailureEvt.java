/*
 * A state-machine event named "CaptchaFailureEvt" carrying a final integer error code, set in the
 * constructor and read through getErrorCode.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaFailureEvt extends StateMachineEvent {
    final int errorCode;

    public CaptchaFailureEvt(int errorCode) {
        super("CaptchaFailureEvt");
        this.errorCode = errorCode;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
