/*
 * A state-machine event named "CloseCaptchaEvent" that carries a CaptchaNotification.CaptchaState
 * value, fixed at construction and returned unchanged by getCaptchaState, null included.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.statemachine.StateMachineEvent;

public class CloseCaptchaEvent extends StateMachineEvent {
    private final CaptchaNotification.CaptchaState captchaState;

    public CloseCaptchaEvent(CaptchaNotification.CaptchaState captchaState) {
        super("CloseCaptchaEvent");
        this.captchaState = captchaState;
    }

    public CaptchaNotification.CaptchaState getCaptchaState() {
        return captchaState;
    }
}
