/*
 * Builds the captcha launch event from a pre-login message: the base event gets its pre-login URL,
 * and the whole message travels in a CGMessagePayload.
 */
package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.payload.CGMessagePayload;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.events.CaptchaLaunchEvt;

public class CGCaptchaLaunchEvt extends CaptchaLaunchEvt {
    public CGCaptchaLaunchEvt(PreLoginMessage msg) {
        super(msg.getPreLoginUrl());
        payload = new CGMessagePayload(msg);
    }    
}
