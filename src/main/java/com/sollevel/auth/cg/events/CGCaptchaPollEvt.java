/*
 * Wraps a pre-login message in a CGResultsPayload, so readers of the event's payload get its
 * results URL and retry limit.
 */
package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.payload.CGResultsPayload;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.events.CaptchaPollEvt;

/**
 * CG captcha polling event
 */
public class CGCaptchaPollEvt extends CaptchaPollEvt{


    public CGCaptchaPollEvt(PreLoginMessage preLoginMsg) {
        super("CGCaptchaPollEvt");
        payload = new CGResultsPayload(preLoginMsg); 

    }
    
    
}
