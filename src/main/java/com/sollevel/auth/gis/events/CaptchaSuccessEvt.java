/*
 * The no-argument constructor uses the fixed name CaptchaSuccessEvt. The name-taking one lets a
 * subclass carry its own name while still being a CaptchaSuccessEvt.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when the captcha page input has been validated, so the login can start again.
 */
public class CaptchaSuccessEvt extends StateMachineEvent {

    public CaptchaSuccessEvt() {
        this("CaptchaSuccessEvt");
    }

    /**
     * For subclasses that carry their own name and payload.
     */
    public CaptchaSuccessEvt(String name) {
        super(name);
    }
}
