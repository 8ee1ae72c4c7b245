/*
 * Keeps a pre-login message together with the captcha payload built from its pre-login URL, so a
 * receiving state can recover the full message.
 */
package com.sollevel.auth.cg.payload;

import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.payload.CaptchaPayload;

public class CGMessagePayload extends CaptchaPayload {
    private final PreLoginMessage cgMessage;
    
    
    public CGMessagePayload(PreLoginMessage msg) {
        super(msg.getPreLoginUrl());
        cgMessage = msg;
    }


    public final PreLoginMessage getCGMessage() {
        return cgMessage;
    }
    
}
