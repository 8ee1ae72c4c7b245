package com.sollevel.auth.gc.events;

import com.sollevel.auth.gc.payload.PollPayload;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;

/**
 * Posted when captcha validation succeeds; carries the URL to poll.
 */
public class GCCaptchaSuccessEvt extends CaptchaSuccessEvt
{
    public GCCaptchaSuccessEvt(String pollURL)
    {
        super("GCCaptchaSuccessEvt");
        payload = new PollPayload(pollURL);
    }

    /**
     * Casts the payload, so it relies on the PollPayload set in the constructor.
     */
    public void setHasDynPassword(boolean value)
    {
        ((PollPayload)payload).setHasDynPassword(value);
    }
}
