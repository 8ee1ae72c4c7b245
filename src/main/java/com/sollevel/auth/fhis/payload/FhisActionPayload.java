/*
 * Pairs an action id with the FHIS data holding that action; FhisAuthenticateState casts its
 * payload to this type and fetches the action through getFhisAction(actionId).
 */
package com.sollevel.auth.fhis.payload;

import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.statemachine.Payload;

/**
 * FHIS Action Payload used by the FhisAuthenticateState class
 */
public class FhisActionPayload extends Payload {
    private final String actionId;
    private final FhisData fhisData;

    public FhisActionPayload(String actionId, FhisData fhisData) {
        this.actionId = actionId;
        this.fhisData = fhisData;
    }

    public String getActionId() {
        return actionId;
    }

    public FhisData getFhisData() {
        return fhisData;
    }
}
