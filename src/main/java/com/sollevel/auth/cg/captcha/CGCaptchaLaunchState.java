/*
 * Launches captcha polling as soon as the state is entered. It takes the pre-login message from
 * the state's payload, wraps it in a CGCaptchaPollEvt that carries the shared accumulator, and
 * posts that event.
 */
package com.sollevel.auth.cg.captcha;

import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.cg.payload.CGMessagePayload;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.state.NamedState;
import com.sollevel.statemachine.StateMachine;

public class CGCaptchaLaunchState extends NamedState {

    public CGCaptchaLaunchState(StateMachine machine) {
        super("CGCaptchaLaunchState", machine);
    }

    protected void initiateCaptchaPolling() {
        // The payload must be a CGMessagePayload, such as the one CGCaptchaLaunchEvt builds; any
        // other type fails this cast.
        CGMessagePayload p = (CGMessagePayload) getPayload();
        PreLoginMessage msg = p.getCGMessage();
        CGCaptchaPollEvt evt = new CGCaptchaPollEvt(msg);
        evt.setAccumulator(super.accumulator);   
        super.postEvent(evt);
    }
    
    @Override
    public void onEnter() {
        super.onEnter();
        initiateCaptchaPolling();
    }
}
