package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.FhisActionPayload;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * This event is used to request authentication with the given action.
 */
public class AuthenticateEvt extends StateMachineEvent {

    /**
     * Wraps the action id and its data in a FhisActionPayload for the receiving state.
     */
    public AuthenticateEvt(String actionId, FhisData fhisData)
    {
        super("AuthenticateEvt");
        payload = new FhisActionPayload(actionId, fhisData);
    }


}
