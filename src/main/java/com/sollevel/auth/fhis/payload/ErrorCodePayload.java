package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.Payload;

/**
 * This class contains the error code for a failed auth event
 */
public class ErrorCodePayload extends Payload {
    /**
     * Stays -1 when the no-argument constructor is used, so -1 means no code was given.
     */
    private int errorCode = -1;

    public ErrorCodePayload() {
    }

    public ErrorCodePayload(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
