/*
 * Event that starts authentication, packing the two policy URLs and the extra strings into an
 * FltAuthPayload stored in the inherited payload field.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.auth.flt1.payload.FltAuthPayload;
import com.sollevel.config.PolicyUrl;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvent extends StateMachineEvent
{
    public AuthenticateEvent(PolicyUrl deviceUrl, PolicyUrl stateUrl, String[] extras) {
        super("AuthenticateEvent");

        payload = new FltAuthPayload(deviceUrl, stateUrl, extras);
    }
}
