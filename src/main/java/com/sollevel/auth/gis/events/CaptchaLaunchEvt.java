/*
 * A state-machine event named "CaptchaLaunchEvt" that wraps the captcha URL in a CaptchaPayload
 * and reads it back by casting the inherited payload field.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.CaptchaPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaLaunchEvt extends StateMachineEvent {
    public CaptchaLaunchEvt(String theCaptchaURL) {
        super("CaptchaLaunchEvt");
        this.payload = new CaptchaPayload(theCaptchaURL);
    }

    public String getCaptchaURL() {
        return ((CaptchaPayload)payload).getCaptchaURL();
    }
}
