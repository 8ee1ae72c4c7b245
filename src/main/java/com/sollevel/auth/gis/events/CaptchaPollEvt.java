/*
 * Abstract, so only subclasses can be posted; the constructor just forwards the name to
 * StateMachineEvent.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base of the captcha polling events; each subclass passes its name and sets the payload its
 * polling state reads.
 */
public abstract class CaptchaPollEvt extends StateMachineEvent {

    public CaptchaPollEvt(String name) {
        super(name);
    }
}
